/*
 * Lets a plugin see and replace the entity id, sort field and filters used before the export
 * queries the matching primary keys. It is built from an ExportContext, so the inherited plugin
 * context is filled in.
 */
package kd.hr.expt.common.plugin;

import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.dto.ExportContext;
import kd.sdk.annotation.SdkPublic;

/***
 * 查询符合条件的实体主键前事件参数
 */
@SdkPublic(scriptName = "查询符合条件的实体主键前事件参数")
public class BeforeQueryPrimaryKeysEventArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = -3276764647899607910L;

    public BeforeQueryPrimaryKeysEventArgs(ExportContext context) {
        super(context);
    }
    private String entityId;//实体标识
    private String orderby; //排序字段
    private QFilter[] qFilters;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }



    public QFilter[] getqFilters() {
        return qFilters;
    }

    /**
     * Stores the array reference itself, so changing elements of the array that was passed in also
     * changes these filters.
     */
    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }
}
