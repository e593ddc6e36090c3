// Stand-in for the platform's field control rules of a form: a rule per main org, and one for any other org.
package kd.bos.permission.api;

import java.util.HashMap;
import java.util.Map;

public class FieldControlRules {
    private final Map<Long, FieldControlRule> orgRules = new HashMap<>();
    private FieldControlRule defaultRule = new FieldControlRule();

    public Map<Long, FieldControlRule> getOrgRules() {
        return orgRules;
    }

    public FieldControlRule getDefaultRule() {
        return defaultRule;
    }

    public void setDefaultRule(FieldControlRule defaultRule) {
        this.defaultRule = defaultRule;
    }
}
