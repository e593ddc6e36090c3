// Stand-in for the platform's object helpers: null, empty text, empty collections, maps and arrays are empty.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(o);
    }
}
