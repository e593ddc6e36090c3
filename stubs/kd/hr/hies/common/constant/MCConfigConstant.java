// Stand-in for the HR library's runtime configuration, read from the data file's "workerMaxThread" setting (default 4).
package kd.hr.hies.common.constant;

import standin.Store;

public final class MCConfigConstant {
    private MCConfigConstant() {
    }

    public static int getWorkerMaxThread() {
        int n = Store.settings.getIntValue("workerMaxThread");
        return n > 0 ? n : 4;
    }
}
