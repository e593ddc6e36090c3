// Stand-in for the platform's query filter: one condition (field, operator, value) evaluated against a row.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import standin.Store;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String toSerializedString() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        return json.toJSONString();
    }

    /** True when every filter holds; null or empty filters hold for any row. */
    public static boolean testAll(QFilter[] filters, Function<String, Object> reader) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(reader));
    }

    public boolean test(Function<String, Object> reader) {
        Object actual = Store.keyOf(reader.apply(property));
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> compare(actual, v) == 0);
            case "like":
                // The value becomes a regular expression once % turns into .* and _ into a single
                // dot, so its other regex characters keep their regex meaning, and the whole text
                // must match. The platform's like is SQL LIKE, where those characters match
                // themselves.
                return actual != null && actual.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Arrays.asList(value);
    }

    /** Numbers compare by value, dates by time, anything else by text; null sorts first. */
    static int compare(Object a, Object b) {
        b = Store.keyOf(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Boolean.parseBoolean(a.toString()), Boolean.parseBoolean(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    public static int compareValues(Object a, Object b) {
        return compare(Store.keyOf(a), b);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
    }
}
