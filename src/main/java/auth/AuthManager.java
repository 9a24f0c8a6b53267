package auth;

import android.content.Context;

import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;

/**
 * The user's sign-in; the session token is kept on the device.
 */
public class AuthManager {
    private static final String PREFS = "auth";
    private static final String KEY_TOKEN = "token";

    public static AuthManager getInstance() {
        return SessionCache.getInstance().get(AuthManager.class, AuthManager::new);
    }

    public boolean isAuthorized() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, null) != null;
    }
}
