package responses;

/**
 * Tells a loaded answer from one that has not come (or failed, which leaves it null).
 */
public class ResponseChecker {

    public static boolean isSuccessful(Object response) {
        return response != null;
    }
}
