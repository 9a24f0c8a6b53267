package preferences;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;

/**
 * What the device keeps of the user's codes: the code applied, the server's default one, and the
 * bonus that a friend's referral code brings.
 */
public class Preferences {
    private static final String PREFS = "promo_codes";
    private static final String KEY_ACTIVE = "active_code";
    private static final String KEY_DEFAULT = "default_code";
    private static final String KEY_REFERRAL_BONUS = "referral_bonus";

    private final SharedPreferences m_prefs;

    public static Preferences getInstance() {
        return SessionCache.getInstance().get(Preferences.class, Preferences::new);
    }

    private Preferences() {
        m_prefs = TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getActivePromoCode() {
        return m_prefs.getString(KEY_ACTIVE, null);
    }

    public void setActivePromoCode(String code) {
        m_prefs.edit().putString(KEY_ACTIVE, code).apply();
    }

    public String getDefaultPromoCode() {
        return m_prefs.getString(KEY_DEFAULT, "");
    }

    public double getReferralBonus() {
        return m_prefs.getFloat(KEY_REFERRAL_BONUS, 0);
    }

    /**
     * Keeps what the server tells of the codes: its default code and the referral bonus.
     */
    public void setCodesInfo(String defaultCode, double referralBonus) {
        m_prefs.edit().putString(KEY_DEFAULT, defaultCode).putFloat(KEY_REFERRAL_BONUS, (float) referralBonus).apply();
    }
}
