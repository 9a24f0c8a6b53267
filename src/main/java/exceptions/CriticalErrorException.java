package exceptions;

import java.io.IOException;

/**
 * A server's answer that the app can't go on after: the session is no longer valid, or the app
 * is too old for the server.
 */
public class CriticalErrorException extends IOException {
    public static final int SESSION_INVALID = 401;
    public static final int UPGRADE_REQUIRED = 426;

    public static boolean isCriticalCode(int code) {
        return code == SESSION_INVALID || code == UPGRADE_REQUIRED;
    }
}
