package ru.zenrenix.taxophone.view.activities;

import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import address.AddressCallback;
import analytics.Analytics;
import appsettings.AppSettings;
import config.Settings;
import configreader.SettingsReader;
import cost.CostProvider;
import crew.Crew;
import dialer.PhoneDialer;
import settings.SettingsHolder;

import session.OrderSession;

import j8.b_2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import orders.OrderManager;

import roadevents.RoadEventsProvider;
import orderflow.OrderFlowState;
import dialogs.DialogRef;
import dialogs.OrderActionDialog;
import dialogs.OrderCancelDialog;
import dialogs.OrderChangeDialog;
import dialogs.OrderCrewDialog;
import dialogs.OrderEventDialog;
import dialogs.OrderStateDialog;
import dialogs.OrderTimer;
import dialogs.OrderUpdateDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.MapTouchMover;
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

import payment.PaymentManager;

import ordermap.AddressType;
import ordermap.CrewState;
import ordermap.MarkerInfo;
import ordermap.OrderPanelAnimator;
import ordermap.OrderPanelState;
import ordermap.OrderState;

public class SelectCrewActivity extends BaseActivity
        implements CrewListView.OrderCrewsListener,
        OrderContentView.OrderContentListener,
        MapFragmentView.MapFragmentListener,
        MapViewTouchableLayer.TouchListener,
        OrderControlView.Listener,
        OrderSlidingPanel.PanelListener,
        ChatPanelView.ChatPanelListener,
        ChatPanelView.ActionListener,
        OrderCancelDialog.Listener,
        OrderStateDialog.Listener,
        OrderUpdateDialog.Listener,
        OrderEventDialog.Listener,
        OrderChangeDialog.Listener,
        OrderCrewDialog.Listener,
        ChatView.ChatViewListener,
        CrewSelectListener.CrewSelectCallback,
        AddressCallback,
        OrderActionDialog.Callback {

    /**
     * Static so it outlives one activity instance; weak so it does not keep the listener alive.
     */
    private static WeakReference<OrdersHistoryActivity.Callback> ordersHistoryCallback;
    private TabLayout tabLayout;
    private ViewGroup mapTouchTarget;
    private boolean isExpandPending;
    private OrderFlowState orderMode;
    private boolean isCrewChecked;
    private ViewGroup.LayoutParams savedLayoutParams;
    private b_2 geocodeDisposable;
    private b_2 crewListDisposable;
    private boolean isCrewSearchActive;
    private boolean isOrderFinishing;
    private boolean isAccelerationRequested;
    private int bottomPanelHeight;
    private DialogRef orderEditor;
    private boolean isCrewRequestPending;
    private boolean isCrewListUpdateRequested;
    private boolean isMapInteractionPaused;
    private float defaultZoom;
    private CrewState currentOrderState;
    private OrderTimer crewListController;
    private OrderPanelAnimator markersDisplayType;
    private boolean isChatOpened;
    private boolean isInteractionEnabled;
    private ViewGroup bottomContainer;
    private ViewGroup contentContainer;
    private Handler uiHandler;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup mapContainer;
    private boolean isLocationSearchDone;
    private OrderContentView orderContentView;
    private boolean isFirstLayoutDone;
    private CrewListView crewListView;
    private boolean initialLayoutDone;
    private OrderControlView orderControlView;
    private OrderSlidingPanel accelerationView;
    private ChatPanelView cancelOrderView;
    private String pendingOrderId;
    private ChatView chatView;
    private CrewSelectListener availableCrewsView;
    private MapFragmentView mapView;
    private TouchDetector touchDetector;
    private MapViewTouchableLayer mapTouchLayer;
    private boolean isAnimating;
    private View overlayView;
    private MapTouchMover animationHelper;
    private View bottomBarView;
    private Button actionButton;
    private float lastTranslationY;
    private PinView pinView;
    private final j8.a_2 disposables = new j8.a_2();
    private final j8.a_2 orderSubscriptions = new j8.a_2();
    /**
     * True until the first expand callback finishes, whether or not an expand was pending.
     */
    private boolean isFirstResume = true;
    private boolean isBottomOverlayShown = false;
    private boolean isAutoRefreshEnabled = false;
    /**
     * The crew list counts as visible until the listener reports otherwise.
     */
    private boolean isCrewListVisible = true;

    /**
     * A marker selects a crew only when its id is positive and matches an ordered crew. The loop
     * does not stop at a match, so every crew with that id repeats the whole selection sequence.
     */
    @Override
    public void onCrewSelectionChanged(MarkerInfo selection) {
        List<Crew> orderedCrews = AppSettings.getInstance().getOrderedCrews();
        if (orderedCrews != null && !orderedCrews.isEmpty() && selection != null) {
            Integer selectedId = selection.getId();
            if (selectedId != null && selection.getId() > 0) {
                for (Crew crew : orderedCrews) {
                    if (crew != null && crew.getId() == selectedId) {
                        orderContentView.setListItemSelected(true);
                        OrderManager.getInstance().setOrderStop(crew);
                        crewListView.refreshSelection();
                        orderContentView.applyCrewSelection();
                        orderContentView.refresh();
                        mapView.refresh();
                        isOrderFinishing = true;
                        runSelectAnimation(buildOrderAnimationState(null), null);
                        Analytics.getInstance().sendCrewSelectedEvent();
                        sendCrewSelectOnMapEvent();
                    }
                }
            }
        }
        // Only a marker with id -105 opens the road event dialog, and only when events exist and
        // the feature is enabled. This check runs even when a crew matched above.
        if (!RoadEventsProvider.getInstance().getRoadEvents().isEmpty() && selection != null
                && selection.getId() != null && selection.getId() == -105
                && RoadEventsProvider.getInstance().isRoadEventsEnabled()) {
            showRoadEventDialog(selection);
        }
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * No payment is sent when payments are disabled, the address is empty, there is no current
     * order or no payment id exists for it.
     */
    @Override
    public void onAddressEntered(String address) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getConfig().isEnabled()) {
            return;
        }
        if (address == null || TextUtils.isEmpty(address)) {
            return;
        }
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder == null) {
            return;
        }
        String tariffId = paymentManager.getPaymentId(currentOrder.getId());
        if (tariffId == null || TextUtils.isEmpty(tariffId)) {
            return;
        }
        b_2 paymentDisposable = paymentManager.sendPayment(tariffId, address)
                .C(f9.a_2.b())
                .u(i8.a_2.a())
                .A(paymentInfo -> onPaymentDataSent(paymentInfo), this::onPaymentError);
        orderSubscriptions.c(paymentDisposable);
    }

    @Override
    public void onClientComing() {
        b_2 notifyDisposable = OrderManager.getInstance().saveOrderRemote()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(() -> onOrderSaved(), SelectCrewActivity::logPaymentError);
        disposables.c(notifyDisposable);
    }

    @Override
    public void setCrewListVisible(boolean visible) {
        isCrewListVisible = visible;
    }

    /**
     * The update flag is set first. In STATUS or MAXIMIZED the list is checked directly; in any
     * other state the transition animation runs before the hide handler.
     */
    @Override
    public void onCrewListChanged() {
        isCrewListUpdateRequested = true;
        if (orderContentView.getAnimatingState() != OrderPanelState.STATUS &&
                orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED) {
            animateCrewListTransition(buildOrderAnimationState(null), () -> onCrewListHidden());
        } else {
            checkCrewAvailability();
        }
    }

    /**
     * Without a pending expand request the call only clears isFirstResume, so a stray callback
     * does nothing else.
     */
    @Override
    public void onExpandFinished() {
        if (!isExpandPending) {
            isFirstResume = false;
            return;
        }
        isExpandPending = false;
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(OrderPanelState.EXPANDED);
            int contentHeight = computeBottomSheetHeight();
            AnimationUtils.animateHeight(mainContainer, contentHeight);
            // When the order cannot be cancelled and chat is allowed, the status is shown instead
            // of the editor, and no edit-open event is sent.
            if (!OrderManager.getInstance().isCancelable() && isChatAllowed()) {
                orderContentView.showStatus();
            } else {
                boolean atBottom = animationHelper.getSide() == MapTouchMover.Side.BOTTOM;
                if (atBottom) {
                    orderContentView.scrollToBottom();
                }
                orderContentView.onPanelExpanded(atBottom);
                sendOrderEditOpenEvent();
            }
        }
        if (crewListView != null) {
            crewListView.setPanelHidden(false);
        }
        // Only one side panel fades in: the acceleration panel wins when both are visible.
        if (accelerationView != null &&
                accelerationView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            accelerationView.animate().alpha(1.0f).setDuration(150L).start();
        } else if (cancelOrderView != null &&
                cancelOrderView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            cancelOrderView.animate().alpha(1.0f).setDuration(150L).start();
        }
        if (overlayView != null) {
            overlayView.animate().alpha(1.0f).setDuration(150L).start();
        }
        isFirstResume = false;
    }

    /**
     * A requested callback with an assigned crew reloads the order instead of dialling. Otherwise
     * the driver or dispatcher is called according to the view's mode, and with no mode nothing is
     * dialled.
     */
    @Override
    public void onDriverCall() {
        Crew assignedCrew = OrderManager.getInstance().getSelectedCrew();
        if (orderControlView.isCallbackRequested() && assignedCrew != null) {
            subscribeOrderLoading();
        } else if (orderControlView.isDriverCallMode()) {
            String driverPhone = getCrewPhoneNumber();
            PhoneDialer.call(this, driverPhone);
        } else if (orderControlView.isDispatcherCallMode()) {
            Settings appSettings = SettingsHolder.getInstance().getSettings();
            String vehiclePhone = SettingsReader.getInstance().getDispatcherPhone(appSettings);
            PhoneDialer.call(this, vehiclePhone);
        }
        // The callback request is cleared and a retry scheduled even when no crew was assigned and
        // nothing was loaded.
        if (orderControlView.isCallbackRequested()) {
            orderControlView.clearCallbackRequest();
            scheduleRetry();
        }
        // State "new" sends the on-call event, any other state the driver-call event; with no
        // order or no state no event is sent.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String state = order.getState();
            if (state != null) {
                if ("new".equals(state)) {
                    sendOnCallEvent();
                } else {
                    sendDriverCallEvent();
                }
            }
        }
    }

    /**
     * In driver-location mode the map is only redrawn; in any other mode updating stops and a
     * fresh location is requested.
     */
    @Override
    public void applyDriverLocationMode() {
        if (availableCrewsView.getWorkMode() == CrewSelectListener.WorkMode.DRIVER_LOCATION) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.DRIVER_LOCATION);
                mapView.refresh();
            }
        } else {
            availableCrewsView.setUpdating(false);
            requestLocation(location -> onLocationUpdated(location), true);
        }
    }

    @Override
    public void onOverlayHidden() {

    }

    @Override
    public void onOverlayShown() {

    }

    public void applyWhiteBackground() {
        mainContainer.setBackgroundColor(ContextCompat
                .getColor(this, ru.zenrenix.taxophone.R.color.white));
        orderContentView.setBackgroundColor(ContextCompat
                .getColor(this, ru.zenrenix.taxophone.R.color.white));
    }

    @Override
    public void onChatDismissed() {

    }

    @Override
    public void loadPriceEstimate() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            b_2 disposable = CostProvider.getInstance()
                    .loadOrderCost(currentOrder.getId())
                    .C(f9.a_2.b())
                    .u(i8.a_2.a())
                    .A(price -> applyPriceUpdate(price), e -> handleOrderLoadError(e));
            disposables.c(disposable);
        }
    }

    /**
     * The container intercepts touches when either flag is true and only passes them through when
     * both are false.
     */
    @Override
    public void setSheetState(boolean showSheet, boolean hideOverlay) {
        isBottomOverlayShown = showSheet;
        isAutoRefreshEnabled = hideOverlay;
        mainContainer.setInterceptable(hideOverlay || showSheet);
    }

    @Override
    public void onBackToMain() {

    }

    /**
     * orderMode must be set before this runs; a null value throws. A mode other than the three
     * listed leaves the activity open, but the finishing flag is still cleared.
     */
    @Override
    public void onCancelOrder() {
        runAndClearPrimaryCallback();
        OrderSession.getInstance().stop();
        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setOrderStop(null);
            MainActivity.start(this);
            finish();
        } else if (orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }
        isOrderFinishing = false;
    }

    @Override
    public void onPhoneCall() {
        Settings appSettings = SettingsHolder.getInstance().getSettings();
        String dispatcherPhone = SettingsReader.getInstance().getDispatcherPhone(appSettings);
        if (dispatcherPhone != null) {
            PhoneDialer.call(this, dispatcherPhone);
        }
    }

    @Override
    public void onOrderCardShown() {
        applyWhiteBackground();
        animationHelper.animateCardShowing(buildOrderAnimationState(null), () -> resetDetailPanelState());
    }


    /**
     * Mode 3 is WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN; it sets the keyboard's
     * visibility state only and gives no adjust flag, so the window keeps its default resize
     * behaviour.
     */
    public void setSoftInputAdjustPan() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(3);
        }
    }

    @Override
    public void disableActionButton() {
        actionButton.setEnabled(false);
    }

    /**
     * The restore flag is read before the session stops and written back just before finishing, so
     * whatever the intervening calls do to it, the value seen on entry survives. This path always
     * finishes, whatever the mode.
     */
    @Override
    public void onFinishFlow() {
        runAndClearPrimaryCallback();
        boolean restoreEnabled = PaymentManager.getInstance().isRestoreEnabled();
        OrderSession.getInstance().stop();
        saveLastOrderId();
        if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setOrderStop(null);
            MainActivity.start(this);
        }
        PaymentManager.getInstance().setRestoreEnabled(restoreEnabled);
        finish();
    }

    public void loadCrewsForOrder() {
        disableSecondaryButton();

        b_2 disposable = createGpayTransaction()
                .l(transaction -> requestGpayTransaction(transaction))
                .e(500L, TimeUnit.MILLISECONDS)
                .u(i8.a_2.a())
                .C(f9.a_2.b())
                .h(orderData -> handleOrderCreatingResponse(orderData))
                .u(i8.a_2.a())
                .l(orderData -> createOrderRequest(orderData))
                .C(f9.a_2.b())
                .u(i8.a_2.a())
                .A(response -> onOrderLoaded(response), error -> onOrderError(error));
        disposables.c(disposable);
    }

    @Override
    public void onResumeOrderFlow() {
        resetDisplayState();
        subscribeCrewUpdates();
    }

    @Override
    public void onOrderClosed() {
        animateCrewSelection(buildOrderAnimationState(null), () -> hideOrderScreen());
    }

    /**
     * The crew-at-place event is sent only while the chat is not visible.
     */
    @Override
    protected void onInternetLost() {
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        if (!isChatVisible()) {
            sendCrewAtPlaceEvent();
        }
        disposeSecondarySubscription();
    }

    /**
     * The pending flag is set and the checked flag cleared before the request, so a result from an
     * earlier check does not count as done.
     */
    public void startCrewSearch() {
        isCrewRequestPending = true;
        isCrewChecked = false;

        b_2 disposable = OrderManager.getInstance().getOrderChatStatus()
                .C(f9.a_2.b())
                .u(i8.a_2.a())
                .e(2000L, TimeUnit.MILLISECONDS)
                .A(sessionHash -> onCrewAvailabilityResult(sessionHash), error -> onLoadError(error));
        disposables.c(disposable);
    }

    public void showAutoSearchState() {
        AppSettings appSettings = AppSettings.getInstance();
        if (mapView != null) {
            // While the chat panel is visible or a suggestion is pending, the map is left as is
            // and the requested mode is only stored in markersDisplayType. If mapView is null
            // nothing is stored.
            if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.HIDDEN
                    && !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.RIPPLE_ANIMATION);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                if (isAllPanelsHidden()) {
                    int bottomPadding = getContentHeight();
                    mapView.setBottomPadding(bottomPadding);
                }
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.RIPPLE_ANIMATION;
            }
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            orderContentView.refresh();
        }
        // The location button is enabled only when the panel is not collapsed, no search or edit
        // is open, neither side panel is visible, and auto-search is not limited to the map.
        if (orderContentView != null &&
                orderContentView.getAnimatingState() != OrderPanelState.COLLAPSED &&
                !orderContentView.isSearchExpanded() &&
                !orderContentView.isEditing() &&
                accelerationView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE &&
                cancelOrderView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE &&
                (!appSettings.isAutoSearchEnabled() || !appSettings.isAutoSearchMapOnly())) {
            setLocationButtonEnabled();
        }
    }

    /**
     * Mode 32 (0x20) is SOFT_INPUT_ADJUST_PAN: the window pans to keep the focused field visible
     * instead of resizing.
     */
    @Override
    public void setSoftInputAdjustResize() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(32);
        }
    }

    @Override
    public void onTrackShown() {
        showTrackPanel(buildOrderAnimationState(null), null);
    }

    /**
     * The pending flag is set before the request chain, so it is already true when the chain's
     * handlers run.
     */
    public void loadOrderCrewsWithCallbacks() {
        isCrewRequestPending = true;
        disableSecondaryButton();

        b_2 disposable = createGpayTransaction()
                .l(transaction -> loadPaymentSingle(transaction))
                .e(500L, TimeUnit.MILLISECONDS)
                .u(i8.a_2.a())
                .h(orderData -> handleOrderResponse(orderData))
                .C(f9.a_2.b())
                .l(orderData -> requestOrderCreation(orderData))
                .u(i8.a_2.a())
                .A(response -> onPaymentChecked(response), error -> handlePaymentError(error));
        disposables.c(disposable);
    }

    /**
     * Only the restoring path runs and clears the primary callback; the other modes finish without
     * it.
     */
    public void finishOrderCreation() {
        saveLastOrderId();
        Analytics.getInstance().sendOrderCompletedEvent();
        OrderManager.clearCurrentOrder();
        OrderManager.clearOrderWorkCopy();
        OrderSession.getInstance().stop();
        PaymentManager.getInstance().setRestoreEnabled(true);

        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setOrderStop(null);
            runAndClearPrimaryCallback();
            MainActivity.start(this);
            finish();
        } else if (orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }

        isOrderFinishing = false;
    }

    /**
     * Every event is forwarded to the touch target first; only down and up get extra handling
     * here. getAction() carries the pointer index, so a second finger's down or up matches neither
     * branch.
     */
    @Override
    public void onMapTouch(MotionEvent event) {
        mapTouchTarget.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isLocationSearchDone = true;
            if (availableCrewsView != null && chatView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
                availableCrewsView.setFinishButtonEnabled(false);
            }
            if (geocodeDisposable != null && !geocodeDisposable.k()) {
                geocodeDisposable.e();
            }
            mapView.setUserInteracted(true);
            if (orderContentView != null && orderContentView.isAddressPickMode() && mapView != null) {
                mapView.setCanGeocodeFromMapPosition(true);
                // The pin is lifted once per gesture; a repeated down on an already lifted pin
                // leaves it and its geocode flag unchanged.
                if (pinView != null && !pinView.isPinLifted()) {
                    pinView.setGeocodeInProgress(true);
                    pinView.setPinLifted(true);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            isLocationSearchDone = false;
            scheduleCrewTimeout();
        }
    }

    /**
     * new Handler() binds to the looper of the calling thread, so the disposal runs on that thread
     * 2000 ms later, after the pin and chat have been reset.
     */
    @Override
    protected void onInternetRestored() {
        new Handler().postDelayed(() -> disposeOrderSubscription(), 2000L);
        resetPinGeocode();
        if (chatView != null) {
            chatView.setInternetAvailable(true);
            chatView.reloadMessages();
        }
    }

    /**
     * The order status timer is cancelled before the map switches to the ordered crew. Long press
     * follows the road events setting, and the ordered crew is not shown while the panel is in
     * SELECTION.
     */
    public void showCrewsAndDeparture() {
        cancelOrderStatusTimer();
        if (mapView != null) {
            if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.HIDDEN
                    && !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapTouchLayer.setMapUserInteractionEnabled(true);
                mapTouchLayer.setLongPressable(RoadEventsProvider.getInstance().isRoadEventsEnabled());
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        if (orderContentView != null) {
            orderContentView.refresh();
            if (orderContentView.getAnimatingState() != OrderPanelState.SELECTION) {
                orderContentView.showOrderedCrew();
            }
        }
    }

    @Override
    public void startOrderEdit(AddressType addressType, ActiveOrder order, Runnable callback) {
        if (mapView != null) {
            // The current display type is saved before switching to ORDER_EDIT so the earlier mode
            // is kept.
            markersDisplayType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(order);
            mapView.setMarkersDisplayingType(OrderPanelAnimator.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(addressType);
            mapView.refresh();
        }
        if (mapTouchLayer != null) {
            mapTouchLayer.setMapUserInteractionEnabled(true);
            mapTouchLayer.setLongPressable(true);
        }
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(order);
            updatePinPoint(addressType, order);
            pinView.refresh();
        }

        animationHelper.animateOrderEditing(buildOrderAnimationState(null), wrapInCallback(callback));
    }

    @Override
    public boolean handleError(Throwable error) {
        return processError(error);
    }

    /**
     * The order state is cleared and the transaction dropped before the finish screen opens, so
     * this activity leaves no order state behind.
     */
    public void cancelOrderAndFinish() {
        cancelOrderStatusTimer();
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        runAndClearPrimaryCallback();
        PaymentManager.getInstance().clearTransaction();
        FinishOrderActivity.start(this);
        finish();
    }

    /**
     * This mode turns off map interaction and long press, like auto-search.
     */
    public void showDepartureWithCrews() {
        if (mapView != null) {
            if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.HIDDEN
                    && !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    public void returnToMainActivity() {
        runAndClearPrimaryCallback();
        OrderManager.getInstance().setOrderStop(null);
        MainActivity.start(this);
        finish();
    }

    /**
     * The primary callback runs after finish() was requested, in every mode, including one that
     * did not finish.
     */
    public void finishOrderFlow() {
        OrderManager.clearCurrentOrder();
        OrderManager.clearOrderWorkCopy();
        saveLastOrderId();
        OrderSession.getInstance().stop();
        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)
                || orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setOrderStop(null);
            MainActivity.start(this);
            finish();
        }
        runAndClearPrimaryCallback();
        isOrderFinishing = false;
    }

    /**
     * The overlay is shown again only if the content view did not hide it. The chat is marked
     * hidden before the hiding animation starts.
     */
    @Override
    public void onMapRestored() {
        if (!orderContentView.isOverlayHidden()) {
            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
            }
        }
        if (mapContainer != null) {
            mapContainer.setLayoutParams(savedLayoutParams);
            mapContainer.requestLayout();
        }
        if (chatView != null) {
            chatView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        }
        animateChatHiding(buildOrderAnimationState(null), () -> restoreMainLayout());
        // Crews and the bottom bar come back only when chat may be used for the order.
        if (OrderManager.getInstance().canUseChat()) {
            setCrewsVisible(true);
            setBottomBarVisible(true);
        }
    }

    public void moveMapToCurrentPosition() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        requestLocation(location -> updateMapLocation(location), true);
    }

    public void enableSubmitView() {
        bottomBarView.setEnabled(true);
    }

    /**
     * Only CHAT and DRIVER_LOCATION set a title and work mode; any other mode still swaps the
     * content and shows the panel.
     */
    @Override
    public void onDisplayModeChanged(OrderPanelAnimator displayMode) {
        updateOverlayVisibility(false);
        if (mapView != null) {
            mapTouchLayer.setMapUserInteractionEnabled(true);
            mapView.setShouldUseCoordinatesCorrection(false);
            mapView.setMarkersDisplayingType(displayMode);
            mapView.setMapVisible(false);
            mapView.refresh();
            // The zoom is captured after the refresh and before resetCamera, so it holds the level
            // the user had, not the reset one.
            defaultZoom = mapView.getCurrentZoom();
            mapView.resetCamera();
            mapView.clearMarkers();
            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setCanGeocodeFromMapPosition(true);
        }
        mapTouchLayer.setMapUserInteractionEnabled(true);
        overlayView.setVisibility(View.GONE);
        if (availableCrewsView != null) {
            if (displayMode == OrderPanelAnimator.CHAT) {
                availableCrewsView.setTopBarTitle(ru.zenrenix.taxophone.R.string.chat_msg_map_header);
                availableCrewsView.setWorkMode(CrewSelectListener.WorkMode.CHAT);
                availableCrewsView.refresh();
            } else if (displayMode == OrderPanelAnimator.DRIVER_LOCATION) {
                availableCrewsView.setTopBarTitle(ru.zenrenix.taxophone.R.string.chat_msg_driver_coords_header);
                availableCrewsView.setWorkMode(CrewSelectListener.WorkMode.DRIVER_LOCATION);
                availableCrewsView.refresh();
            }
            replaceContent(mapContainer, availableCrewsView);
            mapContainer.setBackground(null);
            availableCrewsView.setDisplayState(OrderSlidingPanel.DisplayState.VISIBLE);
        }
    }

    public void requestCrewsUpdate() {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }

}
