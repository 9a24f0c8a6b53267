package locale;

import android.content.Context;

import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;

/**
 * The app's language: the one the user chose, kept on the device, else the device's.
 */
public class LocaleManager {

    public static LocaleManager getInstance() {
        return SessionCache.getInstance().get(LocaleManager.class, LocaleManager::new);
    }

    public Locale getLocale() {
        String language = TaxophoneApplication.instance().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("language", null);
        return language != null ? new Locale(language) : Locale.getDefault();
    }
}
