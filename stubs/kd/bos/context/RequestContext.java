// Stand-in for the host's request context: the user and organisation of the scenario's request.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    /** A worker thread takes the request's context: the stand-in has one context, set to the given one's user and org. */
    public static RequestContext copyAndSet(RequestContext context) {
        CURRENT.set(context.currUserId, context.orgId);
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** The stand-in's setting of the request's user and organisation. */
    public void set(long userId, long orgId) {
        this.currUserId = userId;
        this.orgId = orgId;
    }

    public long getOrgId() {
        return orgId;
    }

    /** The stand-in has no web client, so the client's context path is empty. */
    public String getClientFullContextPath() {
        return "";
    }
}
