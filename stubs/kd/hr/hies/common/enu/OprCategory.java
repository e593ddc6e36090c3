// Stand-in for the HR library's operation category: which kind of template an operation exports by.
package kd.hr.hies.common.enu;

public final class OprCategory {
    /** The category of an export by export templates; any other value exports by import templates. */
    public static final String EXPORT_BY_EXPTPL = "exportbyexptpl";

    private OprCategory() {
    }

    public static boolean isExportByExptpl(String category) {
        return EXPORT_BY_EXPTPL.equalsIgnoreCase(category);
    }
}
