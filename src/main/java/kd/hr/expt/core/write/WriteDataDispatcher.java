/*
 * The last worker of an export: waits until the convert dispatcher has a write context, then
 * writes the converted rows into the context's sheets in the order they arrive, reports the
 * progress, and at the end saves the workbook and puts the result for the progress form.
 */
package kd.hr.expt.core.write;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.TplExportConvertData;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.expt.common.dto.WriteDataByMEMSContext;
import kd.hr.expt.common.dto.WriteDataByMESSContext;
import kd.hr.expt.common.dto.WriteDataBySEContext;
import kd.hr.expt.common.dto.WriteDataContext;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.ExportWorker;
import kd.hr.expt.core.convert.ConvertDataDispatcher;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public class WriteDataDispatcher extends ExportWorker {
    private static final Log log = LogFactory.getLog(WriteDataDispatcher.class);
    /**
     * Released once by the convert dispatcher for every context it adds.
     */
    private final Semaphore contextSemaphore = new Semaphore(0);
    private int finishedBillCount = 0;
    private int listSeq = 0;

    public WriteDataDispatcher(ExportStart exportStart) {
        super(WriteDataDispatcher.class.getSimpleName(), exportStart, exportStart.getConvertQueue(), null, false, 1);
    }

    public Semaphore getContextSemaphore() {
        return contextSemaphore;
    }

    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        ExportContext exportContext = exportStart.getExportContext();
        MethodUtil.syncRequestTraceId(exportContext.getRc());
        try {
            while (!contextSemaphore.tryAcquire(200, TimeUnit.MILLISECONDS)) {
                if (exportStart.isStoped()) {
                    end();
                    return null;
                }
            }
            ConvertDataDispatcher convertDispatcher = (ConvertDataDispatcher) exportStart.getWorkers()
                    .get(ConvertDataDispatcher.class.getSimpleName());
            WriteDataContext context = convertDispatcher.getContextList().get(0);
            putProcessing();
            while (!exportStart.isStoped() && !isEnd) {
                List<Object> batch = getBatchData(10);
                for (Object item : batch) {
                    UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeWriteData", new BeforeWriteDataEventArgs(exportContext));
                    TplExportConvertData data = (TplExportConvertData) item;
                    if (context instanceof WriteDataByListContext) {
                        writeListRows((WriteDataByListContext) context, data);
                    } else {
                        writeTplRows(context, data);
                    }
                    finishedBillCount += data.getBillDataCount();
                    putProcessing();
                }
            }
            if (!exportStart.isStoped() && !exportStart.hasError()) {
                context.setHasDataFinished(true);
                putResult(save(context));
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

    private void writeTplRows(WriteDataContext context, TplExportConvertData data) {
        SXSSFSheet sheet;
        int rowIndex;
        if (context instanceof WriteDataByMEMSContext) {
            WriteDataByMEMSContext memsContext = (WriteDataByMEMSContext) context;
            sheet = memsContext.getSheetMap().get(data.getSheetName());
            rowIndex = memsContext.getSheetCurrentWriteRowIndexMap().get(data.getSheetName());
            memsContext.getSheetCurrentWriteRowIndexMap().put(data.getSheetName(), rowIndex + data.getDataRows().size());
        } else if (context instanceof WriteDataByMESSContext) {
            WriteDataByMESSContext messContext = (WriteDataByMESSContext) context;
            sheet = messContext.getSheet();
            rowIndex = messContext.getCurrentWriteRowIndex();
            messContext.setCurrentWriteRowIndex(rowIndex + data.getDataRows().size());
        } else {
            WriteDataBySEContext seContext = (WriteDataBySEContext) context;
            sheet = seContext.getSheet();
            rowIndex = seContext.getCurrentWriteRowIndex();
            seContext.setCurrentWriteRowIndex(rowIndex + data.getDataRows().size());
        }
        for (Map<Integer, Map<String, Object>> rowData : data.getDataRows()) {
            Row row = sheet.createRow(rowIndex++);
            // cells are written in column order, whatever order the converter filled them in
            for (Map<String, Object> cellData : new TreeMap<>(rowData).values()) {
                writeCell(row.createCell((Integer) cellData.get("col")), cellData);
            }
        }
    }

    /**
     * List rows go below the context's current row (the last header row, then the last row
     * written); with the sequence column on, its first cell numbers the row.
     */
    private void writeListRows(WriteDataByListContext context, TplExportConvertData data) {
        for (Map<Integer, Map<String, Object>> rowData : data.getDataRows()) {
            context.setCurrentWriteRowIndex(context.getCurrentWriteRowIndex() + 1);
            Row row = context.getSheet().createRow(context.getCurrentWriteRowIndex());
            if (context.isShowSeq()) {
                row.createCell(0).setCellValue(++listSeq);
            }
            for (Map<String, Object> cellData : new TreeMap<>(rowData).values()) {
                writeCell(row.createCell((Integer) cellData.get("col")), cellData);
            }
        }
    }

    private static void writeCell(Cell cell, Map<String, Object> cellData) {
        String val = (String) cellData.get("val");
        if (cellData.get("style") != null) {
            cell.setCellStyle((CellStyle) cellData.get("style"));
        }
        if ("Y".equals(cellData.get("isNumber")) && val != null && !val.isEmpty()) {
            try {
                cell.setCellValue(Double.parseDouble(val));
                return;
            } catch (NumberFormatException e) {
                log.warn("not a number: {}", val);
            }
        }
        cell.setCellValue(val == null ? "" : val);
    }

    private String save(WriteDataContext context) throws Exception {
        File dir = Files.createTempDirectory("expt").toFile();
        File file = new File(dir, context.getFileName());
        try (OutputStream out = new FileOutputStream(file)) {
            context.getWb().write(out);
        } finally {
            context.getWb().dispose();
            context.getWb().close();
        }
        context.setFileLocalPath(file.getAbsolutePath());
        context.setHasgenFinished(true);
        return file.getAbsolutePath();
    }

    private void putProcessing() {
        int total = exportStart.getExportContext().getTotalBillCount().get();
        int finished = Math.min(finishedBillCount, total);
        long spent = System.currentTimeMillis() - exportStart.getStartTime();
        Map<String, Object> processing = new HashMap<>(6);
        processing.put("progress", total == 0 ? 100 : finished * 100 / total);
        processing.put("timeRemaining", finished == 0 ? 0 : (int) (spent * (total - finished) / finished / 1000));
        processing.put("finishedBillCount", String.valueOf(finished));
        processing.put("totalBillCount", String.valueOf(total));
        HRAppCache.get("hies").put(exportStart.getTaskCachePath("processing"), processing);
    }

    private void putResult(String filePatch) {
        Map<String, String> result = new HashMap<>(4);
        result.put("filePatch", filePatch);
        result.put("totalBillCount", String.valueOf(exportStart.getExportContext().getTotalBillCount().get()));
        result.put("totalCostStr", exportStart.getTotalCostStr());
        HRAppCache.get("hies").put(exportStart.getTaskCachePath("result"), result);
    }
}
