package xf;

import android.text.TextUtils;

import model.City;
import session.SessionCache;
import settings.Settings;
import settings.SettingsHolder;

/**
 * Reads values out of the settings, falling back to the city's where a company gives none.
 */
public class SettingsReader {

    public static SettingsReader getInstance() {
        return SessionCache.getInstance().get(SettingsReader.class, SettingsReader::new);
    }

    /**
     * The dispatcher's phone of the current city.
     */
    public String getPhone() {
        City city = SettingsHolder.getInstance().getCurrentCity();
        return city != null ? city.getPhone() : null;
    }

    /**
     * The company's page about its tariffs; null without a company.
     */
    public String getTariffsUrl(Settings settings) {
        return settings != null ? settings.getTariffsUrl() : null;
    }

    /**
     * The company's dispatcher phone, else the city's.
     */
    public String getDispatcherPhone(Settings settings) {
        return settings != null && !TextUtils.isEmpty(settings.getPhone()) ? settings.getPhone() : getPhone();
    }
}
