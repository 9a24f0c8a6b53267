package helpers;

import java.text.DecimalFormat;

/**
 * The formats of the numbers that the user can edit: no grouping, so that the text reads back.
 */
public class NumberFormats {

    public static DecimalFormat createIntegerFormat() {
        return new DecimalFormat("0");
    }

    public static DecimalFormat createDecimalFormat() {
        return new DecimalFormat("0.#");
    }

    /**
     * The number's digits alone ("+1 555-0101" gives "15550101"); "0.0" for none.
     */
    public static String cleanNumber(String number) {
        String digits = number != null ? number.replaceAll("[^0-9]", "") : "";
        return digits.isEmpty() ? "0.0" : digits;
    }

    /**
     * A phone number's digits as "+1 555 0101", the last four apart.
     */
    public static String formatNumber(long number) {
        String digits = String.valueOf(number);
        return digits.length() <= 4 ? digits
                : "+" + digits.substring(0, 1) + " " + digits.substring(1, digits.length() - 4) + " " + digits.substring(digits.length() - 4);
    }
}
