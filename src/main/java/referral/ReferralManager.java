/*
 * Holds the user's codes from the server in memory and keeps the applied code's string in
 * Preferences, joining the two for the type and expiry checks. loadPromoCodes fills the list, so
 * until it succeeds every check that looks the applied code up in the list returns false, even
 * when a code is stored. applyPromoCode marks a code as applied only after the server accepts it.
 */
package referral;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import api.OrderApi;
import auth.AuthManager;
import config.AppConfig;
import io.reactivex.Completable;
import io.reactivex.Single;
import orders.OrderManager;
import payment.PaymentManager;
import preferences.Preferences;
import promocodes.PromoCode;
import session.SessionCache;

/**
 * The user's promo and referral codes as the server keeps them, and the one applied to orders.
 */
public class ReferralManager {
    /**
     * Replaced as a whole by each successful load; volatile so that readers on other threads see
     * the new list.
     */
    private volatile List<PromoCode> m_codes = new ArrayList<>();

    public static ReferralManager getInstance() {
        return SessionCache.getInstance().get(ReferralManager.class, ReferralManager::new);
    }

    public boolean isReferralEnabled() {
        return AppConfig.getInstance().flag("referral_enabled");
    }

    /**
     * Loads the user's codes, with the server's default code and referral bonus.
     */
    public Single<List<PromoCode>> loadPromoCodes() {
        return ApiClient.request(() -> ApiClient.getInstance().getPromoCodes(AuthManager.getInstance().getToken())).map(data -> {
            List<PromoCode> codes = new Gson().fromJson(data.get("codes"), new TypeToken<List<PromoCode>>() { }.getType());
            // Both keys must be in the reply; getReferralCode later reads the default code stored
            // here.
            Preferences.getInstance().setCodesInfo(data.get("default_code").getAsString(), data.get("referral_bonus").getAsDouble());
            m_codes = codes;
            return codes;
        });
    }

    /**
     * Applies the code to the current order: the server takes its value off the order's cost.
     */
    public Completable applyPromoCode(PromoCode code) {
        // The id is read when applyPromoCode is called, not when the request runs, so a current
        // order must exist at that moment.
        long orderId = OrderManager.getInstance().getCurrentOrder().getId();
        return ApiClient.request(() -> OrderApi.getInstance().applyPromoCode(AuthManager.getInstance().getToken(), orderId,
                code.getCode())).doOnSuccess(data -> {
                    // Only once the server accepts the code does it become the one that
                    // getAppliedCode and the type checks read; the same reply refreshes the
                    // payment options.
                    Preferences.getInstance().setActivePromoCode(code.getCode());
                    PaymentManager.getInstance().getPaymentOptions().update(data.getAsJsonObject("payment"));
                }).ignoreElement();
    }

    /**
     * The server's default code.
     */
    public String getReferralCode() {
        return Preferences.getInstance().getDefaultPromoCode();
    }

    public String getAppliedCode() {
        return Preferences.getInstance().getActivePromoCode();
    }

    public boolean isCodeApplied() {
        String code = getAppliedCode();
        return code != null && !code.isEmpty();
    }

    public boolean isCodeExpired() {
        PromoCode code = appliedCode();
        // The date must be in ISO year-month-day form, or LocalDate.parse throws. isBefore is
        // strict, so a code whose last day is today is not yet expired. A missing or empty date
        // never expires.
        return code != null && code.getValidUntil() != null && !code.getValidUntil().isEmpty()
                && LocalDate.parse(code.getValidUntil()).isBefore(LocalDate.now());
    }

    /**
     * A promo code of the service is applied.
     */
    public boolean isPromoApplied() {
        PromoCode code = appliedCode();
        return code != null && "promo".equals(code.getType());
    }

    public String getPromoCode() {
        return getAppliedCode();
    }

    /**
     * A friend's referral code is applied.
     */
    public boolean isReferralCodeActivated() {
        PromoCode code = appliedCode();
        return code != null && "referral".equals(code.getType());
    }

    private PromoCode appliedCode() {
        for (PromoCode code : m_codes) {
            // The match ignores case; a null applied code matches nothing, because
            // equalsIgnoreCase returns false for null.
            if (code.getCode().equalsIgnoreCase(getAppliedCode())) {
                return code;
            }
        }
        return null;
    }
}
