package ru.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import callbacks.ScreenCallback;

import crewmodels.Crew;

import crews.CrewRepository;

import errors.ErrorHandlers;

import g8.f_2;
import g8.t_2;
import g8.v_2;

import j8.b_2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import markers.CrewPanelMarkers;

import ordercontrols.DialogRef;
import ordercontrols.OrderActionListener;
import ordercontrols.OrderCancelListener;
import ordercontrols.OrderChangeListener;
import ordercontrols.OrderCrewListener;
import ordercontrols.OrderEventListener;
import ordercontrols.OrderPaymentSubscriber;
import ordercontrols.OrderStateListener;
import ordercontrols.OrderTimer;
import ordercontrols.OrderUpdateListener;

import orderflow.OrderFlowState;

import orders.OrderManager;

import orderstate.CrewState;
import orderstate.OrderPanelCallback;
import orderstate.OrderPanelState;

import payments.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.MapTouchMover;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.view.OrderSlidingPanel;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchDetector;
import ru.zenrenix.taxophone.view.view.map.maps.MapFragmentView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewSelectListener;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

import screen.ScreenUtils;

import u.h_2;

public class SelectCrewActivity extends BaseActivity implements
        CrewListView.OrderCrewsListener,
        OrderContentView.OrderContentListener,
        MapFragmentView.MapFragmentListener,
        MapViewTouchableLayer.MapTouchListener,
        OrderControlView.Listener,
        OrderSlidingPanel.PanelListener,
        ChatPanelView.ChatPanelListener,
        ChatPanelView.ChatPanelBackListener,
        OrderCancelListener.Callback,
        OrderStateListener.Callback,
        OrderUpdateListener.Callback,
        OrderEventListener.Callback,
        OrderChangeListener.Callback,
        OrderCrewListener.Callback,
        ChatView.ChatListener,
        CrewSelectListener.Callback,
        ScreenCallback,
        OrderActionListener.Callback {

    @Keep
    private enum CrewsChoice {
        /**
         * UNKNOWN means the choice has not been made yet. initCrewsChoice replaces it on its first
         * call.
         */
        AVAILABLE, UNAVAILABLE, UNKNOWN
    }

    private static boolean isScreenOpened;
    /**
     * These listeners are static and outlive any single activity. Weak references keep this class
     * from holding them in memory.
     */
    private static WeakReference<OrdersHistoryActivity.HistoryCallback> orderHistoryListener;
    private static WeakReference<OrdersHistoryActivity.HistoryCallback> repeatOrderListener;
    private View bottomBarView;
    private boolean isMoved;
    private TabLayout tabLayout;
    private ViewGroup tabsContainer;
    private View tabsDivider;
    private boolean isLayoutReady;
    private TextView titleView;
    private TextView subtitleView;
    private boolean fundsCheckPending;
    private TextView hintView;
    private OrderFlowState orderMode;
    private boolean isChatVisible;
    private ViewGroup.LayoutParams mapLayoutParams;
    private boolean isOrderLoaded;
    private boolean isChatOpened;
    private boolean isPaused;
    private Snackbar errorSnackbar;
    private int collapsedHeight;
    private Snackbar connectionSnackbar;
    private int expandedHeight;
    private boolean isCostShown;
    private b_2 orderDisposable;
    private boolean isCrewShown;
    private b_2 costDisposable;
    private boolean isRatingShown;
    private b_2 chatDisposable;
    private boolean isPaymentShown;
    private b_2 crewDisposable;
    private boolean canOpenDetails;
    private boolean isRestored;
    private boolean isArrivalShown;
    private int screenWidth;
    private b_2 paymentDisposable;
    private boolean isDoneClicked;
    private int screenHeight;
    private DialogRef dialogRef;
    private boolean isStateHandled;
    private OrderPaymentSubscriber paymentSubscriber;
    private boolean isCreatingOrder;
    private boolean isCrewAssigned;
    private boolean isAnimating;
    private float panelAlpha;
    private CrewState currentOrderState;
    private CrewState previousOrderState;
    private OrderTimer orderTimer;
    private boolean isMapReady;
    private OrderPanelCallback panelCallback;
    private boolean initialized;
    private boolean isOrderEdited;
    private Handler delayHandler;
    private ViewGroup rootContainer;
    private Runnable delayedRunnable;
    private ViewGroup bottomContainer;
    private Handler hintHandler;
    private InterceptableFrameLayout mainContainer;
    private Runnable hintRunnable;
    private ViewGroup mapContainer;
    private boolean isDestroyed;
    private OrderContentView orderContentView;
    private boolean isKeyboardVisible;
    private CrewListView crewListView;
    private boolean isRouteShown;
    private OrderControlView orderControlView;
    private boolean isCrewFlowStarted;
    private OrderSlidingPanel accelerationView;
    private boolean isCallStarted;
    private ChatPanelView cancelOrderView;
    private String lastStatus;
    private ChatView chatView;
    private CrewSelectListener availableCrewsView;
    private TouchDetector.TouchDirection currentPanelState;
    private MapFragmentView mapView;
    private TouchDetector currentFragment;
    private MapViewTouchableLayer mapTouchLayer;
    private boolean isInteractionEnabled;
    private View overlayView;
    private MapTouchMover animationHelper;
    private View bottomOverlayView;
    private ComplexAnimatorController complexAnimator;
    private TextView crewCountText;
    private CrewPanelMarkers crewPanelMarkers;
    private Vibrator vibrator;
    private float savedTranslationY;
    private Button actionButton;
    private float lastTranslationY;
    private PinView pinView;
    private boolean dragStarted;
    private final j8.a_2 disposables = new j8.a_2();
    private final j8.a_2 pauseDisposables = new j8.a_2();
    private boolean canMovePanel = true;
    private boolean isBottomOverlayShown = false;
    private boolean isAutoRefreshEnabled = false;
    private boolean isFirstResume = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean isSearchEnabled = true;

    private int getPanelHeight() {
        // The panel takes 40% of the screen height, truncated to int. For example, 2340 px gives
        // 936, and 1999 px gives 799 (from 799.6).
        return (int) (ScreenUtils.getScreenHeight() * 0.4);
    }

    private boolean isVerticalDirection() {
        TouchDetector.TouchDirection direction = this.currentPanelState;
        // A null or undetected direction counts as not vertical.
        return direction != null && (direction == TouchDetector.TouchDirection.DOWN
                || direction == TouchDetector.TouchDirection.UP);
    }

    private v_2 checkFundsAfterCreate(OrderForCreatingResponse response) throws Exception {
        return checkFunds().y().C(f9.a_2.b());
    }

    private void onCrewsLoaded(List list) throws Exception {
        updateCrewsList();
    }

    private void onOrderStatusRefresh() {
        disposeOrderSubscription();
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().refresh();
        // The status animation is skipped when the panel is already in STATUS or MAXIMIZED, the
        // chat is visible, the crew list is open, or the phone is being edited.
        if (orderContentView.getAnimatingState() != OrderPanelState.STATUS
                && orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED
                && chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                && !orderContentView.isCrewListShown()
                && !orderContentView.isPhoneEdit()) {
            runStatusAnimation(buildOnTouchAnimation(null), () -> checkCrewAvailability());
        }
        if (orderControlView != null)
            orderControlView.showConfirmState(isStateChanged());

        // currentOrderState must be non-null here because equals is called on it. Any change of
        // state clears isStateHandled so the new state is handled again.
        if (!currentOrderState.equals(previousOrderState))
            isStateHandled = false;
        if (orderContentView != null)
            orderContentView.refreshCrewState();
        refreshArrivalMap();
        if (OrderManager.getInstance().canUseChat()) {
            updateChatBadge(false);
            updateMessageBadge(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        isChatVisible = false;
        // The crew-on-the-way event is sent once and not again until isCrewFlowStarted is cleared.
        if (!isCrewFlowStarted) {
            isCrewFlowStarted = true;
            sendCrewOnTheWayEvent();
        }
        hideQueuePanel();
    }

    private f_2<OrderPreliminaryInfo> createPreliminaryInfoSource() {
        // The first call after initialized is set requests a fresh cost for the draft order and
        // clears the flag. Later calls reuse the cached info, or an empty OrderPreliminaryInfo, so
        // the source never emits null.
        if (initialized) {
            initialized = false;
            OrderManager orderManager = OrderManager.getInstance();
            return orderManager.calculatePreliminaryCost(orderManager.getDraftOrder()).D();
        }

        return OrderManager.getInstance().getPreliminaryInfo() != null
                ? f_2.U(OrderManager.getInstance().getPreliminaryInfo())
                : f_2.U(new OrderPreliminaryInfo());
    }

    private void startOrderTimer() {
        b_2 subscription = g8.b_2
                .D(1000L, TimeUnit.MILLISECONDS)
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(() -> showMap(), ErrorHandlers.getInstance()::handle);

        disposables.c(subscription);
    }

    private Crew getCurrentCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            // This returns null when there is no current order.
            return null;
        }
        return order.getCrew();
    }

    private void showAddressHintIfEmpty() {
        if (OrderManager.getInstance().getCurrentOrder() == null) {
            if (orderContentView != null) {
                orderContentView.showSelectCrewPrompt();
            }
        }
    }

    private static void onFundsCheckResult(Boolean isOrderAllowed) throws Exception {
    }

    private static void logFundsError(Throwable error) throws Exception {
        ErrorHandlers.getInstance().handle(error);
    }

    private void onResumeOrderState() {
        isFirstResume = false;
        cancelPendingRequests();

        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.getSavedSource() != null && !isChatVisible) {
            orderManager.setStopLocation(orderManager.getSavedSource());
            removeCurrentCrew();
        }

        if (!isChatVisible) {
            if (!orderManager.hasOrderCrews() && orderMode == OrderFlowState.RESTORING_EXISTING_ORDER) {
                orderControlView.clearStatus();
            } else {
                orderControlView.showAcceptedState(isStateChanged());
            }
        }

        orderManager.sendCostRequest();
        CrewRepository.getInstance().refresh();
        disposeOrderSubscription();
        updateMapMarkers();

        // This fires on the entry into CREW_UNAVAILABLE only, so repeated refreshes in that state
        // do not replay the selection animation.
        if (previousOrderState != CrewState.CREW_UNAVAILABLE && currentOrderState == CrewState.CREW_UNAVAILABLE) {
            // When restoring an order, the first entry runs the selection callback directly
            // without animation. Clearing isSearchEnabled makes every later entry take the
            // animated branch.
            if (isSearchEnabled && orderMode == OrderFlowState.RESTORING_EXISTING_ORDER) {
                isSearchEnabled = false;
                createSelectionCallback().run();
            } else {
                if (orderContentView.canEditCrew() && !AppSettings.getInstance().isCrewsEnabled()) {
                    orderContentView.showNoCrewsMessage();
                }
                runSelectAnimation(buildOnTouchAnimation(null), createSelectionCallback());
            }
        }

        // The crew list shows loading only while a saved source exists and the panel is in
        // SELECTION.
        crewListView.setLoading(OrderManager.getInstance().getSavedSource() != null &&
                orderContentView.getAnimatingState() == OrderPanelState.SELECTION);

        hideQueuePanel();
    }

    private void setCrewState(CrewState crewState) {
        // Keep this order: previous must be captured before current is overwritten. The refresh
        // methods compare the two to react only on the entry into a state. Setting the same state
        // twice makes them equal, and those checks then stay silent.
        this.previousOrderState = this.currentOrderState;
        this.currentOrderState = crewState;
    }

    private void disposeCrewListSubscription() {
        // Nulling the field after e() makes a second call do nothing.
        if (crewDisposable != null) {
            crewDisposable.e();
            crewDisposable = null;
        }
    }

    private OrderSlidingPanel.CancelCallback createCancelCallback() {
        // This returns null when there is no cancel state, so callers must accept a null callback.
        if (cancelOrderView.getCancelState() != null) {
            return () -> cancelOrderAfterAnimation();
        }
        return null;
    }

    private boolean onOverlayTouch(View v, MotionEvent ev) {
        // Every touch is ignored while a funds check is pending.
        if (ev != null && !fundsCheckPending) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A down event closes the topmost layer first: the acceleration panel, then
                    // the cancel panel, then the editing modes. Only when none applies does the
                    // order collapse.
                    if (accelerationView.getDisplayState().equals(OrderSlidingPanel.DisplayState.VISIBLE)) {
                        hideOrderPanel();
                    } else if (cancelOrderView.getDisplayState().equals(OrderSlidingPanel.DisplayState.VISIBLE)) {
                        onAnimatedToggle(false);
                    } else {
                        if (orderContentView.isEditing() && orderContentView.canEditCrew()) {
                            runSelectAnimation(buildOnTouchAnimation(null), null);
                        } else if (orderContentView.isPhoneEdit()) {
                            isDoneClicked = false;
                            orderContentView.setDoneButtonClicked(false);
                            orderContentView.applyEditChanges();
                        } else if (orderContentView.isEditing()) {
                            runStatusAnimation(buildOnTouchAnimation(null), null);
                        } else {
                            collapseOrderAnimated(() -> showAddressHintIfEmpty());
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // performClick keeps click and accessibility handling consistent for a view
                    // with a custom touch listener.
                    overlayView.performClick();
                    break;
                }
            }
        }
        // Returning false leaves the event to the view's own onTouchEvent.
        return false;
    }

    private void onOrderCreateError(Throwable error) throws Exception {
        hideProgress();
        // Clearing isCreatingOrder lets the user start another creation attempt after the error.
        isCreatingOrder = false;
        ErrorHandlers.getInstance().handle(error);
    }

    // Retries unless the error carries code 104
    private boolean shouldRetry(Throwable error) throws Exception {
        // The message is read as a number: a non-numeric message makes Integer.parseInt throw
        // NumberFormatException out of this predicate. A null or empty message falls back to the
        // connection check, so a connection error without a message is not retried.
        String message = error.getMessage();
        if (message != null && !error.getMessage().isEmpty()) {
            return Integer.parseInt(error.getMessage()) != 104;
        }
        return !isConnectionError(error);
    }

    private void refreshCancelButton() {
        if (orderControlView != null) {
            orderControlView.resetAndShowState(isStateChanged());
        }
    }

    private int getTotalPanelHeight() {
        // This is the sum of the main, map and bottom container heights.
        return AnimationUtils.getViewHeight(mainContainer)
                + AnimationUtils.getViewHeight(mapContainer)
                + AnimationUtils.getViewHeight(bottomContainer);
    }

    private void updateMessageBadge(boolean isRemove) {
        if (orderControlView != null) {
            if (OrderManager.getInstance().canUseChat()) {
                int unreadedMessages = getUnreadMessageCount(isRemove);
                // The phone vibrates only when the badge goes from empty to a count while the chat
                // is hidden. A rising count on an already shown badge stays silent.
                if (unreadedMessages > 0) {
                    if (orderControlView.getMsgCount().getText() == null || orderControlView.getMsgCount().getText().toString().isEmpty()) {
                        if (chatView != null && chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE) {
                            vibrateShort();
                        }
                    }
                    orderControlView.getMsgCount().setText(String.valueOf(unreadedMessages));
                    orderControlView.getMsgCount().setVisibility(View.VISIBLE);
                    return;
                }
            }
            orderControlView.getMsgCount().setText(null);
            // INVISIBLE keeps the badge's layout space, so surrounding views do not shift when the
            // count clears.
            orderControlView.getMsgCount().setVisibility(View.INVISIBLE);
        }
    }

    private int getOrderPanelHeight() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        OrderForm orderForm = OrderManager.getInstance().getOrderForm();

        // Without an order, a form that has crew info sizes the panel for selection. Otherwise
        // only the info text is shown.
        if (order == null) {
            if (orderForm != null && orderForm.getCrewInfo() != null) {
                return orderContentView.getItemHeightForSelection();
            }
            return orderContentView.getInfoTextHeight();
        }
        String status = order.getStatusId();
        boolean isEditable = OrderManager.getInstance().canEditOrder();

        // A "new" order that cannot be edited shows only the info text. An editable one falls
        // through to the state or selection height.
        if (status != null && status.equals("new") && !isEditable) {
            return orderContentView.getInfoTextHeight();
        }
        if (OrderManager.getInstance().getSavedSource() != null) {
            return orderContentView.getItemHeightForState();
        }
        return orderContentView.getItemHeightForSelection();
    }

    private boolean onMapTouch(View v, MotionEvent ev) {
        if (canShowChat() && ev != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    canMovePanel = true;
                    animationHelper.move(buildOnTouchAnimation(ev), this);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // prepareMapDrag runs once per gesture. The flag is cleared again on up or
                    // cancel.
                    if (!isInteractionEnabled) {
                        isInteractionEnabled = true;
                        prepareMapDrag(orderContentView);
                    }
                    // The panel follows the finger only while it can still collapse or its info
                    // overflows.
                    if (canMovePanel && (isPanelCollapsible(true) || isInfoOverflowing(true))) {
                        animationHelper.move(buildOnTouchAnimation(ev), this);
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    canMovePanel = true;
                    isInteractionEnabled = false;
                    // The running movement is cancelled before the final move so the panel settles
                    // from the release point.
                    animationHelper.cancel(mainContainer);
                    animationHelper.move(buildOnTouchAnimation(ev), this);
                    break;
                }
            }
            currentFragment.onTouch(ev);
        }
        // Map touches are always consumed, even when canShowChat is false and nothing else
        // happens.
        return true;
    }

    private void resetOrderControls() throws Exception {
        if (orderControlView != null) {
            orderControlView.resetButtons();
            orderControlView.refreshOrderStatus();
        }
    }

    private hb.a_2 requestOrderUpdates(OrderManager orderManager, Long delay) throws Exception {
        return orderManager.getOrderUpdates().i0(error -> shouldRetry(error)).p0(f9.a_2.b());
    }

    private void onQueueStateRefresh() {
        OrderManager.getInstance().updateQueueInfo();
        OrderManager.getInstance().updateCrewInfo();
        OrderManager.getInstance().updateOrderInfo();
        if (orderContentView.getAnimatingState() != OrderPanelState.STATUS
                && orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED
                && chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                && !orderContentView.isCrewListShown()
                && !orderContentView.isPhoneEdit()) {
            runStatusAnimation(buildOnTouchAnimation(null), () -> checkCrewAvailability());
        }
        if (orderControlView != null) {
            orderControlView.showQueueState(isStateChanged());
        }
        if (OrderManager.getInstance().canUseChat()) {
            updateChatBadge(false);
            updateMessageBadge(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        refreshQueuePosition();
        // Only the transition into IN_QUEUE while collapsed expands the panel. Later queue
        // refreshes just update the position and info.
        if (previousOrderState != CrewState.IN_QUEUE && currentOrderState == CrewState.IN_QUEUE
                && orderContentView.getAnimatingState() == OrderPanelState.COLLAPSED) {
            runSelectAnimation(buildOnTouchAnimation(null), () -> onQueuePanelShown());
        }
        refreshQueueInfo();
    }

    private f_2<Long> createOrderIdSource() {
        OrderManager orderManager = OrderManager.getInstance();
        long orderId = orderManager.getOrderId();
        // -1 means there is no order id. The order is re-requested only for a real id with chat
        // available, tracking on and the order not finished. Otherwise the id, -1 included, is
        // emitted as it is.
        if (orderId != -1L && orderManager.canUseChat() && isOrderTracking() && !orderManager.isOrderFinished()) {
            return orderManager.requestOrder(orderId).D();
        }
        return f_2.U(orderId);
    }

    private void updateChatBadge(boolean isRemove) {
        if (OrderManager.getInstance().canUseChat()) {
            Drawable iconWithoutCounter = BitmapUtils.loadDrawable(R.drawable.ic_chat_without_counter);
            Drawable iconWithCounter = BitmapUtils.loadDrawable(R.drawable.ic_chat_with_counter);
            int unreadMessageCount = getUnreadMessageCount(isRemove);
            if (unreadMessageCount > 0) {
                if (orderControlView != null) {
                    orderControlView.setChatIcon(iconWithCounter);
                }
            } else {
                if (orderControlView != null) {
                    orderControlView.setChatIcon(iconWithoutCounter);
                }
            }
        }
    }

    private t_2<GpayTransaction> createGpayTransactionSource() {
        if (OrderManager.getInstance().isGpayPayment()) {
            return PaymentManager.getInstance().getGpayTransaction();
        }
        // Non-Gpay orders get the EMPTY_TRAN placeholder, so downstream always receives a value.
        return t_2.q(GpayTransaction.EMPTY_TRAN);
    }

    private boolean onBottomPanelTouch(View view, MotionEvent ev) {
        if (canShowChat() && ev != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    lastTranslationY = ev.getRawY();
                    // The names are swapped against their content. lastTranslationY holds the raw
                    // Y and savedTranslationY holds the raw X of the down event, and
                    // isNearTouchPoint takes them in that (Y, X) order.
                    savedTranslationY = ev.getRawX();

                    dispatchToDraggable(ev);
                    dispatchToMainChild(ev);

                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (isTouchDetected()) {
                        if (isVerticalDirection()) {
                            if (isPanelCollapsible(false) || isInfoOverflowing(false)) {
                                if (!dragStarted)
                                    dispatchToDraggable(ev);
                                break;
                            }
                            // A vertical drag that the panel cannot absorb reaches the main child
                            // only in two cases: an upward drag while the bottom overlay is shown,
                            // or a downward drag while auto-refresh is enabled. Every other
                            // vertical move is dropped here.
                            if ((currentPanelState != TouchDetector.TouchDirection.UP || !isBottomOverlayShown)
                                    && (currentPanelState != TouchDetector.TouchDirection.DOWN || !isAutoRefreshEnabled)) {
                                break;
                            }
                            // Once set, the draggable stops receiving move events for the rest of
                            // this gesture. It is reset only on up or cancel.
                            dragStarted = true;
                        }
                        dispatchToMainChild(ev);
                        isMoved = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    dispatchToDraggable(ev);

                    // The main child gets the release only after a forwarded move or when the
                    // finger lifts near its down point. Without this, a stray release would reach
                    // it as a click.
                    if (isMoved || isNearTouchPoint(ev.getRawY(), ev.getRawX())) {
                        dispatchToMainChild(ev);
                    }

                    // Resets all gesture state so the next down starts clean. -1 marks that there
                    // is no stored touch point.
                    currentPanelState = TouchDetector.TouchDirection.NOT_DETECTED;
                    isMoved = false;
                    lastTranslationY = -1.0F;
                    savedTranslationY = -1.0F;
                    dragStarted = false;
                }
                break;
            }
            currentFragment.onTouch(ev);
        } else if (ev != null) {
            dispatchToMainChild(ev);
        }
        return false;
    }

    private static void logTouchError(Throwable error) throws Exception {
        ErrorHandlers.getInstance().handle(error);
    }

    private void handleOrderUpdate(OrderManager orderManager, Order order) throws Exception {
        // Chat and order data are subscribed when details first become openable. order must be
        // non-null, since getChatId and getClientId are called on it.
        if (!canOpenDetails && orderManager.canOpenOrderDetails()) {
            canOpenDetails = orderManager.canOpenOrderDetails();
            subscribeChat();
            subscribeOrderData();
        } else if (canOpenDetails && order.getChatId() == null) {
            orderManager.clearOrderTime();
        } else {
            canOpenDetails = orderManager.canOpenOrderDetails();
        }

        Order currentOrder = orderManager.getCurrentOrder();
        if (currentOrder != null) {
            handleOrderStatus(currentOrder);
        }
        // An update closes a visible acceleration panel and allows acceleration again.
        if (accelerationView != null && accelerationView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            accelerationView.hidePanel();
            accelerationView.setCanAccelerate(true);
        }

        if (orderContentView != null) {
            if (orderContentView.isCrewListShown())
                orderContentView.refreshCrewState();
            if (orderContentView.isSuggestedPending()) {
                orderContentView.setCrewsVisible(false);
            }
        }
        updateCrewCountBadge(order.getClientId());
    }

    private void onCrewAssignedRefresh() {
        stopCrewSearch();
        updateMapMarkers();
        refreshCrewInfo();
        if (accelerationView != null) {
            accelerationView.resetAcceleration();
        }
        isCrewAssigned = false;
        // Leaving any of the assigned, awaiting or arrived states counts as the crew leaving.
        if (previousOrderState != null && (previousOrderState.equals(CrewState.CREW_AVAILABLE_AND_ASSIGNED)
                || previousOrderState.equals(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                || previousOrderState.equals(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
            onCrewLeft();
        }
        if (orderControlView != null) {
            orderControlView.resetAndShowState(isStateChanged());
        }
        if (mapView != null && isMapPaddingEnabled()) {
            mapView.setBottomPadding(getContentHeight());
        }
        // The acceleration panel listens for just one state update, then closes and re-enables
        // acceleration.
        if (accelerationView != null && accelerationView.isListenOrderStateUpdate()) {
            accelerationView.setListenOrderStateUpdate(false);
            accelerationView.closePanel();
            accelerationView.setCanAccelerate(true);
        }
        if (orderContentView != null) {
            orderContentView.refreshCrewState();
        }
        if (OrderManager.getInstance().isOrderReserved()) {
            showReservedOrderInfo();
        }
        if (OrderManager.getInstance().canOpenOrderDetails()) {
            if (orderContentView != null) {
                orderContentView.showOrderDetails();
            }
        } else {
            if (orderContentView != null) {
                orderContentView.hideOrderDetails();
            }
        }
    }

    private void updateRequirementsBadge() {
        GradientDrawable drawable = (GradientDrawable) h_2.f(getResources(), R.drawable.requirements_count_background, null);
        // If the drawable cannot be loaded, the badge keeps its current background.
        if (drawable != null) {
            drawable.setColor(ContextCompat.getColor(this, R.color.accent));
            crewCountText.setBackground(drawable);
            crewCountText.postInvalidate();
        }
    }

    private void initCrewsChoice() {
        // The choice is made once. After that the settings are not read again, even if they
        // change.
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            AppSettings s = AppSettings.getInstance();
            // Crews count as available only when the feature and the setting are both on.
            boolean isCrewsEnabled = s.isCrewsFeatureEnabled() && s.isCrewsEnabled();
            crewsChoice = isCrewsEnabled ? CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        }
        // This runs on every call, so an unavailable choice shows the queue panel each time.
        if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            showQueuePanel();
        }
    }
}
