package dialogs;

/**
 * Calls the dispatcher when the crew cannot be reached.
 */
public class OrderCrewListener {

    public interface Listener {
        void onPhoneCall();
    }
}
