package ru.zenrenix.taxophone.view.activities;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import j8.b_2;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cd.Crew;
import app.order.OrderManager;
import lf.CrewRepository;

import nf.RoadEventManager;
import oh.OrderFlowState;
import pf.RoadEventItem;
import rh.OrderActionListener;
import rh.OrderCancelListener;
import rh.OrderChangeListener;
import rh.OrderCrewListener;
import rh.OrderEventListener;
import rh.OrderFinishListener;
import rh.OrderStateListener;
import rh.OrderTimer;
import rh.OrderUpdateListener;
import rh.RoadEventDialog;

import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreationState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.MapTouchMover;
import ru.zenrenix.taxophone.view.view.OrderSlidingPanel;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchDetector;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapFragmentView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewSelectListener;

import te.PaymentManager;

import xd.ErrorHandlers;
import xh.CrewSelectionState;
import xh.CrewState;
import xh.OrderPanelState;
import xh.RoadEvent;
import zc.AppSettings;

/**
 * This is the crew selection screen for an order. It handles map touches, the bottom order panels,
 * chat, cancel and payment flows through the listener interfaces below.
 */
public class SelectCrewActivity extends BaseActivity implements MapFragmentView.MapListener,
        CrewListView.OrderCrewsListener,
        OrderContentView.OrderContentListener,
        OrderControlView.Listener,
        CrewSelectListener.SelectCallback,
        OrderUpdateListener.UpdateCallback,
        OrderEventListener.EventCallback,
        ChatPanelView.PanelListener,
        ChatPanelView.PanelCallback,
        OrderSlidingPanel.PanelListener,
        OrderCrewListener.CrewCallback,
        ChatView.ChatListener,
        OrderCancelListener.CancelCallback,
        OrderChangeListener.ChangeCallback,
        OrderStateListener.StateCallback,
        bi.Callback,
        OrderActionListener.ActionCallback,
        MapViewTouchableLayer.TouchListener {

    private View findLocationButton;
    private TabLayout tabLayout;
    private ViewGroup mapContainer;
    private View penaltyBackground;
    private TextView penaltyHeader;
    private TextView penaltyMessage;
    private TextView penaltyAction;
    private OrderFlowState orderMode;
    private boolean isInteractionEnabled;
    private Snackbar snackbar;
    private boolean isChatVisible;
    private int stateIndex;
    private b_2 searchDisposable;
    private boolean isCrewPanelShown;
    private boolean isCrewRequestPending;
    private boolean initialLayoutDone;
    private boolean isCrewChecked;
    private CrewState currentOrderState;
    private CrewState previousOrderState;
    private OrderTimer alertTimer;
    private boolean isOrderCreated;
    private boolean isChatEnabled;
    private Handler delayHandler;
    private ViewGroup rootView;
    private Runnable delayedRunnable;
    private ViewGroup draggableContainer;
    private Handler uiHandler;
    private InterceptableFrameLayout mainContainer;
    private Runnable errorDismissTask;
    private ViewGroup bottomContainer;
    private OrderContentView orderContentView;
    private CrewListView crewListView;
    private OrderControlView orderControlView;
    private OrderSlidingPanel accelerationView;
    private boolean initialized;
    private ChatPanelView cancelOrderView;
    private String pendingOrderId;
    private ChatView chatView;
    private CrewSelectListener availableCrewsView;
    private TouchDetector.TouchDirection currentSelectionState;
    private TouchDetector touchDetector;
    private MapViewTouchableLayer mapTouchLayer;
    private boolean isPanelDragged;
    private View transparentBackground;
    private MapTouchMover animationHelper;
    private View ordersButton;
    private ComplexAnimatorController complexAnimator;
    private TextView ordersCountText;
    private Button actionButton;
    private float lastTouchY;
    private PinView pinView;
    private final j8.a_2 disposables = new j8.a_2();
    private final j8.a_2 orderSubscriptions = new j8.a_2();
    private boolean isBottomOverlayShown = false;
    private boolean isCrewListVisible = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;

    @Keep
    private enum CrewsChoice {
        AVAILABLE, UNAVAILABLE, UNKNOWN
    }

    /**
     * A null action is ignored.
     */
    private static void invokeAction(OrdersHistoryActivity.Action action) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * Only positive ids are saved, so a zero or negative id leaves the last stored id unchanged.
     */
    private void saveLastOrderId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getId() > 0L) {
            OrderManager.getInstance().setLastOrderId(String.valueOf(order.getId()));
        }
    }

    /**
     * Only the restoring and auto-search modes fill the bottom container. Restoring also updates
     * chat visibility, and auto-search sends the open event.
     */
    private void setupBottomContainer() {
        orderControlView.setListener(this);
        if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            showInContainer(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, orderControlView);
            setCrewState(CrewState.RESTORE_EXISTING_ORDER);
            dispatchOrderState();
            updateChatVisibility();
        } else if (orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            showInContainer(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, orderControlView);
            setCrewState(CrewState.AUTO_SEARCH);
            dispatchOrderState();
            sendAutoSearchOpenEvent();
        }
    }

    /**
     * The pin is reset to the UPDATE_ORDER, unraised look before it is hidden.
     */
    private void hidePinView() {
        if (pinView != null) {
            pinView.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
            pinView.setRaised(false);
            pinView.setVisibility(View.GONE);
        }
    }

    private void expandOrderContent2() {
        orderContentView.setAnimatingContainerState(OrderPanelState.EXPANDED);
        layoutOrderContainers();
    }

    /**
     * The finish callback runs only when requested, and only if one is set.
     */
    private void hideDetailPanels(boolean isCallback) {
        switchContent(mainContainer, orderContentView);
        if (!hasOrderDetails()) {
            showAutoSearchState2();
        }
        if (accelerationView != null) {
            accelerationView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        }
        if (accelerationView != null) {
            cancelOrderView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        }
        adjustResizeForInput();
        isBottomOverlayShown = false;
        if (isCallback) {
            OrderSlidingPanel.FinishCallback callback = getAnimationCallback();
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    private void handleOrderResponse(OrderForCreatingResponse response) {
        // These two lines run before any branch, so the submit view is re-enabled and the pending
        // flag cleared even when a dialog or error follows.
        enableSubmitView();
        isCrewRequestPending = false;
        CrewState state;
        if (!response.isCrewAvailable()) {
            if (response.isInsufficientFunds()) {
                hideCrewPanels();
                hideBottomViews();
                showInsufficientFundsDialog();
            } else if ((response.isCrewBusy()) || response.isCrewLimitReached()) {
                // For a busy crew or a reached crew limit, the order subscription is released
                // before the alert is set and the state moves to CREW_UNAVAILABLE. The success
                // branch below clears the alert again.
                disposeOrderSubscription();
                OrderManager.getInstance().setOrderAlert(true);
                orderContentView.setOrderState(CrewSelectionState.SELECTING_AVAILABLE_CREW);
                state = CrewState.CREW_UNAVAILABLE;
                setCrewState(state);
                dispatchOrderState();
            } else if (response.isPaymentError()) {
                showInsufficientFundsDialog();
            } else if (response.isDataError()) {
                showCreateOrderDataError();
            } else if (response.isFinishRequired()) {
                OrderManager.getInstance().setOrderStateFromResponse(response);
                // Captured as final for the dialog callback. A null creation state is treated as
                // "cannot create" when the dialog is shown.
                final OrderCreationState creationState = OrderManager.getInstance().getCreationState();
                // Asks whether to finish the previous order or to continue with it
                showFinishOrderDialog(response.getMessage(), creationState != null && creationState.isCanCreate(),
                        new OrderFinishListener.Callback() {
                            @Override
                            public void onConfirm() {
                                // The stop is cleared and the primary callback run before
                                // MainActivity starts, and this activity finishes last.
                                OrderManager.getInstance().setOrderStop(null);
                                SelectCrewActivity.this.runAndClearPrimaryCallback();
                                MainActivity.start(SelectCrewActivity.this);
                                SelectCrewActivity.this.finish();
                            }

                            @Override
                            public void onCancel() {
                                // Declining clears the finishing flag and restores the order from
                                // the creation state captured above.
                                OrderManager.getInstance().setOrderFinishing(false);
                                SelectCrewActivity.this.applyRestoredOrder(creationState);
                            }
                        });
            } else {
                showCreateOrderError();
            }
        } else {
            OrderManager.getInstance().setOrderAlert(false);
            state = CrewState.CREW_AVAILABLE;
            setCrewState(state);
            dispatchOrderState();
        }
    }

    /**
     * Same rule as cancelDelayedRunnable: both references must be set, and they are cleared after
     * removal.
     */
    private void cancelTimer() {
        if (uiHandler != null && errorDismissTask != null) {
            uiHandler.removeCallbacks(errorDismissTask);
            uiHandler = null;
            errorDismissTask = null;
        }
    }

    /**
     * Nothing is paid when payment is unavailable or there is no current order. The subscription
     * joins orderSubscriptions, not disposables.
     */
    private void subscribeCrewRequest() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getSettings().isPaymentAvailable()) {
            return;
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        SelectCrewActivity activity = this;
        b_2 subscription = paymentManager.payOrder(order, true)
                .C(f9.a_2.b())
                .u(i8.a_2.a())
                .A(activity::handlePaymentResult,
                        activity::onPaymentError);
        orderSubscriptions.c(subscription);
    }

    /**
     * In restoring mode, a known order state wins over the pre-order flag, which wins over the
     * "new" order type. Any other type leaves the placeholder unchanged, and a missing order
     * returns early.
     */
    private void updatePlaceHolders() {
        OrderManager manager = OrderManager.getInstance();
        OrderForm orderForm = manager.getOrderForm();
        Order order = manager.getCurrentOrder();
        OrderContentView.PlaceHoldersType placeHoldersType;
        if (orderMode == OrderFlowState.RESTORING_EXISTING_ORDER) {
            if (order == null) return;
            if (order.getState() != null) {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.ORDER_STATE);
            } else {
                if (order.isPreOrder()) {
                    orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
                } else if (order.getOrderType() != null && order.getOrderType().equals("new"))
                    orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        } else if (orderMode == OrderFlowState.CREATING_NEW_ORDER) {
            if (!orderForm.isPreOrder()) {
                placeHoldersType = OrderContentView.PlaceHoldersType.AUTO_SEARCH;
            } else {
                placeHoldersType = OrderContentView.PlaceHoldersType.PRE_ORDER;
            }
            orderContentView.showPlaceholder(placeHoldersType);
        } else if (orderMode == OrderFlowState.CREATING_AUTO_SEARCH_ORDER) {
            if (!orderForm.isPreOrder()) {
                placeHoldersType = OrderContentView.PlaceHoldersType.AUTO_SEARCH;
            } else {
                placeHoldersType = OrderContentView.PlaceHoldersType.PRE_ORDER;
            }
            orderContentView.showPlaceholder(placeHoldersType);
        }
    }

    private void collapseOrderContent2() {
        orderContentView.setAnimatingContainerState(OrderPanelState.COLLAPSED);
        layoutOrderContainers();
    }

    /**
     * A null result shows the creation error. A false result does nothing. A true result releases
     * the old subscription before subscribing to order data again.
     */
    private void handleBooleanResult(Boolean result) throws Exception {
        if (result == null) {
            showCreateOrderError();
        } else if (result) {
            disposeOrderSubscription();
            toggleLocationTracking();
            subscribeOrderData();
            dispatchOrderState();
        }
    }

    private void applyRestoredOrder(OrderCreationState state) {
        // The empty state is shown whenever the state is null or has no favourite. Only a
        // favourite present leads to restoring mode and loading the crews.
        if (state != null && state.getFavourite() == null || state == null || state.getFavourite() == null) {
            crewListView.showEmptyState();
        } else {
            AppSettings.getInstance().setRestoringExistingOrder(true);
            OrderManager.getInstance().setOrderStop(state.getFavourite());
            orderContentView.refreshContent();
            loadOrderCrewsWithCallbacks();
        }
    }

    /**
     * The current source is removed from the stored crew list only when both exist and the list is
     * not empty. The stop is cleared in every case.
     */
    private void removeCurrentCrew() {
        Crew source = OrderManager.getInstance().getCurrentSource();
        List<Crew> list = AppSettings.getInstance().getCrews();
        if (list != null && !list.isEmpty() && source != null) {
            list.remove(source);
        }
        OrderManager.getInstance().setOrderStop(null);
    }

    private void subscribeOrderLoading() {
        SelectCrewActivity activity = this;
        b_2 subscription = OrderManager.getInstance()
                .prepareDraftOrder()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(activity::showCallRequestSent, activity::handleCrewPhoneError);
        disposables.c(subscription);
    }

    /**
     * The detector only records the latest touch direction in currentSelectionState.
     */
    private void createSelectionController() {
        touchDetector = new TouchDetector(this) {
            @Override
            public void onDirectionChanged(TouchDetector.TouchDirection state) {
                SelectCrewActivity.this.currentSelectionState = state;
            }
        };
    }

    /**
     * UNKNOWN leaves the sheet as it is.
     */
    private void showCrewsSheet() {
        if (crewsChoice == CrewsChoice.AVAILABLE) {
            animationHelper.animateOpen(buildOrderAnimationState(null), this::expandOrderContent2);
        } else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            animationHelper.animateClose(buildOrderAnimationState(null), this::collapseOrderContent2);
        }
    }

    private static void logError(Throwable throwable) throws Exception {
        ErrorHandlers.getInstance().handle(throwable);
    }

    /**
     * A null event or id -1 is ignored. A dialog is shown for every item with a matching id, so
     * duplicate ids produce more than one dialog.
     */
    private void showRoadEventDialog(RoadEvent event) {
        if (event == null || event.getId() == -1L) return;
        final List<RoadEventItem> roadEvents = RoadEventManager.getInstance().getItems();
        if (roadEvents.isEmpty()) return;

        for (RoadEventItem roadEvent : roadEvents) {
            if (roadEvent != null && roadEvent.getId() == event.getId()) {
                final RoadEventDialog roadEventDialog = new RoadEventDialog();
                roadEventDialog.setItem(roadEvent);
                roadEventDialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
            }
        }
    }

    /**
     * Removes the pending runnable and drops both references, so a second call does nothing.
     * Nothing is done unless both the handler and the runnable are set.
     */
    private void cancelDelayedRunnable() {
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }
    }

    private void scheduleRetry() {
        SelectCrewActivity a = this;
        b_2 subscription = g8.b_2.D(10L, TimeUnit.SECONDS)
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .z(a::refreshOrderControl);
        disposables.c(subscription);
    }

    private void bindViews() {
        rootView = findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_root_view);
        draggableContainer = findViewById(ru.zenrenix.taxophone.R.id.draggable_container);
        mapContainer = findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_map_container);
        mapTouchLayer = findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_map_touchable_layer);
        mainContainer = findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_main_container);
        mainContainer.setInterceptable(true);
        bottomContainer = findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container);
        initPanels();
        pinView = findViewById(ru.zenrenix.taxophone.R.id.map_position_pin);
        findLocationButton = findViewById(ru.zenrenix.taxophone.R.id.find_current_location_button);
        tabLayout = findViewById(ru.zenrenix.taxophone.R.id.indicator);
        ordersButton = findViewById(ru.zenrenix.taxophone.R.id.orders_button);
        ordersCountText = findViewById(ru.zenrenix.taxophone.R.id.orders_count);
        transparentBackground = findViewById(ru.zenrenix.taxophone.R.id.transparent_black_background);
        actionButton = findViewById(ru.zenrenix.taxophone.R.id.universal_action_button);
        actionButton.setText(ru.zenrenix.taxophone.R.string.fragment_referral_code_checked_button);
        orderContentView = new OrderContentView(this);
        crewListView = new CrewListView(this);
        orderControlView = new OrderControlView(this);
        penaltyBackground = findViewById(ru.zenrenix.taxophone.R.id.penalty_background);
        penaltyHeader = findViewById(ru.zenrenix.taxophone.R.id.penalty_header);
        penaltyMessage = findViewById(ru.zenrenix.taxophone.R.id.penalty_msg);
        penaltyAction = findViewById(ru.zenrenix.taxophone.R.id.penalty_action);
    }

    /**
     * SELECTION is used only when the driver refused and the screen is not restoring an existing
     * order. A restored order always shows STATUS.
     */
    private void updateContainerState() {
        OrderPanelState state;
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isDriverRefused() && orderMode != OrderFlowState.RESTORING_EXISTING_ORDER) {
            state = OrderPanelState.SELECTION;
        } else {
            state = OrderPanelState.STATUS;
        }
        orderContentView.setAnimatingContainerState(state);
        layoutOrderContainers();
    }

    private void showStatusPanel() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.VISIBLE);
            accelerationView.setAlpha(1.0f);
        }
    }

    /**
     * Interaction is disabled before subscribing, and errors go to the shared error handler.
     */
    private void observeCrewState() {
        isInteractionEnabled = false;
        SelectCrewActivity activity = this;
        b_2 subscription = OrderManager.getInstance()
                .getOrderChatStatus()
                .C(f9.a_2.b())
                .u(i8.a_2.a())
                .A(activity::handleBooleanResult, SelectCrewActivity::logError);
        disposables.c(subscription);
    }

    /**
     * The subscription is kept in searchDisposable as well as in disposables, so it can be
     * referenced on its own.
     */
    private void startTicker() {
        SelectCrewActivity a = this;
        searchDisposable = g8.b_2.D(1000L, TimeUnit.MILLISECONDS)
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .z(a::subscribeOrderData);
        disposables.c(searchDisposable);
    }

    private void scheduleCrewsUpdate() {
        SelectCrewActivity activity = this;
        runAfterLayout(activity::collapseOrderAnimation);
    }

    private void scheduleContainerUpdate() {
        SelectCrewActivity activity = this;
        animationHelper.animateExpand(buildOrderAnimationState(null), activity::updateContainerState);
    }

    private void hideBottomViews2() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
        }
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        if (orderControlView != null) {
            orderControlView.setAlpha(1.0f);
            orderContentView.setAlpha(1.0f);
        }
    }

    private void resubscribeOrderCrew() {
        disposeOrderSubscription();
        subscribeOrderCrew();
    }

    /**
     * Only the first visible child receives the event, and later children are skipped.
     */
    private void dispatchToMainChild(MotionEvent event) {
        int childCount = mainContainer.getChildCount();
        if (event != null && mainContainer != null && childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = mainContainer.getChildAt(i);
                if (child != null && child.getVisibility() == View.VISIBLE) {
                    child.dispatchTouchEvent(event);
                    break;
                }
            }
        }
    }

    private void scheduleCrewsSheet() {
        SelectCrewActivity activity = this;
        runAfterLayout(activity::showCrewsSheet);
    }

    private void showChatView() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setDisplayState(OrderSlidingPanel.DisplayState.VISIBLE);
            chatView.setCrewInfo(OrderManager.getInstance().getCurrentSource());
            chatView.refreshChat();
        }
    }

    /**
     * The sheet is closed and the last id saved only for an active order whose id is in the
     * manager's list. Any other case is handled as crew unavailable.
     */
    private void refreshOrderView(OrderManager model) {
        orderControlView.clearStatus();
        orderContentView.getItemHeightForState();

        Order order = model.getCurrentOrder();

        if (model.isOrderActive() && order != null && model.isOrderIdInList(String.valueOf(order.getId()))) {
            closeBottomSheet();
            saveLastOrderId();
        } else {
            handleCrewUnavailable();
        }

        // The list is marked visible in every case, but it is refreshed and enabled only when the
        // form carries crew info.
        isCrewListVisible = true;
        if (crewListView != null) {
            OrderForm orderForm = model.getOrderForm();
            if (orderForm != null && orderForm.getCrewInfo() != null) {
                crewListView.refreshCrews();
                crewListView.setListEnabled(true);
            }
        }
    }

    /**
     * The bottom views are shown only when there is a positive offset to slide from. Alpha is
     * reset to 1 first so they do not appear faded.
     */
    private void animateBottomIn() {
        int offset = animationHelper.getSlideOffset(bottomContainer);
        if (offset > 0) {
            bottomContainer.setAlpha(1f);
            orderControlView.setAlpha(1f);
            AnimationUtils.slide(bottomContainer, offset);
            bottomContainer.setVisibility(View.VISIBLE);
            orderControlView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignores a null event or an unbound container.
     */
    private void dispatchToDraggable(MotionEvent event) {
        if (event != null && draggableContainer != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    private void scheduleContainerAnimation() {
        SelectCrewActivity activity = this;
        runAfterLayout(activity::scheduleContainerUpdate);
    }

    /**
     * Skipped when the content view is not created yet.
     */
    private void setOrderText(String phone) throws Exception {
        if (orderContentView != null) {
            orderContentView.setPhoneNumber(phone);
        }
    }

    /**
     * Posts refreshOrderView to run 2000 ms later. Each call replaces the stored handler and
     * runnable, and cancelDelayedRunnable can remove only the most recent one.
     */
    private void scheduleOrderRefresh() {
        OrderManager manager = OrderManager.getInstance();
        delayHandler = new Handler();
        SelectCrewActivity activity = this;
        delayedRunnable = () -> activity.refreshOrderView(manager);
        delayHandler.postDelayed(delayedRunnable, 2000L);
    }

    private void updateScreenState() {
        disposeOrderSubscription();
        OrderManager.getInstance().requestDriverUpdate();
        CrewRepository.getInstance().refresh();

        if (!isOrderCreated) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            // The assignment inside the condition latches isOrderCreated to true once the order
            // has started, so requestDetailReset runs at most once per activity instance.
            if (order != null && (isOrderCreated = order.isOrderStarted())) {
                orderContentView.requestDetailReset();
            }
        }

        if (!currentOrderState.equals(previousOrderState)) {
            requestCrewsUpdate();
        }

        if (orderControlView != null) {
            orderControlView.showAssignedState();
        }

        // The flag is set before the call, so later screen updates skip this block. The same
        // pattern applies to isCrewChecked and initialized below.
        if (!initialLayoutDone) {
            initialLayoutDone = true;
            onConfirmShown();
        }

        showCrewsAndDeparture();

        // The switch to MOVING_TO_SOURCE_ADDRESS happens once, and only while the draft is not yet
        // committed.
        if (!isCrewChecked && !OrderManager.getInstance().isDraftCommitted()) {
            isCrewChecked = true;
            setCrewState(CrewState.MOVING_TO_SOURCE_ADDRESS);
            dispatchOrderState();
        }

        // This is a second comparison of the two states. It runs after the possible setCrewState
        // call above, so it sees whatever that call changed.
        if (!currentOrderState.equals(previousOrderState)) {
            isCrewPanelShown = false;
            setupBottomPaddingListeners();
        }

        if (OrderManager.getInstance().canUseChat()) {
            setCrewsPanelShown(false);
            setChatShown(false);

            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }

        isInteractionEnabled = false;

        if (!initialized) {
            initialized = true;
            sendStatusMovingToSourceEvent();
        }

        // A visible cancel panel is toggled closed before the panel checks below, which test its
        // display state again.
        if (cancelOrderView != null && cancelOrderView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE)
            onAnimatedToggle(false);


        // The status animation runs only if the content panel is not in STATUS or MAXIMIZED state,
        // the cancel, chat and crews panels are not visible, and no detail or edit is in progress.
        final boolean adjust = orderContentView.getAnimatingState() != OrderPanelState.STATUS;
        if (
                adjust &&

                        cancelOrderView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                        && chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                        && availableCrewsView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                        && !orderContentView.isDetailShown()
                        && !orderContentView.isEditing()
                        && orderContentView.getAnimatingState() != OrderPanelState.STATUS
                        && orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED) {
            SelectCrewActivity activity = this;
            runStatusAnimation(buildOrderAnimationState(null), activity::checkCrewAvailability);
        }
        hideQueuePanel();
    }

    /**
     * Slides the main container by its measured height minus the bottom offset. For example,
     * height 900 and offset 300 give 600. It does nothing when the offset is not positive or the
     * container has not been measured yet (height 0).
     */
    private void adjustMainContainerHeight() {
        int translation = animationHelper.getSlideOffset(bottomContainer);
        if (translation > 0) {
            int mainHeight = mainContainer.getMeasuredHeight();
            if (mainHeight > 0) {
                AnimationUtils.slide(mainContainer, mainHeight - translation);
            }
        }
    }

}
