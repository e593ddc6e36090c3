/*
 * One record of the main entity of a single-entity template export.
 */
package kd.hr.expt.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

public class SingleExportBillData extends BaseExportBillData {
    private DynamicObject data;

    public DynamicObject getData() {
        return data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }
}
