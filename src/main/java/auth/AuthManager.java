package auth;

import android.content.Context;

import model.City;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;
import settings.SettingsHolder;

/**
 * The user's session with the taxi service, kept on the device once signed in (the sign-in joins
 * with its own screens), and the phone mask of the current city.
 */
public class AuthManager {

    public static AuthManager getInstance() {
        return SessionCache.getInstance().get(AuthManager.class, AuthManager::new);
    }

    public String getSessionId() {
        return TaxophoneApplication.instance().getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("session_id", null);
    }

    public boolean isLoggedIn() {
        return getSessionId() != null;
    }

    /**
     * The city's phone mask, # for each digit; null when no city is chosen.
     */
    public String getPhoneMask() {
        City city = SettingsHolder.getInstance().getCurrentCity();
        return city != null ? city.getPhoneMask() : null;
    }
}
