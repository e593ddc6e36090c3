// Stand-in for the platform's request context: the current user and trace id of the thread's request.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import standin.Store;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private long currUserId;
    private String traceId;
    private String globalSessionId;

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            rc.currUserId = Store.settings.getLongValue("userId");
            rc.traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            rc.globalSessionId = rc.traceId;
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }
}
