// Stand-in for the host platform's RequestContext: the signed-in user, which a caller can set.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;

    public static RequestContext get() {
        // One context shared by all threads; the host keeps one per request.
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
