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

    public boolean flag(String name) {
        JsonElement value = m_config.get(name);
        return value != null && value.getAsBoolean();
    }

    /**
     * In search mode the destination is searched like the pickup, and the order form's extra
     * buttons hide while typing.
     */
    public boolean isSearchAvailable() {
        return flag("search_mode");
    }

    public boolean isEntranceCommentRequired() {
        return flag("entrance_comment_required");
    }

    public boolean isTimerEnabled() {
        return flag("timer_enabled");
    }

    public boolean isArrivalHidden() {
        return flag("arrival_hidden");
    }

    public boolean isShortcutsDisabled() {
        return flag("shortcuts_disabled");
    }
}
