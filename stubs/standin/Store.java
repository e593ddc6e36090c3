// Stand-in platform: the in-memory metadata and record store that the platform's stand-ins read, filled from a data file.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    /** Entity types by name. */
    public static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    /** Records by entity name, then by primary key, in load order. */
    public static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    /** The data file's other sections: system parameters, permissions, attachments, settings. */
    public static JSONObject settings = new JSONObject();

    private Store() {
    }

    public static void clear() {
        TYPES.clear();
        DATA.clear();
        settings = new JSONObject();
    }

    public static MainEntityType type(String name) {
        MainEntityType type = name == null ? null : TYPES.get(name.toLowerCase());
        if (type == null) {
            throw new IllegalArgumentException("no entity type " + name);
        }
        return type;
    }

    public static List<DynamicObject> list(String entity) {
        return new ArrayList<>(DATA.getOrDefault(entity.toLowerCase(), new LinkedHashMap<>()).values());
    }

    public static DynamicObject load(String entity, Object pk) {
        return DATA.getOrDefault(entity.toLowerCase(), new LinkedHashMap<>()).get(normalizeKey(pk));
    }

    public static void put(String entity, DynamicObject obj) {
        DATA.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>()).put(obj.getPkValue(), obj);
    }

    /** Records of an entity that pass the filters, sorted by "field [asc|desc], ..." when given. */
    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject o : list(entity)) {
            if (QFilter.testAll(filters, o::get)) {
                result.add(o);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> QFilter.compareValues(a.get(words[0]), b.get(words[0]));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        }
        return result;
    }

    /** A referenced object stands for its primary key. */
    public static Object keyOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Numeric keys are Longs, others stay as given. */
    public static Object normalizeKey(Object pk) {
        pk = keyOf(pk);
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }
}
