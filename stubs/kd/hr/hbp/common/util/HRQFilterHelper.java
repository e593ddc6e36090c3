// Stand-in for the HR library's filter helpers.
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public final class HRQFilterHelper {
    private HRQFilterHelper() {
    }

    /** Rows not disabled: enable is not "0" (rows without the field pass). */
    public static QFilter buildEnable() {
        return new QFilter("enable", "!=", "0");
    }
}
