/*
 * One record of a template export with several entities on one sheet: each entity alias with its objects.
 */
package kd.hr.expt.common.dto;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class MESSExportBillData extends BaseExportBillData {
    private Map<String, DynamicObject[]> entityData;

    public Map<String, DynamicObject[]> getEntityData() {
        return entityData;
    }

    public void setEntityData(Map<String, DynamicObject[]> entityData) {
        this.entityData = entityData;
    }
}
