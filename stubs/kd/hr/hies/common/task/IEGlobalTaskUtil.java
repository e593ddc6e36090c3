// Stand-in for the HR library's global (background) tasks: the task info is cached under the task's "ball" path.
package kd.hr.hies.common.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.util.MethodUtil;

public final class IEGlobalTaskUtil {
    private IEGlobalTaskUtil() {
    }

    public static TaskInfo createNewGlobalTask(String type, IFormView view, String taskPkId, String fileName,
            String clickClassName, String callbackClassName) {
        TaskInfo info = new TaskInfo();
        info.setId(taskPkId);
        info.setName(fileName);
        Map<String, Object> data = new HashMap<>();
        data.put("type", type);
        data.put("clickClassName", clickClassName);
        data.put("callbackClassName", callbackClassName);
        info.setData(data);
        HRAppCache.get("hies").put(MethodUtil.getTaskCachePath(taskPkId, type, "ball"), info);
        return info;
    }
}
