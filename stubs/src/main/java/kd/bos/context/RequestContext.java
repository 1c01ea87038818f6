/*
 * Stand-in for the host platform: the request's context, here only the current user.
 */
package kd.bos.context;

public final class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private long currUserId;

    private RequestContext() {
    }

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
