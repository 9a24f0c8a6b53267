package ru.zenrenix.taxophone.view.view;

/**
 * The panel of the order's screen that slides over the map.
 */
public class OrderSlidingPanel {

    /**
     * Whether a panel shows.
     */
    public enum DisplayState {
        VISIBLE,
        HIDDEN
    }
}
