/*
 * Stand-in for the HR library's cell styles of one export workbook. One CellStyle per data format
 * is created on first use and shared (a workbook holds a limited number of styles). Per-field
 * display settings come from the template's tree rows (tpltreeentryentity), keyed by the row's
 * childentity and the first segment of its fieldnumber; the optional row fields read are
 * "displayformat" (a date or number pattern for a text cell), "mask" ("yyyy": the year as a
 * number), "nodisplayscalezero" (strip trailing decimal zeros) and "ismergecol" (the entity has a
 * merge column). Missing fields mean none.
 */
package kd.hr.hies.business.export;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;

public class ExportSheetStyle {
    private final Workbook wb;
    private final Map<String, CellStyle> styles = new HashMap<>();
    private final Map<String, DynamicObject> fieldRows = new HashMap<>();
    private final Set<String> mergeEntities = new HashSet<>();
    private CellStyle headStyle;

    /** tpl may be null (list exports): then no field has display settings. */
    public ExportSheetStyle(Workbook wb, DynamicObject tpl) {
        this.wb = wb;
        if (tpl == null) {
            return;
        }
        for (DynamicObject row : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
            String entity = String.valueOf(row.getString("childentity")).toLowerCase();
            String field = String.valueOf(row.getString("fieldnumber")).split("\\.")[0].toLowerCase();
            fieldRows.putIfAbsent(entity + "/" + field, row);
            if (row.getBoolean("ismergecol")) {
                mergeEntities.add(entity);
            }
        }
    }

    public synchronized CellStyle getHeadStyle() {
        if (headStyle == null) {
            Font font = wb.createFont();
            font.setBold(true);
            headStyle = wb.createCellStyle();
            headStyle.setFont(font);
            headStyle.setAlignment(HorizontalAlignment.CENTER);
        }
        return headStyle;
    }

    /** The style of a data format, created once. */
    public synchronized CellStyle getStyle(String format) {
        return styles.computeIfAbsent(format, f -> {
            CellStyle style = wb.createCellStyle();
            style.setDataFormat(wb.createDataFormat().getFormat(f));
            return style;
        });
    }

    public CellStyle getContentTextStyle(String entity, String field) {
        return getStyle("@");
    }

    public CellStyle getContentTimeStyle(String entity, String field) {
        return getStyle("HH:mm:ss");
    }

    public CellStyle getContentDateStyle(String entity, String field) {
        return getStyle("yyyy-MM-dd");
    }

    public CellStyle getContentDatetimeStyle(String entity, String field) {
        return getStyle("yyyy-MM-dd HH:mm:ss");
    }

    /** The number style of the dataMap's "scale" (2 gives "#,##0.00"); "General" without a scale. */
    public CellStyle getContentDecimalStyle(String entity, String field, Map<String, Object> dataMap) {
        Object scale = dataMap == null ? null : dataMap.get("scale");
        if (scale == null) {
            return getStyle("General");
        }
        int n = ((Number) scale).intValue();
        return getStyle(n > 0 ? "#,##0." + "0".repeat(n) : "#,##0");
    }

    public CellStyle getContentDecimalStyle(String entity, String field, String format) {
        return getStyle(format);
    }

    public String parseDecimal(String format, BigDecimal value) {
        if ("General".equals(format) || "@".equals(format)) {
            return value.toPlainString();
        }
        DecimalFormat decimalFormat = new DecimalFormat(format);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(value);
    }

    public String getDisplayFormatString(String entity, String field) {
        DynamicObject row = row(entity, field);
        return row == null ? null : row.getString("displayformat");
    }

    public boolean getNoDisplayScaleZero(String entity, String field) {
        DynamicObject row = row(entity, field);
        return row != null && row.getBoolean("nodisplayscalezero");
    }

    public String getMask(String entity, String field) {
        DynamicObject row = row(entity, field);
        return row == null ? null : row.getString("mask");
    }

    public boolean isExistMergeCol(String entityId) {
        return entityId != null && mergeEntities.contains(entityId.toLowerCase());
    }

    private DynamicObject row(String entity, String field) {
        return fieldRows.get(String.valueOf(entity).toLowerCase() + "/" + String.valueOf(field).toLowerCase());
    }
}
