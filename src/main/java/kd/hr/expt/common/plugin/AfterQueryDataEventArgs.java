/*
 * Arguments of the event fired after a batch of records is loaded: per record, each entity's objects by key; a plugin may change or replace them.
 */
package kd.hr.expt.common.plugin;

import kd.hr.expt.common.dto.ExportContext;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryDataEventArgs extends ExportBaseEventArgs {
    private static final long serialVersionUID = 1L;

    private transient List<Map<String, Map<Object, DynamicObject>>> queryDataList;

    public AfterQueryDataEventArgs(ExportContext context) {
        super(context);
    }

    public List<Map<String, Map<Object, DynamicObject>>> getQueryDataList() {
        return queryDataList;
    }

    public void setQueryDataList(List<Map<String, Map<Object, DynamicObject>>> queryDataList) {
        this.queryDataList = queryDataList;
    }
}
