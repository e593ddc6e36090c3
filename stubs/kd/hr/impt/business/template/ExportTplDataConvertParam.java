// Stand-in for the HR library's template export conversion state: the input of one convert call and its shared row counters.
package kd.hr.impt.business.template;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;

public class ExportTplDataConvertParam {
    private final DynamicObject[] datas;
    private final ExportDataWriterFormat dataWriterFormat;
    private final ExportSheetStyle styles;
    private final DynamicObject templateData;
    private final FieldControlRules fieldControlRules;
    private final String mainOrg;
    private final boolean fillParentDta;
    private final FormatObject userFormat;
    private SensitiveArgs sensitiveArgs;
    private int parentBillColSize;
    private boolean entityData;
    private int startColumnNo = 1;
    private int rowNo;
    private int currentRow;
    private Map<Integer, Map<String, Object>> mainEntityRowData;
    private Map<Integer, Map<String, Object>> parentRowData;
    private Object lastPkId;
    private Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap = new HashMap<>();

    public ExportTplDataConvertParam(DynamicObject[] datas, ExportDataWriterFormat dataWriterFormat, ExportSheetStyle styles,
            DynamicObject templateData, FieldControlRules fieldControlRules, String mainOrg, boolean fillParentDta, FormatObject userFormat) {
        this.datas = datas;
        this.dataWriterFormat = dataWriterFormat;
        this.styles = styles;
        this.templateData = templateData;
        this.fieldControlRules = fieldControlRules;
        this.mainOrg = mainOrg;
        this.fillParentDta = fillParentDta;
        this.userFormat = userFormat;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public ExportDataWriterFormat getDataWriterFormat() {
        return dataWriterFormat;
    }

    public ExportSheetStyle getStyles() {
        return styles;
    }

    public DynamicObject getTemplateData() {
        return templateData;
    }

    public FieldControlRules getFieldControlRules() {
        return fieldControlRules;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public boolean isFillParentDta() {
        return fillParentDta;
    }

    public FormatObject getUserFormat() {
        return userFormat;
    }

    public SensitiveArgs getSensitiveArgs() {
        return sensitiveArgs;
    }

    public void setSensitiveArgs(SensitiveArgs sensitiveArgs) {
        this.sensitiveArgs = sensitiveArgs;
    }

    public int getParentBillColSize() {
        return parentBillColSize;
    }

    public void setParentBillColSize(int parentBillColSize) {
        this.parentBillColSize = parentBillColSize;
    }

    public boolean isEntityData() {
        return entityData;
    }

    public void setEntityData(boolean entityData) {
        this.entityData = entityData;
    }

    public int getStartColumnNo() {
        return startColumnNo;
    }

    public void setStartColumnNo(int startColumnNo) {
        this.startColumnNo = startColumnNo;
    }

    public int getRowNo() {
        return rowNo;
    }

    public void setRowNo(int rowNo) {
        this.rowNo = rowNo;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(int currentRow) {
        this.currentRow = currentRow;
    }

    public Map<Integer, Map<String, Object>> getMainEntityRowData() {
        return mainEntityRowData;
    }

    public void setMainEntityRowData(Map<Integer, Map<String, Object>> mainEntityRowData) {
        this.mainEntityRowData = mainEntityRowData;
    }

    public Map<Integer, Map<String, Object>> getParentRowData() {
        return parentRowData;
    }

    public void setParentRowData(Map<Integer, Map<String, Object>> parentRowData) {
        this.parentRowData = parentRowData;
    }

    public Object getLastPkId() {
        return lastPkId;
    }

    public void setLastPkId(Object lastPkId) {
        this.lastPkId = lastPkId;
    }

    public Map<Integer, Map<Integer, Map<String, Object>>> getExistRowDataMap() {
        return existRowDataMap;
    }

    public void setExistRowDataMap(Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap) {
        this.existRowDataMap = existRowDataMap;
    }
}
