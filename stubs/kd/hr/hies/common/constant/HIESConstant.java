// Stand-in for the HR library's constants: the characters a sheet name may not hold.
package kd.hr.hies.common.constant;

import java.util.regex.Pattern;

public final class HIESConstant {
    public static final Pattern SpecCharPattern = Pattern.compile("[\\[\\]:*?/\\\\]");

    private HIESConstant() {
    }
}
