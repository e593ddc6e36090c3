// Stand-in for the platform's list exporter check on numbers a spreadsheet cannot hold exactly.
package kd.bos.mvc.export;

import java.math.BigDecimal;

public final class ListDataExporter {
    private ListDataExporter() {
    }

    /** True for a number with more than 15 significant digits. */
    public static boolean isDecimalTooBig(String value) {
        try {
            return new BigDecimal(value.trim()).stripTrailingZeros().precision() > 15;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
