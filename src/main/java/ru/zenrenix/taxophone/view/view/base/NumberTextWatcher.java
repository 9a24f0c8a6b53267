/*
 * After each edit, reads the field as a BigDecimal, clamps it between min and max, cuts its
 * fraction and, if that changed anything, writes the result back in place with the cursor at the
 * end.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Keeps a number field within its range and fraction length: a value typed past a bound becomes
 * the bound, extra fraction digits are cut.
 */
public class NumberTextWatcher implements TextWatcher {
    private final EditText m_edit;
    private final String m_allowedChars;
    private final String m_separator;
    private final int m_fractionLength;
    private final double m_max;
    private final double m_min;
    /**
     * Set while this watcher rewrites the text, so the afterTextChanged that the rewrite triggers
     * returns at once.
     */
    private boolean m_changing;

    public NumberTextWatcher(EditText edit, String allowedChars, String separator, int fractionLength, double max, double min) {
        m_edit = edit;
        m_allowedChars = allowedChars;
        m_separator = separator;
        m_fractionLength = fractionLength;
        m_max = max;
        m_min = min;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString().replace(m_separator, ".").replace(',', '.');
        // The separator and commas are read as a dot; an empty field or a lone minus is left alone
        // so the user can go on typing.
        if (m_changing || text.isEmpty() || text.equals("-") || !text.matches("-?[" + m_allowedChars + ".]*")) {
            return;
        }
        BigDecimal value;
        try {
            value = new BigDecimal(text);
        } catch (NumberFormatException e) {
            return;
        }
        // For example, with max 100 and fraction length 2, "150" becomes 100 and "1.239" is cut
        // down to 1.23.
        BigDecimal kept = value.max(BigDecimal.valueOf(m_min)).min(BigDecimal.valueOf(m_max));
        if (kept.scale() > m_fractionLength) {
            kept = kept.setScale(m_fractionLength, RoundingMode.DOWN);
        }
        // The scale test also catches equal values with extra digits: "1.230" with fraction length
        // 2 is rewritten as "1.23".
        if (kept.compareTo(value) != 0 || kept.scale() < value.scale()) {
            m_changing = true;
            s.replace(0, s.length(), kept.stripTrailingZeros().toPlainString().replace(".", m_separator));
            m_edit.setSelection(m_edit.length());
            m_changing = false;
        }
    }
}
