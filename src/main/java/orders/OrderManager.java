package orders;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import address.AddressInfo;
import api.ApiClient;
import api.OrderApi;
import auth.AuthManager;
import choices.OrderChoice;
import config.AppConfig;
import crew.Crew;
import crewtypes.CrewTypeManager;
import errors.ErrorHandlers;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import lf.CrewRepository;
import model.City;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderAttributesHelper;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreationState;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRatingApi;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateFetcher;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateProvider;
import ru.zenrenix.taxophone.provider.order_provider.internal.PreliminaryCostCalculator;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderUtils;
import ru.zenrenix.taxophone.provider.order_provider.internal.RouteTrackUtils;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import session.SessionCache;
import settings.SettingsHolder;
import utils.DateUtils;
import xh.OrderItem;
import xh.OrderPanelAnimator;

/**
 * The user's orders: the live ones, the one that the main screen shows, and the draft that the
 * main screen's form edits, with its addresses, price estimate and the order form's modes (flags
 * of the server's config); and the feedback on a ride that the user is giving. The live orders
 * and the current one's state are polled from the server; what the device keeps of each order
 * (the ids of those it hides, what its screens noted) is dropped once the order is gone.
 */
public class OrderManager {
    private static final int[][] CHOICES = {
            {R.string.finish_order_choice_0_bad_msg, R.string.finish_order_choice_0_good_msg},
            {R.string.finish_order_choice_1_bad_msg, R.string.finish_order_choice_1_good_msg},
            {R.string.finish_order_choice_2_bad_msg, R.string.finish_order_choice_2_good_msg},
            {R.string.finish_order_choice_3_bad_msg, R.string.finish_order_choice_3_good_msg}};

    private static final String PREFS = "orders";

    private final List<OrderForStateResponse> m_orderNodes = new ArrayList<>();
    /** The orders whose client told the driver that they are coming. */
    private final Set<String> m_orderCache = new HashSet<>();
    private final SharedPreferences m_prefs =
            TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    /** The time of the crew's last track point, from which the next state asks for the track. */
    private String m_scheduledTime;
    /** The milliseconds that the last state request took. */
    private long m_lastTimestamp;
    private volatile Order m_currentOrder;
    private final PublishSubject<Boolean> m_orderReloads = PublishSubject.create();
    /** By order id, the tips given to its driver. */
    private final java.util.Map<Long, Double> m_tips = new java.util.HashMap<>();
    private String m_finishedOrderId;
    private OrderForm m_orderForm = new OrderForm();
    private String m_orderUuid;
    private boolean m_deferred;
    private ActiveOrder m_draftOrder;
    private int m_paymentType;
    private volatile OrderPreliminaryInfo m_preliminaryInfo;
    private final PublishSubject<OrderPreliminaryInfo> m_preliminaryInfoSubject = PublishSubject.create();
    private boolean m_crewGroupChanged;
    private boolean m_groupTypeSwitched;
    private boolean m_optionsLocked;
    private AddressInfo m_sourceAddress;
    private AddressInfo m_destinationAddress;
    private long m_draftOrderId;
    private Crew m_currentSource;
    private int m_feedbackRating = -1;
    private boolean m_draftCommitted;
    private OrderCreationState m_creationState;
    private double m_acceleration;
    private String m_cancelReason;
    private boolean m_orderFlagNone;
    private boolean m_readyToSubmit;
    private boolean m_orderWaiting;
    private boolean m_orderFinishing;
    private boolean m_orderAlert;
    private boolean m_pendingRequirements;
    private boolean m_statusReady;
    private boolean m_panelsUpdated;
    private boolean m_holdSuccessShown;
    private boolean m_infoPanelShown;
    private boolean m_mapUpdateRequired;
    private Object m_orderChangeRequest;
    private long m_savedOrderTime = -1;
    private String m_lastOrderId;
    private Crew m_chatCrew;
    private OrderPanelAnimator m_displayMode;
    private android.location.Location m_userLocation;
    private final FeedbackDraft[] m_feedback = {new FeedbackDraft(), new FeedbackDraft()};

    /**
     * The answers of a feedback being given: the tariff's requirements or the ready choices.
     */
    private static class FeedbackDraft {
        List<Requirement> requirements;
        final List<OrderChoice> choices = new ArrayList<>();
    }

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

    /**
     * The form as edited: its pickup is the current address, kept among the recent ones, and the
     * price estimate is asked anew.
     */
    public void setOrderForm(OrderForm orderForm) {
        m_orderForm = orderForm;
        setCurrentAddress(orderForm.getDeparture());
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
     * The addresses that are set, with a title or a point, in order.
     */
    public List<AddressInfo> filterVisibleNodes(List<AddressInfo> nodes) {
        List<AddressInfo> visible = new ArrayList<>();
        for (AddressInfo node : nodes) {
            if (node != null && (!node.isEmpty() || !TextUtils.isEmpty(node.getTitle()))) {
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
     * The destination fields show with the pickup while the draft is shown, and in a live order's
     * route while it can still change.
     */
    public boolean canShowMenu() {
        return isOrderHidden();
    }

    /**
     * True while the stops are edited in the track list: the address input then edits the one
     * address, with no swap or stop to add.
     */
    public boolean hasFormFlag() {
        return m_orderForm.isEditMode();
    }

    /**
     * The ride screen prefers the first crew of its list once the draft has a destination.
     */
    public boolean isFormFlag() {
        return !isDestinationEmpty();
    }

    /**
     * Stops can be added while no live order hides the draft, and to a live order's route while it
     * can still change.
     */
    public boolean isOrderHidden() {
        return isOrderEditable() || isOrderChangeable();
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

    public boolean canOpenOrderDetails() {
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
     * The form's options open one by one over it.
     */
    public boolean isNewMenuEnabled() {
        return flag("new_menu");
    }

    /**
     * The form's bottom panel folds its options' group while an option is open.
     */
    public boolean isCompactMenuEnabled() {
        return flag("compact_menu");
    }

    /**
     * The form's bottom panel shows compact, without the options' group.
     */
    public boolean isCompactBottomView() {
        return flag("compact_bottom_view");
    }

    public boolean isPreOrderMenuEnabled() {
        return isOrderPrepaid() && isNewMenuEnabled();
    }

    /**
     * The main screen opens on the pre-screen: the two main choices before the form.
     */
    public boolean isPreScreenEnabled() {
        return flag("pre_screen");
    }

    /**
     * The form's pager holds the payment and the order's page; else (full mode) the requirements,
     * the payment and the pre-order time.
     */
    public boolean isFastWorkMode() {
        return flag("fast_work_mode");
    }

    public boolean isFullWorkMode() {
        return !isFastWorkMode();
    }

    /**
     * The form has options beside the tariff: the comment or another passenger's phone.
     */
    public boolean hasAdditionalOptions() {
        return flag("comment_enabled") || flag("other_phone_enabled");
    }

    /**
     * The form's addresses: the pickup, the stops and the arrival.
     */
    public OrderForm getAddressList() {
        return m_orderForm;
    }

    public void setSelectedAddressIndex(int index) {
        m_orderForm.setSelectedIndex(index);
    }

    /**
     * Drops the address being picked and not yet taken.
     */
    public void resetPendingChanges() {
        m_orderForm.setPendingAddress(null);
        m_orderForm.clearSelection();
    }

    public void setOrderComment(String comment) {
        m_orderForm.setComment(comment);
    }

    /**
     * The pickup's entrance.
     */
    public void setOrderStreet(String entrance) {
        if (m_orderForm.getDeparture() != null) {
            m_orderForm.getDeparture().setEntrance(entrance);
        }
    }

    /**
     * The phone of another passenger, whom the driver calls; null for the user's own.
     */
    public void setPhoneToDial(String phone) {
        m_orderForm.setOtherPhone(phone, null);
    }

    /**
     * A new order's key, sent with it, so that the server makes it once.
     */
    public void createOrderUuid() {
        m_orderUuid = java.util.UUID.randomUUID().toString();
    }

    /**
     * The order waits for the crew chosen on the form.
     */
    public void setDeferred(boolean deferred) {
        m_deferred = deferred;
    }

    /**
     * The value of the pre-screen's item chosen: the form's comment.
     */
    public void setPreScreenValue(String value) {
        m_orderForm.setComment(value);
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

    /**
     * Orders take a comment: the comment's row shows.
     */
    public boolean isOrderWithComment() {
        return flag("comment_enabled");
    }

    /**
     * Orders take the phone of another passenger: the phone's row shows.
     */
    public boolean isNotWaiting() {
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

    /**
     * True while the user may place one more order: the live ones are fewer than the server's
     * limit, when it sets one.
     */
    public boolean isBelowOrdersLimit() {
        int limit = AppConfig.getInstance().number("orders_limit");
        return limit <= 0 || getOrderNodeCount() < limit;
    }

    /**
     * Brings the main screen back to the draft: the live order it showed is left.
     */
    public void reset() {
        m_currentOrder = null;
    }

    /**
     * The address that the map's pickup pin stands at.
     */
    public void setSourceAddress(AddressInfo address) {
        m_sourceAddress = address;
    }

    /**
     * The address that the map's destination pin stands at.
     */
    public void setDestinationAddress(AddressInfo address) {
        m_destinationAddress = address;
    }

    /**
     * The order that the feedback being given is on.
     */
    public void setDraftOrderId(long orderId) {
        m_draftOrderId = orderId;
    }

    /**
     * The crew that the order asks for; null for any.
     */
    public Crew getCurrentSource() {
        return m_currentSource;
    }

    public void setOrderStop(Crew crew) {
        m_currentSource = crew;
    }

    /**
     * The crew is the one that the order asks for already.
     */
    public boolean isStopValid(Crew crew) {
        return crew != null && crew.equals(m_currentSource);
    }

    /**
     * Free crews near the pickup came with the last price estimate.
     */
    public boolean hasOrderCrews() {
        return m_preliminaryInfo != null && m_preliminaryInfo.getCrews() != null && !m_preliminaryInfo.getCrews().isEmpty();
    }

    /**
     * The user may choose the order's crew from the lists (the server's config says).
     */
    public boolean isCrewListAllowed() {
        return flag("crew_list_allowed");
    }

    /**
     * The current order's state, such as "new" or "driver_refused"; null without an order.
     */
    public String getCurrentStatus() {
        return m_currentOrder != null ? m_currentOrder.getStatus() : null;
    }

    public boolean isDriverRefused() {
        return "driver_refused".equals(getCurrentStatus());
    }

    /**
     * The live order's addresses being edited have no destination yet.
     */
    public boolean canAddArrival() {
        return m_draftOrder != null && (m_draftOrder.getArrival() == null || m_draftOrder.getArrival().isEmpty());
    }

    /**
     * The part of the live order may still change: its route while no crew has taken it.
     */
    public boolean isRequirementEnabled(ActiveOrder.Section section) {
        return section == ActiveOrder.Section.ADDRESSES && isOrderChangeable();
    }

    /**
     * Takes an editor's copy of the live order's draft.
     */
    public void setDraftOrder(ActiveOrder draftOrder) {
        m_draftOrder = draftOrder;
    }

    /**
     * True while the main screen shows an order that has ended.
     */
    public boolean isInHistory() {
        return m_currentOrder != null && ("finished".equals(m_currentOrder.getStatus()) || "aborted".equals(m_currentOrder.getStatus()));
    }

    /**
     * True while the live order being edited still waits for a driver.
     */
    public boolean canEditOrder() {
        return m_draftOrder != null && m_draftOrder.getState() == ActiveOrder.State.NEW;
    }

    /**
     * Feedback sends the tariff's requirements chosen as a list; else their names join the text.
     */
    public boolean isCheckoutEnabled() {
        return flag("checkout_enabled");
    }

    /**
     * The feedback's answers are the tariff's requirements, not the ready choices.
     */
    public boolean isRequirementsFeedbackEnabled() {
        return flag("requirements_feedback");
    }

    public boolean isFeedbackPhotosEnabled() {
        return flag("feedback_photos");
    }

    /**
     * Minutes after a ride's end that feedback can be given in; 0 for no limit.
     */
    public int getOrderMode() {
        return AppConfig.getInstance().number("feedback_minutes");
    }

    public List<OrderChoice> getBadChoices() {
        return choices(0);
    }

    /**
     * For three stars: every choice, the bad and the good one of each.
     */
    public List<OrderChoice> getNeutralChoices() {
        List<OrderChoice> choices = new ArrayList<>();
        for (int[] pair : CHOICES) {
            choices.add(new OrderChoice(pair[0]));
            choices.add(new OrderChoice(pair[1]));
        }
        return choices;
    }

    public List<OrderChoice> getGoodChoices() {
        return choices(1);
    }

    private static List<OrderChoice> choices(int kind) {
        List<OrderChoice> choices = new ArrayList<>();
        for (int[] pair : CHOICES) {
            choices.add(new OrderChoice(pair[kind]));
        }
        return choices;
    }

    /**
     * The stars of the feedback being given; -1 before any.
     */
    public int getFeedbackRating() {
        return m_feedbackRating;
    }

    public void setFeedbackRating(int rating) {
        m_feedbackRating = rating;
    }

    /**
     * The requirements offered as answers, history true for the history's feedback.
     */
    public List<Requirement> getFeedbackRequirements(boolean history) {
        return feedback(history).requirements;
    }

    public void setFeedbackRequirements(List<Requirement> requirements, boolean history) {
        feedback(history).requirements = requirements;
    }

    /**
     * Puts the requirement, chosen or not, in place of its equal among the answers.
     */
    public void updateFeedbackRequirement(Requirement requirement, boolean history) {
        List<Requirement> requirements = feedback(history).requirements;
        int index = requirements != null ? requirements.indexOf(requirement) : -1;
        if (index >= 0) {
            requirements.set(index, requirement);
        }
    }

    public List<OrderChoice> getFeedbackChoices(boolean history) {
        return feedback(history).choices;
    }

    public boolean hasFeedbackChoice(OrderChoice choice, boolean history) {
        return feedback(history).choices.contains(choice);
    }

    public void addFeedbackChoice(OrderChoice choice, boolean history) {
        feedback(history).choices.add(choice);
    }

    public void removeFeedbackChoice(OrderChoice choice, boolean history) {
        feedback(history).choices.remove(choice);
    }

    /**
     * Drops the answers chosen, the requirements' choices too.
     */
    public void resetFeedback(boolean history) {
        FeedbackDraft draft = feedback(history);
        if (draft.requirements != null) {
            for (Requirement requirement : draft.requirements) {
                requirement.setSelectedFeedback(false);
            }
        }
        draft.requirements = null;
        draft.choices.clear();
    }

    private FeedbackDraft feedback(boolean history) {
        return m_feedback[history ? 1 : 0];
    }

    /**
     * Sends the feedback's rating, text, answers and the list to keep the driver in; true once
     * the server took it.
     */
    public Single<Boolean> checkRequirementsAsync(List<Requirement> requirements, int rating, String comment,
            long orderId, String listType) {
        return Single.fromCallable(() -> OrderRatingApi.sendFeedback(requirements, rating, comment, orderId, listType));
    }

    /**
     * Sends the feedback's photo of the number, Base64; true once the server took it.
     */
    public boolean checkOrderStatus(int number, String photo, long orderId) throws IOException {
        return OrderRatingApi.sendPhoto(number, photo, orderId);
    }

    /**
     * The feedback's photo of the number as the server keeps it, Base64.
     */
    public Single<String> loadStatusText(long orderId, int number) {
        return Single.fromCallable(() -> OrderRatingApi.getOrderPhoto(orderId, number));
    }

    /**
     * The points that the order's crew passed, in order.
     */
    public Single<ArrayList<OrderItem>> loadOrderNodes(long orderId) {
        return ApiClient.request(() -> OrderApi.getInstance().getTrack(AuthManager.getInstance().getToken(), orderId))
                .map(data -> new Gson().fromJson(data.get("track"), new TypeToken<ArrayList<OrderItem>>() { }.getType()));
    }

    /**
     * The order's state, with its track loaded.
     */
    public Single<OrderForStateResponse> loadOrderState(OrderForStateResponse response) {
        return loadOrderNodes(response.getOrderId()).map(track -> {
            response.setTrack(track);
            return response;
        });
    }

    /**
     * The order's state by the token that the order was made with.
     */
    public Single<OrderForStateResponse> loadOrderByToken(String orderToken) {
        return ApiClient.request(() -> OrderApi.getInstance().getOrderState(AuthManager.getInstance().getToken(), null, orderToken))
                .map(data -> new Gson().fromJson(data, OrderForStateResponse.class));
    }

    /**
     * Polls the user's live orders every 10 seconds, as the fetcher filters them; they become the
     * live orders, and the first of them the current one while there is none.
     */
    public Flowable<List<OrderForStateResponse>> getOrderListObservable() {
        return getOrderListObservable(false);
    }

    /** The same, with every live order when all (the current orders' list). */
    private Flowable<List<OrderForStateResponse>> getOrderListObservable(boolean all) {
        return new OrderStateFetcher(all).observeOrders(DateUtils.format(new Date())).map(orders -> {
            synchronized (m_orderNodes) {
                m_orderNodes.clear();
                m_orderNodes.addAll(orders);
            }
            if (m_currentOrder == null && !orders.isEmpty()) {
                m_currentOrder = orders.get(0).getOrder();
            }
            return orders;
        });
    }

    /**
     * Polls the current order's state every 10 seconds: the order that the server gives becomes
     * the current one, its crew's track joined to the points not yet shown.
     */
    public Flowable<Order> getOrderUpdates() {
        return OrderStateProvider.observeOrderState().map(response -> {
            Order order = response.getOrder();
            RouteTrackUtils.mergeRouteTracks(m_currentOrder, order);
            setLoadedOrder(order);
            return order;
        });
    }

    /**
     * The time from which the next state asks for the crew's track: that of the last point had,
     * at most a minute ago; null before any point.
     */
    public String getScheduledTimeText() {
        return m_scheduledTime != null ? RouteTrackUtils.clampTimeToLastMinute(m_scheduledTime) : null;
    }

    public void setScheduledTime(String scheduledTime) {
        m_scheduledTime = scheduledTime;
    }

    public void setLastTimestamp(long lastTimestamp) {
        m_lastTimestamp = lastTimestamp;
    }

    /**
     * The milliseconds that the crew's track lags behind the server: the last state request's.
     */
    public long getTrackDelay() {
        return m_lastTimestamp;
    }

    public boolean hasOrderStops() {
        return m_currentOrder != null && m_currentOrder.getAddresses().size() > 2;
    }

    /**
     * Orders that the user made elsewhere (by phone, on the site) show in the app too.
     */
    public boolean isRemoteEnabled() {
        return flag("remote_orders");
    }

    /**
     * The user may keep several orders at once.
     */
    public boolean isBlocked() {
        return AppConfig.getInstance().number("orders_limit") > 1;
    }

    /**
     * True once the order is made: the draft is a live order's.
     */
    public boolean isDetailsFlagSet() {
        return m_currentOrder != null;
    }

    /**
     * The current order's route can still change: no crew has taken it yet.
     */
    public boolean isOrderChangeable() {
        return m_currentOrder != null && ("new".equals(m_currentOrder.getStatus()) || "in_queue".equals(m_currentOrder.getStatus()));
    }

    /**
     * The service takes orders now; the config stops them at times.
     */
    public boolean canCreateOrderNow() {
        return !flag("orders_stopped");
    }

    /**
     * The current order's cost is exact, by its tariff; else it shows as about.
     */
    public boolean isCostFixed() {
        CrewType type = m_currentOrder != null ? CrewTypeManager.getInstance().getCrewType(m_currentOrder.getCrewTypeId()) : null;
        return type != null && type.isExactPrice();
    }

    /**
     * Makes the draft from the current order, for its details to show and edit.
     */
    public void buildDraftFromOrder() {
        if (m_currentOrder != null) {
            m_draftOrder = new ActiveOrder(m_currentOrder);
        }
    }

    public boolean canUseChat() {
        return flag("chat_enabled");
    }

    public boolean isOrderNotCompleted() {
        return m_currentOrder != null && !isInHistory();
    }

    /**
     * The current order waits for the user to accept its raised tariff.
     */
    public boolean isTariffActive() {
        return m_currentOrder != null && m_currentOrder.isTariffChanged();
    }

    /**
     * True once the client told the order's driver that they are coming.
     */
    public boolean isOrderInCache(String orderId) {
        return m_orderCache.contains(orderId);
    }

    /**
     * Notes that the client told the order's driver that they are coming.
     */
    public void setOrderToken(String orderId) {
        m_orderCache.add(orderId);
    }

    /**
     * Forgets that the client told the order's driver that they are coming.
     */
    public void setOrderNote(String orderId) {
        m_orderCache.remove(orderId);
    }

    public void clearOrderCache() {
        m_orderCache.clear();
    }

    /**
     * The ids of the orders of the current company that the polling hides.
     */
    public Set<String> getSavedOrderIds() {
        return new HashSet<>(m_prefs.getStringSet(savedKey(SettingsHolder.getInstance().getVtmKey()), new HashSet<>()));
    }

    /**
     * Hides the company's order from the polling from now on.
     */
    public void saveOrderItem(long orderId, String vtmKey) {
        Set<String> ids = new HashSet<>(m_prefs.getStringSet(savedKey(vtmKey), new HashSet<>()));
        ids.add(String.valueOf(orderId));
        m_prefs.edit().putStringSet(savedKey(vtmKey), ids).apply();
    }

    private static String savedKey(String vtmKey) {
        return "saved_ids_" + vtmKey;
    }

    /**
     * The order is gone: it leaves the live orders, and the main screen if it showed it.
     */
    public void clearOrderEntry(long orderId) {
        synchronized (m_orderNodes) {
            m_orderNodes.removeIf(node -> node.getOrderId() == orderId);
        }
        if (isCurrent(orderId)) {
            reset();
        }
    }

    /**
     * The order's track starts anew: the time of its last point is dropped.
     */
    public void setOrderSyncTime(long orderId) {
        if (isCurrent(orderId)) {
            m_scheduledTime = null;
        }
    }

    /**
     * Drops the draft made from the order.
     */
    public void clearOrderForm(long orderId, String vtmKey) {
        if (isCurrent(orderId)) {
            m_draftOrder = null;
        }
    }

    /**
     * Drops the crew that the order asked for.
     */
    public void setOrderPriority(long orderId, String vtmKey) {
        if (isCurrent(orderId)) {
            m_currentSource = null;
        }
    }

    /**
     * Forgets that the client of the order is coming.
     */
    public void markOrderFlag(long orderId, String vtmKey) {
        m_orderCache.remove(String.valueOf(orderId));
    }

    /**
     * Drops what the order's screens noted of it on the device: its alternative crew offer.
     */
    public void markOrderAlt(long orderId, String vtmKey) {
        dropNote(orderId, vtmKey, "alt");
    }

    /**
     * Drops the note of the order's state that the device confirmed to the user.
     */
    public void sendOrderAckById(long orderId, String vtmKey) {
        dropNote(orderId, vtmKey, "ack");
    }

    /**
     * Drops the order's last state kept on the device.
     */
    public void sendOrderState(long orderId, String vtmKey) {
        dropNote(orderId, vtmKey, "state");
    }

    private void dropNote(long orderId, String vtmKey, String kind) {
        m_prefs.edit().remove(kind + "_" + vtmKey + "_" + orderId).apply();
    }

    private boolean isCurrent(long orderId) {
        return m_currentOrder != null && m_currentOrder.getId() == orderId;
    }

    /**
     * Makes the user's order of the id the current one; its state loads with
     * observeCurrentOrder.
     */
    public void refreshOrderAndClient(long orderId) {
        m_currentOrder = new Order(orderId);
    }

    /**
     * The current order as the server tells it, with its payment: loaded at once, and again on
     * each reloadCurrentOrder.
     */
    public Observable<Order> observeCurrentOrder() {
        return m_orderReloads.startWith(true).filter(reload -> m_currentOrder != null)
                .concatMapSingle(reload -> loadOrderState(m_currentOrder.getId(), Order.class)
                        .flatMap(order -> {
                            setLoadedOrder(order);
                            return PaymentManager.getInstance().requestPaymentOptions(true).map(options -> order);
                        }));
    }

    /**
     * The order as the server gives it becomes the current one; a draft made from the placeholder
     * that stood for it before its state loaded (no pickup) is made anew from it.
     */
    private void setLoadedOrder(Order order) {
        m_currentOrder = order;
        if (m_draftOrder != null && m_draftOrder.getDeparture() == null) {
            m_draftOrder = new ActiveOrder(order);
        }
    }

    public void reloadCurrentOrder() {
        m_orderReloads.onNext(true);
    }

    /**
     * The order's state, with what was paid for it.
     */
    public Single<OrderForStateResponse> loadOrderState(long orderId) {
        return loadOrderState(orderId, OrderForStateResponse.class);
    }

    private <T> Single<T> loadOrderState(long orderId, Class<T> type) {
        return ApiClient.request(() -> OrderApi.getInstance().getOrderState(AuthManager.getInstance().getToken(), orderId, null))
                .map(data -> new Gson().fromJson(data, type));
    }

    /**
     * The current order's ride is over and its payment is not done.
     */
    public boolean isWaitingPayment() {
        Order order = m_currentOrder;
        return order != null && order.isClosed() && !order.isFinishedState() && !order.isCancelledState();
    }

    /**
     * The current order is paid and done.
     */
    public boolean isOrderCompleted() {
        return m_currentOrder != null && m_currentOrder.isFinishedState();
    }

    /**
     * The current order was cancelled.
     */
    public boolean isOrderClosed() {
        return m_currentOrder != null && m_currentOrder.isCancelledState();
    }

    public boolean isGooglePayReady() {
        return PaymentManager.getInstance().isGooglePayEnabled();
    }

    /**
     * The current order leaves the user's live orders; the screens still show it until
     * clearOrderEntry.
     */
    public void cancelCurrentOrder() {
        synchronized (m_orderNodes) {
            m_orderNodes.removeIf(node -> m_currentOrder != null && node.getOrderId() == m_currentOrder.getId());
        }
    }

    public void saveFinishedOrderId(String orderId) {
        m_finishedOrderId = orderId;
    }

    /**
     * The route of the order shown: its estimate goes.
     */
    public void clearRoute() {
        m_preliminaryInfo = null;
    }

    /**
     * The addresses of the order shown go: the form starts anew, on its tariff.
     */
    public void clearAddresses() {
        m_sourceAddress = null;
        m_destinationAddress = null;
        CrewType crewType = m_orderForm.getCrewType();
        m_orderForm = new OrderForm();
        m_orderForm.setCrewType(crewType);
    }

    public void clearCrew() {
        m_currentSource = null;
    }

    public void saveTips(long orderId, double amount) {
        m_tips.put(orderId, amount);
    }

    /**
     * The tips given on the current order; 0 for none.
     */
    public double getTipsAmount() {
        return m_currentOrder != null ? m_tips.getOrDefault(m_currentOrder.getId(), 0.0) : 0;
    }

    /**
     * How many live orders the user may have at once (the config's max_orders; 1 without it).
     */
    public int getMaxOrderCount() {
        return Math.max(1, AppConfig.getInstance().number("max_orders"));
    }

    /**
     * Set once the draft is sent as an order (or a live order is opened from the list); the ride
     * screen then shows the order's crew as the server gives it.
     */
    public void setDraftCommitted(boolean committed) {
        m_draftCommitted = committed;
    }

    public boolean isDraftCommitted() {
        return m_draftCommitted;
    }

    /**
     * Strict check: the pickup and each address set have a point on the map.
     */
    public boolean validateAddresses() {
        for (AddressInfo address : filterVisibleNodes(m_orderForm.getStops())) {
            if (!address.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Non-strict check: each address set is exact, a house, a place or a point of the map, not a
     * whole street.
     */
    public boolean isValidAddressState() {
        for (AddressInfo address : filterVisibleNodes(m_orderForm.getStops())) {
            if (TextUtils.isEmpty(address.getHouseNumber()) && !address.isPoi() && !address.isMapSource()
                    && !address.isOnlyCoordinates()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Before an order now the form checks that a free crew is near (the config's crews_check).
     */
    public boolean isMenuEnabled() {
        return AppConfig.getInstance().flag("crews_check");
    }

    /**
     * Sends the draft as a new order: its addresses, tariff and options, time and flight number,
     * comment, the other passenger's phone, the crew chosen (the screen's, else the form's) and
     * how it is paid. The answer fills the creation state; an order made becomes the current one.
     */
    public Single<OrderForCreatingResponse> createOrder() {
        OrderForm form = m_orderForm;
        JsonObject request = describeOrder(form);
        request.addProperty("city_id", SettingsHolder.getInstance().getCurrentCity().getId());
        request.addProperty("vtm_key", SettingsHolder.getInstance().getVtmKey());
        request.addProperty("uuid", m_orderUuid);
        request.addProperty("deferred", m_deferred);
        Crew crew = m_currentSource != null ? m_currentSource : form.getFavourite();
        request.addProperty("crew_id", crew != null ? crew.getCrewId() : null);
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        JsonObject payment = new JsonObject();
        payment.addProperty("method", options.getSelectedPaymentId());
        payment.addProperty("client_id", form.getClient() != null ? form.getClient().getId() : null);
        payment.addProperty("use_bonus", options.isUseBonus());
        payment.addProperty("bonus_sum", options.getBonusSum());
        request.add("payment", payment);
        JsonObject order = OrderAttributesHelper.mergeAttributes(request, OrderAttributesHelper.getDefaultAttributes(),
                "attribute_values", null, false, false);
        setDraftCommitted(true);
        return Single.fromCallable(() -> {
            JsonObject body = OrderApi.getInstance().createOrder(AuthManager.getInstance().getToken(), order).body();
            if (body == null) {
                throw new IOException("No answer");
            }
            return new Gson().fromJson(body, OrderForCreatingResponse.class);
        }).subscribeOn(Schedulers.io()).doOnSuccess(response -> {
            m_creationState = OrderUtils.fillOrderCreationState(response, form, new OrderCreationState());
            setDraftCommitted(response.isSuccessful());
            if (response.isSuccessful()) {
                refreshOrderAndClient(response.data.orderId);
            }
        }).doOnError(error -> setDraftCommitted(false));
    }

    /**
     * What the user sets of an order: its tariff, addresses, a pre-order's time and flight number,
     * comment and the other passenger's phone.
     */
    private JsonObject describeOrder(OrderForm form) {
        JsonObject order = new JsonObject();
        order.addProperty("crew_type_id", form.getCrewType() != null ? form.getCrewType().getId() : null);
        order.add("addresses", new Gson().toJsonTree(filterVisibleNodes(form.getStops())));
        if (form.isPreOrder() && form.getOrderTime() != null) {
            order.addProperty("source_time", form.getOrderTime().getTime());
        }
        order.addProperty("flight_number", form.isPreOrder() ? form.getFlightNumber() : null);
        order.addProperty("comment", form.getComment());
        order.addProperty("other_phone", form.getOtherPhone());
        return order;
    }

    /**
     * The draft and the server's answer as the last order was sent.
     */
    public OrderCreationState getCreationState() {
        return m_creationState;
    }

    /**
     * The sum that the next update of the order adds to its price.
     */
    public void setAcceleration(double acceleration) {
        m_acceleration = acceleration;
    }

    /**
     * The reason that the next cancel of the order gives.
     */
    public void setCancelReason(String cancelReason) {
        m_cancelReason = cancelReason;
    }

    // The ride screen's order.

    /** The current order's id, -1 without one. */
    public long getOrderId() {
        return m_currentOrder != null ? m_currentOrder.getId() : -1L;
    }

    public boolean hasLiveOrder() {
        return m_currentOrder != null && !m_currentOrder.isFinishedState() && !m_currentOrder.isCancelledState();
    }

    /** The current order waits for a crew. */
    public boolean hasPendingOrder() {
        return m_currentOrder != null && ("new".equals(m_currentOrder.getStatus()) || "in_queue".equals(m_currentOrder.getStatus()));
    }

    public boolean hasOrderDraft() {
        return m_draftOrder != null;
    }

    public boolean isDraftValid() {
        return m_draftOrder != null && isOrderPickupSet();
    }

    public boolean hasSavedOrder() {
        return !getSavedOrderIds().isEmpty();
    }

    public boolean hasSelectedCrew() {
        return m_currentSource != null;
    }

    public boolean isOrderFree() {
        return m_currentOrder != null && Boolean.TRUE.equals(m_currentOrder.getBonusPayment());
    }

    public boolean isOrderPreorder() {
        return m_currentOrder != null && m_currentOrder.isPreOrder();
    }

    public boolean isOrderReserved() {
        return m_currentOrder != null && m_currentOrder.isPreOrderAccepted();
    }

    public boolean isGpayPayment() {
        return m_currentOrder != null && m_currentOrder.isGooglePay();
    }

    public boolean isCancelAllowed() {
        return m_currentOrder != null && m_currentOrder.isCancelable();
    }

    public boolean isChatAvailable() {
        return canUseChat();
    }

    public boolean isCrewListAvailable() {
        return isCrewListAllowed() && hasOrderCrews();
    }

    public Crew getCrewInfo() {
        return m_currentOrder != null ? m_currentOrder.getCrew() : null;
    }

    /** The order is among the user's live orders. */
    public boolean isOrderIdInList(String orderId) {
        synchronized (m_orderNodes) {
            for (OrderForStateResponse node : m_orderNodes) {
                if (String.valueOf(node.getOrderId()).equals(orderId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean canUpdateOrder() {
        return isOrderChangeable();
    }

    public boolean canSaveChanges() {
        return isOrderChangeable() || m_acceleration > 0;
    }

    public boolean requiresPaymentCheck() {
        return m_currentOrder != null && m_currentOrder.isCardPayment();
    }

    public boolean hasPenalty() {
        return cost.CostProvider.getInstance().getCancelCost() > 0;
    }

    public boolean isPreliminaryInfoEnabled() {
        return !AppConfig.getInstance().isFlagOn();
    }

    public boolean shouldShowOrderHint() {
        return m_currentOrder != null && m_currentOrder.hasQueueTime();
    }

    /** The minutes after which an order with no crew may be accelerated. */
    public int getOrderCount() {
        return AppConfig.getInstance().number("acceleration_minutes");
    }

    public OrderPanelAnimator getDisplayMode() {
        return m_displayMode;
    }

    public void setReadyToSubmit(boolean ready) {
        m_readyToSubmit = ready;
    }

    public boolean isReadyToSubmit() {
        return m_readyToSubmit;
    }

    public void setOrderWaiting(boolean waiting) {
        m_orderWaiting = waiting;
    }

    public void setOrderFinishing(boolean finishing) {
        m_orderFinishing = finishing;
    }

    public void setOrderAlert(boolean alert) {
        m_orderAlert = alert;
    }

    public void setPendingRequirements(boolean pending) {
        m_pendingRequirements = pending;
    }

    public void setStatusReadyFlag() {
        m_statusReady = true;
    }

    public void markPanelsUpdated() {
        m_panelsUpdated = true;
    }

    public boolean isHoldSuccessMessageShown() {
        return m_holdSuccessShown;
    }

    public void markHoldSuccessMessageShown() {
        m_holdSuccessShown = true;
    }

    /** The penalty and queue notes show once an order. */
    public void onInfoPanelShown() {
        m_infoPanelShown = true;
    }

    public void onInfoPanelHidden() {
    }

    public boolean isPenaltyMessageShown() {
        return m_infoPanelShown;
    }

    public boolean isQueueMessageShown() {
        return m_infoPanelShown;
    }

    public boolean isMapUpdateRequired() {
        return m_mapUpdateRequired;
    }

    public void resetMapUpdateRequired() {
        m_mapUpdateRequired = false;
    }

    public void setOrderChangeRequest(Object request) {
        m_orderChangeRequest = request;
    }

    public boolean hasCancelRequest() {
        return m_cancelReason != null;
    }

    public long getSavedOrderTime() {
        return m_savedOrderTime;
    }

    public void setSavedOrderTime(long time) {
        m_savedOrderTime = time;
    }

    public void setLastOrderId(String orderId) {
        m_lastOrderId = orderId;
    }

    public void setChatCrew(Crew crew) {
        m_chatCrew = crew;
    }

    public void clearOrderTime() {
        m_savedOrderTime = -1;
    }

    public void clearOrderTimestamp(long orderId) {
        setOrderSyncTime(orderId);
    }

    /** The edits of the live order are dropped: the draft is the order again. */
    public void discardChanges() {
        m_acceleration = 0;
        if (m_currentOrder != null) {
            m_draftOrder = new ActiveOrder(m_currentOrder);
        }
    }

    /** The order's steps noted on the device are dropped as the order leaves the screen. */
    public void saveCurrentOrder() {
        if (m_currentOrder != null) {
            saveOrderItem(m_currentOrder.getId(), SettingsHolder.getInstance().getVtmKey());
        }
    }

    public void cancelOrderEvent() {
        if (m_currentOrder != null) {
            clearOrderForm(m_currentOrder.getId(), SettingsHolder.getInstance().getVtmKey());
        }
    }

    public void cancelOrderFlag() {
        if (m_currentOrder != null) {
            markOrderFlag(m_currentOrder.getId(), SettingsHolder.getInstance().getVtmKey());
        }
    }

    public void sendOrderEvent() {
        if (m_currentOrder != null) {
            markOrderAlt(m_currentOrder.getId(), SettingsHolder.getInstance().getVtmKey());
        }
    }

    public void sendOrderAck() {
        if (m_currentOrder != null) {
            sendOrderAckById(m_currentOrder.getId(), SettingsHolder.getInstance().getVtmKey());
        }
    }

    public void sendOrderAction() {
        if (m_currentOrder != null) {
            sendOrderState(m_currentOrder.getId(), SettingsHolder.getInstance().getVtmKey());
        }
    }

    /**
     * Cancels the current order on the server, with the reason chosen; it then leaves the live orders.
     */
    public Completable cancelCurrentOrderRequest() {
        if (m_currentOrder == null) {
            return Completable.complete();
        }
        long orderId = m_currentOrder.getId();
        String reason = m_cancelReason;
        return ApiClient.request(() -> OrderApi.getInstance().cancelOrder(AuthManager.getInstance().getToken(), orderId, reason))
                .ignoreElement()
                .doOnComplete(() -> {
                    m_cancelReason = null;
                    synchronized (m_orderNodes) {
                        m_orderNodes.removeIf(node -> node.getOrderId() == orderId);
                    }
                });
    }

    public void cancelOrderRemote() {
        // An order that is over is not cancelled.
        if (m_currentOrder != null && m_currentOrder.isClosed()) {
            return;
        }
        cancelCurrentOrderRequest().subscribe(() -> { }, ErrorHandlers.getInstance()::handle);
    }

    /** Tells the driver that the client is coming out. */
    public Completable saveOrderRemote() {
        String orderId = String.valueOf(getOrderId());
        return notifyDriver("client_coming").doOnComplete(() -> m_orderCache.add(orderId));
    }

    /** Tells the driver that the client is inside. */
    public Completable cancelFormOrder() {
        return notifyDriver("client_inside");
    }

    private Completable notifyDriver(String event) {
        long orderId = getOrderId();
        return ApiClient.request(() -> OrderApi.getInstance().notifyDriver(AuthManager.getInstance().getToken(), orderId, event))
                .ignoreElement();
    }

    /**
     * Sends the edits of the live order (its route, tariff, options, time, comment and the other
     * passenger's phone as the draft holds them) and the acceleration; the server answers whether
     * the order changed or its new price needs the user's yes.
     */
    public Single<ActiveOrder.UpdateResult> updateOrder() {
        long orderId = getOrderId();
        JsonObject changes = m_draftOrder != null ? describeOrder(m_draftOrder) : new JsonObject();
        changes.addProperty("order_id", orderId);
        changes.addProperty("acceleration", m_acceleration);
        // Sent once: an edit made before the answer comes does not send it again.
        m_acceleration = 0;
        if (m_draftOrder != null) {
            changes.add("attribute_values", m_draftOrder.getAttributeValues());
            changes.addProperty("order_time_text", m_draftOrder.getOrderTimeText());
            m_draftOrder.setOrderTimeText(null);
        }
        return ApiClient.request(() -> OrderApi.getInstance().updateOrder(AuthManager.getInstance().getToken(), changes))
                .map(data -> {
                    reloadCurrentOrder();
                    return new Gson().fromJson(data, ActiveOrder.UpdateResult.class);
                });
    }

    /**
     * The user's answer to the new price that the live order's changes ask: yes applies them, no
     * drops them; the order then loads again.
     */
    public Completable answerOrderChanges(boolean accepted) {
        JsonObject answer = new JsonObject();
        answer.addProperty("order_id", getOrderId());
        answer.addProperty("confirmed", accepted);
        return ApiClient.request(() -> OrderApi.getInstance().updateOrder(AuthManager.getInstance().getToken(), answer))
                .doOnSuccess(data -> reloadCurrentOrder()).ignoreElement();
    }

    /** The draft's price estimate, asked now. */
    public Single<OrderPreliminaryInfo> loadPreliminaryCost(ActiveOrder draft) {
        OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest(
                SettingsHolder.getInstance().getCurrentCity().getId(), getPreviousOrderNode(), m_orderForm);
        return Single.fromCallable(() -> PreliminaryCostCalculator.calculatePreliminaryCost(request, draft))
                .subscribeOn(Schedulers.io());
    }

    /** Reloads the order, then gives its id on. */
    public Single<Long> requestOrder(long orderId) {
        return loadOrderState(orderId, Order.class).map(order -> {
            m_currentOrder = order;
            return orderId;
        });
    }

    public Observable<ActiveOrder> observeOrders() {
        return observeCurrentOrder().map(ActiveOrder::new);
    }

    public static void clearCurrentOrder() {
        // A ride that has ended stays current: the finishing screen loads and pays it, then leaves it.
        Order order = getInstance().m_currentOrder;
        if (order == null || !order.isPaymentCalculated() && !order.isFinishedState()) {
            getInstance().reset();
        }
    }

    /** The live order's editing copy (the draft) and its acceleration are dropped. */
    public static void clearOrderWorkCopy() {
        getInstance().m_acceleration = 0;
        getInstance().m_draftOrder = null;
    }

    public static void clearOrder() {
        getInstance().reset();
        getInstance().clearOrderCache();
    }

    public static void clearOrderData() {
        getInstance().m_cancelReason = null;
        getInstance().m_savedOrderTime = -1;
    }

    public static void resetOrderData() {
        clearOrderData();
    }

    public static void resetOrderState() {
        getInstance().m_currentSource = null;
    }

    /** The app keeps no unread count apart from the chat view's. */
    public int getUnreadMessagesCount() {
        return 0;
    }

    /**
     * Whether free crews are near the draft's pickup: the price estimate asked now.
     */
    public Single<Boolean> getOrderChatStatus() {
        return loadPreliminaryCost(m_draftOrder).map(info -> info.getCrews() != null && !info.getCrews().isEmpty());
    }

    /** Asks the order's driver to call back. */
    public Completable prepareDraftOrder() {
        return requests.OrderRequestManager.getInstance().sendRequest();
    }

    /**
     * The draft differs from the live order in the part: its addresses, or also its options' values
     * and an acceleration.
     */
    public boolean hasChanges(ActiveOrder.Section section) {
        if (m_currentOrder == null) {
            return false;
        }
        // A draft made before the order's route loaded (no pickup) holds no edit of it
        boolean addresses = m_draftOrder != null && m_draftOrder.getDeparture() != null
                && !new Gson().toJsonTree(filterVisibleNodes(m_draftOrder.getStops())).equals(new Gson().toJsonTree(m_currentOrder.getAddresses()));
        if (section == ActiveOrder.Section.ADDRESSES) {
            return addresses;
        }
        return addresses || m_acceleration > 0 || (m_draftOrder != null && m_draftOrder.hasOtherValues(m_currentOrder));
    }

    public boolean isOrderShared() {
        return m_currentOrder != null && m_currentOrder.isShared();
    }

    /** The order of a link the app was opened with: its "order_id". */
    public Single<Long> parseOrderLink(android.net.Uri link) {
        return Single.fromCallable(() -> Long.parseLong(link.getQueryParameter("order_id")));
    }

    /** The price estimate is asked anew. */
    public void resetCostController() {
        setPreliminaryInfo(null);
        sendCostRequest();
    }

    public void setOrderStateFromResponse(OrderForCreatingResponse response) {
        m_creationState = OrderUtils.fillOrderCreationState(response, m_orderForm, new OrderCreationState());
    }

    /** Where the user is, for the point sent in the chat. */
    public void updateOrderLocation(android.location.Location location) {
        m_userLocation = location;
    }

    // The order form's bottom panel

    /**
     * The draft goes at once, with no pre-order time.
     */
    public void clearPreOrderTime() {
        m_orderForm.setImmediate(true);
    }

    /**
     * The destination of the draft.
     */
    public AddressInfo getArrivalNode() {
        return m_orderForm.getArrival();
    }

    public boolean hasComment() {
        return !android.text.TextUtils.isEmpty(m_orderForm.getComment());
    }

    public void setComment(String comment) {
        m_orderForm.setComment(comment);
    }

    public boolean hasStops() {
        return m_orderForm.getStopCount() > 0;
    }

    public boolean hasRouteAddresses() {
        return m_orderForm.getArrival() != null || hasStops();
    }

    /**
     * The draft is to or from an airport: a flight number is set on it.
     */
    public boolean isAirportOrder() {
        return !android.text.TextUtils.isEmpty(m_orderForm.getFlightNumber());
    }

    /**
     * The draft is a pre-order, for a time set.
     */
    public boolean isDeferred() {
        return Boolean.FALSE.equals(m_orderForm.isImmediate());
    }

    public boolean isEditingOrder() {
        return m_orderForm.isEditMode();
    }

    /**
     * The full form: tariff, options and payment are chosen page by page before ordering.
     */
    public boolean isPaymentRequired() {
        return flag("full_form");
    }

    /**
     * The fast form: one panel with the payment and options tabs.
     */
    public boolean isFastOrder() {
        return !isPaymentRequired();
    }

    /**
     * The form has a payment step.
     */
    public boolean hasPayments() {
        return PaymentManager.getInstance().isPaymentEnabled();
    }

    public boolean isMultipleOrdersAllowed() {
        return getMaxOrderCount() > 1;
    }

    /**
     * The estimate has not come for the draft as it is.
     */
    public boolean isNotConfirmedTariff() {
        return m_preliminaryInfo == null;
    }

    public boolean isPaymentLoaded() {
        return PaymentManager.getInstance().isPaymentDataLoaded();
    }

    /**
     * The estimate needs the destination.
     */
    public boolean isSearching() {
        return flag("arrival_required");
    }

    /**
     * The driver sets the destination when the ride begins.
     */
    public boolean isTakenByDriver() {
        return flag("destination_by_driver");
    }

    /**
     * Prices show in the locale's currency format.
     */
    public boolean usesCurrencyFormat() {
        return flag("currency_format");
    }

    /**
     * The ride screen closed over a live order: the main screen shows its draft, the order stays
     * among the live orders, and its editing copy goes with the screen.
     */
    public void onOrderScreenClosed() {
        reset();
        clearOrderWorkCopy();
    }

    // The current orders' screen

    /** The drafts the user keeps besides the live orders: the one draft, if any. */
    public int getOrderDraftCount() {
        return m_draftOrder != null ? 1 : 0;
    }

    /** How many orders the user may keep at once. */
    public int getMaxRetryCount() {
        return AppConfig.getInstance().number("orders_limit");
    }

    /** The live order ended and its payment waits: the finishing screen is next. */
    public boolean hasActiveOrderTimer() {
        return m_currentOrder != null && m_currentOrder.isPaymentCalculated();
    }

    /** The form shows its draft again: the live order shown is left. */
    public void restoreOrderState() {
        reset();
    }

    /** The order's marks kept on the device go. */
    public void clearOrderStorage() {
        clearOrderCache();
    }

    /** No order flags the form while the current orders show. */
    public void setOrderFlagNone(boolean none) {
        m_orderFlagNone = none;
    }

    /** The user's live orders, each poll. */
    public Flowable<List<Order>> getOrdersObservable() {
        return getOrderListObservable(true).map(responses -> {
            List<Order> orders = new ArrayList<>();
            for (OrderForStateResponse response : responses) {
                orders.add(response.getOrder());
            }
            return orders;
        });
    }
}
