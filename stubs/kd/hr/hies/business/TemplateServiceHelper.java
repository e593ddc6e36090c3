// Stand-in for the HR library's template service: template records (hies_diaetplconf) in the in-memory store.
package kd.hr.hies.business;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Store;

public final class TemplateServiceHelper {
    private static final String TPL = "hies_diaetplconf";

    private TemplateServiceHelper() {
    }

    public static DynamicObject getTemplateByPkId(long pkId) {
        return Store.load(TPL, pkId);
    }

    public static DynamicObject[] getTemplateByPkIds(Set<Long> pkIds) {
        return new HRBaseServiceHelper(TPL).loadDynamicObjectArray(pkIds.toArray());
    }

    /** The entity's full template (source "full") of the given type, or null. */
    public static DynamicObject getOrgenFullTemplate(String entity, String uniqueVal, String tplType) {
        for (DynamicObject tpl : Store.list(TPL)) {
            if ("full".equals(tpl.getString("source")) && String.valueOf(tplType).equalsIgnoreCase(tpl.getString("tmpltype"))
                    && entity != null && entity.equalsIgnoreCase(tpl.getString("entity.id"))) {
                return tpl;
            }
        }
        return null;
    }
}
