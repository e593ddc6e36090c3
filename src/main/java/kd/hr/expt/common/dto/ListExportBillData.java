/*
 * One page of list rows of an export by list.
 */
package kd.hr.expt.common.dto;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListExportBillData extends BaseExportBillData {
    private DynamicObjectCollection rows;

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }
}
