package ru.zenrenix.taxophone.view.view.base;

import helpers.NumberUtils;

/**
 * Lets only digits into a field.
 */
public class NumericInputFilter extends NumberInputFilter {

    public NumericInputFilter() {
        setAllowedChars(NumberUtils.getAllowedDigits());
    }
}
