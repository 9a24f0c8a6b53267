package helpers;

/**
 * Reading numbers that the user typed.
 */
public class NumberUtils {

    /**
     * The text's value as a whole number of at least 0, or -1 when it is empty or no number.
     */
    public static int parseNumber(String text) {
        try {
            int value = Integer.parseInt(text.trim());
            return value >= 0 ? value : -1;
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }
}
