/*
 * Writes errors and debug lines to the Android log under one tag. getInstance takes the instance
 * from the session cache, passing the constructor as the factory.
 */
package errors;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import crew.Crew;
import session.SessionCache;

/**
 * Handles the errors that the app can't act on: they are logged locally.
 */
public class ErrorHandlers {
    private static final String TAG = "Errors";

    public static ErrorHandlers getInstance() {
        return SessionCache.getInstance().get(ErrorHandlers.class, ErrorHandlers::new);
    }

    public void handle(Throwable error) {
        // String.valueOf turns a null message into the text "null" instead of passing null as the
        // log text.
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    public void logError(Class<?> source, String action, String message) {
        Log.e(TAG, source.getSimpleName() + ": " + action + ": " + message);
    }

    /**
     * The crews' ids for a log line, as "[17, 23]".
     */
    public String formatCrews(List<Crew> crews) {
        // A null list logs as "none" and an empty one as "[]"; each id comes from getCrewId, in
        // list order.
        if (crews == null) {
            return "none";
        }
        List<String> ids = new ArrayList<>();
        for (Crew crew : crews) {
            ids.add(crew.getCrewId());
        }
        return ids.toString();
    }

    public void logDebug(Class<?> source, String message) {
        Log.d(TAG, source.getSimpleName() + ": " + message);
    }
}
