package helpers;

import java.text.DecimalFormat;

/**
 * Shows a decimal with a given number of fraction digits.
 */
public class DecimalTextFormatter {
    private final DecimalFormat m_format;
    private final int m_fractionDigits;

    public DecimalTextFormatter(DecimalFormat format, int fractionDigits) {
        m_format = format;
        m_fractionDigits = fractionDigits;
    }

    /**
     * The value with the digits; the text as it is when the value is no number.
     */
    public String format(String text, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return text;
        }
        m_format.setMaximumFractionDigits(m_fractionDigits);
        return m_format.format(value);
    }
}
