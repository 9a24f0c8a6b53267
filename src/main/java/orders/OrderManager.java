package orders;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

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
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import lf.CrewRepository;
import model.City;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRatingApi;
import ru.zenrenix.taxophone.provider.order_provider.internal.PreliminaryCostCalculator;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import session.SessionCache;
import settings.SettingsHolder;
import xh.OrderItem;

/**
 * The user's orders: the live ones, the one that the main screen shows, and the draft that the
 * main screen's form edits, with its addresses, price estimate and the order form's modes (flags
 * of the server's config); and the feedback on a ride that the user is giving.
 */
public class OrderManager {
    private static final int[][] CHOICES = {
            {R.string.finish_order_choice_0_bad_msg, R.string.finish_order_choice_0_good_msg},
            {R.string.finish_order_choice_1_bad_msg, R.string.finish_order_choice_1_good_msg},
            {R.string.finish_order_choice_2_bad_msg, R.string.finish_order_choice_2_good_msg},
            {R.string.finish_order_choice_3_bad_msg, R.string.finish_order_choice_3_good_msg}};

    private final List<Object> m_orderNodes = new ArrayList<>();
    private volatile Order m_currentOrder;
    private final PublishSubject<Boolean> m_orderReloads = PublishSubject.create();
    /** By order id, the tips given to its driver. */
    private final java.util.Map<Long, Double> m_tips = new java.util.HashMap<>();
    private String m_finishedOrderId;
    private OrderForm m_orderForm = new OrderForm();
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

    /**
     * True while the user may place one more order: the live ones are fewer than the server's
     * limit, when it sets one.
     */
    public boolean isOrderStale() {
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

    public void setCurrentSource(Crew crew) {
        m_currentSource = crew;
    }

    public void setPaymentType(int paymentType) {
        m_paymentType = paymentType;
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
                            m_currentOrder = order;
                            return PaymentManager.getInstance().requestPaymentOptions(true).map(options -> order);
                        }));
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
     * removeOrder.
     */
    public void cancelCurrentOrder() {
        m_orderNodes.remove(m_currentOrder);
    }

    /**
     * Forgets the order: the main screen shows the draft when it was the current one.
     */
    public void removeOrder(long orderId) {
        if (m_currentOrder != null && m_currentOrder.getId() == orderId) {
            m_orderNodes.remove(m_currentOrder);
            m_currentOrder = null;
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
     * The addresses of the order shown go: the form starts anew.
     */
    public void clearAddresses() {
        m_sourceAddress = null;
        m_destinationAddress = null;
        m_orderForm = new OrderForm();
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
}
