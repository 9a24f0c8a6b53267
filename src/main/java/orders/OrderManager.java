package orders;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import address.AddressInfo;
import config.AppConfig;
import crewtypes.CrewTypeManager;
import errors.ErrorHandlers;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import lf.CrewRepository;
import model.City;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.PreliminaryCostCalculator;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import session.SessionCache;
import settings.SettingsHolder;

/**
 * The user's orders: the live ones, the one that the main screen shows, and the draft that the
 * main screen's form edits, with its addresses, price estimate and the order form's modes (flags
 * of the server's config).
 */
public class OrderManager {
    private final List<Object> m_orderNodes = new ArrayList<>();
    private Order m_currentOrder;
    private OrderForm m_orderForm = new OrderForm();
    private ActiveOrder m_draftOrder;
    private int m_paymentType;
    private volatile OrderPreliminaryInfo m_preliminaryInfo;
    private final PublishSubject<OrderPreliminaryInfo> m_preliminaryInfoSubject = PublishSubject.create();
    private boolean m_crewGroupChanged;
    private boolean m_groupTypeSwitched;
    private boolean m_optionsLocked;

    public static OrderManager getInstance() {
        return SessionCache.getInstance().get(OrderManager.class, OrderManager::new);
    }

    /**
     * How many live orders the user has.
     */
    public int getOrderNodeCount() {
        return m_orderNodes.size();
    }

    /**
     * True while the main screen shows the draft, no live order.
     */
    public boolean isOrderEditable() {
        return m_currentOrder == null;
    }

    public boolean hasActiveOrder() {
        return m_currentOrder != null;
    }

    public Order getCurrentOrder() {
        return m_currentOrder;
    }

    public boolean isCancelable() {
        return m_currentOrder != null && m_currentOrder.isCancelable();
    }

    public OrderForm getOrderForm() {
        return m_orderForm;
    }

    public void setOrderForm(OrderForm orderForm) {
        m_orderForm = orderForm;
    }

    /**
     * The live order whose addresses are being edited, if any.
     */
    public ActiveOrder getDraftOrder() {
        return m_draftOrder;
    }

    public void clearDraft() {
        m_draftOrder = null;
    }

    /**
     * The pickup of the draft.
     */
    public AddressInfo getPreviousOrderNode() {
        return m_orderForm.getDeparture();
    }

    /**
     * Makes the address the pickup, keeps it among the recent ones, and asks for the price
     * estimate from it.
     */
    public void setCurrentAddress(AddressInfo address) {
        m_orderForm.setDeparture(address);
        if (address != null && !address.isEmpty()) {
            SavedAddressesProvider.getInstance().addRecent(address, true);
        }
        sendCostRequest();
    }

    public int getSelectedIndex() {
        return m_orderForm.getSelectedIndex();
    }

    public void setSelectedIndex(int index) {
        m_orderForm.setSelectedIndex(index);
    }

    public int getPaymentType() {
        return m_paymentType;
    }

    /**
     * The addresses that are set, in order.
     */
    public List<AddressInfo> filterVisibleNodes(List<AddressInfo> nodes) {
        List<AddressInfo> visible = new ArrayList<>();
        for (AddressInfo node : nodes) {
            if (node != null && !node.isEmpty()) {
                visible.add(node);
            }
        }
        return visible;
    }

    public boolean isOrderPickupSet() {
        return getPreviousOrderNode() != null && !getPreviousOrderNode().isEmpty();
    }

    public boolean isDestinationEmpty() {
        return m_orderForm.getArrival() == null || m_orderForm.getArrival().isEmpty();
    }

    /**
     * True once the pickup and the arrival are set: the order can be placed.
     */
    public boolean isOrderAvailable() {
        return isOrderPickupSet() && !isDestinationEmpty();
    }

    public boolean isHasRoute() {
        return isOrderAvailable();
    }

    /**
     * The destination fields show with the pickup while the draft is shown.
     */
    public boolean canShowMenu() {
        return isOrderEditable();
    }

    /**
     * True once the draft has a destination: the whole form shows, not the first address step.
     */
    public boolean hasFormFlag() {
        return !isDestinationEmpty();
    }

    /**
     * Stops can be added while no live order hides the draft.
     */
    public boolean isOrderHidden() {
        return isOrderEditable();
    }

    /**
     * In search mode the destination is searched like the pickup (the server's config says).
     */
    public boolean isSearchModeEnabled() {
        return AppConfig.getInstance().isSearchAvailable();
    }

    public boolean isOrderCrewPreset() {
        return m_draftOrder != null && m_draftOrder.getCrewTypeId() != null;
    }

    /**
     * The entrance of the pickup is asked once the pickup is set.
     */
    public boolean isOrderCreated() {
        return isOrderPickupSet();
    }

    /**
     * The apartment is asked when the tariff brings to the door.
     */
    public boolean isOrderActive() {
        CrewType type = CrewTypeManager.getInstance().getSelectedType();
        return isOrderPickupSet() && type != null && type.isApartment();
    }

    /**
     * The pickup of a live order can move until a driver has taken it.
     */
    public boolean isOrderNew() {
        return m_draftOrder == null || m_draftOrder.getState() == ActiveOrder.State.NEW;
    }

    /**
     * A live order on the main screen keeps the draft from being edited.
     */
    public boolean isOrderBlocked() {
        return m_currentOrder != null;
    }

    public boolean isEntranceEmpty() {
        return !isOrderPickupSet() || TextUtils.isEmpty(getPreviousOrderNode().getEntrance());
    }

    /**
     * The current city wants the pickup's entrance.
     */
    public boolean isEntranceRequired() {
        City city = SettingsHolder.getInstance().getCurrentCity();
        return city != null && city.isEntranceRequired();
    }

    public boolean isEntranceCommentRequired() {
        return AppConfig.getInstance().isEntranceCommentRequired();
    }

    public String getOrderComment() {
        return m_orderForm.getComment();
    }

    public String getOtherPhone() {
        return m_orderForm.getOtherPhone();
    }

    public String getOtherPhoneSuffix() {
        return m_orderForm.getOtherPhoneSuffix();
    }

    /**
     * Drops the options chosen on the draft.
     */
    public void resetOptions() {
        CrewRepository.getInstance().clear();
    }

    public void setOptionsLocked(boolean optionsLocked) {
        m_optionsLocked = optionsLocked;
    }

    public void setCrewGroupChanged(boolean crewGroupChanged) {
        m_crewGroupChanged = crewGroupChanged;
    }

    public void setGroupTypeSwitched(boolean groupTypeSwitched) {
        m_groupTypeSwitched = groupTypeSwitched;
    }

    /**
     * Asks the server for the price estimate of the draft's route, tariff and options, one
     * question after another; the answer comes through getPreliminaryInfoObservable.
     */
    public void sendCostRequest() {
        OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest(
                SettingsHolder.getInstance().getCurrentCity().getId(), getPreviousOrderNode(), m_orderForm);
        Completable.fromAction(() -> PreliminaryCostCalculator.calculatePreliminaryCost(request, m_draftOrder))
                .subscribeOn(Schedulers.single())
                .subscribe(() -> { }, ErrorHandlers.getInstance()::handle);
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return m_preliminaryInfo;
    }

    public void setPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) {
        m_preliminaryInfo = preliminaryInfo;
        if (preliminaryInfo != null) {
            m_preliminaryInfoSubject.onNext(preliminaryInfo);
        }
    }

    /**
     * Each estimate as it comes.
     */
    public Observable<OrderPreliminaryInfo> getPreliminaryInfoObservable() {
        return m_preliminaryInfoSubject.hide();
    }

    /**
     * The tariffs show as groups, a group standing for its first tariff.
     */
    public boolean isCashEnabled() {
        return flag("cash_enabled");
    }

    /**
     * The tariffs show one by one, each group's own.
     */
    public boolean isRouteEnabled() {
        return flag("route_enabled");
    }

    /**
     * The form shows the estimates, with the route.
     */
    public boolean isOrderDeleted() {
        return flag("estimates_shown");
    }

    /**
     * The "from" price of a tariff is its estimate, not its minimal cost.
     */
    public boolean isPreliminaryCostUsed() {
        return flag("estimate_as_min_cost");
    }

    /**
     * The map takes the screen, and the estimates don't show.
     */
    public boolean isMapAvailable() {
        return flag("map_available");
    }

    public boolean isAutoOrderEnabled() {
        return flag("auto_order");
    }

    public boolean isOrderDetailsVisible() {
        return flag("order_details_visible");
    }

    public boolean isDispatchEnabled() {
        return flag("dispatch_enabled");
    }

    /**
     * Pre-orders can be made, and the pre-order page shows.
     */
    public boolean isOrderPrepaid() {
        return flag("pre_orders");
    }

    /**
     * A pre-order asks for a flight number.
     */
    public boolean isRatingEnabled() {
        return flag("flight_numbers");
    }

    /**
     * A pre-order is confirmed by the dispatcher, and the form warns of it.
     */
    public boolean isOrderConfirmed() {
        return flag("pre_orders_confirmed");
    }

    public boolean isCommentEnabled() {
        return flag("comment_enabled");
    }

    public boolean isOtherPhoneEnabled() {
        return flag("other_phone_enabled");
    }

    /**
     * Minutes from now to the earliest pre-order.
     */
    public int getOrderLimit() {
        return AppConfig.getInstance().number("pre_order_minutes");
    }

    /**
     * Days after today that pre-orders can be made for.
     */
    public int getOrderCacheSize() {
        return AppConfig.getInstance().number("pre_order_days");
    }

    private static boolean flag(String name) {
        return AppConfig.getInstance().flag(name);
    }
}
