package logging;

import android.util.Log;

import session.SessionCache;

/**
 * Logs the states that the app's screens go through.
 */
public class StateLogger {

    public static StateLogger getInstance() {
        return SessionCache.getInstance().get(StateLogger.class, StateLogger::new);
    }

    public void log(Class<?> source, String state) {
        Log.d("StateLogger", source.getSimpleName() + ": " + state);
    }
}
