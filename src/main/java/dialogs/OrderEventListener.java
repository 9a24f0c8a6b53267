package dialogs;

/**
 * Events of the ride screen's order panels.
 */
public class OrderEventListener {

    public interface Listener {
        void onRefreshRequested();
    }
}
