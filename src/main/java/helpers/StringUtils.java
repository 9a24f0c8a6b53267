package helpers;

/**
 * Helpers for texts.
 */
public class StringUtils {

    /**
     * The text that many times over.
     */
    public static String repeat(String text, int count) {
        return text.repeat(Math.max(0, count));
    }
}
