/*
 * Loads a batch of keys of an export by list through the list's data provider: the list's rows of
 * those keys, in key order, as one ListExportBillData.
 */
package kd.hr.expt.core.query;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.ListExportBillData;
import kd.hr.hies.common.util.MethodUtil;

/**
 * QueryDispatcher makes one of these for each key batch when the export mode is ByList. It returns
 * null and hands its rows on only through the out-queue.
 */
public class DataLoadByListTask implements Callable<Object> {
    private static final Log log = LogFactory.getLog(DataLoadByListTask.class);
    private final List<Object> subPkids;
    private final QueryDispatcher dispatcher;

    public DataLoadByListTask(List<Object> subPkids, QueryDispatcher dispatcher) {
        this.subPkids = subPkids;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() throws Exception {
        // Counts this task as running; the finally block undoes it on every outcome.
        dispatcher.getChildThreadMonitor().getAndIncrement();
        long start = System.currentTimeMillis();
        ExportContext exportContext = dispatcher.getExportStart().getExportContext();
        // Carries the export's trace id onto this pool thread.
        MethodUtil.syncRequestTraceId(exportContext.getRc());
        log.info("DataLoadByListTask_started.");
        try {
            IListDataProvider provider = exportContext.getBillList().getListModel().getProvider();
            QueryBuilder qb = new QueryBuilder();
            qb.setFilters(new QFilter[]{new QFilter("id", "in", subPkids.toArray())});
            DynamicObjectCollection rows;
            // the provider is the list page's own: one batch at a time gets its query builder
            synchronized (provider) {
                provider.setQueryBuilder(qb);
                try {
                    // Reads from offset 0 at most as many rows as there are keys in the batch.
                    rows = provider.getData(0, subPkids.size());
                } finally {
                    // Reset even when getData throws, so the page's provider is not left filtered
                    // to this batch.
                    provider.setQueryBuilder(null);
                }
            }
            // Only the load time feeds the batch size, not sorting or queueing.
            dispatcher.getSuggester().addExpenseTimes(System.currentTimeMillis() - start);
            Map<Object, Integer> order = new HashMap<>(subPkids.size() * 2);
            for (int i = 0; i < subPkids.size(); i++) {
                // putIfAbsent keeps the first position of a duplicated key.
                order.putIfAbsent(subPkids.get(i), i);
            }
            // Rows whose key is not in the batch sort last. Example: keys [7, 3, 5] give order
            // {7=0, 3=1, 5=2}, so rows 3, 5, 7 come out as 7, 3, 5.
            rows.sort(Comparator.comparing(row -> order.getOrDefault(row.getPkValue(), Integer.MAX_VALUE)));
            ListExportBillData billData = new ListExportBillData();
            billData.setEntityId(exportContext.getMainFormId());
            billData.setRows(rows);
            dispatcher.putToOutQueue(billData, 100);
        } catch (Throwable e) {
            log.error(e);
            dispatcher.getExportStart().writeErrorLog(e);
            // The error is recorded before the interrupt is asked for.
            dispatcher.interruptMainThread();
        } finally {
            dispatcher.getExportStart().getMonitor().addExpenseStatistics(DataLoadByListTask.class, System.currentTimeMillis() - start, false);
            if (exportContext.isSerialModel()) {
                // Releases the permit the dispatcher took before submitting this batch, only once
                // this batch is queued or has failed, so the next batch cannot overtake it. It
                // sits in finally so that a failure cannot leave the dispatcher waiting forever.
                dispatcher.getSerialModelSemaphore().release();
            }
            dispatcher.getChildThreadMonitor().getAndDecrement();
            // Released in finally so that every outcome gives the permit back.
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }
}
