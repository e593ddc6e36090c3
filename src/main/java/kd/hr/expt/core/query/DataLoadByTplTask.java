/*
 * Loads one batch of main-entity records of a single-entity template export, in key order. The
 * afterQueryData event may change or replace them; each remaining record goes to the data queue
 * as a SingleExportBillData.
 */
package kd.hr.expt.core.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.SingleExportBillData;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.util.MethodUtil;

/**
 * QueryDispatcher makes one of these for each key batch of a template export whose entity type is
 * neither MEMS nor MESS; it returns null.
 */
public class DataLoadByTplTask implements Callable<Object> {
    private static final Log log = LogFactory.getLog(DataLoadByTplTask.class);
    private final List<Object> subPkids;
    private final QueryDispatcher dispatcher;

    public DataLoadByTplTask(List<Object> subPkids, QueryDispatcher dispatcher) {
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
        log.info("DataLoadByTplTask_started.");
        try {
            String mainEntityId = exportContext.getMainEntityType().getName();
            // Loads the main entity's records by the batch's keys through that entity's own
            // service helper.
            DynamicObject[] objects = new HRBaseServiceHelper(mainEntityId).loadDynamicObjectArray(subPkids.toArray());
            // Timed before the plugin event, so plugin time does not shrink the batch size.
            dispatcher.getSuggester().addExpenseTimes(System.currentTimeMillis() - start);
            List<Map<String, Map<Object, DynamicObject>>> dataList = new ArrayList<>(objects.length);
            for (DynamicObject object : objects) {
                // Each record gets its own item, mapping the entity name to a map from pk to
                // record. Example: keys 1 and 2 give [{E={1=r1}}, {E={2=r2}}], where E is
                // mainEntityId.
                Map<Object, DynamicObject> byPk = new LinkedHashMap<>(2);
                byPk.put(object.getPkValue(), object);
                Map<String, Map<Object, DynamicObject>> item = new LinkedHashMap<>(2);
                item.put(mainEntityId, byPk);
                dataList.add(item);
            }
            AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(exportContext);
            args.setQueryDataList(dataList);
            // Plugins may edit or replace the list, so the loop below reads it from args after the
            // event, not from dataList.
            UserExportPluginEngine.fireUserPluginEvent(dispatcher.getExportStart(), "afterQueryData", args);
            // A null list queues nothing for this batch.
            if (args.getQueryDataList() != null) {
                for (Map<String, Map<Object, DynamicObject>> item : args.getQueryDataList()) {
                    // An item without the main entity's name yields nothing; an item holding
                    // several records yields one bill per record, in the map's order.
                    for (DynamicObject object : item.getOrDefault(mainEntityId, new LinkedHashMap<>()).values()) {
                        // Null records that a plugin left in are skipped.
                        if (object != null) {
                            SingleExportBillData billData = new SingleExportBillData();
                            billData.setData(object);
                            billData.setEntityId(mainEntityId);
                            dispatcher.putToOutQueue(billData, 100);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            log.error(e);
            dispatcher.getExportStart().writeErrorLog(e);
            // The error is recorded before the interrupt is asked for.
            dispatcher.interruptMainThread();
        } finally {
            dispatcher.getExportStart().getMonitor().addExpenseStatistics(DataLoadByTplTask.class, System.currentTimeMillis() - start, false);
            if (exportContext.isSerialModel()) {
                // Lets the dispatcher submit the next batch only after this batch's records are
                // queued or it has failed. It sits in finally so that a failure cannot block the
                // dispatcher.
                dispatcher.getSerialModelSemaphore().release();
            }
            dispatcher.getChildThreadMonitor().getAndDecrement();
            // Released in finally so that every outcome gives the permit back.
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }
}
