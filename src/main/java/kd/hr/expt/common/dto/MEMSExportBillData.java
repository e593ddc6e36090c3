/*
 * One object of one entity of a template export with a sheet per entity.
 */
package kd.hr.expt.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

public class MEMSExportBillData extends BaseExportBillData {
    private DynamicObject data;

    public DynamicObject getData() {
        return data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }
}
