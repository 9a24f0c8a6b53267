package ru.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import bi.SelectCrewListener;

import fh.ZoneTouchInfo;

import g8.v_2;

import gh.AnimationStep;
import gh.CrewPanelMarkers;

import ic.SessionManager;

import j8.b_2;
import java.util.List;
import java.util.Queue;

import app.order.OrderController;

import lf.CrewRepository;
import oh.OrderFlowState;
import rh.OrderActionListener;
import rh.OrderCancelListener;
import rh.OrderChangeListener;
import rh.OrderCrewListener;
import rh.OrderEventListener;
import rh.OrderPriceDialog;
import rh.OrderStateListener;
import rh.OrderUpdateListener;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreationState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentInfo;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.MapTouchMover;
import ru.zenrenix.taxophone.utils.animation_utils.OrderAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.ViewFadeAnimator;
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
import wc.CrewTypeManager;
import xd.ErrorHandlers;
import xh.CrewState;
import xh.OrderItem;
import xh.OrderListTab;
import xh.OrderPanelState;
import zc.AppSettings;

public class SelectCrewActivity extends BaseActivity implements
        CrewListView.OrderCrewsListener, OrderContentView.OrderContentListener, MapFragmentView.MapListener,
        MapViewTouchableLayer.TouchListener, OrderControlView.Listener, OrderSlidingPanel.PanelListener,
        ChatPanelView.ActionListener, ChatPanelView.StateListener, OrderCancelListener.Listener,
        OrderStateListener.Listener, OrderUpdateListener.Listener, OrderEventListener.Listener,
        OrderChangeListener.Listener, OrderCrewListener.Listener, ChatView.ChatListener,
        CrewSelectListener.Listener, SelectCrewListener, OrderActionListener.Listener {
    /**
     * Static, so its value is shared by every instance of this activity.
     */
    private static boolean fundsCheckPending;
    private View pinShadowView;
    private TabLayout tabLayout;
    private ViewGroup contentContainer;
    private View headerView;
    private boolean isExpandPending;
    private boolean chatTransitionPending;
    private OrderFlowState orderMode;
    private boolean isCrewSearchActive;
    private ViewGroup.LayoutParams savedLayoutParams;
    private boolean isMapInteractionPaused;
    private Snackbar holdSuccessSnackbar;
    private int collapsedHeight;
    private Snackbar lowerSnackbar;
    private int bottomOffset;
    private b_2 crewDisposable;
    private b_2 orderDisposable;
    private boolean initialLayoutDone;
    private boolean isAccelerationRequested;
    private boolean isCrewPanelShown;
    private boolean isCrewRequestPending;
    private boolean isOrderUpdatePending;
    private boolean isOrderChangePending;
    private CrewState currentOrderState;
    private CrewState previousOrderState;
    private boolean isBottomSheetExpanded;
    private boolean isCrewListVisible;
    private ViewGroup bottomContainer;
    private Handler uiHandler;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup mapContainer;
    private boolean isLocationSearchDone;
    private OrderContentView orderContentView;
    private CrewListView crewListView;
    private boolean isFirstLayoutDone;
    private OrderControlView orderControlView;
    private OrderSlidingPanel accelerationView;
    private ChatPanelView cancelOrderView;
    private String pendingOrderId;
    private ChatView chatView;
    private CrewSelectListener availableCrewsView;
    private TouchDetector.TouchDirection currentPanelState;
    private MapFragmentView mapView;
    private MapViewTouchableLayer mapTouchLayer;
    private View overlayView;
    private MapTouchMover animationHelper;
    private View bottomBarView;
    private ComplexAnimatorController complexAnimator;
    private CrewPanelMarkers animationQueue;
    private Button actionButton;
    private PinView pinView;
    private final j8.a_2 disposables = new j8.a_2();
    private boolean isFirstResume = true;
    private boolean isBottomOverlayShown = false;
    private boolean isAutoRefreshEnabled = false;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean isSearchEnabled = true;

    /**
     * Active once the state has left NEW, or when the current order already has a crew.
     */
    private boolean isOrderStateActive() {
        final Order order = OrderController.getInstance().getCurrentOrder();
        return currentOrderState != CrewState.NEW ||
                (order != null && order.getCrew() != null);
    }

    private void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    private void onLowerSnackbarAction(View view) {
        lowerSnackbar.s();
    }

    /**
     * Cost is re-requested and the crew repository and local order data are cleared before a new
     * order is created.
     */
    private void restartOrderFlow() {
        hidePenaltyPanel();
        OrderController.getInstance().sendCostRequest();
        CrewRepository.getInstance().reset();
        clearOrderLocalData();
        clearOrderSecondaryData();

        createOrder(() -> finishOrderTracking(), e -> handleError(e));
    }

    /**
     * The sliding panel is made visible and the header shown before the queues are built, so the
     * prepare steps see them.
     */
    private void runSemiExpandAnimation(ZoneTouchInfo zoneInfo, OrderAnimations.OrderCardState callback) {
        accelerationView.setDisplayState(OrderSlidingPanel.DisplayState.VISIBLE);
        showUpperHeader();
        Queue<AnimationStep> setupActions = complexAnimator.buildPrepareQueue(
                zoneInfo, true, null
        );

        Queue<AnimationStep> animationActions = complexAnimator.buildAnimationQueue(
                zoneInfo,
                ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND,
                () -> showStatusPanel(),
                () -> finishSemiExpand()
        );

        animationQueue.runQueues(animationActions, setupActions, callback);
    }

    /**
     * The bottom block expands only while the map container is not visible.
     */
    private void runExpandBottomBlockAnimation(ZoneTouchInfo zoneInfo, OrderAnimations.OrderCardState callback) {
        if (mapContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        Queue<AnimationStep> setupActions = complexAnimator.createEmptyQueue();

        Queue<AnimationStep> animationActions = complexAnimator.buildAnimationQueue(
                zoneInfo,
                ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK,
                () -> clearOverlayContainer(),
                () -> showOverlayContainer()
        );

        animationQueue.runQueues(animationActions, setupActions, callback);
    }

    /**
     * Returns true only for an order that has no crew, is not preliminary and is not shared, that
     * is still NEW and free, that has no acceleration requested yet, that allows crew selection,
     * and whose waiting time has passed. Any assigned crew, preliminary flag or shared order
     * returns false before the timing check.
     */
    private boolean isAccelerationTimeout() {
        final Order order = OrderController.getInstance().getCurrentOrder();
        if (order != null && order.getCrew() != null) {
            return false;
        }

        if (order != null && order.isPreliminary()) {
            return false;
        }

        if (OrderController.getInstance().isOrderShared()) {
            return false;
        }

        // The count from getOrderCount is treated as minutes. For example, 3 gives 3 * 60000 =
        // 180000 ms, so acceleration becomes due 180000 ms after the saved order time.
        final int minutes = OrderController.getInstance().getOrderCount();
        final int MILLIS_PER_MINUTE = 1000 * 60;
        final int timeoutMillis = minutes * MILLIS_PER_MINUTE;
        // A zero count turns the timeout off completely instead of making it due right away.
        if (timeoutMillis == 0) {
            return false;
        }

        final long creationTime = OrderController.getInstance().getSavedOrderTime();
        final long currentTime = System.currentTimeMillis();
        return currentOrderState == CrewState.NEW &&
                (currentTime >= creationTime + timeoutMillis) &&
                OrderController.getInstance().isOrderFree() &&
                !isAccelerationRequested &&
                isCrewSelectAllowed();
    }

    private static void handleEmptyPayment(PaymentInfo paymentInfo) throws Exception {
    }

    private void onPrimarySnackbarAction(View view) {
        holdSuccessSnackbar.s();
    }

    /**
     * Clears the pending-request flag before branching, so every outcome unblocks a new request.
     * Only the first matching case runs, and an unrecognised response falls through to the generic
     * create error.
     */
    private void handleOrderCreatingResponse(OrderForCreatingResponse response) {
        enableSubmitView();
        isCrewRequestPending = false;

        if (response.isSuccessful()) {
            subscribeOrderData();
            return;
        }

        // A failed payment also hides the crew panels and bottom views. An insufficient balance
        // shows the same dialog but leaves the panels in place.
        if (response.isPaymentFailed()) {
            hideCrewPanels();
            hideBottomViews();
            showInsufficientFundsDialog();
            return;
        }

        if (response.isError()) {
            showCreateOrderError();
            return;
        }

        if (response.isBalanceInsufficient()) {
            showInsufficientFundsDialog();
            return;
        }

        if (response.isDataError()) {
            showCreateOrderDataError();
            return;
        }

        if (response.isConfirmationRequired()) {
            // The response is stored before the cost context is read, so the context reflects this
            // response. The zero-price note is requested only when that context reports a free
            // order.
            OrderController.getInstance().setOrderStateFromResponse(response);
            OrderCreationState creationState = OrderController.getInstance().getCostContext();
            boolean needZeroMessage = creationState != null && creationState.isFree();
            showOrderConfirmDialog(response.getMessage(), needZeroMessage, new OrderPriceDialog.Listener() {
                @Override
                public void onDecline() {
                    // Declining clears the order stop, runs the pending primary callback and
                    // returns to the main screen before this activity closes.
                    OrderController.getInstance().setOrderStop(null);
                    runAndClearPrimaryCallback();
                    MainActivity.start(SelectCrewActivity.this);
                    finish();
                }

                @Override
                public void onAccept() {
                    OrderController.getInstance().setOrderWaiting(false);
                    applyRestoredOrder(creationState);
                }
            });
            return;
        }

        showCreateOrderError();
    }

    private OrderAnimations.OrderCardState createSelectionCallback() {
        return () -> scheduleOrderRefresh();
    }

    private void resetMapState() {
        MapFragmentView mapView = this.mapView;
        if (mapView != null) {
            mapView.clearRoute();
            this.mapView.clearMarkers();
        }
    }

    private void runCancelExpandAnimation(ZoneTouchInfo zoneInfo, OrderAnimations.OrderCardState callback) {
        cancelOrderView.setDisplayState(OrderSlidingPanel.DisplayState.VISIBLE);
        showUpperHeader();
        Queue<AnimationStep> setupActions = complexAnimator.buildPrepareQueue(
                zoneInfo, true, null
        );

        Queue<AnimationStep> animationActions = complexAnimator.buildAnimationQueue(
                zoneInfo,
                ComplexAnimatorController.Animation.CANCEL_EXPAND,
                () -> showSearchOverlay(),
                () -> resetOverlayViews()
        );

        animationQueue.runQueues(animationActions, setupActions, callback);
    }

    private boolean hasPendingOrderData() {
        return (OrderController.getInstance().hasOrderDraft() && OrderController.getInstance().isDraftValid()) ||
                hasActiveOrder();
    }

    /**
     * A null result counts as a create error. Either way the pending-request flag is cleared at
     * the end.
     */
    private void onCrewAvailabilityResult(Boolean available) throws Exception {
        if (available == null) {
            showCreateOrderError();
        } else {
            setCrewState(available ? CrewState.CREW_AVAILABLE : CrewState.CREW_UNAVAILABLE);
            dispatchOrderState();
        }
        isCrewRequestPending = false;
    }

    private void onRefreshClick(View view) {
        refreshBottomViews();
    }

    private void onOrderRefresh() {
        OrderController.getInstance().sendCostRequest();
        CrewRepository.getInstance().reset();

        // The client-coming state is shown as changed only when the previous state was not
        // CREW_AVAILABLE and isStateChanged also holds.
        boolean isStateChanging = previousOrderState != CrewState.CREW_AVAILABLE;
        boolean hasStateDiff = isStateChanging && isStateChanged();

        // The status animation is skipped when the panel is already in STATUS or MAXIMIZED, when
        // the chat panel is visible, or while the user drags or the panel settles. This keeps it
        // from fighting a gesture or another layout.
        if (orderContentView.getAnimatingState() != OrderPanelState.STATUS &&
                orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED &&
                this.chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE &&
                !orderContentView.isDragging() &&
                !orderContentView.isSettling()) {
            runStatusAnimation(buildOrderAnimationState(null), () -> checkCrewAvailability());
        }

        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.showClientComingState(hasStateDiff);
        }

        refreshDepartureMap();

        // currentOrderState must be non-null here, since equals is called on it. A state change
        // clears the crew-panel flag and reinstalls the bottom padding listeners.
        if (!currentOrderState.equals(previousOrderState)) {
            isCrewPanelShown = false;
            setupBottomPaddingListeners();
        }

        if (OrderController.getInstance().canUseChat()) {
            setChatPanelVisible(false);
            setOrderDetailsVisible(false);

            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCreatedOrder(OrderController.getInstance().getCurrentOrder());
            }
        }

        isCrewSearchActive = false;
        // The crew-at-place event is sent at most once per activity instance.
        if (!isFirstLayoutDone) {
            isFirstLayoutDone = true;
            sendCrewAtPlaceEvent();
        }

        refreshBottomViews();
    }

    private void runSelectAnimation(ZoneTouchInfo zoneInfo, OrderAnimations.OrderCardState callback) {
        // Not re-run when the panel is already in SELECTION. Map interaction is turned off before
        // the queues start.
        if (orderContentView == null || orderContentView.getAnimatingState() == OrderPanelState.SELECTION) {
            return;
        }

        mapTouchLayer.setMapUserInteractionEnabled(false);
        Queue<AnimationStep> setupActions = complexAnimator.buildPrepareQueue(
                zoneInfo, false, () -> hideQueuePanel()
        );

        Queue<AnimationStep> animationActions = complexAnimator.buildAnimationQueue(
                zoneInfo, ComplexAnimatorController.Animation.SELECT
        );

        animationQueue.runQueues(animationActions, setupActions, () -> restoreSelectionState(callback));
    }

    /**
     * The field is cleared only when the check passes; otherwise it keeps its reference.
     */
    private void disposeOrderSubscription() {
        if (crewDisposable != null && !crewDisposable.k()) {
            crewDisposable.e();
            crewDisposable = null;
        }
    }

    /**
     * Not re-run when already EXPANDED. Map interaction is turned off first.
     */
    private void runExpandAnimation(ZoneTouchInfo zoneInfo, OrderAnimations.OrderCardState callback) {
        if (orderContentView == null || orderContentView.getAnimatingState() == OrderPanelState.EXPANDED) {
            return;
        }

        mapTouchLayer.setMapUserInteractionEnabled(false);
        showUpperHeader();

        Queue<AnimationStep> setupActions = complexAnimator.buildPrepareQueue(
                zoneInfo, true, null
        );

        Queue<AnimationStep> animationActions = complexAnimator.buildAnimationQueue(
                zoneInfo, ComplexAnimatorController.Animation.EXPAND
        );

        animationQueue.runQueues(animationActions, setupActions, callback);
    }

    private boolean isOrderCompleted() {
        final Order order = OrderController.getInstance().getCurrentOrder();
        return order == null || order.isFinished();
    }

    private void onLoadError(Throwable throwable) throws Exception {
        ErrorHandlers.getInstance().logError(throwable);
        isCrewRequestPending = false;
    }

    private void onBackClick(View view) {
        hidePenaltyPanel();
    }

    /**
     * Outside a restore, the waiting view is shown and the awaiting-departure state is applied
     * after a 2000 ms delay. When an existing order is being restored, the state is set and
     * dispatched at once.
     */
    private void onRestoreOrder() {
        if (orderMode != OrderFlowState.RESTORING_EXISTING_ORDER) {
            if (orderControlView != null) {
                orderControlView.showWaiting();
            }

            OrderController.getInstance().sendCostRequest();
            CrewRepository.getInstance().reset();

            new Handler().postDelayed(() -> setAwaitingDepartureState(), 2000);
        } else {
            setCrewState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            dispatchOrderState();
        }

        isCrewSearchActive = false;
        refreshBottomViews();
    }

    /**
     * Not re-run when already in STATUS. The progress view is hidden in the prepare steps only
     * when the overlay is not GONE; otherwise the prepare queue is empty.
     */
    private void runStatusAnimation(ZoneTouchInfo zoneInfo, OrderAnimations.OrderCardState callback) {
        if (orderContentView == null || orderContentView.getAnimatingState() == OrderPanelState.STATUS) {
            return;
        }

        Queue<AnimationStep> setupActions;
        if (overlayView.getVisibility() != View.GONE) {
            setupActions = complexAnimator.buildPrepareQueue(
                    zoneInfo, false, () -> hideProgressView()
            );
        } else {
            setupActions = complexAnimator.createEmptyQueue();
        }

        Queue<AnimationStep> animationActions = complexAnimator.buildAnimationQueue(
                zoneInfo, ComplexAnimatorController.Animation.STATUS, () -> showTextInfo2()
        );

        animationQueue.runQueues(animationActions, setupActions, () -> showStatusState(callback));
    }

    /**
     * Always disposes and clears when set, with no further check.
     */
    private void disposeSecondarySubscription() {
        if (orderDisposable != null) {
            orderDisposable.e();
            orderDisposable = null;
        }
    }

    /**
     * The order's own crew type is checked first, and only when its id is positive. After that the
     * default type is checked. Any non-empty requirement list from either one means
     * ACCELERATION_USED.
     */
    private OrderActionListener.AccelerationState getAccelerationState() {
        final Order order = OrderController.getInstance().getCurrentOrder();
        CrewType orderType = null;
        if (order != null) {
            int typeId = order.getCrewTypeId();
            if (typeId > 0) {
                orderType = CrewTypeManager.getInstance().getCrewType(typeId);
            }
        }

        if (orderType != null) {
            List<Requirement> requirements = CrewRepository.getInstance().getRequirements(orderType);
            if (requirements != null && !requirements.isEmpty()) {
                return OrderActionListener.AccelerationState.ACCELERATION_USED;
            }
        }

        CrewType defaultType = CrewTypeManager.getInstance().getDefaultCrewType();
        List<Requirement> requirements = CrewRepository.getInstance().getRequirements(defaultType);
        if (requirements != null && !requirements.isEmpty()) {
            return OrderActionListener.AccelerationState.ACCELERATION_USED;
        }

        return OrderActionListener.AccelerationState.ACCELERATION_NOT_USED;
    }

    /**
     * Collapsible only when the last touch direction is UP and the main container is shorter than
     * the full sheet. Outside a swipe, the bottom overlay must also be hidden.
     */
    private boolean isPanelCollapsible(boolean calledFromSwipe) {
        int totalHeight = computeBottomSheetHeight();
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();

        return (calledFromSwipe || !isBottomOverlayShown) &&
                currentPanelState == TouchDetector.TouchDirection.UP &&
                layoutParams.height < totalHeight;
    }

    private static v_2 loadPaymentSingle(GpayTransaction transaction) throws Exception {
        return OrderController.getInstance()
                .loadOrderForCreation()
                .C(f9.a_2.b());
    }

    private void onCrewStateChanged(CrewState state) {
        updateOrderState(state);
    }

    /**
     * The saved-order flag is persisted before resubscribing. Both pending flags are cleared
     * before the views refresh.
     */
    private void onOrderUpdated() {
        if (OrderController.getInstance().shouldShowOrderHint()) {
            showOrderHint();
        }
        OrderController controller = OrderController.getInstance();
        AppSettings.getInstance().setHasSavedOrder(controller.hasSavedOrder());
        subscribeOrderData();
        controller.sendCostRequest();
        CrewRepository.getInstance().reset();
        isOrderChangePending = false;
        if (orderControlView != null) {
            boolean cancelAllowed = OrderController.getInstance().isCancelAllowed();
            orderControlView.updateState(isStateChanged(), cancelAllowed);
        }
        isOrderUpdatePending = false;
        updateTimerView();
        if (!currentOrderState.equals(previousOrderState)) {
            isCrewPanelShown = false;
            setupBottomPaddingListeners();
        }
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            contentView.refresh();
        }
        refreshBottomViews();
    }

    private void dispatchTouchToContainer(MotionEvent event) {
        contentContainer.dispatchTouchEvent(event);
    }

    /**
     * Does nothing when preliminary info is disabled. The subscription goes into the shared
     * container so it can be disposed with the others.
     */
    private void subscribeToOrderUpdates() {
        OrderController controller = OrderController.getInstance();
        if (!controller.isPreliminaryInfoEnabled()) {
            return;
        }

        b_2 disposable = controller.observeOrders()
                .B(order -> observeOrderState(controller, order))
                .S(i8.a_2.a())
                .W(
                        orderState -> applyPreliminaryInfo(orderState),
                        ErrorHandlers.getInstance()::logError
                );

        disposables.c(disposable);
    }

    @Override
    public void onAccelerate() {
        // Does nothing without the acceleration panel or when hasNoPaymentInfo is false.
        if (accelerationView == null || !hasNoPaymentInfo()) {
            return;
        }

        // Heights are captured before animating so they can be restored later. The main container
        // height is not recorded during editing or dragging, because it is mid-gesture then.
        collapsedHeight = mapContainer.getHeight();
        if (!orderContentView.isInEditMode() && !orderContentView.isDragging()) {
            bottomOffset = mainContainer.getHeight();
        }

        // A semi-expanded panel takes the semi-expand animation. Otherwise the order-creation
        // animation runs.
        if (accelerationView.isSemiExpanded()) {
            runSemiExpandAnimation(buildOrderAnimationState(null), () -> expandInfoContainer());
        } else {
            animateOrderCreation(buildOrderAnimationState(null), () -> expandOrderContent());
        }
    }

    @Override
    public void onEmptyCallback() {
    }

    @Override
    public void onListTabSelected(OrderListTab tab) {
        MapFragmentView mapView = this.mapView;
        if (mapView != null) {
            mapView.setSelectedListTab(tab);
            this.mapView.refresh();
        }
    }

    @Override
    public void onCrewListChanged() {
        if (OrderController.getInstance().isCrewListAvailable()) {
            orderContentView.resetState();
            showCrewList();
        } else {
            showOrderSettings();
        }
    }

    @Override
    public void onDefaultScreenRequested() {
        showDefaultScreen();
    }

    /**
     * Any state other than the two handled here does nothing.
     */
    @Override
    public void onAccelerationChoice() {
        final OrderActionListener.AccelerationState choice = getAccelerationState();
        if (choice == OrderActionListener.AccelerationState.ACCELERATION_USED) {
            onAccelerate();
            sendAccelerateButtonClickEvent();
        } else if (choice == OrderActionListener.AccelerationState.ACCELERATION_NOT_USED) {
            onCancel();
        }
    }

    @Override
    public void onLocationReceived(OrderItem item) {
        if (item == null || !item.hasCoordinates()) {
            return;
        }

        // The provider name is left empty; only the coordinates are used.
        Location location = new Location("");
        location.setLatitude(item.getLatitude());
        location.setLongitude(item.getLongitude());
        OrderController.getInstance().updateOrderLocation(location);

        // The crews view gets the location only until the location search is done.
        if (availableCrewsView != null && !isLocationSearchDone) {
            availableCrewsView.setLocation(location);
            availableCrewsView.setFinishButtonEnabled(true);
        }
    }

    @Override
    public void onDelayedRefresh() {
        // Enabling the markers is deferred by 100 ms.
        new Handler().postDelayed(() -> enableMapMarkers(), 100);
    }

    /**
     * Order and session state are reset before the mode is checked. CREATING_NEW_ORDER just
     * finishes. RESTORING_EXISTING_ORDER also clears the stop and opens the main screen. Any other
     * mode keeps this activity open. orderMode must be non-null here.
     */
    @Override
    public void onOrderCancelled() {
        OrderController.resetOrderState();
        OrderController.resetOrderData();
        SessionManager.getInstance().reset();
        runAndClearPrimaryCallback();
        if (!orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            if (!orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
                return;
            }
            OrderController.getInstance().setOrderStop(null);
            MainActivity.start(this);
        }
        finish();
    }

    @Override
    public void hideMapControls(Runnable runnable) {
        MapFragmentView mapView = this.mapView;
        if (mapView != null) {
            mapView.stopTracking();
            this.mapView.setCanGeocodeFromCurrentPosition(false);
            this.mapView.setCanGeocodeFromMapPosition(false);
        }
        ViewFadeAnimator.fade(pinView, false, null);
        ViewFadeAnimator.fade(pinShadowView, false, null);
        animationHelper.playHideAnimation(buildOrderAnimationState(null), wrapCallback(runnable));
    }

    @Override
    public void onMapRefreshRequested() {
        MapFragmentView mapView = this.mapView;
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * Only bars that are currently visible are scaled.
     */
    public void updateOverlayVisibility(boolean isVisible) {
        if (topBarView.getVisibility() == View.VISIBLE) {
            animateViewScale(topBarView, isVisible);
        }

        if (bottomBarView.getVisibility() == View.VISIBLE) {
            animateViewScale(bottomBarView, isVisible);
        }
    }

    @Override
    public void setInfoVisible(boolean visible) {
        ZoneTouchInfo zoneInfo = buildOrderAnimationState(null);
        zoneInfo.infoVisible = visible;
        animationHelper.playInfoAnimation(zoneInfo, this::onInfoAnimationEnd);
    }

    /**
     * Does nothing without a chat view. When a funds check is pending, the layout is updated
     * directly without the chat animation.
     */
    public void restoreLayoutState() {
        if (chatView == null) {
            return;
        }

        collapsedHeight = mapContainer.getHeight();
        bottomOffset = mainContainer.getHeight();
        if (fundsCheckPending) {
            updateCreatedOrderLayout();
            expandOrderContainer();
        } else {
            animateChatExpand(buildOrderAnimationState(null), () -> expandOrderContainer());
        }
    }

    @Override
    public void showAddressHint() {
        animateCollapseBottomBlock(
                buildOrderAnimationState(null), () -> hideBottomPanel());
    }

    /**
     * Reuses one event as ACTION_DOWN and then ACTION_UP to make a tap on the content container.
     * This changes the caller's event, which is left as ACTION_UP.
     */
    @Override
    public void sendTapGesture(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchTouchToContainer(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchTouchToContainer(event);
    }

    @Override
    public void onAnimatedToggle(boolean selected) {
        animateCrewListTransition(
                buildOrderAnimationState(null), () -> hideDetailPanels(selected));
    }

    public void onOrderHistorySelected(OrdersHistoryActivity.OnFinishCallback callback) {
        animateCrewListTransition(
                buildOrderAnimationState(null), () -> restoreFromHistory(callback));
    }

    /**
     * The flag is cleared first, so the restore below runs once per pending expand. The panel goes
     * back to SELECTION, STATUS or COLLAPSED depending on the order status and selection mode.
     */
    @Override
    public void restorePanelsAfterTransition() {
        if (isExpandPending) {
            isExpandPending = false;
            orderContentView.restoreContent();
            if (orderContentView.hasOrderStatus()) {
                if (orderContentView.isSelectionMode()) {
                    orderContentView.setAnimatingContainerState(OrderPanelState.SELECTION);
                    orderContentView.showSelection();
                } else {
                    orderContentView.setAnimatingContainerState(OrderPanelState.STATUS);
                    orderContentView.showStatus();
                }
            } else {
                orderContentView.setAnimatingContainerState(OrderPanelState.COLLAPSED);
                orderContentView.showCollapsed();
            }

            orderContentView.updateLayout();
            orderContentView.refresh();

            int panelOffset = getPanelOffset();
            // The main container height is animated only for a positive offset.
            if (panelOffset > 0) {
                AnimationUtils.animateHeight(mainContainer, panelOffset);
            }

            ZoneTouchInfo zoneInfo = buildOrderAnimationState(null);
            View bottomOffsetView = zoneInfo.bottomView;
            if (bottomOffsetView != null) {
                bottomOffsetView.animate()
                        .alpha(1.0f)
                        .setDuration(150)
                        .start();
            }

            // If either sliding panel is showing, the map and content return to the height
            // captured earlier, and then both panels are hidden.
            if (accelerationView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE
                    || cancelOrderView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE
            ) {
                AnimationUtils.animateHeight(mapContainer, collapsedHeight);
                mapContainer.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);
                animateContainers(mainContainer, orderContentView);
                accelerationView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
                cancelOrderView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
            }
            crewListView.setRouteVisible(hasOrderRoute());
            isBottomOverlayShown = false;
            overlayView.animate()
                    .alpha(0.0f)
                    .setDuration(150)
                    .withEndAction(() -> hideOverlay())
                    .start();

            actionButton.setVisibility(View.GONE);
            orderControlView.collapseControls();
            tabLayout.setVisibility(View.GONE);

            // A hidden bottom container is brought back from the default corner radius height at
            // full alpha.
            if (bottomContainer.getVisibility() == View.GONE) {
                int radius = (int) getResources().getDimension(
                        R.dimen.main_screen_default_corner_radius);
                AnimationUtils.animateHeight(bottomContainer, radius);
                bottomContainer.setAlpha(1.0f);
                bottomContainer.setVisibility(View.VISIBLE);
            }

            if (mapContainer.getVisibility() == View.GONE) {
                animateBottomIn();
            }
        }

        if (crewListView != null) {
            OrderForm orderForm = OrderController.getInstance().getOrderForm();
            if (orderForm != null && orderForm.getSelectedCrew() != null) {
                crewListView.refresh();
                crewListView.setRouteVisible(true);
            }
        }
        // Cleared whether or not an expand was pending.
        isFirstResume = false;
    }

    @Override
    public void setSlideEnabled(boolean enabled) {
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView == null) {
            return;
        }

        // The divider is fully transparent while the controls are expanded and half transparent
        // while they are collapsed.
        if (enabled) {
            orderControlView.expandControls();
            this.orderControlView.topDivider.setAlpha(0.0f);
        } else {
            orderControlView.collapseControls();
            this.orderControlView.topDivider.setAlpha(0.5f);
        }
    }
}
