// Stand-in for the host platform's request context (not the real platform): one current context, set by the start or a test.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static volatile RequestContext current;

    private long orgId = 100000L;
    private long currUserId = 1000L;
    private String tenantId = "tenant";
    private String tenantCode = "tenant";
    private String traceId = UUID.randomUUID().toString();
    private String globalSessionId = UUID.randomUUID().toString();

    /** The current context; a default one (org 100000, user 1000, tenant "tenant") until one is set. */
    public static RequestContext get() {
        RequestContext context = current;
        if (context == null) {
            synchronized (RequestContext.class) {
                if (current == null) {
                    current = new RequestContext();
                }
                context = current;
            }
        }
        return context;
    }

    /** Stand-in only: makes the given context the current one (null goes back to a default one). */
    public static void set(RequestContext context) {
        current = context;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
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
