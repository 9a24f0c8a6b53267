package history;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import address.AddressInfo;
import address.HistoryAddress;
import api.ApiClient;
import api.OrderApi;
import auth.AuthManager;
import config.AppConfig;
import crew.Crew;
import crewtypes.CrewTypeManager;
import errors.ErrorHandlers;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import lf.CrewRepository;
import oe.RequirementValue;
import orders.OrderManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import session.SessionCache;
import utils.DateUtils;

/**
 * The user's order history: the orders that the server keeps, the one opened, the crews of
 * their cards, and the details once loaded, which the device keeps (an order that has ended does
 * not change). It fills the order form from a past order.
 */
public class OrdersHistoryManager {
    private static final String PREFS = "orders_history";

    private final SharedPreferences m_prefs;
    private final Gson m_gson = new Gson();
    private final Map<String, Crew> m_crews = new HashMap<>();
    private List<OrdersHistoryItem> m_items = new ArrayList<>();
    private OrdersHistoryItem m_selectedItem;
    private Boolean m_filter;

    public static OrdersHistoryManager getInstance() {
        return SessionCache.getInstance().get(OrdersHistoryManager.class, OrdersHistoryManager::new);
    }

    private OrdersHistoryManager() {
        m_prefs = TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String token() {
        return AuthManager.getInstance().getToken();
    }

    /**
     * Loads the history from the server; an order whose details the device keeps comes with
     * them.
     */
    public Single<List<OrdersHistoryItem>> loadItems() {
        return ApiClient.request(() -> OrderApi.getInstance().getHistory(token())).map(data -> {
            List<OrdersHistoryItem> items = m_gson.fromJson(data.get("orders"), new TypeToken<List<OrdersHistoryItem>>() { }.getType());
            List<OrdersHistoryItem> result = new ArrayList<>();
            items.removeIf(item -> m_filter != null && m_filter != item.isFinished());
            for (OrdersHistoryItem item : items) {
                OrdersHistoryItem stored = m_gson.fromJson(m_prefs.getString(key(item), null), OrdersHistoryItem.class);
                result.add(stored != null ? stored : item);
            }
            setItems(result);
            return result;
        });
    }

    /**
     * Which orders loadItems keeps: the finished (true) or the cancelled ones; null for all.
     */
    public void setFilter(Boolean finished) {
        m_filter = finished;
    }

    public synchronized List<OrdersHistoryItem> getItems() {
        return m_items;
    }

    public synchronized void setItems(List<OrdersHistoryItem> items) {
        m_items = items;
    }

    public synchronized void clearItems() {
        m_items = new ArrayList<>();
    }

    /**
     * The order that the history screen opens: the one chosen, or that the screen of a finished
     * ride hands on.
     */
    public OrdersHistoryItem getPendingItem() {
        return m_selectedItem;
    }

    public void setSelectedItem(OrdersHistoryItem item) {
        m_selectedItem = item;
    }

    /**
     * Keeps the orders' details on the device.
     */
    public void saveItems(List<OrdersHistoryItem> items) {
        for (OrdersHistoryItem item : items) {
            if (item.isDetailsLoaded()) {
                storeItem(item);
            }
        }
    }

    public void storeItem(OrdersHistoryItem item) {
        m_prefs.edit().putString(key(item), m_gson.toJson(item)).apply();
    }

    /**
     * Forgets the order's details kept on the device.
     */
    public void removeItem(OrdersHistoryItem item) {
        m_prefs.edit().remove(key(item)).apply();
    }

    private static String key(OrdersHistoryItem item) {
        return "order_" + item.getOrderId();
    }

    /**
     * True while the server still has the order; the device forgets one it has not.
     */
    public Single<Boolean> syncItem(OrdersHistoryItem item) {
        return ApiClient.request(() -> OrderApi.getInstance().getHistory(token())).map(data -> {
            List<OrdersHistoryItem> items = m_gson.fromJson(data.get("orders"), new TypeToken<List<OrdersHistoryItem>>() { }.getType());
            for (OrdersHistoryItem other : items) {
                if (other.getOrderId() == item.getOrderId()) {
                    return true;
                }
            }
            removeItem(item);
            return false;
        });
    }

    /**
     * Removes the order from the history on the server.
     */
    public Completable deleteItem(OrdersHistoryItem item) {
        return ApiClient.request(() -> OrderApi.getInstance().deleteOrder(token(), item.getOrderId())).ignoreElement();
    }

    public Single<OrderForStateResponse> requestOrderState(OrdersHistoryItem item) {
        return ApiClient.request(() -> OrderApi.getInstance().getOrderState(token(), item.getOrderId(), null))
                .map(data -> m_gson.fromJson(data, OrderForStateResponse.class));
    }

    /**
     * Loads the order's details into the item, with the state's track and crew.
     */
    public SingleSource<OrderForStateResponse> mergeOrderDetails(OrderForStateResponse response, OrdersHistoryItem item) {
        return ApiClient.request(() -> OrderApi.getInstance().getDetails(token(), item.getOrderId())).map(data -> {
            item.setHistoryItemDetails(m_gson.fromJson(data, OrdersHistoryItem.HistoryItemDetails.class));
            if (response.getTrack() != null) {
                item.setOrderTrack(response.getTrack());
            }
            if (response.getCrewId() != 0) {
                item.setAssignedCrew(new Crew(response.getCrewInfo()));
            }
            return response;
        });
    }

    /**
     * Loads the list that the user keeps the crew's driver in; false for no crew.
     */
    public SingleSource<Boolean> syncCrew(Crew crew) {
        if (crew == null || crew.getCrewId() == null) {
            return Single.just(false);
        }
        return ApiClient.request(() -> OrderApi.getInstance().getCrew(token(), crew.getCrewId())).map(data -> {
            crew.setListType(data.get("list_type").getAsString());
            return true;
        });
    }

    public synchronized boolean containsCrew(Crew crew) {
        return crew != null && crew.getCrewId() != null && m_crews.containsKey(crew.getCrewId());
    }

    /**
     * Keeps the crew, which the orders that it drove show from then on.
     */
    public synchronized void putCrew(Crew crew) {
        if (crew == null || crew.getCrewId() == null) {
            return;
        }
        m_crews.put(crew.getCrewId(), crew);
        for (OrdersHistoryItem item : m_items) {
            if (crew.equals(item.getAssignedCrew())) {
                item.setAssignedCrew(crew);
            }
        }
    }

    public synchronized void removeCrew(Crew crew) {
        if (crew != null) {
            m_crews.remove(crew.getCrewId());
        }
    }

    /**
     * The crew's new card with the photos already loaded for it.
     */
    public synchronized Crew mergeCrew(Crew crew) {
        Crew known = m_crews.get(crew.getCrewId());
        if (known != null) {
            crew.setPhotos(known.getCrewPhoto(), known.getDriverPhoto());
        }
        return crew;
    }

    /**
     * Drops the crews kept for the screen.
     */
    public synchronized void release() {
        m_crews.clear();
    }

    /**
     * The name that the history's orders give the tariff; null for none.
     */
    public synchronized String getCrewTypeName(int crewTypeId) {
        for (OrdersHistoryItem item : m_items) {
            if (item.isDetailsLoaded() && item.getHistoryItemDetails().getCrewTypeId() == crewTypeId) {
                return item.getHistoryItemDetails().getCrewTypeName();
            }
        }
        return null;
    }

    /**
     * A pickup that the service did not recognise can be ordered from.
     */
    public boolean allowsUnrecognizedDeparture() {
        return AppConfig.getInstance().flag("unrecognized_departure");
    }

    public boolean allowsUnrecognizedArrival() {
        return AppConfig.getInstance().flag("unrecognized_arrival");
    }

    /**
     * An address's details "2/5/17" as its entrance, floor and apartment.
     */
    public String[] splitAddressDetails(String details) {
        return details.split("/", -1);
    }

    /**
     * The file of the order's feedback photo of the number, once saved; null before.
     */
    public String getPhotoPath(OrdersHistoryItem item, int number) {
        File file = photoFile(item, number);
        return file.exists() ? file.getPath() : null;
    }

    /**
     * Saves the order's feedback photo of the number; its path, null when it can't be written.
     */
    public String savePhoto(Bitmap bitmap, OrdersHistoryItem item, int number) {
        File file = photoFile(item, number);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getPath();
        } catch (IOException e) {
            ErrorHandlers.getInstance().handle(e);
            return null;
        }
    }

    private static File photoFile(OrdersHistoryItem item, int number) {
        return new File(TaxophoneApplication.instance().getFilesDir(), "history_photos/" + item.getOrderId() + "/photo_" + number + ".jpg");
    }

    public Date parseTime(String time) {
        return DateUtils.parseIso(time).getTime();
    }

    public String formatTime(Date time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(time);
    }

    /**
     * The detail screen's title names the crew before the time.
     */
    public boolean isCrewTitleShown() {
        return AppConfig.getInstance().flag("crew_title_shown");
    }

    /**
     * The registration mark of the order's crew, "A 123 BC"; null for none.
     */
    public String getCrewTitle(OrdersHistoryItem item) {
        Crew crew = item.getAssignedCrew();
        if (crew == null || crew.getMarkNumber() == null) {
            return null;
        }
        return String.format("%s %s %s", nonNull(crew.getMarkPrefix()), crew.getMarkNumber(), nonNull(crew.getMarkSuffix())).trim();
    }

    private static String nonNull(String text) {
        return text != null ? text : "";
    }

    /**
     * Puts the order's addresses on the form, the other way round unless keepDirection.
     */
    public void restoreRoute(OrdersHistoryItem item, boolean keepDirection) {
        List<AddressInfo> route = new ArrayList<>();
        route.add(address(item.getDepartureAddress()));
        for (HistoryAddress stop : item.getStops()) {
            route.add(address(stop));
        }
        route.add(address(item.getArrivalAddress()));
        if (!keepDirection) {
            Collections.reverse(route);
        }
        route.subList(1, route.size()).removeIf(Objects::isNull);
        OrderManager.getInstance().getOrderForm().setStops(route);
    }

    private static AddressInfo address(HistoryAddress address) {
        return address != null ? new AddressInfo(address, "history") : null;
    }

    /**
     * A ride paid in cash is ordered in cash again while cash is taken. A ride by card or bonuses
     * keeps the form's payment, as the history names no card.
     */
    public void restorePayment(OrdersHistoryItem item) {
        if (PaymentOptions.CASH.equals(item.getPayment()) && PaymentManager.getInstance().isCashPaymentEnabled()) {
            PaymentManager.getInstance().getPaymentOptions().selectCash();
        }
    }

    /**
     * Gives the tariff's requirements the values that the order had.
     */
    public void restoreRequirements(OrdersHistoryItem item) {
        if (item.getRequirements() == null) {
            return;
        }
        for (Requirement requirement : CrewRepository.getInstance().getRequirements(item.getCrewGroup())) {
            for (RequirementValue value : item.getRequirements()) {
                if (value.getRequirementId() == requirement.getRequirementId() && value.getValue() != null) {
                    requirement.getValue().setCurrentValue(requirement.getValue().isLogicalValue()
                            ? (Object) (value.getValue() != 0) : value.getValue());
                }
            }
        }
    }

    /**
     * Chooses the order's tariff, while the city still offers it.
     */
    public void restoreTariff(OrdersHistoryItem item) {
        CrewType crewType = CrewTypeManager.getInstance().getCrewType(item.getCrewTypeId());
        if (crewType != null) {
            OrderManager.getInstance().getOrderForm().setCrewType(crewType);
        }
    }

    public void restoreComment(OrdersHistoryItem item) {
        if (item.isDetailsLoaded()) {
            OrderManager.getInstance().getOrderForm().setComment(item.getHistoryItemDetails().getComment());
        }
    }

    /**
     * Asks for the order's driver again when the user keeps them among the favourites.
     */
    public void restoreCrew(OrdersHistoryItem item) {
        Crew crew = item.getAssignedCrew();
        OrderManager.getInstance().setOrderStop(crew != null && crew.isFavorite() ? crew : null);
    }

    /**
     * The phone of the one whom the order was for.
     */
    public void restoreExtras(OrdersHistoryItem item) {
        if (item.isDetailsLoaded() && item.getHistoryItemDetails().getOtherPhone() != null) {
            OrderManager.getInstance().getOrderForm().setOtherPhone(item.getHistoryItemDetails().getOtherPhone(), "");
        }
    }
}
