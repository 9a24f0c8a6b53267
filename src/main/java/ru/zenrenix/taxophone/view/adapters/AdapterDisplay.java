package ru.zenrenix.taxophone.view.adapters;

/**
 * How a list of the order form shows its items.
 */
public class AdapterDisplay {

    /** The items' display mode. */
    public enum Mode { PARAMS }
}
