package ru.zenrenix.taxophone.view.view.main_menu;

/**
 * The route's buttons of the order form; they join with the form.
 */
public class RouteButtonsView {

    /** Hears the route's buttons. */
    public interface Listener {
        void onEditAddressesClicked();

        void onReturnToTrack();

        void onResetRequested();
    }
}
