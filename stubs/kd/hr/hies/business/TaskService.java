// Stand-in for the HR library's task service: terminating a task through its cached status.
package kd.hr.hies.business;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.util.MethodUtil;

public final class TaskService {
    private TaskService() {
    }

    /** Marks the task "stop"; false when it was already stopped. */
    public static synchronized boolean terminatorTask(String taskId, String type) {
        IHRAppCache cache = HRAppCache.get("hies");
        String key = MethodUtil.getTaskCachePath(taskId, type, "status");
        if ("stop".equals(cache.get(key, String.class))) {
            return false;
        }
        cache.put(key, "stop");
        return true;
    }
}
