/*
 * The last worker of an export: waits until the convert dispatcher has a write context, then
 * writes the converted rows into the context's sheets in the order they arrive and reports the
 * progress. When a sheet holds splitExcelMaxRowCount data rows the workbook is saved and the
 * convert dispatcher creates the next one, name(2).xlsx and on. At the end the workbooks are
 * saved (encrypted with the password the user gave, if any) and the result is put for the
 * progress form: one file, or one zip of all workbooks.
 */
package kd.hr.expt.core.write;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.utils.StringUtils;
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

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

public class WriteDataDispatcher extends ExportWorker {
    private static final Log log = LogFactory.getLog(WriteDataDispatcher.class);
    /**
     * Released once by the convert dispatcher for every context it adds.
     */
    private final Semaphore contextSemaphore = new Semaphore(0);
    private int finishedBillCount = 0;
    private int listSeq = 0;
    private WriteDataContext context;
    private ConvertDataDispatcher convertDispatcher;
    /**
     * Data rows written to each sheet of the current workbook.
     */
    private final Map<String, Integer> sheetRows = new HashMap<>();
    /**
     * Copies of styles that rows converted for an earlier workbook carry into the current one.
     */
    private final Map<CellStyle, CellStyle> adoptedStyles = new IdentityHashMap<>();
    private final List<File> files = new ArrayList<>();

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
            convertDispatcher = (ConvertDataDispatcher) exportStart.getWorkers().get(ConvertDataDispatcher.class.getSimpleName());
            context = convertDispatcher.getContextList().get(0);
            putProcessing();
            while (!exportStart.isStoped() && !isEnd) {
                List<Object> batch = getBatchData(10);
                for (Object item : batch) {
                    UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeWriteData", new BeforeWriteDataEventArgs(exportContext));
                    TplExportConvertData data = (TplExportConvertData) item;
                    for (Map<Integer, Map<String, Object>> rowData : data.getDataRows()) {
                        writeRow(data.getSheetName(), rowData);
                    }
                    finishedBillCount += data.getBillDataCount();
                    putProcessing();
                }
            }
            if (!exportStart.isStoped() && !exportStart.hasError()) {
                files.add(save(context));
                putResult(files.size() == 1 ? files.get(0) : zip());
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

    /**
     * Writes a row below the last one of its sheet, cells in column order; a list row with the
     * sequence column on is numbered in its first cell.
     */
    private void writeRow(String sheetName, Map<Integer, Map<String, Object>> rowData) throws Exception {
        String sheetKey = sheetName == null ? "" : sheetName;
        if (sheetRows.merge(sheetKey, 1, Integer::sum) > (Integer) exportStart.getExportContext().getExtOption().get("splitExcelMaxRowCount")) {
            nextWorkbook();
            sheetRows.put(sheetKey, 1);
        }
        SXSSFSheet sheet;
        int rowIndex;
        if (context instanceof WriteDataByMEMSContext) {
            WriteDataByMEMSContext memsContext = (WriteDataByMEMSContext) context;
            sheet = memsContext.getSheetMap().get(sheetName);
            rowIndex = memsContext.getSheetCurrentWriteRowIndexMap().merge(sheetName, 1, Integer::sum) - 1;
        } else if (context instanceof WriteDataByMESSContext) {
            WriteDataByMESSContext messContext = (WriteDataByMESSContext) context;
            sheet = messContext.getSheet();
            rowIndex = messContext.getCurrentWriteRowIndex();
            messContext.setCurrentWriteRowIndex(rowIndex + 1);
        } else if (context instanceof WriteDataBySEContext) {
            WriteDataBySEContext seContext = (WriteDataBySEContext) context;
            sheet = seContext.getSheet();
            rowIndex = seContext.getCurrentWriteRowIndex();
            seContext.setCurrentWriteRowIndex(rowIndex + 1);
        } else {
            // list rows go below the context's current row: the last header row, then the last row written
            WriteDataByListContext listContext = (WriteDataByListContext) context;
            sheet = listContext.getSheet();
            rowIndex = listContext.getCurrentWriteRowIndex() + 1;
            listContext.setCurrentWriteRowIndex(rowIndex);
        }
        Row row = sheet.createRow(rowIndex);
        if (context instanceof WriteDataByListContext && ((WriteDataByListContext) context).isShowSeq()) {
            row.createCell(0).setCellValue(++listSeq);
        }
        for (Map<String, Object> cellData : new TreeMap<>(rowData).values()) {
            writeCell(row.createCell((Integer) cellData.get("col")), cellData);
        }
    }

    /**
     * Saves the full workbook; the next one gets the context the convert dispatcher creates for
     * it, which new conversions then use. The new context takes the full one's place in the
     * context list before the full one is marked finished, so the convert dispatcher always finds
     * an unfinished context; replacing an element is no structural change to the list, which the
     * convert dispatcher reads at the same time.
     */
    private void nextWorkbook() throws Exception {
        WriteDataContext full = context;
        context = convertDispatcher.createContext(files.size() + 2);
        convertDispatcher.getContextList().set(0, context);
        full.setHasDataFinished(true);
        files.add(save(full));
        adoptedStyles.clear();
        sheetRows.clear();
    }

    private void writeCell(Cell cell, Map<String, Object> cellData) {
        String val = (String) cellData.get("val");
        if (cellData.get("style") != null) {
            cell.setCellStyle(adopt((CellStyle) cellData.get("style")));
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

    private CellStyle adopt(CellStyle style) {
        try {
            ((XSSFCellStyle) style).verifyBelongsToStylesSource(context.getWb().getXSSFWorkbook().getStylesSource());
            return style;
        } catch (IllegalArgumentException e) {
            return adoptedStyles.computeIfAbsent(style, s -> {
                CellStyle copy = context.getWb().createCellStyle();
                copy.cloneStyleFrom(s);
                return copy;
            });
        }
    }

    private File save(WriteDataContext context) throws Exception {
        File file = new File(Files.createTempDirectory("expt").toFile(), context.getFileName());
        String password = exportStart.getExportContext().getTplInfo() == null ? null
                : exportStart.getExportContext().getTplInfo().getEntityPwd();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (StringUtils.isNotBlank(password)) {
                POIFSFileSystem fs = new POIFSFileSystem();
                Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
                encryptor.confirmPassword(password);
                try (OutputStream encrypted = encryptor.getDataStream(fs)) {
                    context.getWb().write(encrypted);
                }
                fs.writeFilesystem(out);
            } else {
                context.getWb().write(out);
            }
        } finally {
            context.getWb().dispose();
            context.getWb().close();
        }
        context.setFileLocalPath(file.getAbsolutePath());
        context.setHasgenFinished(true);
        return file;
    }

    /**
     * The workbooks in one zip named after the first one.
     */
    private File zip() throws Exception {
        File zip = new File(files.get(0).getParentFile(), files.get(0).getName().replaceAll("\\.xlsx$", ".zip"));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
        return zip;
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

    private void putResult(File file) {
        Map<String, String> result = new HashMap<>(4);
        result.put("filePatch", file.getAbsolutePath());
        result.put("totalBillCount", String.valueOf(exportStart.getExportContext().getTotalBillCount().get()));
        result.put("totalCostStr", exportStart.getTotalCostStr());
        HRAppCache.get("hies").put(exportStart.getTaskCachePath("result"), result);
    }
}
