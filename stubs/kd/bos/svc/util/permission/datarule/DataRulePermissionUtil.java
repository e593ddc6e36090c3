// Stand-in for the platform's data rules: the data file's "dataRules" {entity: [field, operator, value]}, none by default.
package kd.bos.svc.util.permission.datarule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class DataRulePermissionUtil {
    public static QFilter getDataRule(long userId, String appId, String entity) {
        JSONObject rules = Store.settings.getJSONObject("dataRules");
        JSONArray rule = rules == null ? null : rules.getJSONArray(entity);
        return rule == null ? null : new QFilter(rule.getString(0), rule.getString(1), rule.get(2));
    }
}
