// Stand-in for the HR library's string helpers.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.List;

public final class HRStringUtils {
    private HRStringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotBlank(String s) {
        return s != null && !s.isBlank();
    }

    public static boolean isNumeric(String s) {
        return isNotEmpty(s) && s.chars().allMatch(Character::isDigit);
    }

    /** Splits at any of the separators, dropping empty parts; trims each part when trim is set. */
    public static String[] split(String s, boolean trim, char[] separators) {
        List<String> parts = new ArrayList<>();
        if (s == null) {
            return new String[0];
        }
        StringBuilder part = new StringBuilder();
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || new String(separators).indexOf(s.charAt(i)) >= 0) {
                String p = trim ? part.toString().trim() : part.toString();
                if (!p.isEmpty()) {
                    parts.add(p);
                }
                part.setLength(0);
            } else {
                part.append(s.charAt(i));
            }
        }
        return parts.toArray(new String[0]);
    }
}
