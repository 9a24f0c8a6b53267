package locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import api.ApiClient;
import io.reactivex.Single;
import language.LanguageItem;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;

/**
 * The language of the app's texts: the device's own until the user chooses one of those that the
 * service offers. The choice is kept on the device and applied to the app's resources.
 */
public class LocaleManager {
    private static final String PREFS = "locale";
    private static final String KEY_LANGUAGE = "language";

    private final SharedPreferences m_prefs;
    private boolean m_typeColorMode;

    public static LocaleManager getInstance() {
        return SessionCache.getInstance().get(LocaleManager.class, LocaleManager::new);
    }

    private LocaleManager() {
        m_prefs = TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The device's language, the service's default one, then the others that it offers.
     */
    public Single<List<LanguageItem>> loadLanguages() {
        return ApiClient.request(() -> ApiClient.getInstance().getLanguages()).map(data -> {
            String defaultCode = data.get("default").getAsString();
            m_typeColorMode = data.get("type_colors").getAsBoolean();
            List<LanguageItem> languages = new ArrayList<>();
            languages.add(new LanguageItem(getSystemLocale().getLanguage(), LanguageItem.Type.SYSTEM));
            languages.add(new LanguageItem(defaultCode, LanguageItem.Type.DEFAULT));
            for (JsonElement code : data.getAsJsonArray("languages")) {
                if (!code.getAsString().equals(defaultCode)) {
                    languages.add(new LanguageItem(code.getAsString(), LanguageItem.Type.OTHER));
                }
            }
            return languages;
        });
    }

    /**
     * True when the list colours its rows by the languages' types rather than marking the chosen
     * one.
     */
    public boolean isTypeColorMode() {
        return m_typeColorMode;
    }

    public boolean isSelected(LanguageItem language) {
        String code = m_prefs.getString(KEY_LANGUAGE, null);
        return language.getType() == LanguageItem.Type.SYSTEM ? code == null : language.getCode().equals(code);
    }

    /**
     * Keeps the choice and applies it to the app's resources; the device's language (SYSTEM)
     * follows the device again.
     */
    public void setLanguage(LanguageItem language) {
        if (language.getType() == LanguageItem.Type.SYSTEM) {
            m_prefs.edit().remove(KEY_LANGUAGE).apply();
        } else {
            m_prefs.edit().putString(KEY_LANGUAGE, language.getCode()).apply();
        }
        apply();
    }

    public Locale getLocale() {
        String code = m_prefs.getString(KEY_LANGUAGE, null);
        return code != null ? new Locale(code) : getSystemLocale();
    }

    /**
     * Sets the chosen language as the default locale and in the application's resources.
     */
    public void apply() {
        Locale.setDefault(getLocale());
        Resources resources = TaxophoneApplication.instance().getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(getLocale());
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * The context with the chosen language, for an activity to show its texts in.
     */
    public Context wrap(Context base) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(getLocale());
        return base.createConfigurationContext(config);
    }

    private static Locale getSystemLocale() {
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
    }
}
