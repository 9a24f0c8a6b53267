package promocodes;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * A code that the user may apply to an order: a promo code of the service, or a friend's
 * referral code; its value off the cost, the day it ends, and how many uses are left.
 */
public class PromoCode {
    @SerializedName("code")
    private String code;

    /** "promo" or "referral". */
    @SerializedName("type")
    private String type;

    @SerializedName("value")
    private String value;

    @SerializedName("valid_until")
    private String validUntil;

    @SerializedName("counter")
    private int counter;

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public int getCounter() {
        return counter;
    }

    public String getCounterText() {
        return TaxophoneApplication.instance().getResources().getQuantityString(R.plurals.promocode_uses_left, counter, counter);
    }
}
