package helpers;

/**
 * Text building helpers.
 */
public class SpannableUtils {

    public static String repeat(String text, int count) {
        return count > 0 ? text.repeat(count) : "";
    }
}
