package settings;

import payment.PaymentManager;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

import api.ApiClient;
import api.OrderApi;
import auth.AuthManager;
import config.AppConfig;
import crew.Crew;
import crew.TrackPoint;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import session.SessionCache;

/**
 * What the crews' cards and the ratings of rides show (flags of the server's config), and the
 * crews' cards and photos from the server.
 */
public class AppSettings {
    private boolean m_crewSelected;
    private boolean m_autoSelect = true;
    private boolean m_hasSavedOrder;
    private boolean m_restoringExistingOrder;
    private boolean m_trackingActive;


    public static AppSettings getInstance() {
        return SessionCache.getInstance().get(AppSettings.class, AppSettings::new);
    }

    /**
     * The user can keep drivers among the favourites.
     */
    /**
     * Pre-orders can be made (what the order manager calls a prepaid order).
     */
    public boolean isPrepaymentEnabled() {
        return OrderManager.getInstance().isOrderPrepaid();
    }

    /**
     * The company's payment gate takes payments ahead.
     */
    public boolean isPrepaymentSupported() {
        return PaymentManager.getInstance().isCardPaymentEnabled();
    }

    public boolean isFavouritesEnabled() {
        return AppConfig.getInstance().flag("favourites_enabled");
    }

    /**
     * The user can keep drivers out of their rides (the black list).
     */
    public boolean isBlackListEnabled() {
        return AppConfig.getInstance().flag("black_list_enabled");
    }

    public boolean isDriverPhotoEnabled() {
        return AppConfig.getInstance().flag("driver_photo_enabled");
    }

    public boolean isCrewImageEnabled() {
        return AppConfig.getInstance().flag("crew_image_enabled");
    }

    /**
     * The crew's card shows no skeleton while it loads.
     */
    public boolean isPlaceholderHidden() {
        return AppConfig.getInstance().flag("placeholder_hidden");
    }

    /**
     * Keeps the crew's track that the map moves its mark along, for the ride screen shown anew.
     */
    public void saveTrackPoints(Queue<TrackPoint> points) {
        TaxophoneApplication.instance().getSharedPreferences("track", Context.MODE_PRIVATE).edit()
                .putString("points", new Gson().toJson(points)).apply();
    }

    /**
     * The crews' cards show a star by the rating.
     */
    public boolean isRatingShown() {
        return AppConfig.getInstance().flag("rating_shown");
    }

    public String getGoodRatingComment() {
        return TaxophoneApplication.instance().getString(R.string.finish_order_rating_good_comment);
    }

    public String getBadRatingComment() {
        return TaxophoneApplication.instance().getString(R.string.finish_order_rating_bad_comment);
    }

    public String getFavouriteComment() {
        return TaxophoneApplication.instance().getString(R.string.finish_order_rating_favourite_comment);
    }

    /**
     * The crew's card from the server; a crew without an id as it is.
     */
    public Single<Crew> loadCrew(Crew crew) {
        if (crew.getCrewId() == null) {
            return Single.just(crew);
        }
        return ApiClient.request(() -> OrderApi.getInstance().getCrew(AuthManager.getInstance().getToken(), crew.getCrewId()))
                .map(data -> new Gson().fromJson(data, Crew.class));
    }

    /**
     * Loads the crew's photos into it; a crew without an id as it is.
     */
    public Single<Crew> loadCrewDetails(Crew crew) {
        if (crew.getCrewId() == null) {
            return Single.just(crew);
        }
        return ApiClient.request(() -> OrderApi.getInstance().getCrewPhotos(AuthManager.getInstance().getToken(), crew.getCrewId()))
                .map(data -> {
                    crew.setPhotos(text(data, "crew_photo"), text(data, "driver_photo"));
                    return crew;
                });
    }

    private static String text(JsonObject data, String name) {
        return data.has(name) && !data.get(name).isJsonNull() ? data.get(name).getAsString() : "No photo";
    }

    /**
     * The free crews of the chosen tariff near the draft's pickup, as the last price estimate
     * told; null before one.
     */
    public List<Crew> getCrews() {
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        return info != null ? info.getCrews() : null;
    }

    /**
     * The crew lists can show: the free crews near the pickup came with the price estimate.
     */
    public boolean isCrewsLoaded() {
        return getCrews() != null;
    }

    /**
     * The crews near the pickup, the soonest to arrive first.
     */
    public List<Crew> getNearestCrews() {
        return sortedCrews(Comparator.comparingInt(Crew::getArrivalMinutes));
    }

    /**
     * The crews near the pickup, the best rated first.
     */
    public List<Crew> getMostRatedCrews() {
        return sortedCrews(Comparator.comparingDouble(Crew::getRating).reversed());
    }

    /**
     * The crews near the pickup whose drivers the user keeps among the favourites.
     */
    public List<Crew> getFavouriteCrews() {
        List<Crew> crews = getNearestCrews();
        if (crews != null) {
            crews.removeIf(crew -> !crew.isFavorite());
        }
        return crews;
    }

    private List<Crew> sortedCrews(Comparator<Crew> order) {
        List<Crew> crews = getCrews();
        if (crews == null) {
            return null;
        }
        List<Crew> sorted = new ArrayList<>(crews);
        sorted.sort(order);
        return sorted;
    }

    /**
     * The crew lists have a tab of the best rated crews.
     */
    public boolean isMostRatedCrewsEnabled() {
        return AppConfig.getInstance().flag("most_rated_crews_enabled");
    }

    /**
     * The crew lists start collapsed to their info line.
     */
    public boolean isCrewListCollapsed() {
        return AppConfig.getInstance().flag("crew_list_collapsed");
    }

    /**
     * The user chose the order's crew from a list.
     */
    public void setCrewSelected(boolean crewSelected) {
        m_crewSelected = crewSelected;
    }

    public boolean containsCrew(List<Crew> crews, Crew crew) {
        return crews.contains(crew);
    }

    /**
     * The same crews in the same order (crews are equal by id).
     */
    public boolean sameCrews(List<Crew> first, List<Crew> second) {
        return Objects.equals(first, second);
    }

    /**
     * Where the crew stands in the list; null when it isn't there.
     */
    public Integer indexOfCrew(List<Crew> crews, Crew crew) {
        int index = crews != null ? crews.indexOf(crew) : -1;
        return index >= 0 ? index : null;
    }

    // The ride screen's modes (flags of the server's config) and its state.

    /** Crews are searched for the order by the server, not chosen. */
    public boolean isAutoSearchEnabled() {
        return AppConfig.getInstance().flag("auto_search");
    }

    /** The auto search shows only on the map. */
    public boolean isAutoSearchMapOnly() {
        return AppConfig.getInstance().flag("auto_search_map_only");
    }

    /** The ride screen shows no crews. */
    public boolean isCrewDisabled() {
        return AppConfig.getInstance().flag("crews_disabled");
    }

    /** The user may choose the order's crew. */
    public boolean isCrewSelectionEnabled() {
        return AppConfig.getInstance().flag("crew_list_allowed");
    }

    public boolean isManualCrewChoiceAllowed() {
        return AppConfig.getInstance().flag("crew_list_allowed");
    }

    /** The crews near the pickup show. */
    public boolean isCrewsEnabled() {
        return AppConfig.getInstance().flag("crews_shown");
    }

    public boolean isCrewsFeatureEnabled() {
        return AppConfig.getInstance().flag("crews_shown");
    }

    public boolean isCrewsHidden() {
        return AppConfig.getInstance().flag("crews_hidden");
    }

    /** The crews show as lists, not on the map only. */
    public boolean isListMode() {
        return AppConfig.getInstance().flag("crew_list_mode");
    }

    public boolean isMapLocked() {
        return AppConfig.getInstance().flag("map_locked");
    }

    public boolean isNewOrderEditingBlocked() {
        return AppConfig.getInstance().flag("new_order_editing_blocked");
    }

    /** A live order may not be edited. */
    public boolean isOrderEditingBlocked() {
        return AppConfig.getInstance().flag("order_editing_blocked");
    }

    public boolean isOrderEditingHidden() {
        return AppConfig.getInstance().flag("order_editing_hidden");
    }

    public boolean isTutorialShown() {
        return AppConfig.getInstance().flag("tutorial_shown");
    }

    /**
     * The crews near the pickup, with each price estimate.
     */
    public Flowable<List<Crew>> getNearbyCrews() {
        return OrderManager.getInstance().getPreliminaryInfoObservable()
                .map(info -> info.getCrews() != null ? info.getCrews() : new ArrayList<Crew>())
                .toFlowable(BackpressureStrategy.LATEST);
    }

    /** The crew of the user's live order, else the crews near the pickup, at each estimate. */
    public Flowable<List<Crew>> getOrderCrews() {
        return getNearbyCrews().map(crews -> {
            Crew crew = OrderManager.getInstance().getCrewInfo();
            return crew != null ? Collections.singletonList(crew) : crews;
        });
    }

    /** The free crews near the pickup, at each estimate. */
    public Flowable<List<Crew>> getAvailableCrews() {
        return getNearbyCrews();
    }

    /** The crews of the user's live orders. */
    public List<Crew> getOrderedCrews() {
        Crew crew = OrderManager.getInstance().getCrewInfo();
        return crew != null ? Collections.singletonList(crew) : getCrews();
    }

    /** The server chooses the crew itself unless the user picks one. */
    public void setAutoSelect(boolean autoSelect) {
        m_autoSelect = autoSelect;
    }

    public void setHasSavedOrder(boolean hasSavedOrder) {
        m_hasSavedOrder = hasSavedOrder;
    }

    public void setRestoringExistingOrder(boolean restoring) {
        m_restoringExistingOrder = restoring;
    }

    /** The ride screen follows the order's crew on the map. */
    public boolean isTrackingActive() {
        return m_trackingActive;
    }

    public void startTracking() {
        m_trackingActive = true;
    }

    public void stopTracking() {
        m_trackingActive = false;
    }

    /**
     * The order form shows its bottom panel compact, without the options' group.
     */
    public boolean isCompactMode() {
        return OrderManager.getInstance().isCompactBottomView();
    }
}
