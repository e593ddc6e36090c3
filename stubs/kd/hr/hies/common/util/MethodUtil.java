// Stand-in for the HR library's general helpers: task cache paths, sheet names, time text, maps.
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import standin.Store;

public final class MethodUtil {
    private MethodUtil() {
    }

    public static <T> List<T> arrayToList(T[] array) {
        return array == null ? null : new ArrayList<>(Arrays.asList(array));
    }

    public static String getTaskCachePath(String taskId, String type, String leaf) {
        return taskId + "/" + type + "/" + leaf;
    }

    /** The service app the task is routed to; "hies" when none is given. */
    public static String getRouteAppId(String serviceAppId) {
        return serviceAppId == null || serviceAppId.isBlank() ? "hies" : serviceAppId;
    }

    /** Makes the given request context (and so its trace id) the current thread's. */
    public static void syncRequestTraceId(RequestContext rc) {
        if (rc != null) {
            RequestContext.set(rc);
        }
    }

    /** name when no sheet of wb has it, else the first free base(n), base(n+1), ..., base cut to keep 31 characters */
    public static String checkSheetRepeatName(String name, String base, int n, SXSSFWorkbook wb) {
        if (wb.getSheet(name) == null) {
            return name;
        }
        String suffix = "(" + (n + 1) + ")";
        return checkSheetRepeatName(base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix, base, n + 1, wb);
    }

    /** Seconds of the day as HH:mm:ss. */
    public static String formatTimeStr(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static LinkedHashMap<String, String> reversalMap(Map<String, String> map) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        map.forEach((k, v) -> result.put(v, k));
        return result;
    }

    /** The part after the last dot: "dept.number" gives "number". */
    public static String getLastKey(String key) {
        return key.substring(key.lastIndexOf('.') + 1);
    }

    /** The name and number properties of a basedata entity: "name" and "number" where it has them, else its id. */
    public static Map<String, Object> getBdMainProp(String entityId) {
        MainEntityType type = Store.type(entityId);
        String number = type.getProperty("number") != null ? "number" : "id";
        Map<String, Object> result = new HashMap<>();
        result.put("number", number);
        result.put("name", type.getProperty("name") != null ? "name" : number);
        return result;
    }
}
