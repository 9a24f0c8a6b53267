/*
 * Keeps when the server last answered, stamped on each successful request.
 */
package network;

import android.os.SystemClock;

import session.SessionCache;

/**
 * When the server last answered.
 */
public class ConnectionStateTracker {
    private long m_lastAnswerTime;

    public static ConnectionStateTracker getInstance() {
        return SessionCache.getInstance().get(ConnectionStateTracker.class, ConnectionStateTracker::new);
    }

    public void onRequestSucceeded() {
        // A boot-based clock, so changes to the wall clock leave this time unaffected.
        m_lastAnswerTime = SystemClock.elapsedRealtime();
    }
}
