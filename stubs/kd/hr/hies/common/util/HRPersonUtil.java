/*
 * Stand-in for the HR library's person helpers. Person entities are those listed in the settings
 * array "hrPersonEntities"; the columns that show a person's name and number are "name" and
 * "number", and an entity's source fields for them come from settings
 * "hrPersonSourceFields": {entity: {"name": field, "number": field}} (default "name"/"number").
 */
package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import standin.Store;

public final class HRPersonUtil {
    private HRPersonUtil() {
    }

    public static boolean isHRPersonEntity(String entityId) {
        return HIESUtil.listed("hrPersonEntities", entityId);
    }

    public static Map<String, Object> getHRPersonColumnId() {
        return new HashMap<>(getHRPersonColumnId2());
    }

    public static Map<String, String> getHRPersonColumnId2() {
        Map<String, String> ids = new LinkedHashMap<>();
        ids.put("name", "name");
        ids.put("number", "number");
        return ids;
    }

    public static Map<String, String> getHRPersonQuerySourceField(String entityId) {
        Map<String, String> fields = getHRPersonColumnId2();
        JSONObject all = Store.settings.getJSONObject("hrPersonSourceFields");
        JSONObject own = all == null || entityId == null ? null : all.getJSONObject(entityId);
        if (own != null) {
            own.forEach((k, v) -> fields.put(k, String.valueOf(v)));
        }
        return fields;
    }

    /** The entity's source field for a name or number column; other fields unchanged. */
    public static String getHRPersonQueryF7Key(String field, String entityId) {
        return getHRPersonQuerySourceField(entityId).getOrDefault(field, field);
    }
}
