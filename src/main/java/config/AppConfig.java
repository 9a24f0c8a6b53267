package config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import auth.AuthManager;
import history.SpecialTransportHistory;
import io.reactivex.Flowable;
import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecTransportConfig;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecTransportSettings;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import session.SessionCache;

/**
 * The app's feature flags, as the server's config gives them; and the company's special transport
 * with the user's works (bundles) of it and their orders, as last loaded.
 */
public class AppConfig {
    private JsonObject m_config = new JsonObject();
    private List<OrderBundle> m_bundles = new ArrayList<>();
    private List<SpecialTransportOrder> m_specialOrders = new ArrayList<>();
    private List<SpecialTransportHistory> m_worksHistory = new ArrayList<>();
    private boolean m_bundleMode;
    private boolean m_bundleSelectionPending;
    private int m_bundleId;
    private OrderBundle m_currentBundle;
    private SpecialTransportOrder m_specialOrder;
    private boolean m_specialCrewTypeSelected;
    private boolean m_specialTransportMode;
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

    /**
     * Shows the destination again, for the session.
     */
    public void resetArrivalHidden() {
        m_config.remove("arrival_hidden");
    }

    /**
     * A card shows by its name alone, not its number.
     */
    public boolean isCardNumberHidden() {
        return flag("card_number_hidden");
    }

    public boolean isArrivalHidden() {
        return flag("arrival_hidden");
    }

    /** The extra services an order counts beside its crews. */
    public int getExtraCount() {
        return number("extra_count");
    }

    /** Cancelling asks for a reason. */
    public boolean isCancelReasonsEnabled() {
        return flag("cancel_reasons");
    }

    /** A cancel penalty is taken from the order's way of payment. */
    public boolean isPaymentEnabled() {
        return flag("cancel_penalty_payment");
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

    /**
     * A special transport tariff is chosen.
     */
    public boolean isSpecialTransportEnabled() {
        return m_specialCrewTypeSelected;
    }

    public boolean isSpecialTransportAvailable() {
        return flag("special_transport");
    }

    /**
     * The order form is in its special transport mode.
     */
    public void setSpecialTransportFlag(boolean specialTransport) {
        m_specialTransportMode = specialTransport;
    }

    /**
     * The company's special transport offer; null without one.
     */
    public SpecialTransport getSpecialTransport() {
        return value("special_transport_offer", SpecialTransport.class);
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

    private <T> T value(String name, java.lang.reflect.Type type) {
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

    /**
     * The company's vehicles of special transport.
     */
    public List<SpecialTransport> getSpecialTransports() {
        return value("special_transports", new TypeToken<List<SpecialTransport>>() { }.getType());
    }

    /**
     * The work's vehicle among the company's; null for one it no more offers.
     */
    public SpecialTransport findSpecialTransport(OrderBundle bundle) {
        List<SpecialTransport> transports = getSpecialTransports();
        for (SpecialTransport transport : transports != null ? transports : List.<SpecialTransport>of()) {
            if (transport.getId() == bundle.getTransportId()) {
                return transport;
            }
        }
        return null;
    }

    /**
     * Loads the user's works of special transport with their orders, and the finished ones; the
     * order of the work being followed is the one loaded now.
     */
    public Flowable<List<OrderBundle>> getBundles() {
        return ApiClient.request(() -> ApiClient.getInstance().getBundles(AuthManager.getInstance().getToken()))
                .map(data -> {
                    Gson gson = new Gson();
                    m_specialOrders = gson.fromJson(data.get("orders"), new TypeToken<List<SpecialTransportOrder>>() { }.getType());
                    m_bundles = gson.fromJson(data.get("bundles"), new TypeToken<List<OrderBundle>>() { }.getType());
                    m_worksHistory = gson.fromJson(data.get("history"), new TypeToken<List<SpecialTransportHistory>>() { }.getType());
                    for (SpecialTransportOrder order : m_specialOrders) {
                        if (m_specialOrder != null && order.getOrderId() == m_specialOrder.getOrderId()) {
                            m_specialOrder = order;
                        }
                    }
                    return m_bundles;
                }).toFlowable();
    }

    /** The user's finished works, as last loaded. */
    public List<SpecialTransportHistory> getWorksHistory() {
        return m_worksHistory;
    }

    /** The works, once, as a single answer. */
    public Single<List<OrderBundle>> getBundlesObservable() {
        return getBundles().firstOrError();
    }

    /**
     * The orders of the work: those of the user's works loaded anew that carry it out.
     */
    public Single<List<SpecialTransportOrder>> fetchBundleOrders(int bundleNumber) {
        return getBundles().firstOrError().map(bundles -> {
            List<SpecialTransportOrder> orders = new ArrayList<>();
            for (OrderBundle bundle : bundles) {
                if (bundle.getNumber() == bundleNumber && bundle.getOrders() != null) {
                    for (SpecialTransportOrder order : m_specialOrders) {
                        for (ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order carried : bundle.getOrders()) {
                            if (order.getOrderId() == carried.getId()) {
                                orders.add(order);
                            }
                        }
                    }
                }
            }
            return orders;
        });
    }

    /** The app shows the user's works of special transport, not the order form. */
    public void setBundleMode(boolean bundleMode) {
        m_bundleMode = bundleMode;
    }

    public boolean isBundleMode() {
        return m_bundleMode;
    }

    /** A work is being chosen; its orders are loading. */
    public void setBundleSelectionPending(boolean pending) {
        m_bundleSelectionPending = pending;
    }

    public void setBundleId(int bundleId) {
        m_bundleId = bundleId;
    }

    public void setCurrentBundle(OrderBundle bundle) {
        m_currentBundle = bundle;
    }

    public OrderBundle getCurrentBundle() {
        return m_currentBundle;
    }

    /** The order of the work being followed. */
    public void setSpecialOrder(SpecialTransportOrder order) {
        m_specialOrder = order;
    }

    public SpecialTransportOrder getSpecialOrder() {
        return m_specialOrder;
    }

    /**
     * How many works the user has, as last loaded.
     */
    public int getBundleCount() {
        return m_bundles.size();
    }

    /**
     * The orders of the user's works that are still on.
     */
    public List<SpecialTransportOrder> getActiveOrders() {
        List<SpecialTransportOrder> active = new ArrayList<>();
        for (SpecialTransportOrder order : m_specialOrders) {
            if (!order.isFinal()) {
                active.add(order);
            }
        }
        return active;
    }

    public List<SpecialTransportOrder> getAllOrders() {
        return m_specialOrders;
    }

    /**
     * The form of the new design: the tariffs stand between the addresses and the bottom panel.
     */
    public boolean isNewDesignEnabled() {
        return flag("new_design");
    }

    /**
     * The destination is asked for on the pre-screen.
     */
    public boolean isDestinationEnabled() {
        return flag("destination_enabled");
    }
}
