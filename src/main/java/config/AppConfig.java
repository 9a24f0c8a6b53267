package config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import session.SessionCache;

/**
 * The app's feature flags, as the server's config gives them.
 */
public class AppConfig {
    private JsonObject m_config = new JsonObject();

    public static AppConfig getInstance() {
        return SessionCache.getInstance().get(AppConfig.class, AppConfig::new);
    }

    public void setConfig(JsonObject config) {
        m_config = config != null ? config : new JsonObject();
    }

    private boolean flag(String name) {
        JsonElement value = m_config.get(name);
        return value != null && value.getAsBoolean();
    }

    public boolean isShortcutsDisabled() {
        return flag("shortcuts_disabled");
    }

    /**
     * The page where users ask to change or delete their data.
     */
    public String getUserDataUrl() {
        return string("user_data_url");
    }

    /**
     * The page that shows how the app works; empty when there is none.
     */
    public String getDemoUrl() {
        return string("demo_url");
    }

    /**
     * The map's terms of use; empty when the map has none.
     */
    public String getMapTermsUrl() {
        return string("map_terms_url");
    }

    private String string(String name) {
        JsonElement value = m_config.get(name);
        return value != null ? value.getAsString() : "";
    }
}
