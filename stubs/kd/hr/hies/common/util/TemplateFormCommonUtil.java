// Stand-in for the HR library's template form helpers: person entities are listed in settings "hrPersonEntities".
package kd.hr.hies.common.util;

import java.util.List;

public final class TemplateFormCommonUtil {
    private TemplateFormCommonUtil() {
    }

    public static boolean needLoadHRPersonplugin(List<String> entities) {
        return entities != null && entities.stream().anyMatch(HRPersonUtil::isHRPersonEntity);
    }
}
