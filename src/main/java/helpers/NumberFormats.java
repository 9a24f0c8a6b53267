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
}
