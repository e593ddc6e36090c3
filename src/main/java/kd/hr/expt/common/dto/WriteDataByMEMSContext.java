/*
 * Write state of a template export with a sheet per entity: each entity's sheet, and each sheet's next row and width.
 */
package kd.hr.expt.common.dto;

import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * Each entity gets its own sheet, so where the one-sheet contexts keep a single sheet and a single
 * row counter, this one keeps them in maps with one entry per sheet.
 */
public class WriteDataByMEMSContext extends WriteDataByTplContext {
    private Map<String, String> entitySheetMap;
    private Map<String, SXSSFSheet> sheetMap;
    private Map<String, String> sheetNameMap;
    /**
     * Next row to write on each sheet, counted per sheet because the entities' sheets grow
     * independently of each other.
     */
    private Map<String, Integer> sheetCurrentWriteRowIndexMap;
    /**
     * Number of columns on each sheet, since each entity's sheet carries its own set of columns.
     */
    private Map<String, Integer> sheetColumCountMap;

    public Map<String, String> getEntitySheetMap() {
        return entitySheetMap;
    }

    public void setEntitySheetMap(Map<String, String> entitySheetMap) {
        this.entitySheetMap = entitySheetMap;
    }

    public Map<String, SXSSFSheet> getSheetMap() {
        return sheetMap;
    }

    public void setSheetMap(Map<String, SXSSFSheet> sheetMap) {
        this.sheetMap = sheetMap;
    }

    public Map<String, String> getSheetNameMap() {
        return sheetNameMap;
    }

    public void setSheetNameMap(Map<String, String> sheetNameMap) {
        this.sheetNameMap = sheetNameMap;
    }

    public Map<String, Integer> getSheetCurrentWriteRowIndexMap() {
        return sheetCurrentWriteRowIndexMap;
    }

    public void setSheetCurrentWriteRowIndexMap(Map<String, Integer> sheetCurrentWriteRowIndexMap) {
        this.sheetCurrentWriteRowIndexMap = sheetCurrentWriteRowIndexMap;
    }

    public Map<String, Integer> getSheetColumCountMap() {
        return sheetColumCountMap;
    }

    public void setSheetColumCountMap(Map<String, Integer> sheetColumCountMap) {
        this.sheetColumCountMap = sheetColumCountMap;
    }
}
