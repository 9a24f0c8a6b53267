package ic;

import gf.AppLogger;
import session.OrderSession;
import session.SessionCache;

/**
 * The user's requests of the ride screen; reset when the order is cancelled.
 */
public class SessionManager {

    public static SessionManager getInstance() {
        return SessionCache.getInstance().get(SessionManager.class, SessionManager::new);
    }

    public void reset() {
        AppLogger.getInstance().setChatOpenRequest(null);
        OrderSession.getInstance().stop();
    }
}
