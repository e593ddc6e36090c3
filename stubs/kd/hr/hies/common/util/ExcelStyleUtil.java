// Stand-in for the HR library's style factory: the cell styles of an export workbook.
package kd.hr.hies.common.util;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.business.export.ExportSheetStyle;

public final class ExcelStyleUtil {
    private ExcelStyleUtil() {
    }

    /** Styles with the template's per-field display settings. */
    public static ExportSheetStyle getExportSheetStyle(DynamicObject tpl, SXSSFWorkbook wb) {
        return new ExportSheetStyle(wb, tpl);
    }

    /** Styles of a list export (the first argument is unused). */
    public static ExportSheetStyle getByListExportSheetStyle(Object listParam, SXSSFWorkbook wb) {
        return new ExportSheetStyle(wb, null);
    }
}
