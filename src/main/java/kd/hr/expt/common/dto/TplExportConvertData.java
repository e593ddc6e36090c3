/*
 * Converted sheet rows of a batch of records, with the keys of each row's source records, ready to be written.
 */
package kd.hr.expt.common.dto;

import java.util.List;
import java.util.Map;

/**
 * Each element is one sheet row, mapping a column index to that cell's attributes; the list
 * convert task fills every cell with key, val, style and col, plus isNumber for numbers, and col
 * always equals the map key.
 */
public class TplExportConvertData {
    private List<Map<Integer, Map<String, Object>>> dataRows;
    private Map<Integer, Map<String, Object>> rowDataPkIds;
    /**
     * The list convert task sets this to the number of rows it converted, which is the size of the
     * page it was given.
     */
    private int billDataCount;
    private String entityId;
    private String sheetName;

    public List<Map<Integer, Map<String, Object>>> getDataRows() {
        return dataRows;
    }

    public void setDataRows(List<Map<Integer, Map<String, Object>>> dataRows) {
        this.dataRows = dataRows;
    }

    public Map<Integer, Map<String, Object>> getRowDataPkIds() {
        return rowDataPkIds;
    }

    public void setRowDataPkIds(Map<Integer, Map<String, Object>> rowDataPkIds) {
        this.rowDataPkIds = rowDataPkIds;
    }

    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }
}
