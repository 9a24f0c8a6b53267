/*
 * Names the two kinds of news list, DEFAULT and DISCOUNTS.
 */
package ru.zenrenix.taxophone.ui.news;

public enum NewsType {
    DEFAULT,
    DISCOUNTS,
}
