package cf;

import android.content.Context;
import android.content.SharedPreferences;

import config.AppConfig;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;

/**
 * After a paid ride the app offers once to share it with friends, and asks to rate the app in
 * the store until the user answers; the server's config turns each on. The device keeps what
 * was offered and answered.
 */
public class RatingManager {
    private static final String PREFS = "rating";
    private static final String KEY_SHARING_SHOWN = "sharing_shown";
    private static final String KEY_RATING_ANSWERED = "rating_answered";

    private final SharedPreferences m_prefs;

    public static RatingManager getInstance() {
        return SessionCache.getInstance().get(RatingManager.class, RatingManager::new);
    }

    private RatingManager() {
        m_prefs = TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isSharingEnabled() {
        return AppConfig.getInstance().flag("sharing_after_ride");
    }

    public boolean shouldOfferSharing() {
        return !m_prefs.getBoolean(KEY_SHARING_SHOWN, false);
    }

    public void markSharingShown() {
        m_prefs.edit().putBoolean(KEY_SHARING_SHOWN, true).apply();
    }

    public boolean isRateAppEnabled() {
        return AppConfig.getInstance().flag("rate_app");
    }

    public boolean shouldAskForRating() {
        return !m_prefs.getBoolean(KEY_RATING_ANSWERED, false);
    }

    public void markRatingAnswered() {
        m_prefs.edit().putBoolean(KEY_RATING_ANSWERED, true).apply();
    }
}
