package errors;

import android.util.Log;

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
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    public void logError(Class<?> source, String action, String message) {
        Log.e(TAG, source.getSimpleName() + ": " + action + ": " + message);
    }

    public void logDebug(Class<?> source, String message) {
        Log.d(TAG, source.getSimpleName() + ": " + message);
    }
}
