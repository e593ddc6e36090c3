/*
 * Stand-in for the HR library's field permission helpers. A form's rules come from the settings
 *   "fieldControlRules": {formId: {"hidden": [field, ...], "sensitive": {field: kind, ...},
 *                                  "orgs": {orgId: {"hidden": [...], "sensitive": {...}}}}}
 * where the top-level "hidden" applies to any org without its own entry under "orgs"; the
 * sensitive fields are the form's own (top level) for every org.
 * Hidden fields are not exported (blank cells); sensitive ones are masked: kind "all" masks every
 * character, any other kind keeps the first and last character with '*' between.
 */
package kd.hr.hies.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import standin.Store;

public final class SensitiveFiledUtil {
    private SensitiveFiledUtil() {
    }

    public static FieldControlRules getFieldControlRulesByForm(String appId, String formId) {
        FieldControlRules rules = new FieldControlRules();
        JSONObject all = Store.settings.getJSONObject("fieldControlRules");
        JSONObject form = all == null || formId == null ? null : all.getJSONObject(formId);
        if (form != null) {
            rules.setDefaultRule(toRule(form));
            JSONObject orgs = form.getJSONObject("orgs");
            if (orgs != null) {
                orgs.forEach((org, rule) -> rules.getOrgRules().put(Long.valueOf(org), toRule((JSONObject) rule)));
            }
        }
        return rules;
    }

    private static FieldControlRule toRule(JSONObject json) {
        FieldControlRule rule = new FieldControlRule();
        JSONArray hidden = json.getJSONArray("hidden");
        if (hidden != null) {
            hidden.forEach(f -> rule.getHiddenFields().add(String.valueOf(f)));
        }
        JSONObject sensitive = json.getJSONObject("sensitive");
        if (sensitive != null) {
            sensitive.forEach((f, kind) -> rule.getSensitiveFields().put(f, String.valueOf(kind)));
        }
        return rule;
    }

    public static FieldControlRule getFieldControlRule(long mainOrgId, FieldControlRules rules) {
        if (rules == null) {
            return new FieldControlRule();
        }
        return rules.getOrgRules().getOrDefault(mainOrgId, rules.getDefaultRule());
    }

    public static boolean isCanExport(FieldControlRule rule, String key) {
        return rule == null || !rule.getHiddenFields().contains(key) && !rule.getHiddenFields().contains(root(key));
    }

    /** The form is found by the entity name (or the row's entity); desensitising is off when the args are cancelled. */
    public static Object tryDeSensitiveValue(DynamicObject data, KeyValue kv, ListField field, String val, boolean canExport,
            SensitiveArgs args, String entityName) {
        if (!canExport) {
            return "";
        }
        JSONObject all = Store.settings.getJSONObject("fieldControlRules");
        if (all == null || val == null || args != null && args.isCancel()) {
            return val;
        }
        String kind = null;
        for (String formId : all.keySet()) {
            if (formId.equalsIgnoreCase(entityName) || formId.equalsIgnoreCase(data.getDataEntityType().getName())) {
                FieldControlRule rule = toRule(all.getJSONObject(formId));
                kind = rule.getSensitiveFields().getOrDefault(field.getKey(), rule.getSensitiveFields().get(root(field.getKey())));
            }
        }
        if (kind == null) {
            return val;
        }
        if ("all".equalsIgnoreCase(kind) || val.length() < 3) {
            return "*".repeat(val.length());
        }
        return val.charAt(0) + "*".repeat(val.length() - 2) + val.charAt(val.length() - 1);
    }

    private static String root(String key) {
        return key == null ? null : key.split("\\.")[0];
    }
}
