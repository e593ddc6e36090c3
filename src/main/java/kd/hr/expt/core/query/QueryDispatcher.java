/*
 * The first worker of an export: splits the export's primary keys into batches and runs a load
 * task per batch, which puts the loaded records on the data queue. SE templates load through
 * DataLoadByTplTask, MESS and MEMS templates through DataLoadByQueryCfgTask, exports by list through
 * DataLoadByListTask. The batch size follows the time the loads take, against the export's query
 * standard expense.
 */
package kd.hr.expt.core.query;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.core.ExportWorker;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.MethodUtil;

public class QueryDispatcher extends ExportWorker {
    private static final Log log = LogFactory.getLog(QueryDispatcher.class);
    private final Semaphore serialModelSemaphore = new Semaphore(1);
    private final List<Object> pkIds;
    private final Suggester suggester;

    public QueryDispatcher(ExportStart exportStart, List<Object> pkIds) {
        super(QueryDispatcher.class.getSimpleName(), exportStart, null, exportStart.getDataQueue(), true,
                maxThread(exportStart.getExportContext()));
        this.pkIds = pkIds;
        this.suggester = new Suggester((Integer) exportStart.getExportContext().getExtOption().get("queryStandexpense"));
    }

    /**
     * A numeric cusQueryMaxThread set by a plugin caps the load tasks; otherwise the worker cap.
     */
    private static int maxThread(ExportContext context) {
        String cus = context.getCusQueryMaxThread();
        return HRStringUtils.isNumeric(cus) && Integer.parseInt(cus) > 0 ? Integer.parseInt(cus) : MCConfigConstant.getWorkerMaxThread();
    }

    public Semaphore getSerialModelSemaphore() {
        return serialModelSemaphore;
    }

    public Suggester getSuggester() {
        return suggester;
    }

    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        ExportContext exportContext = exportStart.getExportContext();
        MethodUtil.syncRequestTraceId(exportContext.getRc());
        log.info("QueryDispatcher_started.");
        try {
            int from = 0;
            while (from < pkIds.size() && !exportStart.isStoped()) {
                List<Object> batch = new ArrayList<>(pkIds.subList(from, Math.min(pkIds.size(), from + suggester.getBatchSize())));
                from += batch.size();
                if (exportContext.isSerialModel()) {
                    serialModelSemaphore.acquire();
                }
                submitWithTimeOut(createTask(exportContext, batch));
            }
        } catch (Throwable e) {
            log.error(e);
            exportStart.writeErrorLog(e);
            interruptMainThread();
        }
        end();
        exportStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
        return null;
    }

    private Callable<Object> createTask(ExportContext exportContext, List<Object> batch) {
        if ("ByList".equalsIgnoreCase(exportContext.getExportModle())) {
            return new DataLoadByListTask(batch, this);
        }
        String entitytype = exportContext.getTpl() == null ? "" : exportContext.getTpl().getString("entitytype");
        if ("MEMS".equalsIgnoreCase(entitytype) || "MESS".equalsIgnoreCase(entitytype)) {
            return new DataLoadByQueryCfgTask(batch, this);
        }
        return new DataLoadByTplTask(batch, this);
    }

    /**
     * Suggests the size of the next key batch: it halves while loads take longer than the standard
     * expense (ms) and doubles while they take under a quarter of it.
     */
    public static class Suggester {
        private final int standExpense;
        private volatile int batchSize = 1000;

        Suggester(Integer standExpense) {
            this.standExpense = standExpense == null ? 3000 : standExpense;
        }

        public int getBatchSize() {
            return batchSize;
        }

        public void addExpenseTimes(long ms) {
            if (ms > standExpense) {
                batchSize = Math.max(100, batchSize / 2);
            } else if (ms < standExpense / 4) {
                batchSize = Math.min(10000, batchSize * 2);
            }
        }
    }
}
