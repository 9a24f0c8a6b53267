package errors;

import java.io.IOException;

/**
 * The server failed on its side (its answer's code 500 or above); asking again later may help.
 */
public class ServerErrorException extends IOException {
    public static final int SERVER_ERROR = 500;

    public static boolean isErrorCode(int code) {
        return code >= SERVER_ERROR;
    }
}
