package payment;

import java.text.DecimalFormat;

import config.AppConfig;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;

/**
 * The user's payment as the order form shows it: which payment pages it has, the discount that
 * the company gives (a percentage of the config), and how an amount reads.
 */
public class PaymentManager {

    public static PaymentManager getInstance() {
        return SessionCache.getInstance().get(PaymentManager.class, PaymentManager::new);
    }

    public boolean isPaymentEnabled() {
        return AppConfig.getInstance().flag("payment_enabled");
    }

    public boolean isPeripheralsEnabled() {
        return AppConfig.getInstance().flag("peripherals_enabled");
    }

    public boolean isDiscountEnabled() {
        return AppConfig.getInstance().number("discount_percent") > 0;
    }

    /**
     * The cost less the discount.
     */
    public double convertCost(double cost) {
        return cost * (100 - AppConfig.getInstance().number("discount_percent")) / 100;
    }

    public String formatPrice(double amount) {
        return TaxophoneApplication.instance().getString(R.string.price_format, new DecimalFormat("0.##").format(amount));
    }
}
