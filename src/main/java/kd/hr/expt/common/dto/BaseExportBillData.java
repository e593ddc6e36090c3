/*
 * One unit of loaded data on its way from the query workers to the converters, tagged with its entity.
 */
package kd.hr.expt.common.dto;


public class BaseExportBillData {
    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
