// Stand-in for the HR library's template scope: settings "templateScope": {userId: [template ids]}; a user not listed may use all.
package kd.hr.hies.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class TemplateApplyScopeServiceHelper {
    private TemplateApplyScopeServiceHelper() {
    }

    public static QFilter getCurrentUserTemplate() {
        JSONObject scope = Store.settings.getJSONObject("templateScope");
        JSONArray ids = scope == null ? null : scope.getJSONArray(String.valueOf(RequestContext.get().getCurrUserId()));
        return ids == null ? new QFilter("id", "is not null", null) : new QFilter("id", "in", ids);
    }
}
