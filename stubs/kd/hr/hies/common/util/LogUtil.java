// Stand-in for the HR library's log helpers.
package kd.hr.hies.common.util;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public final class LogUtil {
    private static final Log LOG = LogFactory.getLog(LogUtil.class);

    private LogUtil() {
    }

    public static void printQfilters(QFilter[] filters, String label) {
        LOG.info(label + ": " + Arrays.toString(filters));
    }
}
