/*
 * Filters typed or pasted text down to the characters found in an allowed string that is set
 * beforehand.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only the allowed characters into a field.
 */
public class NumberInputFilter implements InputFilter {
    /**
     * Empty by default, so until it is set every character is dropped.
     */
    private String m_allowedChars = "";

    public void setAllowedChars(String allowedChars) {
        m_allowedChars = allowedChars;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (m_allowedChars.indexOf(source.charAt(i)) >= 0) {
                kept.append(source.charAt(i));
            }
        }
        // Null keeps the input as it is; otherwise the kept part replaces it, so "1a2" with only
        // digits allowed becomes "12".
        return kept.length() == end - start ? null : kept;
    }
}
