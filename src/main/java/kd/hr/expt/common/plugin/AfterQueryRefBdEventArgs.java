/*
 * Arguments of the event fired after referenced basedata is queried.
 */
package kd.hr.expt.common.plugin;

import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;

public class AfterQueryRefBdEventArgs extends BaseBeforeQueryRefBdEventArgs {
    private static final long serialVersionUID = 1L;

    public AfterQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }
}
