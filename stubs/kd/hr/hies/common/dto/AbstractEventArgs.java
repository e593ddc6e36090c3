// Stand-in for the HR library's base event arguments of import/export plugin events.
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class AbstractEventArgs implements Serializable {
    private static final long serialVersionUID = 1L;
    private String extParams;
    private ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>();

    public AbstractEventArgs() {
    }

    public AbstractEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public AbstractEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        this.extParams = extParams;
        setCustomParams(customParams);
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams == null ? new ConcurrentHashMap<>() : customParams;
    }
}
