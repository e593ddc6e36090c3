// Stand-in for the platform's field control rule of one org: fields that may not be exported, and fields shown masked.
package kd.bos.permission.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FieldControlRule {
    private final Set<String> hiddenFields = new HashSet<>();
    private final Map<String, String> sensitiveFields = new HashMap<>();

    public Set<String> getHiddenFields() {
        return hiddenFields;
    }

    public Map<String, String> getSensitiveFields() {
        return sensitiveFields;
    }
}
