package config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecTransportConfig;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecTransportSettings;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import session.SessionCache;

/**
 * The app's feature flags, as the server's config gives them.
 */
public class AppConfig {
    private JsonObject m_config = new JsonObject();
    private boolean m_specialCrewTypeSelected;
    private boolean m_orderEditing;

    public static AppConfig getInstance() {
        return SessionCache.getInstance().get(AppConfig.class, AppConfig::new);
    }

    public void setConfig(JsonObject config) {
        m_config = config != null ? config : new JsonObject();
    }

    /**
     * A flag of the config; the order form's modes are such flags. Absent means off.
     */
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

    /**
     * A number of the config; absent means 0.
     */
    public int number(String name) {
        JsonElement value = m_config.get(name);
        return value != null ? value.getAsInt() : 0;
    }

    public boolean isShortcutsDisabled() {
        return flag("shortcuts_disabled");
    }

    /**
     * True when the config hides the tariffs' prices.
     */
    public boolean isFlagOn() {
        return flag("prices_hidden");
    }

    public void setSpecialCrewTypeSelected(boolean selected) {
        m_specialCrewTypeSelected = selected;
    }

    public WorkType getSelectedWorkType() {
        return value("work_type", WorkType.class);
    }

    public SpecTransportSettings getSpecTransportSettings() {
        return value("spec_transport_settings", SpecTransportSettings.class);
    }

    public SpecTransportConfig getSpecTransportConfig() {
        return value("spec_transport_config", SpecTransportConfig.class);
    }

    private <T> T value(String name, Class<T> type) {
        return new Gson().fromJson(m_config.get(name), type);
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

    /**
     * Whether the order form edits a live order's addresses; off while it is filled from a past
     * order.
     */
    public void setOrderEditing(boolean orderEditing) {
        m_orderEditing = orderEditing;
    }

    /**
     * The crews' cards hide the rating, seats and favourite mark.
     */
    public boolean isCrewInfoHidden() {
        return flag("crew_info_hidden");
    }
}
