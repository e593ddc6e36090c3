/*
 * Turns one batch of export bill data into template-shaped rows and places them on the
 * dispatcher's output queue. Each row is a map from column index to a cell map. The call method
 * picks a path by the runtime type of the write context: WriteDataBySEContext converts all bills
 * in one pass, WriteDataByMESSContext lays each bill's entities side by side on shared rows, and
 * WriteDataByMEMSContext emits one batch per run of bills with the same entity id. The task shares
 * the dispatcher's running-task counter and semaphores, so the dispatcher must have acquired the
 * semaphores before submitting it, because the finally block always releases them.
 */
package kd.hr.expt.core.convert;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.MEMSExportBillData;
import kd.hr.expt.common.dto.MESSExportBillData;
import kd.hr.expt.common.dto.SingleExportBillData;
import kd.hr.expt.common.dto.TplExportConvertData;
import kd.hr.expt.common.dto.WriteDataByMEMSContext;
import kd.hr.expt.common.dto.WriteDataByMESSContext;
import kd.hr.expt.common.dto.WriteDataBySEContext;
import kd.hr.expt.common.dto.WriteDataContext;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.template.ExportTplDataConvertParam;

import org.apache.poi.ss.usermodel.CellStyle;

/**
 * 按模板转换数据任务
 */
public class ConvertDataByTplTask implements Callable<Object> {

    private static final Log log = LogFactory.getLog(ConvertDataByTplTask.class);

    /**
     * Shared counter taken from the dispatcher; it is incremented when call starts and decremented
     * in the finally block, so it counts tasks currently inside call.
     */
    private AtomicInteger childThreadMonitor;
    private WriteDataContext context;
    /**
     * Each element is cast to the bill subtype that matches the context type; a mismatched element
     * throws ClassCastException, which the Throwable handler reports as an export failure.
     */
    private List<BaseExportBillData> tempBilldatas;
    private ConvertDataDispatcher dispatcher;

    public ConvertDataByTplTask(List<BaseExportBillData> tempBilldatas, WriteDataContext context, ConvertDataDispatcher dispatcher) {
        this.childThreadMonitor = dispatcher.getChildThreadMonitor();
        this.context = context;
        this.tempBilldatas = tempBilldatas;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() throws Exception {
        // Incremented before any step that can throw, so the unconditional decrement in finally
        // always balances it.
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        ExportContext exportContext = context.getExportStart().getExportContext();
        // Copies the request trace id onto this pool thread so that its log lines stay tied to the
        // export request.
        MethodUtil.syncRequestTraceId(exportContext.getRc());
        log.info("ConvertDataByTplTask_started.");
        try {
            // 取得导出模板元数据
            DynamicObject tpl = exportContext.getTpl();
            // Collects every output row of the batch in order; each element maps a column index to
            // that cell's map.
            List<Map<Integer, Map<String, Object>>> rowDatas = new LinkedList<>();
            // 此处为了处理简单，按LinkedHashMap顺序输出(因为主表行索引和子表分录行索引都从0开始，主表行索引应该优先遍历)
            // 但是在写入阶段还得按col递增的顺序写入，因此存在rowDataPkIds表示行的数据来源，在写入阶段按col顺序处理
            Map<Integer, Map<String, Object>> rowDataPkIds = Maps.newLinkedHashMapWithExpectedSize(16);
            ExportSheetStyle styles = context.getStyles();
            if (context instanceof WriteDataBySEContext){
                WriteDataBySEContext seContext = (WriteDataBySEContext)context;
                List<DynamicObject> objects = new ArrayList<>(tempBilldatas.size());
                tempBilldatas.forEach(tempBilldata -> {
                    SingleExportBillData billData = (SingleExportBillData)tempBilldata;
                    DynamicObject data = billData.getData();
                    objects.add(data);
                });
                // Only the first format is used, so this context must carry at least one; an empty
                // list throws and is reported through the error handler.
                ExportDataWriterFormat dataWriterFormat = seContext.getDataWriterFormats().get(0);
                // dealEmptyEntry reads the main entity name to look up cell styles, so it must be
                // set before that call.
                dataWriterFormat.setMainEntityName(dataWriterFormat.getEnityName());
                ExportTplDataConvertParam param = new ExportTplDataConvertParam(objects.toArray(new DynamicObject[0]), dataWriterFormat, styles, tpl,
                        context.getFieldControlRules(),exportContext.getMainEntityType().getMainOrg(),exportContext.isFillParent(),context.getUserFormat());
                param.setSensitiveArgs(seContext.getSensitiveArgs());
                // 设定父行字段列数
                param.setParentBillColSize(dataWriterFormat.getFields().size());
                param.setEntityData(true);
                // 生成行数据
                ExportTplDataConverter.convert(param, rowDatas, rowDataPkIds, context.getAdminDivisionMap());
                // Runs after convert so that only entry columns left unset in a row receive
                // placeholder cells.
                dealEmptyEntry(rowDatas, styles, dataWriterFormat);
                TplExportConvertData convertData = new TplExportConvertData();
                convertData.setDataRows(rowDatas);
                convertData.setRowDataPkIds(rowDataPkIds);
                // Counts source bills, not generated rows; a bill with several entry lines still
                // counts once.
                convertData.setBillDataCount(objects.size());
                // 放入待输出队列
                int retryCount=100;
                dispatcher.putToOutQueue(convertData, retryCount);
            }else if (context instanceof WriteDataByMESSContext){
                WriteDataByMESSContext messContext = (WriteDataByMESSContext)context;
                // Running start row across bills, so each bill is written below the rows of the
                // previous one.
                int rowNo = 0;
                for (BaseExportBillData data: tempBilldatas){
                    MESSExportBillData messData = (MESSExportBillData)data;
                    // Reset for every bill so that row maps from one bill are never merged into
                    // the next bill's rows.
                    Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap = null;
                    //行-字段
                    Map<Integer, Map<String, Object>> mainEntityRowData = null;
                    List<Map<Integer, Map<String, Object>>> childRowDatas = new LinkedList<>();
                    int maxCurrentRowSize = 0;
                    // Column where the current entity starts; it moves right by the full width of
                    // each converted entity.
                    int startColumnNo = 1;
                    for (ExportDataWriterFormat format: messContext.getDataWriterFormats()){
                        DynamicObject[] dynamicObjects = messData.getEntityData().get(format.getEnityName());
                        // An entity with no data for this bill is skipped before startColumnNo is
                        // advanced, so the next entity starts at the skipped entity's columns.
                        if (dynamicObjects == null){
                            continue;
                        }
                        format.setMainEntityName(format.getEnityName());
                        ExportTplDataConvertParam param = new ExportTplDataConvertParam(dynamicObjects, format, styles, tpl,
                                context.getFieldControlRules(),exportContext.getMainEntityType().getMainOrg(),exportContext.isFillParent(),context.getUserFormat());
                        // From the second converted entity on, the row map returned by the
                        // previous convert is passed in, so all entities of one bill fill the same
                        // rows.
                        if (existRowDataMap != null){
                            param.setExistRowDataMap(existRowDataMap);
                        }

                        param.setSensitiveArgs(messContext.getSensitiveArgs());
                        param.setStartColumnNo(startColumnNo);
                        param.setRowNo(rowNo);
                        // 设定父行字段列数
                        param.setParentBillColSize(format.getFields().size());
                        param.setMainEntityRowData(mainEntityRowData);
                        param.setEntityData(true);
                        ExportTplDataConverter.convert(param, childRowDatas, rowDataPkIds, context.getAdminDivisionMap());
                        // Keeps the tallest entity of the bill; for example, entities producing 1
                        // and 3 rows give 3.
                        if (param.getCurrentRow() > maxCurrentRowSize){
                            maxCurrentRowSize = param.getCurrentRow();
                        }
                        dealEmptyEntry(childRowDatas, styles, format);
                        // 显式将行-值传递到下一步骤，便于合并一个业务单据的多个实体数据
                        existRowDataMap = param.getExistRowDataMap();
                        if (format.isMainEntity()){
                            // Takes the first row collected so far for this bill; later formats
                            // receive it through setMainEntityRowData.
                            mainEntityRowData = childRowDatas.get(0);
                        }
                        // 每次叠加起始列，用来横向移动实体
                        startColumnNo += getEntityColSize(format);
                    }
                    //当前单据行对应的实体存在多条处理
                    rowNo = rowNo+maxCurrentRowSize;
                    rowDatas.addAll(childRowDatas);
                    // 每次叠加起始行，用来向下移动一个业务单据
                }
                TplExportConvertData convertData = new TplExportConvertData();
                convertData.setDataRows(rowDatas);
                convertData.setRowDataPkIds(rowDataPkIds);
                convertData.setBillDataCount(tempBilldatas.size());
                // 放入待输出队列
                int retryCount=100;
                dispatcher.putToOutQueue(convertData, retryCount);
            }else if (context instanceof WriteDataByMEMSContext){
                // 多实体单独sheet模式
                WriteDataByMEMSContext memsContext = (WriteDataByMEMSContext)context;
                // Bills are grouped into runs of consecutive equal entity ids and each run is
                // converted separately; ids A, A, B, A give three batches: A with 2 bills, B with
                // 1, A with 1.
                String currentEntityId = "";
                List<DynamicObject> tDatas = new LinkedList<>();
                for (BaseExportBillData data: tempBilldatas){
                    MEMSExportBillData memsData = (MEMSExportBillData)data;
                    if (StringUtils.isBlank(currentEntityId)){
                        currentEntityId = data.getEntityId();
                    }
                    if (StringUtils.isNotBlank(currentEntityId) && !(currentEntityId.equals(data.getEntityId()))){
                        // 实体切换时，按当前实体执行一次生成
                        convertOnce(memsContext, currentEntityId, tDatas, tpl, context.getAdminDivisionMap());
                        currentEntityId = data.getEntityId();
                        tDatas = new LinkedList<>();
                    }
                    tDatas.add(memsData.getData());
                }
                // 执行一次生成
                convertOnce(memsContext, currentEntityId, tDatas, tpl, context.getAdminDivisionMap());
            }
        } catch (Throwable e) {
            log.error("ConvertDataByTplTask_call", e);
            dispatcher.getExportStart().writeErrorLog(e);
            // 中断主线程，导出失败，接下来的工作就无需继续
            dispatcher.interruptMainThread();
        } finally{
            // 串行处理模式，发出了信号量，则必须在此处释放，否则会造成堵塞，
            // 线程池有自己的队列会继续调度子线程，会导致超范围占用CPU资源且一直不结束
            if(dispatcher.getExportStart().getExportContext().isSerialModel()){
                dispatcher.getSerialModelSemaphore().release();
            }
            // Records this task's elapsed time in the export monitor's statistics.
            dispatcher.getExportStart().getMonitor().addExpenseStatistics(ConvertDataByTplTask.class, System.currentTimeMillis()-start, false);
            childThreadMonitor.getAndDecrement();
            // 释放信号量，保证上限约束，减少互斥
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    /**
     * Finds the format whose entity name equals the id ignoring case and converts the bills with
     * it. If no format matches, it returns without queueing anything, so those bills produce no
     * rows. The result carries the entity id and the sheet name from the entity-sheet map, where a
     * missing entry gives null. It uses its own row-key map, separate from the one in call.
     */
    private void convertOnce(WriteDataByMEMSContext memsContext, String currentEntityId, List<DynamicObject> tDatas, DynamicObject tpl, Map<Long, String> adminDivisionMap) throws ParseException {
        ExportDataWriterFormat formatResult = null;
        List<Map<Integer, Map<String, Object>>> tempDatas = new LinkedList<>();
        Map<Integer, Map<String, Object>> rowDataPkIds = Maps.newHashMapWithExpectedSize(16);
        for (ExportDataWriterFormat format: memsContext.getDataWriterFormats()){
            String entityName = format.getEnityName();
            // The first case-insensitive match wins; the match is also marked as its own main
            // entity so that dealEmptyEntry finds its styles.
            if (entityName.equalsIgnoreCase(currentEntityId)){
                format.setMainEntityName(entityName);
                formatResult = format;
                break;
            }
        }
        if (formatResult == null){
            return;
        }
        ExportContext exportContext = context.getExportStart().getExportContext();
        String sheetName = memsContext.getEntitySheetMap().get(currentEntityId);
        ExportTplDataConvertParam param = new ExportTplDataConvertParam(tDatas.toArray(new DynamicObject[0]), formatResult, context.getStyles(), tpl,
                context.getFieldControlRules(),exportContext.getMainEntityType().getMainOrg(),exportContext.isFillParent(),memsContext.getUserFormat());
        param.setSensitiveArgs(memsContext.getSensitiveArgs());
        if (formatResult != null){ // 设定父行字段列数
            param.setParentBillColSize(formatResult.getFields().size());
        }
        param.setEntityData(true);
        // 生成行数据
        ExportTplDataConverter.convert(param, tempDatas,  rowDataPkIds, adminDivisionMap);
        if (formatResult != null){
            dealEmptyEntry(tempDatas, context.getStyles(), formatResult);
        }
        TplExportConvertData convertData = new TplExportConvertData();
        convertData.setDataRows(tempDatas);
        convertData.setRowDataPkIds(rowDataPkIds);
        convertData.setEntityId(currentEntityId);
        convertData.setSheetName(sheetName);
        convertData.setBillDataCount(tDatas.size());
        // 放入待输出队列
        int retryCount=100;
        dispatcher.putToOutQueue(convertData, retryCount);
    }

    /**
     * Entry columns are numbered right after the main entity's columns, in the order of getNext
     * and each entry's field iteration. Each row that has no value in one of those columns
     * receives a cell map with the field key, the content style, an empty value and the column
     * index. One cell map per column is inserted by reference, so every row that lacks that column
     * holds the same instance.
     */
    private static void dealEmptyEntry(List<Map<Integer, Map<String, Object>>> tempDatas, ExportSheetStyle styles, ExportDataWriterFormat dataWriterFormat){
        List<ExportDataWriterFormat> entrys = dataWriterFormat.getNext();
        if (CollectionUtils.isEmpty(entrys)){
            return;
        }
        int mainEntityColSize = dataWriterFormat.getFields().size();
        int colSize = mainEntityColSize;
        String mainEntityName = dataWriterFormat.getMainEntityName();
        Map<Integer, Map<String, Object>> entryInfoMapping = new HashMap<>(8);
        for (ExportDataWriterFormat format: entrys){
            for (Map.Entry<String, Map<String, Object>> item : format.getFields().entrySet()){
                String fieldName = item.getKey();
                // Styles are looked up by the part before the first dot, so "entry.name" uses
                // "entry"; a name starting with a dot keeps its full form because only index > 0
                // is cut.
                int index = fieldName.indexOf('.');
                if (index > 0){
                    fieldName = fieldName.substring(0, index);
                }
                // Example: with 3 main fields and one entry of 2 fields, the entry columns are 3
                // and 4, and colSize ends at 5.
                int col = colSize++;
                Map<String,Object> map =  Maps.newHashMapWithExpectedSize(3);
                CellStyle style = styles.getContentTextStyle(mainEntityName, fieldName);
                map.put("key",item.getKey());
                map.put("style",style);
                map.put("val","");
                map.put("col",col);
                entryInfoMapping.put(col, map);
            }
        }
        for (Map<Integer, Map<String, Object>> tempData : tempDatas){
            // Only the entry column range is checked; main entity columns are left as convert
            // produced them.
            for (int i = mainEntityColSize; i < colSize; i++){
                Map<String, Object>val = tempData.get(i);
                if (val ==  null){
                    tempData.put(i, entryInfoMapping.get(i));
                }
            }
        }
    }

    /**
     * Width of an entity block: its own field count plus the field counts of every format in
     * getNext, for example 3 + 2 + 4 = 9.
     */
    private int getEntityColSize(ExportDataWriterFormat dataWriterFormat){
        int size = dataWriterFormat.getFields().size();
        for(ExportDataWriterFormat format : dataWriterFormat.getNext()){
            size += format.getFields().size();
        }
        return size;
    }
}
