package ru.zenrenix.taxophone.view.activities;

import static ru.zenrenix.taxophone.view.view.OrderSlidingPanel.DisplayState.HIDDEN;
import static ru.zenrenix.taxophone.view.view.OrderSlidingPanel.DisplayState.VISIBLE;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import crews.Crew;

import dialogs.OrderActionListener;
import dialogs.OrderCancelListener;
import dialogs.OrderChangeListener;
import dialogs.OrderCrewListener;
import dialogs.OrderEventListener;
import dialogs.OrderStateListener;
import dialogs.OrderUpdateListener;

import errors.OrderError;

import flow.OrderFlowState;

import j8.b_2;
import java.util.List;

import listeners.ScreenListener;

import orders.OrderManager;

import payments.PaymentManager;

import requests.OrderRequestManager;

import roadevents.RoadEventsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.MapTouchMover;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.OrderSlidingPanel;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapFragmentView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewSelectListener;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

import services.SelectCrewsService;

import settings.AppSettings;

import states.CrewState;
import states.OrderItem;
import states.OrderPanelAnimator;
import states.OrderPanelState;
import states.OrderState;
import states.TabsState;

import touch.ZoneTouchInfo;

import utils.ScreenUtils;

/**
 * The activity is the callback for its own panels, the map layer and several order dialogs, so
 * most public methods here are invoked from those views rather than from the activity's lifecycle.
 */
public class SelectCrewActivity extends BaseActivity implements CrewListView.OrderCrewsListener,
        OrderContentView.OrderContentListener, MapFragmentView.Listener,
        MapViewTouchableLayer.TouchListener, OrderControlView.Listener,
        OrderSlidingPanel.PanelListener, ChatPanelView.Listener,
        ChatPanelView.Callback, OrderCancelListener.Callback,
        OrderStateListener.Callback, OrderUpdateListener.Listener, OrderEventListener.Callback,
        OrderChangeListener.Callback, OrderCrewListener.Callback,
        ChatView.Listener, CrewSelectListener.Callback, ScreenListener, OrderActionListener.Callback {

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN,
    }

    /**
     * Static, so the flag is shared by every instance of this screen and outlives recreate();
     * while it is set, onConfirmShown does not bring up the order control bar.
     */
    private static boolean fundsCheckPending;

    private final j8.a_2 disposables = new j8.a_2();

    private View bottomBarView;
    private ViewGroup mapContainer;
    private Button actionButton;
    private InterceptableFrameLayout mainContainer;
    private PinView pinView;
    private ViewGroup contentContainer;
    private OrderContentView orderContentView;
    private OrderControlView orderControlView;
    private OrderSlidingPanel accelerationView;
    private ChatPanelView cancelOrderView;
    private CrewListView crewListView;
    private ChatView chatView;
    private CrewSelectListener availableCrewsView;
    private ComplexAnimatorController complexAnimator;
    private MapTouchMover animationHelper;

    private MapFragmentView mapView;
    private MapViewTouchableLayer mapTouchLayer;
    private TabLayout tabLayout;
    private View overlayView;
    private Snackbar snackbar;

    /**
     * Both heights are read in showCancelState just before the cancel panel expands.
     */
    private int bottomOffset;
    private int collapsedHeight;
    private boolean isExpandPending;
    private boolean isChatVisible;

    /**
     * True from onPause until the next onResume.
     */
    private boolean isDialogShown;

    /**
     * Set by reloadOrderData when an order update starts; onBackPressed returns early while it is
     * true.
     */
    private boolean chatTransitionPending;

    private boolean isOrderFinishing;
    private boolean isCrewPanelShown;
    private boolean isCrewRequestPending;
    private boolean isCrewSearchActive;
    private boolean isAccelerationRequested;
    private boolean isDoneClicked;
    private boolean isCrewListVisible;
    private boolean isAnimating;

    private String pendingOrderId;
    /**
     * Holds the marker mode asked for while the chat is open or the order content is expanded,
     * instead of applying it to the map at once.
     */
    private OrderPanelAnimator markersDisplayType;
    private OrderFlowState orderMode;
    private float defaultZoom;
    private Vibrator vibrator;
    private float savedTranslationY;
    private float lastTranslationY;
    private CrewState currentOrderState;

    private final j8.a_2 orderSubscriptions = new j8.a_2();

    public void disableSecondaryButton() {
        bottomBarView.setEnabled(false);
    }

    @Override
    public void createOrder(OrderControlView.SimpleCallback onSuccess, OrderControlView.ErrorCallback onError) {
        // Read before the request chain starts, so it holds the state from before the current
        // order request is cancelled.
        pendingOrderId = getOrderState();

        // onSuccess and onError are not called here; they are passed on to onOrderRequestCompleted
        // and handleOrderFailure.
        b_2 disposable = OrderManager.getInstance().cancelCurrentOrderRequest()
                .C(f9.a_2.b())
                .e(g8.b_2.i(this::createPaymentCompletable))
                .t(i8.a_2.a())
                .C(f9.a_2.b())
                .A(
                        () -> onOrderRequestCompleted(onSuccess),
                        throwable -> handleOrderFailure(onError, throwable)
                );

        disposables.c(disposable);
    }

    @Override
    public void adjustResizeForInput() {
        final Window w = getWindow();
        // getWindow() may return null, and then the input mode is left unchanged.
        if (w != null) {
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Markers are switched at once only when the chat is hidden and the order content is
     * collapsed; otherwise the mode is stored in markersDisplayType.
     */
    public void refreshDepartureMap() {
        disposeOrderSubscription();
        if (mapView != null) {
            final OrderSlidingPanel.DisplayState chatDisplayState = chatView.getDisplayState();
            final boolean chatDisabled = chatDisplayState == HIDDEN;
            if (chatDisabled && !orderContentView.isExpanded()) {
                mapTouchLayer.setMapUserInteractionEnabled(true);
                boolean longPressEnabled = RoadEventsManager.getInstance().isEnabled();
                mapTouchLayer.setLongPressable(longPressEnabled);
                mapView.setMarkersDisplayingType(OrderPanelAnimator.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        // Closes the cancel panel once the manager no longer holds a cancel request.
        if (cancelOrderView != null && cancelOrderView.getDisplayState() == VISIBLE
                && !OrderManager.getInstance().hasCancelRequest()) {
            showCancelView(false);
        }

        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        // A work copy means an already created order is being edited, so the content view shows
        // the updating state.
        ActiveOrder orderWorkCopy = currentOrder != null ? currentOrder.getWorkCopy() : null;
        if (orderWorkCopy != null && orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        }
    }

    @Override
    public void onChatClick() {
        // Nothing happens unless the manager allows chat for this order.
        if (OrderManager.getInstance().canUseChat()) {
            if (chatView != null) {
                chatView.setCrewInfo(OrderManager.getInstance().getCrewInfo());
                restoreLayoutState();
            }
        }
    }

    @Override
    public void onClientInside() {
        pendingOrderId = getOrderState();

        b_2 disposable = OrderManager.getInstance().cancelFormOrder()
                .C(f9.a_2.b())
                .e(g8.b_2.i(this::createPaymentCompletable))
                .t(i8.a_2.a())
                .C(f9.a_2.b())
                .A(
                        this::refreshOrderViews,
                        this::handleFinishOrderError
                );

        disposables.c(disposable);
    }

    public void exitOrderCreation() {
        disposeSecondarySubscription();
        SelectCrewsService.getInstance().stop();

        // Only RESTORING_EXISTING_ORDER clears the selected crew and reopens MainActivity; every
        // mode finishes. orderMode must be non-null here, and onCreate leaves it null when it
        // shows the launch type dialog.
        if (!orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
                OrderManager.getInstance().setSelectedCrew(null);
                MainActivity.start(this);
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // Only request code 422 with RESULT_OK is handled; any other result is ignored.
            if (requestCode == 422) {
                handleDeepLinkIntent(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        final OrderManager orderManager = OrderManager.getInstance();
        final Order currentOrder = orderManager.getCurrentOrder();

        // While the order is being saved, back navigation is ignored
        if (chatTransitionPending) {
            return;
        }

        // Each press closes only the first open layer, in this order: acceleration panel, cancel
        // panel, available crews, chat, field editing, unsaved changes. The screen is left only
        // when none of them applies.
        final OrderSlidingPanel.DisplayState displayState = accelerationView.getDisplayState();
        final OrderSlidingPanel.DisplayState visible = VISIBLE;

        if (displayState == visible) {
            hideAccelerationView();
        } else
        if (cancelOrderView.getDisplayState() == visible) {
            showCancelView(false);
        } else
        if (availableCrewsView.getDisplayState() == visible) {
            showMainMap();
        } else
        if (chatView.getDisplayState() == visible) {
            closeChat();
        } else
        if (orderContentView.isEditing()) {
            // Clearing the flag makes the next showBottomSheet close discard the edits instead of
            // saving them.
            isDoneClicked = false;
            orderContentView.setDoneButtonClicked(false);
            orderContentView.cancelEditing();
        } else
        if (orderContentView.hasChanges()) {
            // An order with a work copy collapses through the update path; otherwise the panel
            // collapses without touch info.
            if (currentOrder != null && currentOrder.getWorkCopy() != null) {
                collapseUpdatedOrder(createTouchInfo(null), null);
            } else {
                collapseOrderAnimated(null);
            }
        } else {
            if (currentOrder != null) {
                onBackPressedAction = orderManager::onOrderScreenClosed;
                super.onBackPressed();
            } else {
                // With no current order, stored order data is cleared and the screen finishes
                // without the base back handling.
                OrderManager.clearOrder();
                finish();  // order doesn't exist any more
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityType(MenuActivity.ActivityType.SELECT_CREW_ACTIVITY);

        // Must run before the views are set up, because orderMode decides between the launch
        // dialog and full initialisation.
        chooseOrderMode();
        setContentLayout(R.layout.activity_select_crew);

        bindViews();
        initControllers();
        subscribeOrderCrew();
        subscribeToOrderUpdates();

        // With no mode only the launch type dialog is prepared; the rest of the setup is skipped,
        // which is why views like mapView are null-checked elsewhere.
        if (orderMode == null) {
            hideCrewPanels();
            showLaunchTypeDialog();
        } else {
            initAccelerationView();
            initChatView();
            initCrewListView();
            initOrderCloseView();
            setupOrdersButton();
            initMapFragment();
            setupOrderView();
            setupBottomView();
            setupBottomContainer();
            showReferralWarning();
            hidePinView();
            initCurrentLocationButton();
            createSelectionController();
            initListeners();
            initObservers();
            initSubscriptions();
            initServicesAndNews();
        }
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are handled first, before the views they report to are released and
        // nulled.
        disposables.f();
        cancelDelayedRunnable();
        cancelTimer();

        if (orderContentView != null) {
            orderContentView.releaseViews();
            orderContentView = null;
        }
        if (orderControlView != null) {
            orderControlView.clearListener();
            orderControlView = null;
        }
        if (mapView != null) {
            mapView.release();
            mapView.setListener(null);
            mapView = null;
        }
        if (chatView != null) {
            chatView.release();
            chatView = null;
        }
        if (availableCrewsView != null) {
            availableCrewsView = null;
        }
        Glide.get(this).clearMemory();
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Glide.get(this).clearMemory();
        System.gc();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // With a pending order the activity is rebuilt; the referral warning and chat visibility
        // are still updated on this instance.
        if (OrderManager.getInstance().isPending()) {
            recreate();
        }
        showReferralWarning();
        updateChatVisibility();
    }

    @Override
    protected void onPause() {
        // The map is reset and hidden and updates stopped before super.onPause(); onResume
        // restarts the updates.
        resetMapState();
        hideMap();
        stopUpdates();
        isDialogShown = true;
        setSoftInputAdjustPan();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasPendingOrder()) {
            subscribeOrderData();
        }
        // Same condition as onCreate: crew subscriptions, menu and toolbar exist only when a mode
        // was chosen.
        if (orderMode != null) {
            subscribeCrewUpdates();
            updateMenu();
            updateToolbar();
        }
        isDialogShown = false;
        startUpdates();

        openOrderEditor();

        if (isOrderStateActive()) {
            dismissActiveDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        trackScreenHeight();
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.stop();
        }
        super.onStop();
    }

    @Override
    public void setUpdatedOrder(ActiveOrder orderWorkCopy) {
        OrderManager orderManager = OrderManager.getInstance();

        // When the order cannot be updated, no progress is shown and no request is made.
        if (orderManager.canUpdateOrder()) {
            if (orderContentView != null) {
                orderContentView.showProgress(true);
            }
            b_2 disposable = orderManager.getPreliminaryInfo(orderWorkCopy)
                    .C(f9.a_2.b())
                    .u(i8.a_2.a())
                    .A(
                            this::onPreliminaryInfoReceived,
                            this::onPreliminaryError
                    );

            disposables.c(disposable);
        }
    }

    public void finishOrderCancel() {
        disposeSecondarySubscription();
        resetOrderViews();
        disposeOrderSubscription();
        Analytics.getInstance().reset();
        OrderManager.clearOrder();
        OrderManager.clearOrderData();
        SelectCrewsService.getInstance().stop();

        // Same navigation rule as exitOrderCreation, applied after analytics, order and order data
        // are cleared.
        if (!orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
                OrderManager.getInstance().setSelectedCrew(null);
                MainActivity.start(this);
            }
        }

        finish();
        // finish() only schedules the close, so resetting the flag still takes effect on this
        // instance.
        isOrderFinishing = false;
    }

    @Override
    public void showMessage(OrderError error) {}

    @Override
    public void onLongPressOnMap(MotionEvent event) {
        if (RoadEventsManager.getInstance().isEnabled()) {
            // The press position in view pixels is turned into an order point for the road event
            // dialog.
            OrderItem item = mapView.getPointAt(event.getX(), event.getY());
            OrderUpdateListener dialog = new OrderUpdateListener();
            dialog.setListener(this);
            dialog.setPoint(item);
            dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    public void refreshArrivalMap() {
        disposeOrderSubscription();
        // The crew panel is shown once; isCrewPanelShown keeps later refreshes from showing it
        // again.
        if (!isCrewPanelShown) {
            showCrewPanel();
        }
        if (orderContentView != null) {
            if (cancelOrderView != null && (cancelOrderView.getDisplayState() == VISIBLE)) {
                showCancelView(false);
            }
            orderContentView.refreshCrewInfo();
        }
        if (mapView != null) {
            // Bottom padding is applied only once the map is ready.
            if (isMapReady()) {
                mapView.setBottomPadding(getMapBottomPadding());
            }
            if (chatView.getDisplayState() == HIDDEN && !orderContentView.isExpanded()) {
                mapTouchLayer.setMapUserInteractionEnabled(true);
                final boolean longPressEnabled = RoadEventsManager.getInstance().isEnabled();
                mapTouchLayer.setLongPressable(longPressEnabled);
                mapView.setMarkersDisplayingType(OrderPanelAnimator.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    @Override
    public void setButtonVisible(boolean visible) {
        tabLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void completeOrder() {
        disposeOrderSubscription();

        if (orderContentView != null) {
            // The content view's state is cleared before payment data is reset and the finish
            // screen opens.
            orderContentView.setOrderState(null);
        }

        disposeSecondarySubscription();
        PaymentManager.getInstance().reset();
        FinishOrderActivity.startReadyToProcess(this);
        finish();
    }

    @Override
    public void setActionButtonText(String text) {
        actionButton.setText(text);
    }

    @Override
    public void setMainContainerDraggingState(boolean isDraggable) {
        mainContainer.setInterceptable(isDraggable);
    }

    public void showKey(View focusedView) {
        showKeyboard(focusedView);
    }

    public void animateViewScale(View view, boolean isVisible) {
        final ViewPropertyAnimator animator = view.animate();
        // Scale 0 hides the view and scale 1 restores it, over 250 ms.
        final float scale = isVisible ? 1.0f : 0.0f;
        animator.scaleX(scale)
                .scaleY(scale)
                .setDuration(250L);
    }

    /**
     * Unlike the other refresh methods, map interaction and long press are turned off here while
     * all markers are shown.
     */
    public void showDepartureWithAvailableCrews() {
        isCrewSearchActive = false;

        disposeOrderSubscription();
        if (mapView != null) {
            final boolean chatDisabled = chatView.getDisplayState() == HIDDEN;
            if (chatDisabled && !orderContentView.isExpanded()) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.showAllMarkers();
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void setupBottomSheet() {
        isExpandPending = true;
        applyWhiteBackground();
        hidePenaltyPanel();
        hideStatusPanelDelayed();
        animationHelper.attach(mainContainer);
        orderContentView.collapseDetails();
        orderContentView.updateHeight();

        // Snap the panel to the top when it takes more than three quarters of the screen
        if (mainContainer.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75)) {
            // With a 2000 px screen the limit is 1500, so a 1600 px panel goes to TOP and a 1500
            // px one to BOTTOM; the int cast drops fractions, so 1999 px gives 1499.
            animationHelper.moveTo(MapTouchMover.Position.TOP);
        } else {
            animationHelper.moveTo(MapTouchMover.Position.BOTTOM);
        }
    }

    @Override
    public void onConfirmShown() {
        // The control bar appears only when neither the cancel nor the chat panel is visible and
        // no funds check is pending.
        if (orderControlView != null
                && cancelOrderView.getDisplayState() != VISIBLE
                && chatView.getDisplayState() != VISIBLE
                && !SelectCrewActivity.fundsCheckPending) {
            showBottomView(R.id.select_crew_activity_bottom_container, orderControlView);
        }

        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        ActiveOrder orderWorkCopy = currentOrder != null ? currentOrder.getWorkCopy() : null;
        if (orderWorkCopy != null && orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        }
    }

    @Override
    public void reloadOrderData() {
        final OrderManager manager = OrderManager.getInstance();
        // An update is sent when there are changes that can be saved, or whenever the chat is
        // displayed.
        if ((manager.hasChanges(ActiveOrder.RequirementType.ALL) && manager.canSaveChanges()) || isChatDisplayed()) {
            chatTransitionPending = true;
            // Read before the update starts, so the result handler learns whether addresses were
            // part of this change.
            final boolean updateAddresses = manager.hasChanges(ActiveOrder.RequirementType.ADDRESSES);
            orderContentView.setLoading(true);
            orderContentView.setOrderUpdatedNow(true);
            prepareOrderUpdate();
            if (isChatDisplayed()) {
                sendAccelerateEvent();
            }
            disposeSearchTask();
            b_2 disposable = manager.updateOrder()
                    .C(f9.a_2.b())
                    .u(i8.a_2.a())
                    .A(
                            result -> handleOrderStateChange(updateAddresses, manager, result),
                            this::handleOrderUpdateError
                    );
            disposables.c(disposable);
        }
    }

    public void handleCrewUnavailable() {
        // Acts only in CREW_UNAVAILABLE; currentOrderState must be non-null here.
        final CrewState orderState = currentOrderState;
        if (!orderState.equals(CrewState.CREW_UNAVAILABLE)) {
            return;
        }

        if (orderContentView != null){
            orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            orderContentView.resetSelection();
            // Tabs, auto-select and the crew list are set up once per search;
            // showDepartureWithAvailableCrews clears the flag.
            if (!isCrewSearchActive) {
                isCrewSearchActive = true;
                isCrewRequestPending = false;
                orderContentView.showCrewTabs();
                orderContentView.setCurrentTabsState(TabsState.NEAREST);
                AppSettings.getInstance().setAutoSelect(false);
                orderContentView.setListItemSelected(false);
                boolean shouldShowMap = true;
                showCrewsOnMap(shouldShowMap);

                if (crewListView != null) {
                    showBottomView(R.id.select_crew_activity_bottom_container, crewListView);
                }
                List<Crew> crews = AppSettings.getInstance().getCrews();
                if (crews != null && !crews.isEmpty()) {
                    // With list mode off the crew list is animated in, with it on the crew panel;
                    // with no crews the panel opens without a completion callback.
                    if (!AppSettings.getInstance().isListMode()) {
                        ZoneTouchInfo touchInfo = createTouchInfo(null);
                        showCrewListAnimated(touchInfo, this::onCrewListShown);
                    } else {
                        ZoneTouchInfo touchInfo = createTouchInfo(null);
                        showCrewPanelAnimated(touchInfo, this::onCrewPanelShown);
                    }
                } else {
                    ZoneTouchInfo touchInfo = createTouchInfo(null);
                    showCrewPanelAnimated(touchInfo, null);
                }
            }
            orderContentView.refresh();
        }
        if (mapView != null) {
            final OrderSlidingPanel.DisplayState chatDisplayState = chatView.getDisplayState();
            final boolean chatDisabled = chatDisplayState == HIDDEN;
            if (chatDisabled && !orderContentView.isExpanded()) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapTouchLayer.setMapUserInteractionEnabled(true);
                boolean longPressEnabled = RoadEventsManager.getInstance().isEnabled();
                mapTouchLayer.setLongPressable(longPressEnabled);
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    /**
     * True only for a current order in "waiting_confirm" or "driver_refused" that is neither empty
     * nor finished.
     */
    @Override
    public boolean isSheetExpanded() {
        final OrderManager orderManager = OrderManager.getInstance();
        final Order currentOrder = orderManager.getCurrentOrder();
        if (currentOrder != null) {
            boolean shouldAccelerate = false;
            final String orderState = currentOrder.getState();
            if (!isOrderEmptyOrFinished() && orderState != null) {
                if (orderState.equals("waiting_confirm")
                        || orderState.equals("driver_refused")) {
                    shouldAccelerate = true;
                }
            }
            return shouldAccelerate;
        } else {
            return false;
        }
    }

    @Override
    public void closeBottomSheet() {
        // An expanded or selecting panel is collapsed first, and the auto search state is shown
        // after the collapse.
        if (orderContentView.getAnimatingState() == OrderPanelState.EXPANDED
                || orderContentView.getAnimatingState() == OrderPanelState.SELECTION) {
            collapseOrderAnimated(this::showAutoSearchState);
        } else {
            showAutoSearchState();
        }
    }

    @Override
    public void onRefreshRequested() {
        dismissActiveDialog();
    }

    public void showCancelState(CrewState orderState) {
        // Requires the cancel panel and the manager's permission to cancel.
        if (cancelOrderView == null || !OrderManager.getInstance().canCancelOrder()) {
            return;
        }

        cancelOrderView.setCancelState(orderState);
        // Heights are taken before the expand animation changes them.
        collapsedHeight = mapContainer.getHeight();
        bottomOffset = mainContainer.getHeight();
        runCancelExpandAnimation(createTouchInfo(null), this::expandAndRefresh);
    }

    @Override
    public void setSelectedCrew(Crew selectedCrew) {
        OrderManager.getInstance().setSelectedCrew(selectedCrew);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void onGeocodeFinished() {
        // The action button is re-enabled when geocoding ends; the pin is lowered only if it is
        // raised.
        pinView.setGeocodeInProgress(false);
        actionButton.setEnabled(true);
        if (pinView.isRaised()) {
            pinView.lower(this::onPinAnimationEnd);
        }
    }

    /**
     * On hiding, edits are discarded unless a refresh is needed or Done was clicked, in which case
     * reloadOrderData saves them. isDoneClicked is cleared on every call, so one click covers one
     * close.
     */
    @Override
    public void showBottomSheet(boolean isSheetVisible, Runnable callback, boolean refreshNeeded) {
        actionButton.setVisibility(isSheetVisible ? View.VISIBLE : View.GONE);
        if (callback != null) {
            // A null callback removes the previous click listener.
            actionButton.setOnClickListener(view -> onActionButtonClick(callback, view));
        } else {
            actionButton.setOnClickListener(null);
        }
        if (!isSheetVisible) {
            if (mapView != null) {
                mapView.refresh();
            }

            if (!refreshNeeded && !isDoneClicked) {
                if (orderContentView != null) {
                    if (!orderContentView.isOrderSaved()) {
                        OrderManager.getInstance().discardChanges();
                        orderContentView.resetFields();
                        orderContentView.refreshViews();
                    }
                    if (mapView != null) {
                        mapView.setUpdatedOrderWorkCopy(orderContentView.getUpdatedOrderWorkCopy());
                        mapView.refresh();
                    }
                    if (pinView != null){
                        pinView.setUpdatedOrderWorkCopy(orderContentView.getUpdatedOrderWorkCopy());
                        pinView.refresh();
                    }
                }
            } else {
                reloadOrderData();
            }
        }
        isDoneClicked = false;
    }

    @Override
    public void onChatClosed() {
        showMainMap();

        if (chatView != null) {
            chatView.updateMessages(OrderManager.getInstance().getChatMessages());
        }
    }

    @Override
    public void sendOrderRequest(OrderControlView.SimpleCallback onSuccess, OrderControlView.ErrorCallback onError) {
        // onSuccess and onError are handed on to invokeControlCallback and notifyErrorCallback,
        // not called here.
        b_2 disposable = OrderRequestManager.getInstance().sendRequest()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(
                        () -> invokeControlCallback(onSuccess),
                        throwable -> notifyErrorCallback(onError, throwable)
                );

        disposables.c(disposable);
    }

    @Override
    public void onEmptyEvent() {}

    @Override
    public void showMainMap() {
        // Both geocoding sources are turned off and the zoom goes back to defaultZoom after the
        // refresh.
        showMapControls(true);
        if (mapView != null) {
            mapTouchLayer.setMapUserInteractionEnabled(false);
            boolean canGeocode = false;
            mapView.setCanGeocodeFromCurrentPosition(canGeocode);
            mapView.setCanGeocodeFromMapPosition(canGeocode);
            mapView.resetPosition();
            boolean shouldCorrect = true;
            mapView.setShouldUseCoordinatesCorrection(shouldCorrect);
            mapView.refresh();
            mapView.setZoom(defaultZoom);
        }
        mapContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        overlayView.setVisibility(View.VISIBLE);

        // The chat is taken out of the map container, the available crews panel is hidden, and the
        // chat crew is cleared.
        if (chatView != null) {
            removeFromContainer(mapContainer, chatView);
            availableCrewsView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        }
        OrderManager.getInstance().setChatCrew(null);
    }

    @Override
    public void onEditCleared() {
        // Both backgrounds become transparent so the map behind shows through again.
        mainContainer.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
    }
}
