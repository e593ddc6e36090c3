// Stand-in for the HR library's global (background) tasks: kept under the task's "ball" path; a watcher calls the callback class on the task's result, click the click class.
package kd.hr.hies.common.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.util.MethodUtil;

public final class IEGlobalTaskUtil {
    /** The tasks registered, oldest first; a task's status is "done" once its watcher has ended. */
    public static final List<TaskInfo> TASKS = new CopyOnWriteArrayList<>();
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();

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
        TASKS.add(info);
        VIEWS.put(taskPkId, view);
        Thread watcher = new Thread(() -> watch(info, type, view, callbackClassName), "GlobalTask-" + taskPkId);
        watcher.setDaemon(true);
        watcher.start();
        return info;
    }

    /** Waits up to ten minutes for the task's result (calling back with it) or its stop. */
    @SuppressWarnings("unchecked")
    private static void watch(TaskInfo info, String type, IFormView view, String callbackClassName) {
        IHRAppCache cache = HRAppCache.get("hies");
        try {
            for (long end = System.currentTimeMillis() + 600000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                Map<String, String> result = cache.get(MethodUtil.getTaskCachePath(info.getId(), type, "result"), Map.class);
                if (result != null) {
                    ((IGlobalTaskCallBack) create(callbackClassName)).callBack(view, info, result);
                    break;
                }
                if ("stop".equals(cache.get(MethodUtil.getTaskCachePath(info.getId(), type, "status"), String.class))) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            info.setStatus("done");
        }
    }

    /** The user clicks the task in the task list. */
    public static void click(TaskInfo info) {
        ((IGlobalTaskClick) create((String) info.getData().get("clickClassName"))).click(VIEWS.get(info.getId()), info);
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
