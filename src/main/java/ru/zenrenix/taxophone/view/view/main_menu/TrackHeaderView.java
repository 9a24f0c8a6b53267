package ru.zenrenix.taxophone.view.view.main_menu;

/**
 * The header of the route's list of stops; it joins with the order form.
 */
public class TrackHeaderView {

    /** Hears the header's buttons. */
    public interface Listener {
        void onCloseRequested();

        void onCancelRequested();

        void showAddressHint();
    }
}
