package tracking;

import session.SessionCache;

/**
 * Counts the user's orders' polls that failed one after another.
 */
public class RequestTracker {
    private int m_failures;

    public static RequestTracker getInstance() {
        return SessionCache.getInstance().get(RequestTracker.class, RequestTracker::new);
    }

    /**
     * A poll got its answer: the count starts again.
     */
    public void reset() {
        m_failures = 0;
    }
}
