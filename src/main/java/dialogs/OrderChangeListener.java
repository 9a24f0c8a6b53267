package dialogs;

/**
 * The order screen's closing steps.
 */
public class OrderChangeListener {

    public interface Listener {
        void onFinishFlow();

        void onOrderClosed();

        void onOrderCancelled();
    }
}
