// Stand-in for the HR library's base arguments of the before-query-referenced-basedata event.
package kd.hr.hies.common.plugin;

import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hies.common.dto.AbstractEventArgs;

public class BaseBeforeQueryRefBdEventArgs extends AbstractEventArgs {
    private static final long serialVersionUID = 1L;

    public BaseBeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }
}
