/*
 * Turns one page of list rows into sheet rows, a cell per header column after the sequence column
 * (the writer numbers it), shown as the list shows them: basedata by name, a zero blank unless its
 * column shows zeros, decimals at their scale (amounts and prices at the user format's) and without
 * trailing zeros when the list strips them, dates as yyyy-MM-dd; then field control rules and
 * sensitive-field masking.
 */
package kd.hr.expt.core.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.FieldControlRule;
import kd.hr.expt.business.template.ExportByListHeaderWriter;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.ListExportBillData;
import kd.hr.expt.common.dto.TplExportConvertData;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;

import org.apache.poi.ss.usermodel.CellStyle;

/**
 * Runs in the dispatcher's child pool, one task per page, sharing the write context with the other
 * tasks; whatever happens it ends by releasing the child permit taken when it was submitted.
 */
public class ConvertDataByListTask implements Callable<Object> {
    private static final Log log = LogFactory.getLog(ConvertDataByListTask.class);
    private final ListExportBillData data;
    private final WriteDataByListContext context;
    private final ConvertDataDispatcher dispatcher;

    public ConvertDataByListTask(ListExportBillData data, WriteDataByListContext context, ConvertDataDispatcher dispatcher) {
        this.data = data;
        this.context = context;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() throws Exception {
        // Counts this task as running until the finally block decrements it again.
        dispatcher.getChildThreadMonitor().getAndIncrement();
        long start = System.currentTimeMillis();
        ExportContext exportContext = context.getExportStart().getExportContext();
        MethodUtil.syncRequestTraceId(exportContext.getRc());
        try {
            MainEntityType type = exportContext.getMainEntityType();
            List<Map<Integer, Map<String, Object>>> rowDatas = new ArrayList<>(data.getRows().size());
            for (DynamicObject row : data.getRows()) {
                // The org is read only when the entity has a main org field and the row carries
                // it; anything that is not a DynamicObject gives org id 0.
                Object org = StringUtils.isNotEmpty(type.getMainOrg()) && row.containsProperty(type.getMainOrg()) ? row.get(type.getMainOrg()) : null;
                long orgId = org instanceof DynamicObject ? (Long) ((DynamicObject) org).getPkValue() : 0L;
                // Looked up per row, since rows of one page may belong to different orgs and so
                // fall under different control rules.
                FieldControlRule rule = SensitiveFiledUtil.getFieldControlRule(orgId, context.getFieldControlRules());
                Map<Integer, Map<String, Object>> rowData = new HashMap<>();
                // With the sequence column shown and three captions, the cells land at columns 1,
                // 2 and 3; without it, at 0, 1 and 2.
                int col = context.isShowSeq() ? 1 : 0;
                for (KeyValue column : context.getFieldCaptions()) {
                    String key = column.getKey();
                    IDataEntityProperty prop = ExportByListHeaderWriter.propOf(type, key);
                    Object value = row.get(key);
                    Map<String, Object> cell = toCell(key, value, prop);
                    String val = (String) cell.get("val");
                    // Masking is tried only for a non-blank value and only when sensitive args
                    // exist, so blank cells stay blank.
                    if (StringUtils.isNotBlank(val) && context.getSensitiveArgs() != null) {
                        ListField field = new ListField(key);
                        field.setSrcFieldProp(prop);
                        // The rule decides whether this field may be exported as is; the returned
                        // value replaces the cell text.
                        Object shown = SensitiveFiledUtil.tryDeSensitiveValue(row, new KeyValue(key, value), field, val,
                                SensitiveFiledUtil.isCanExport(rule, key), context.getSensitiveArgs(), data.getEntityId());
                        cell.put("val", String.valueOf(shown));
                    }
                    cell.put("col", col);
                    rowData.put(col++, cell);
                }
                rowDatas.add(rowData);
            }
            TplExportConvertData convertData = new TplExportConvertData();
            convertData.setDataRows(rowDatas);
            convertData.setBillDataCount(rowDatas.size());
            // Up to 100 tries of one second each, so it waits about 100 seconds for room on the
            // writer's queue; if the queue stays full the exception lands in the catch below.
            dispatcher.putToOutQueue(convertData, 100);
        } catch (Throwable e) {
            log.error("ConvertDataByListTask_call", e);
            dispatcher.getExportStart().writeErrorLog(e);
            dispatcher.interruptMainThread();
        } finally {
            // In serial model a permit of the dispatcher's serial semaphore is released here,
            // whether or not the task failed.
            if (exportContext.isSerialModel()) {
                dispatcher.getSerialModelSemaphore().release();
            }
            // The time spent is recorded even when the task failed.
            dispatcher.getExportStart().getMonitor().addExpenseStatistics(ConvertDataByListTask.class, System.currentTimeMillis() - start, false);
            dispatcher.getChildThreadMonitor().getAndDecrement();
            // Released last, after the monitor is decremented, so that the dispatcher can submit
            // the next page.
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    /**
     * Builds one cell with the content text style as its default; the branch order matters, since
     * a DynamicObject value shows its name before any number or date test, and only BigDecimal,
     * Integer and Long count as numbers.
     */
    private Map<String, Object> toCell(String key, Object value, IDataEntityProperty prop) {
        ExportSheetStyle styles = context.getStyles();
        String entity = data.getEntityId();
        Map<String, Object> cell = new HashMap<>(8);
        cell.put("key", key);
        CellStyle style = styles.getContentTextStyle(entity, key);
        String val;
        if (value instanceof DynamicObject) {
            val = ((DynamicObject) value).getString("name");
        } else if (value instanceof BigDecimal || value instanceof Integer || value instanceof Long) {
            // Going through toString lets Integer and Long values take the same path as decimals,
            // with scale 0.
            BigDecimal number = new BigDecimal(value.toString());
            // signum treats 0.00 as zero too, so it is blanked as well unless its column shows
            // zeros.
            if (number.signum() == 0 && !context.getZeroShow().contains(key)) {
                val = "";
            } else {
                Map<String, Object> format = null;
                if (value instanceof BigDecimal) {
                    // An amount with two currency digits turns 12.5 into 12.50, a decimal field of
                    // scale 2 turns 3.14159 into 3.14, and any other value keeps its own scale.
                    int scale = prop instanceof AmountProp || prop instanceof PriceProp
                            ? context.getFormat().getCurrencyFormat().getMinimumFractionDigits()
                            : prop instanceof DecimalProp ? ((DecimalProp) prop).getScale() : number.scale();
                    number = number.setScale(scale, RoundingMode.HALF_UP);
                    if (context.isStripTrailingZeros()) {
                        number = number.stripTrailingZeros();
                        number = number.setScale(Math.max(0, number.scale()));
                    }
                    // Integer and Long values leave the format null, so their decimal style gets
                    // no scale.
                    format = Map.of("scale", number.scale());
                }
                style = styles.getContentDecimalStyle(entity, key, format);
                // Marks the cell as numeric; a zero blanked above never gets this mark.
                cell.put("isNumber", "Y");
                val = number.toPlainString();
            }
        } else if (value instanceof Date) {
            // A date-only field gets the date style, any other date-time field the date-time
            // style.
            style = prop instanceof DateTimeProp && !(prop instanceof DateProp) ? styles.getContentDatetimeStyle(entity, key)
                    : styles.getContentDateStyle(entity, key);
            // The style's data format string serves as the pattern, so the text matches the cell's
            // format.
            val = new SimpleDateFormat(style.getDataFormatString()).format((Date) value);
        } else if (prop instanceof ComboProp) {
            // a combo shows its item's name, as in a template export
            val = ((ComboProp) prop).getComboItems().stream().filter(item -> item.getValue().equals(value))
                    .map(item -> item.getName().toString()).findFirst().orElse("");
        } else {
            // Any other value is written by its toString, and null as an empty string.
            val = value == null ? "" : value.toString();
        }
        cell.put("style", style);
        cell.put("val", val);
        return cell;
    }
}
