package helpers;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

/**
 * Numbers as the user types them: a dot as the separator, no grouping.
 */
public class NumberUtils {

    /**
     * The number, 0 when the text holds none.
     */
    public static double parseDecimal(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The text's value as a whole number of at least 0, or -1 when it is empty or no number.
     */
    public static long parseNumber(String text) {
        try {
            long value = Long.parseLong(text.trim());
            return value >= 0 ? value : -1;
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    public static int countFractionDigits(float value) {
        return Math.max(0, new BigDecimal(Float.toString(value)).stripTrailingZeros().scale());
    }

    public static String getDecimalSeparator() {
        return String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
    }

    public static String getAllowedDigits() {
        return "0123456789";
    }

    /**
     * True for a whole number of at least 0.
     */
    public static boolean isNumber(String text) {
        return parseNumber(text) >= 0;
    }

    /**
     * The value rounded half up to the digits after the point.
     */
    public static double round(double value, int digits) {
        return java.math.BigDecimal.valueOf(value).setScale(digits, java.math.RoundingMode.HALF_UP).doubleValue();
    }
}
