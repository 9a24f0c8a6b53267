package payment;

import config.AppConfig;
import session.SessionCache;

/**
 * How the order form shows its payment page, as the server's config sets it.
 */
public class PaymentSettings {

    public static PaymentSettings getInstance() {
        return SessionCache.getInstance().get(PaymentSettings.class, PaymentSettings::new);
    }

    /**
     * True when the payment page moves with the form's drag, false when its list scrolls.
     */
    public boolean isDraggable() {
        return !AppConfig.getInstance().flag("payment_list_scrollable");
    }
}
