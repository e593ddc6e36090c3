/*
 * Runs one export task. It builds the ExportContext from the task's params (template, list page,
 * entity types, file name, ext options, system params, plugins), fires the plugin events of the
 * start, gathers the primary keys through ExportListHelper, and runs the three workers: the query
 * dispatcher (keys to loaded data), the convert dispatcher (data to sheet rows) and the write
 * dispatcher (rows to the workbook, progress and result). A failure of any step or worker stops
 * the export and puts a result that marks it as failed.
 */
package kd.hr.expt.core.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.expt.business.ExportListHelper;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.TplInfo;
import kd.hr.expt.common.plugin.AfterInitContextDto;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.common.util.UserExportPluginUtil;
import kd.hr.expt.core.ExportWorker;
import kd.hr.expt.core.convert.ConvertDataDispatcher;
import kd.hr.expt.core.query.QueryDispatcher;
import kd.hr.expt.core.write.WriteDataDispatcher;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;

/**
 * One run of one export task. Every worker and load task reaches the shared context, monitor,
 * queues and error list through this object, and run() waits for all the workers on the thread
 * that calls it.
 */
public class ExportStart implements Runnable {
    private static final Log log = LogFactory.getLog(ExportStart.class);
    private final Long taskPkId;
    private final Map<String, Object> params;
    private final ExportContext exportContext = new ExportContext();
    private final ExportMonitor monitor = new ExportMonitor();
    /**
     * Bounded at 1000 items. It is the out-queue of QueryDispatcher, so no more than 1000 loaded
     * items wait in it at once.
     */
    private final BlockingQueue<Object> dataQueue = new LinkedBlockingQueue<>(1000);
    /**
     * Bounded at 100 items; this is the second queue that workers get through getConvertQueue().
     */
    private final BlockingQueue<Object> convertQueue = new LinkedBlockingQueue<>(100);
    /**
     * Insertion order is kept, so invokeAll receives the workers as query, write, convert. The map
     * is keyed by getName(), so two workers with one name would keep only the later one.
     */
    private final Map<String, ExportWorker> workers = new LinkedHashMap<>();
    /**
     * Filled only through writeErrorLog, which is synchronized because load tasks and workers
     * report from their own threads.
     */
    private final List<Throwable> errors = new ArrayList<>();
    private final long startTime = System.currentTimeMillis();
    /**
     * Volatile because interrupt() sets it from a worker thread and other threads read it through
     * isStoped().
     */
    private volatile boolean stoped = false;
    /**
     * Set when run() begins; a call to interrupt() before that only sets the flag.
     */
    private volatile Thread mainThread;

    public ExportStart(Long taskPkId, Map<String, Object> params) {
        this.taskPkId = taskPkId;
        this.params = params;
    }

    @Override
    public void run() {
        // Kept so that interrupt() can wake this thread out of invokeAll below.
        mainThread = Thread.currentThread();
        // Fetched before the try, so the finally block can still write a failure result when
        // initContext fails.
        IHRAppCache cache = HRAppCache.get("hies");
        ExecutorService pool = null;
        try {
            initContext();
            ExportListHelper listHelper = new ExportListHelper(this);
            // the list helper finds selected rows for template exports only; by list they are exported as the list gives them
            boolean selectByList = "Select".equalsIgnoreCase(exportContext.getExportType()) && "ByList".equalsIgnoreCase(exportContext.getExportModle());
            // Arrays.asList wraps the page's selected key array as a fixed-size list; the other
            // two cases ask ExportListHelper for the keys, of the current list or not.
            List<Object> pkIds = selectByList ? Arrays.asList(exportContext.getBillList().getSelectedRows().getPrimaryKeyValues())
                    : exportContext.isCurrentList() ? listHelper.getAllPkIds() : listHelper.getAllPkIdsForNotCurrentList();
            // Set before any worker starts, so the count is known while the export runs and the
            // finally block can put it in a failure result.
            exportContext.getTotalBillCount().set(pkIds.size());
            List<ExportWorker> chain = new ArrayList<>();
            chain.add(new QueryDispatcher(this, pkIds));
            chain.add(new WriteDataDispatcher(this));
            // The map ends in the order query, write, convert because the convert dispatcher is
            // put after the chain.
            chain.forEach(worker -> workers.put(worker.getName(), worker));
            ConvertDataDispatcher convertDataDispatcher = new ConvertDataDispatcher(this);
            workers.put(convertDataDispatcher.getName(), convertDataDispatcher);
            // One thread per worker, so all three run at once; with fewer threads, a worker could
            // wait in the pool while the workers it feeds or drains block on the bounded queues.
            // The threads are daemons named by task id, so they do not keep the JVM alive.
            pool = Executors.newFixedThreadPool(workers.size(), r -> {
                Thread t = new Thread(r, "ExportWorker-" + taskPkId);
                t.setDaemon(true);
                return t;
            });
            // Blocks until every worker returns. Their exceptions stay in the returned futures and
            // are not rethrown, so workers report through writeErrorLog. An interrupt of this
            // thread makes invokeAll throw and cancel the workers not yet done.
            pool.invokeAll(new ArrayList<>(workers.values()));
        } catch (InterruptedException e) {
            // Not recorded as an error here, because the load tasks record their own error before
            // they ask for the interrupt; an interrupt with no recorded error yields no failure
            // result.
            log.info("ExportStart interrupted, task " + taskPkId);
        } catch (Throwable e) {
            // Any other failure, such as one in initContext or in gathering keys, is recorded so
            // that the finally block writes a failure result.
            writeErrorLog(e);
        } finally {
            if (pool != null) {
                // shutdownNow interrupts workers that are still running, for example after an
                // interrupt ended invokeAll early, and does not wait for them.
                pool.shutdownNow();
            }
            // Measured from startTime, which is set when this object is built, not when run()
            // begins.
            monitor.getExportTrace().getOther().put("totalCost", System.currentTimeMillis() - startTime);
            log.info("ExportStart_end task " + taskPkId + ": " + monitor);
            // A result already in the cache is kept, so one a worker wrote before the failure is
            // not replaced. The task dispatcher clears this path before each run, so an earlier
            // run's result does not count.
            if (!errors.isEmpty() && cache.get(getTaskCachePath("result"), Map.class) == null) {
                Map<String, String> result = new HashMap<>(4);
                result.put("sysTerminator", "true");
                // a blank file path tells the progress form that no file will come
                result.put("filePatch", "");
                // Every value in the result is a string; the count is whatever had been set when
                // the export failed.
                result.put("totalBillCount", String.valueOf(exportContext.getTotalBillCount().get()));
                result.put("totalCostStr", getTotalCostStr());
                cache.put(getTaskCachePath("result"), result);
            }
        }
    }

    /**
     * Fills the context from params in a fixed order. The request context comes first, so that the
     * metadata and service calls after it run under it. Then come entity, template, mode and page.
     * Last come the plugins and their afterInitContext event, which sees the finished context.
     */
    private void initContext() {
        ExportContext ctx = exportContext;
        ctx.setTaskPkId(taskPkId);
        String requestContext = (String) params.get("requestContext");
        // A serialized request context from params wins; without one, the thread's current context
        // is used or created.
        RequestContext rc = StringUtils.isNotBlank(requestContext) ? JSON.parseObject(requestContext, RequestContext.class)
                : RequestContext.getOrCreate();
        RequestContext.set(rc);
        ctx.setRc(rc);
        String formId = (String) params.get("formId");
        ctx.setMainFormId(formId);
        ctx.setMainEntityType(EntityMetadataCache.getDataEntityType(formId));
        String appId = (String) params.get("ServiceAppId");
        // A blank ServiceAppId falls back to the main entity's app.
        ctx.setAppId(StringUtils.isNotBlank(appId) ? appId : ctx.getMainEntityType().getAppId());
        ctx.setQueryEntityId((String) params.get("queryEntityId"));
        ctx.setFileName((String) params.get("exportFileName"));
        String tplInfo = (String) params.get("tplInfo");
        // Without tplInfo no template is set here, and getTpl() then decides the mode default
        // below and which load task QueryDispatcher creates.
        if (StringUtils.isNotBlank(tplInfo)) {
            ctx.setTplInfo(JSON.parseObject(tplInfo, TplInfo.class));
            DynamicObject tpl = new HRBaseServiceHelper("hies_diaetplconf").loadSingle(ctx.getTplInfo().getTplPkId());
            ctx.setTpl(tpl);
            ctx.setFillParent(tpl.getBoolean("isfillparent"));
            if (StringUtils.isNotBlank(tpl.getString("queryentity"))) {
                // The template's query entity, when it names one, must be a QueryEntityType, or
                // the cast throws and the export fails.
                ctx.setTplQueryEntityType((QueryEntityType) EntityMetadataCache.getDataEntityType(tpl.getString("queryentity")));
            }
        }
        String exportModle = (String) params.get("exportModle");
        // Example: no exportModle and a template loaded gives "Tpl"; no exportModle and no
        // template gives "ByList".
        ctx.setExportModle(StringUtils.isNotBlank(exportModle) ? exportModle : ctx.getTpl() != null ? "Tpl" : "ByList");
        String exportType = (String) params.get("exportType");
        ctx.setExportType(StringUtils.isNotBlank(exportType) ? exportType : "Filter");
        String pageId = (String) params.get("pageId");
        // Without a pageId, or with no such view in the session, the form view, bill list and
        // current-list flag are not set here.
        IFormView view = StringUtils.isNotBlank(pageId) ? SessionManager.getCurrent().getView(pageId) : null;
        if (view != null) {
            ctx.setFormView(view);
            ctx.setBillList(view.getControl("billlistap"));
            // The export counts as the current list only when the page is a list view that has the
            // billlistap control.
            ctx.setCurrentList(view instanceof IListView && ctx.getBillList() != null);
        }
        // Every non-null param, including those read above, is also copied to the custom params.
        params.forEach((key, value) -> {
            if (value != null) {
                ctx.getCustomParams().put(key, value);
            }
        });
        // These defaults are set before afterInitContext fires, so plugins see them.
        // queryStandexpense, in ms, is the threshold that QueryDispatcher's Suggester sizes
        // batches by.
        Map<String, Object> extOption = ctx.getExtOption();
        extOption.put("extParam", params.get("extParam"));
        extOption.put("queryStandexpense", 3000);
        extOption.put("isFilterToSelectByList", Boolean.FALSE);
        extOption.put("allowUseTempTableBySelect", Boolean.FALSE);
        extOption.put("splitExcelMaxRowCount", 1000000);
        // serial by default, so that the rows keep the order of the keys; a plugin may choose parallel
        ctx.setSerialModel(true);
        DynamicObject sysParam = new DynamicObject(new DynamicObjectType("sysparam"));
        // Each cached custom system parameter is set on the object under its own key.
        SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam()).forEach(sysParam::set);
        ctx.setSysParam(sysParam);

        // The main form comes first, then each entity the template relates; the list is passed to
        // the plugin lookup below.
        List<String> entityIds = new ArrayList<>();
        entityIds.add(formId);
        if (ctx.getTpl() != null) {
            ctx.getTpl().getDynamicObjectCollection("entityrelation").forEach(r -> entityIds.add(r.getString("rentity.id")));
        }
        String listPlugins = (String) params.get("listPlugins");
        List<String> listPluginNames = new ArrayList<>();
        // A comma-separated list of names; a blank value gives an empty list.
        if (StringUtils.isNotBlank(listPlugins)) {
            for (String name : StringUtils.split(listPlugins, ",")) {
                listPluginNames.add(name);
            }
        }
        // Plugins are resolved with this export before the event below is fired through it.
        UserExportPluginUtil.getHRExportPlugin((String) params.get("opPlugins"), null,
                UserExportPluginUtil.getListPlugin(listPluginNames), (String) params.get("extParam"), ctx.getTpl(),
                entityIds, this);
        UserExportPluginEngine.fireUserPluginEvent(this, "afterInitContext", new AfterInitContextDto(ctx));
    }

    public ExportContext getExportContext() {
        return exportContext;
    }

    public ExportMonitor getMonitor() {
        return monitor;
    }

    public BlockingQueue<Object> getDataQueue() {
        return dataQueue;
    }

    public BlockingQueue<Object> getConvertQueue() {
        return convertQueue;
    }

    public Map<String, ExportWorker> getWorkers() {
        return workers;
    }

    /**
     * The worker whose out-queue is this worker's in-queue, or null.
     */
    public ExportWorker getUpstream(ExportWorker worker) {
        // Compares queues by identity. Example: for the worker whose in-queue is the data queue,
        // this returns QueryDispatcher, whose out-queue it is. A worker with a null in-queue gets
        // null, since workers with a null out-queue are skipped.
        for (ExportWorker w : workers.values()) {
            if (w.getOutQueue() != null && w.getOutQueue() == worker.getInQueue()) {
                return w;
            }
        }
        return null;
    }

    public String getTaskCachePath(String leaf) {
        // The task dispatcher clears paths of the same scheme before each run; the leaves used
        // here are "result" and "status".
        return MethodUtil.getTaskCachePath(String.valueOf(taskPkId), ImportCacheKeyType.EXPORT, leaf);
    }

    public long getStartTime() {
        return startTime;
    }

    public String getTotalCostStr() {
        // Example: 12345 ms gives "12.3s". String.format uses the default locale, so the decimal
        // mark may differ.
        return String.format("%.1fs", (System.currentTimeMillis() - startTime) / 1000.0);
    }

    /**
     * Synchronized because several threads call it. The trace keeps only the latest error, while
     * errors keeps all of them.
     */
    public synchronized void writeErrorLog(Throwable e) {
        log.error("export task " + taskPkId + " failed", e);
        errors.add(e);
        monitor.getExportTrace().getOther().put("error", String.valueOf(e));
    }

    public boolean hasError() {
        return !errors.isEmpty();
    }

    /**
     * True once a worker interrupted the export or the task was terminated.
     */
    public boolean isStoped() {
        // Also true when the task's "status" cache entry reads "stop"; the cache is read on each
        // call, and QueryDispatcher checks this before each batch.
        return stoped || "stop".equals(HRAppCache.get("hies").get(getTaskCachePath("status"), String.class));
    }

    public void interrupt() {
        // The flag is set first, so isStoped() is true even when no main thread has been recorded
        // yet.
        stoped = true;
        if (mainThread != null) {
            mainThread.interrupt();
        }
    }
}
