package ru.zenrenix.taxophone.view.view.base;

/**
 * A view whose content scrolls, and that reports which ways it can scroll.
 */
public interface ScrollableView {

    interface OnScrollStateListener {
        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);
    }
}
