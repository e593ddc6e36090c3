/*
 * Receives export tasks: each new task gets an id, its params are kept, and an ExportStart runs it
 * in the background. A task received before can be run again from its kept params.
 */
package kd.hr.expt.core.init;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.MethodUtil;

public class ExportTaskDispatcher {
    private static final ExportTaskDispatcher INSTANCE = new ExportTaskDispatcher();
    private final AtomicLong taskSeq = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, Map<String, Object>> taskParams = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ExportStart");
        t.setDaemon(true);
        return t;
    });

    private ExportTaskDispatcher() {
    }

    public static ExportTaskDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps a copy of the params and starts the export; the result's data is the new task id.
     */
    public Result receivedNewTask(Map<String, Object> params) {
        Long taskPkId = taskSeq.incrementAndGet();
        taskParams.put(taskPkId, new HashMap<>(params));
        return start(taskPkId);
    }

    /**
     * Runs a task received before again from its kept params; an unknown id fails.
     */
    public Result recoveryTask(Long taskPkid) {
        if (taskPkid == null || !taskParams.containsKey(taskPkid)) {
            Result result = new Result();
            result.setSuccess(false);
            result.setCode("404");
            result.setMsg("no export task " + taskPkid);
            return result;
        }
        return start(taskPkid);
    }

    /**
     * What a task's earlier run left in the cache is cleared before it starts.
     */
    private Result start(Long taskPkId) {
        IHRAppCache cache = HRAppCache.get("hies");
        for (String leaf : new String[]{"result", "processing", "status"}) {
            cache.remove(MethodUtil.getTaskCachePath(String.valueOf(taskPkId), ImportCacheKeyType.EXPORT, leaf));
        }
        pool.submit(new ExportStart(taskPkId, new HashMap<>(taskParams.get(taskPkId))));
        Result result = new Result();
        result.setSuccess(true);
        result.setData(taskPkId);
        return result;
    }
}
