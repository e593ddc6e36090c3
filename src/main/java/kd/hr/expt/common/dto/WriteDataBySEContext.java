/*
 * Write state of a single-entity template export: one sheet.
 */
package kd.hr.expt.common.dto;

import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * Holds the same state as the several-entities-on-one-sheet context, for a template that holds
 * only the main entity.
 */
public class WriteDataBySEContext extends WriteDataByTplContext {
    private String mainEntitySheetName;
    private SXSSFSheet sheet;
    /**
     * Index of the next row to write on the one sheet.
     */
    private int currentWriteRowIndex;

    public String getMainEntitySheetName() {
        return mainEntitySheetName;
    }

    public void setMainEntitySheetName(String mainEntitySheetName) {
        this.mainEntitySheetName = mainEntitySheetName;
    }

    public SXSSFSheet getSheet() {
        return sheet;
    }

    public void setSheet(SXSSFSheet sheet) {
        this.sheet = sheet;
    }

    public int getCurrentWriteRowIndex() {
        return currentWriteRowIndex;
    }

    public void setCurrentWriteRowIndex(int currentWriteRowIndex) {
        this.currentWriteRowIndex = currentWriteRowIndex;
    }
}
