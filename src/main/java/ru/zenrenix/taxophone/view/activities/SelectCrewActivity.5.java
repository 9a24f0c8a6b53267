package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import touch.ZoneTouchInfo;

import g8.f_2;

import j8.b_2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;

import orders.OrderManager;

import sharing.LocationShareManager;
import dialogs.DialogRef;
import dialogs.OrderActionListener;
import dialogs.OrderCancelListener;
import dialogs.OrderChangeListener;
import dialogs.OrderCrewListener;
import dialogs.OrderEventListener;
import dialogs.OrderStateListener;
import dialogs.OrderUpdateListener;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.CardAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MapTouchMover;
import ru.zenrenix.taxophone.utils.animation_utils.ViewFadeAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.view.view.OrderSlidingPanel;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.MapFragmentView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewSelectListener;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

import maps.MapViewFactory;

import orderstate.CrewState;
import orderstate.OrderPanelAnimator;
import orderstate.OrderPanelState;
import orderstate.OrderScreenState;

import analytics.Analytics;
import animation.AnimationStep;
import animation.CrewPanelMarkers;
import auth.AuthManager;
import callbacks.ScreenCallback;
import crews.Crew;
import errors.ErrorHandlers;
import flow.OrderFlowState;
import formatting.DateFormatter;
import screens.ScreenNames;
import settings.AppSettings;

/**
 * Screen for choosing a crew and following an order on the map. orderMode, picked in
 * chooseOrderMode, decides which panels setupOrderView and setupBottomView attach.
 */
public class SelectCrewActivity extends BaseActivity implements
        CrewListView.OrderCrewsListener,
        OrderContentView.OrderContentListener,
        MapFragmentView.MapListener,
        MapViewTouchableLayer.TouchListener,
        OrderControlView.Listener,
        OrderSlidingPanel.AccelerationCompletedListener,
        ChatPanelView.ViewCloseListener,
        ChatPanelView.Listener,
        OrderCancelListener.Listener,
        OrderStateListener.Listener,
        OrderUpdateListener.Listener,
        OrderEventListener.Listener,
        OrderChangeListener.Listener,
        OrderCrewListener.Listener,
        ChatView.ChatListener,
        CrewSelectListener.Listener,
        ScreenCallback,
        OrderActionListener.Listener
{
    private static boolean startSelectCrewOnly;
    private static WeakReference<OrdersHistoryActivity.OnFinishCallback> historyActivityRef;
    private static WeakReference<OrdersHistoryActivity.OnFinishCallback> historyActivityRefSecond;

    private View bottomOverlayView;
    private ViewGroup contentContainer;
    private OrderFlowState orderMode;
    private b_2 crewDisposable;
    private b_2 orderDisposable;
    private boolean isMapReady;
    private b_2 crewListDisposable;
    private boolean isOrderRestored;
    private boolean isDoneClicked;
    private DialogRef orderEditor;
    private CrewState currentOrderState;
    private CrewState previousOrderState;
    private OrderPanelAnimator markersDisplayType;
    private boolean isLayoutReady;
    private ViewGroup contentContainer2;
    private ViewGroup bottomContainer;
    private Handler handler;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup mapContainer;
    private OrderContentView orderContentView;
    private boolean isClosing;
    private CrewListView crewListView;
    private OrderControlView orderControlView;
    private OrderSlidingPanel accelerationView;
    private ChatPanelView cancelOrderView;
    private String pendingOrderId;
    private ChatView chatView;
    private CrewSelectListener availableCrewsView;
    private MapFragmentView mapView;
    private MapViewTouchableLayer mapTouchLayer;
    private View overlayView;
    private MapTouchMover animationHelper;
    private View ordersButton;
    private ComplexAnimatorController complexAnimator;
    private TextView crewCountText;
    private CrewPanelMarkers animationQueue;
    private Button actionButton;
    private PinView pinView;
    private final j8.a_2 disposables = new j8.a_2();
    private boolean isOrderScreenVisible = false;

    /**
     * The hide queue hides the overlay. The accelerate-collapse queue then shows the order panels
     * and hides the status view.
     */
    private void animateCrewListTransition(ZoneTouchInfo touchInfo, final CardAnimator.OrderCardState sourceState) {
        Queue<AnimationStep> first = complexAnimator.buildHideQueue(touchInfo, false, this::hideOverlayView);
        Queue<AnimationStep> second = complexAnimator.buildQueue(
                touchInfo,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                this::showOrderPanels,
                this::hideStatusView
        );
        animationQueue.play(second, first, sourceState);
    }

    private void hideBottomViews() {
        mapContainer.setVisibility(View.GONE);
        mainContainer.setVisibility(View.GONE);
        contentContainer.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);
    }

    // Intentionally empty.
    private static void noOpAction() throws Exception {
    }

    /**
     * Progress is hidden before the error is handled, so it is gone even if handling shows
     * something else.
     */
    private void handleLoadingError(Throwable throwable) {
        hideProgress();
        ErrorHandlers.getInstance().handle(throwable);
    }

    /**
     * Does nothing once the panel is already maximized. While the panel is moving or being
     * dragged, no hide steps are queued and the upper header is not shown, so only the chat
     * expansion runs.
     */
    private void animateChatExpand(final ZoneTouchInfo touchInfo, final CardAnimator.OrderCardState sourceState) {

        if (orderContentView.getAnimatingState() == OrderPanelState.MAXIMIZED) {
            return;
        }

        Queue<AnimationStep> first;
        if (orderContentView.isInTransition() || orderContentView.isDragging()) {
            first = complexAnimator.emptyQueue();
        } else {
            showUpperHeader();
            first = complexAnimator.buildHideQueue(touchInfo, true, null);
        }

        Queue<AnimationStep> second = complexAnimator.buildQueue(
                touchInfo,
                ComplexAnimatorController.Animation.CHAT_EXPAND,
                this::showChatLayout,
                this::hideAllPanels
        );
        animationQueue.play(second, first, sourceState);
    }

    private void sendStatusMovingToSourceEvent() {
        Analytics.getInstance().logEvent("on_status_moving_to_source_address", new Bundle());
    }

    /**
     * The dialog object is created once and reused. It is shown only when neither showing nor
     * added, so repeated calls do not stack a second fragment.
     */
    private void showAddressDialog(final CrewState state) {
        if (orderEditor == null) {
            orderEditor = new DialogRef();
            orderEditor.setOnConfirmAction(() -> onCrewStateChanged(state));
        }

        if (!orderEditor.isShowing() && !orderEditor.isAdded()) {
            orderEditor.show(getSupportFragmentManager(), null, this);
        }
    }

    /**
     * With the map container gone there is nothing to collapse. Otherwise only the collapse steps
     * run, with no hide steps.
     */
    private void animateCollapseBottomBlock(final ZoneTouchInfo touchInfo, final CardAnimator.OrderCardState sourceState) {
        if (mapContainer.getVisibility() == View.GONE) {
            return;
        }

        Queue<AnimationStep> first = complexAnimator.emptyQueue();
        Queue<AnimationStep> second = complexAnimator.buildQueue(touchInfo, ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK);
        animationQueue.play(second, first, sourceState);
    }

    private void initAccelerationView() {
        accelerationView = new OrderSlidingPanel(this);
        accelerationView.setAccelerationCompletedListener(this);
    }

    /**
     * Only applies in address-update mode with an address set.
     */
    private void clearAddressForUpdatingOrder() {
        if (pinView.isAddressUpdateMode() && pinView.getAddressForUpdatingOrder() != null) {
            pinView.applyAddress(null);
        }
    }

    private void setAwaitingDepartureState() {
        this.applyCrewState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        refreshOrderStatus();

    }

    /**
     * Only a real change between two known states counts. With either state null this returns
     * false. A move to NEW from AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS, RESTORE_EXISTING_ORDER
     * or CREW_ARRIVED_TO_DEPARTURE_ADDRESS is also not a change.
     */
    private boolean isStateChanged() {
        if (this.previousOrderState != null && currentOrderState != null) {
            if ((this.previousOrderState == CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS || this.previousOrderState == CrewState.RESTORE_EXISTING_ORDER)
                    && currentOrderState == CrewState.NEW) {
                return false;
            }
        }
        if (this.previousOrderState != null && currentOrderState != null) {
            if (this.previousOrderState == CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS && this.currentOrderState == CrewState.NEW) {
                return false;
            }
        }

        if (this.previousOrderState != null && this.currentOrderState != null) {
            return !this.previousOrderState.equals(this.currentOrderState);
        }

        return false;
    }

    /**
     * Logs only when there is a non-empty pendingOrderId. The event is flushed right away instead
     * of waiting for batching.
     */
    private void sendOrderCancelEvent() {
        if (pendingOrderId != null && !pendingOrderId.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("order_state", pendingOrderId);
            Analytics.getInstance().logEvent("on_order_cancel", bundle);
            Analytics.getInstance().flush();
        }
    }

    /**
     * The flag and callback are passed through static fields, not Intent extras. The weak
     * reference does not keep the callback's owner alive. historyActivityRefSecond keeps whatever
     * value an earlier start left there.
     */
    public static void startFromHistory(Context packageContext, OrdersHistoryActivity.OnFinishCallback callback) {
        Intent intent = new Intent(packageContext, SelectCrewActivity.class);
        startSelectCrewOnly = false;

        historyActivityRef = new WeakReference<>(callback);
        packageContext.startActivity(intent);
    }

    /**
     * As in animateChatExpand, a moving or dragged panel gets an empty hide queue, so
     * showPanelsAfterHide does not run in that case.
     */
    private void animateCrewSelection(final ZoneTouchInfo touchInfo, final CardAnimator.OrderCardState sourceState) {
        Queue<AnimationStep> first;
        if (orderContentView.isInTransition() || orderContentView.isDragging()) {
            first = complexAnimator.emptyQueue();
        } else {
            first = complexAnimator.buildHideQueue(touchInfo, false, this::showPanelsAfterHide);
        }
        Queue<AnimationStep> second = complexAnimator.buildQueue(
                touchInfo,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                this::onCrewSelectionCollapsed,
                this::hideCallOverlay
        );
        animationQueue.play(second, first, sourceState);
    }

    /**
     * Order of checks matters. A live order always wins and the ready-to-submit flag is left
     * alone. Manual crew choice also leaves the flag alone. Auto search clears the flag, so the
     * same submission is not picked up twice. If no branch matches, orderMode keeps its earlier
     * value.
     */
    private void chooseOrderMode() {
        OrderManager orderManager = OrderManager.getInstance();
        AppSettings appSettings = AppSettings.getInstance();

        if (orderManager.hasLiveOrder()) {
            orderMode = OrderFlowState.RESTORING_EXISTING_ORDER;
            return;
        }

        if (orderManager.getOrderForm().isCrewSelectionAvailable()) {
            if (appSettings.isCrewSelectionEnabled() && appSettings.isManualCrewChoiceAllowed()) {
                orderMode = OrderFlowState.CREATING_NEW_ORDER;
            } else if (orderManager.isReadyToSubmit()) {
                orderManager.setReadyToSubmit(false);
                orderMode = OrderFlowState.CREATING_AUTO_SEARCH_ORDER;
            }
        } else if (orderManager.isReadyToSubmit()) {
            orderManager.setReadyToSubmit(false);
            orderMode = OrderFlowState.CREATING_AUTO_SEARCH_ORDER;
        }
    }

    /**
     * The flag is set after the callback, and it is set even when the callback is null.
     */
    private void onDoneClicked(Runnable callback, View view) {
        if (callback != null) {
            callback.run();
        }
        isDoneClicked = true;
    }

    private void refreshOrderViews() throws Exception {
        disposeSecondarySubscription();
        removeCurrentOrder();
        resetOrderFlow();
    }

    private boolean hasPendingOrder() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        return (currentOrder != null &&
                (orderDisposable == null || orderDisposable.k()));
    }

    private void sendOrderEditOpenEvent() {
        Analytics.getInstance().logEvent("on_order_edit_open", new Bundle());
    }

    public static void startWithHistory(Context packageContext, OrdersHistoryActivity.OnFinishCallback cbk1, OrdersHistoryActivity.OnFinishCallback cbk2) {
        Intent intent = new Intent(packageContext, SelectCrewActivity.class);
        startSelectCrewOnly = false;

        historyActivityRef = new WeakReference<>(cbk1);
        historyActivityRefSecond = new WeakReference<>(cbk2);

        packageContext.startActivity(intent);
    }

    /**
     * Nothing happens without a content view or when it is already collapsed. The action button is
     * hidden and map gestures are disabled before the animation starts. secondState is handed on
     * only through the final callback.
     */
    private void collapseOrderAnimated(final CardAnimator.OrderCardState secondState) {
        if (orderContentView == null ||
                orderContentView.getAnimatingState() == OrderPanelState.COLLAPSED) {
            return;
        }

        actionButton.setVisibility(View.GONE);
        mapTouchLayer.setMapUserInteractionEnabled(false);

        Queue first = complexAnimator.buildHideQueue(
                getZoneTouchInfo(null),
                false,
                SelectCrewActivity.this::hideBannerView
        );

        Queue second = complexAnimator.buildQueue(
                getZoneTouchInfo(null),
                ComplexAnimatorController.Animation.COLLAPSE
        );

        animationQueue.play(second, first, () -> runCallbackAfterReset(secondState));
    }

    /**
     * The layout listener is added before complexAnimator is assigned. That works because it only
     * runs on a later layout pass, when the field is already set. It removes itself first, so the
     * root view is set only once.
     */
    private void initControllers() {
        final ViewTreeObserver observer = contentContainer2.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentContainer2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                complexAnimator.setRootView(contentContainer2);
            }
        });

        complexAnimator = new ComplexAnimatorController();
        animationQueue = new CrewPanelMarkers();
        animationHelper = new MapTouchMover();
    }

    /**
     * If the map block was hidden, it is brought back and the main container resized before the
     * pin fades in. The fade's end clears any pending update address.
     */
    private void showDoneButton(final Runnable runnable) {
        actionButton.setVisibility(View.VISIBLE);

        if (mapContainer.getVisibility() == View.GONE) {
            animateBottomIn();
            adjustMainContainerHeight();
        }

        ViewFadeAnimator.fade(pinView, true, this::clearAddressForUpdatingOrder);
        ViewFadeAnimator.fade(bottomOverlayView, true, null);

        if (mapView != null) {
            mapView.showDefaultMarkers();
        }

        actionButton.setOnClickListener(view -> onDoneClicked(runnable, view));
    }

    /**
     * The error is always reported. The toast appears only while the activity is active.
     */
    private void handleFinishOrderError(Throwable throwable) throws Exception {
        ErrorHandlers.getInstance().handle(throwable);
        if (isActive()) {
            Toast.makeText(this, R.string.finish_order_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A current order with no payment counts as unpaid. No order means false.
     */
    private boolean isOrderUnpaid() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        return currentOrder != null && currentOrder.getPayment() == null;
    }

    private void sendPenaltyDialogShowEvent() {
        Analytics.getInstance().logEvent("on_penalty_dialog_show", new Bundle());
    }

    /**
     * Sets the static flag to true. Both history starters set it back to false.
     */
    public static void startSelectCrew(Context packageContext) {
        Intent intent = new Intent(packageContext, SelectCrewActivity.class);
        startSelectCrewOnly = true;
        packageContext.startActivity(intent);
    }

    /**
     * With an existing order, editing needs both settings off and no crew code: the crew is null
     * or its code is empty. Without an order, the separate new-order block must also be off.
     */
    private boolean canEditOrder() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        if (currentOrder != null) {
            Crew crew = currentOrder.getCrew();
            boolean orderEditingBlocked = AppSettings.getInstance().isOrderEditingBlocked();
            boolean orderEditingHidden = AppSettings.getInstance().isOrderEditingHidden();

            return !orderEditingBlocked
                    && !orderEditingHidden
                    && (crew == null || TextUtils.isEmpty(crew.getCode()));
        }

        boolean orderEditingBlocked = AppSettings.getInstance().isOrderEditingBlocked();
        boolean orderEditingHidden = AppSettings.getInstance().isOrderEditingHidden();
        boolean newOrderEditingBlocked = AppSettings.getInstance().isNewOrderEditingBlocked();
        return !orderEditingBlocked
                && !orderEditingHidden
                && !newOrderEditingBlocked;
    }

    private void initChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    private void onCrewDoneClicked(Runnable runnable, View view) {
        if (runnable != null) {
            runnable.run();
        }
        isDoneClicked = true;
    }

    private void refreshOrderContent() {
        orderContentView.refresh();
    }

    private boolean hasOrderRoute() {
        OrderForm orderForm = OrderManager.getInstance().getOrderForm();
        return orderForm != null && orderForm.getRoute() != null;
    }

    private void openOrderEditor() {
        Analytics.getInstance().logScreen(this, ScreenNames.SELECT_CREW, getClass(), new Bundle());
    }

    /**
     * Subscribes at most once while crewDisposable is held. The source depends on settings. With
     * crew selection and no pending new order, an existing order uses its crews and no order uses
     * available crews. Otherwise nearby crews are used, unless crews are hidden. With no source,
     * crewDisposable stays null and a later call can try again.
     */
    private void subscribeOrderCrew() {
        if (crewDisposable != null) {
            return;
        }
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        f_2<? extends List<?>> flowable = null;
        AppSettings settings = AppSettings.getInstance();

        if (settings.isCrewSelectionEnabled() && !isNewOrderPending()) {
            flowable = currentOrder != null ? settings.getOrderCrews() : settings.getAvailableCrews();
        } else if (!settings.isCrewsHidden()) {
            flowable = settings.getNearbyCrews();
        }

        if (flowable != null) {
            b_2 d = crewDisposable = flowable
                    .p0(f9.a_2.b())
                    .X(i8.a_2.a())
                    .l0(this::onCrewsLoaded, SelectCrewActivity::onCrewsLoadError);
            disposables.c(d);
        }
    }

    /**
     * The factory may return null, in which case no map or touch layer is set up. When all panels
     * are hidden, a content height below 100 is replaced by the default padding. For example, a
     * height of 40 gives the default, and 300 is used as is.
     */
    private void initMapFragment() {
        mapView = new MapViewFactory().create(this, this);

        if (mapView != null) {
            addToContainer(R.id.select_crew_activity_map_container, mapView);

            mapTouchLayer.setListener(this);
            mapTouchLayer.setMapUserInteractionEnabled(true);

            boolean shouldShowSendLocationButton = LocationShareManager.getInstance().isEnabled();
            mapTouchLayer.setLongPressable(shouldShowSendLocationButton);

            mapView.setShouldUseCoordinatesCorrection(true);
            if (isAllPanelsHidden()) {
                int height = getContentHeight();
                if (height < 100) {
                    height = getDefaultBottomPadding();
                }
                mapView.setBottomPadding(height);
            }
        }
    }

    private void initCurrentLocationButton() {
        View overlay = bottomOverlayView;
        overlay
                .findViewById(R.id.current_location_button_clickable)
                .setOnClickListener(this::onCurrentLocationClick);

        Drawable image = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(image);
    }

    /**
     * The click listener is attached even when the early return below skips the map setup.
     */
    private void setupMapForDeparture(Runnable runnable) {

        actionButton.setOnClickListener(v -> onCrewDoneClicked(runnable, v));

        OrderPanelAnimator mapPanel = markersDisplayType;
        if (mapPanel == null || mapView == null) return;

        // While markers show the ripple animation or the departure address with available crews,
        // map dragging and long press are off.
        boolean isBusyWithAnimation = mapPanel == OrderPanelAnimator.RIPPLE_ANIMATION
                || mapPanel == OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
        mapTouchLayer.setMapUserInteractionEnabled(!isBusyWithAnimation);
        mapTouchLayer.setLongPressable(!isBusyWithAnimation);

        mapView.setMarkersDisplayingType(markersDisplayType);
        mapView.setAddressTypeToSelectByMoving(null);
        mapView.updateMarkers();
    }

    /**
     * Unlike onDoneClicked, the flag and the content view's done state are set before the runnable
     * runs.
     */
    private void onDoneButtonClicked(Runnable runnable, View view) {
        isDoneClicked = true;
        if (orderContentView != null) {
            orderContentView.setDoneButtonClicked(true);
        }
        runnable.run();
    }

    private void sendCrewSelectOnMapEvent() {
        Analytics.getInstance().logEvent("on_crew_select_on_map", new Bundle());
    }

    /**
     * The map's order markers are cleared even when the early return below skips building a new
     * chain.
     */
    private void subscribeOrderData() {
        if (mapView != null && isMapReady) {
            mapView.clearOrderMarkers();
        }

        if (orderDisposable != null && !orderDisposable.k()) {
            return;
        }
        final OrderManager orderManager = OrderManager.getInstance();
        final DateFormatter formatter = DateFormatter.getInstance();

        // One chain runs per timer tick. It requests order info on one scheduler, delivers the
        // order on the other, then loads preliminary info. The cost is fetched only when
        // isPreliminaryInfoValid passes.
        b_2 orderPriceDisposable = orderDisposable = createRefreshTimer()
                .E(tick -> requestOrderInfo(orderManager, tick))
                .p0(f9.a_2.b())
                .X(i8.a_2.a())
                .w(order -> onOrderReceived(orderManager, order))
                .E(this::loadPreliminaryInfo)
                .p0(f9.a_2.b())
                .X(f9.a_2.b())
                .C(this::isPreliminaryInfoValid)
                .L(v -> getPreliminaryCostSingle(formatter, v))
                .l0(SelectCrewActivity::onPreliminaryCostLoaded, this::onOrderInfoError);

        disposables.c(orderPriceDisposable);
    }

    /**
     * A mode outside the three handled ones returns before refresh. With a new order and the panel
     * already expanded, the overlay is made fully visible at once rather than faded in.
     */
    private void setupOrderView() {
        orderContentView.setListener(this);
        orderContentView.initViews();
        updatePlaceHolders();

        addToLayout(mainContainer, orderContentView);

        if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            updateOrderStatus();
            orderContentView.setOrderState(OrderScreenState.UPDATING_CREATED_ORDER_STATE);
        } else if (orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            updateCrewPanel();
            orderContentView.setOrderState(OrderScreenState.ORDER_AUTO_SEARCH);
        } else if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            updateCrewPanel();
            orderContentView.setOrderState(OrderScreenState.SELECTING_AVAILABLE_CREW);

            // The overlay is shown only for a panel that is already expanded when the new-order
            // screen opens.
            if (orderContentView.getAnimatingState().equals(OrderPanelState.EXPANDED)) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1f);
            }
            sendSelectCrewScreenOpenEvent();
        } else return;

        orderContentView.refresh();
    }

    private void initCrewListView() {
        availableCrewsView = new CrewSelectListener(this);
        availableCrewsView.setListener(this);
    }

    private void onCurrentLocationClick(View view) {
        moveMapToCurrentPosition();
    }

    /**
     * Resets isOrderScreenVisible after the panels are closed.
     */
    private void hideOrderScreen() {
        removeFromLayout(mainContainer, orderContentView);
        restoreDefaultViews();

        accelerationView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        closeOrderPanels();

        isOrderScreenVisible = false;
    }

    private void sendSelectCrewScreenOpenEvent() {
        Analytics.getInstance().logEvent("on_select_crew_screen_open", new Bundle());
    }

    /**
     * Needs an authorized user and enabled location sharing. It subscribes only once, while
     * crewListDisposable is null. Errors first go to onLocationsError on the stream, then any
     * remaining error goes to the shared handler.
     */
    private void subscribeCrewUpdates() {
        if (!AuthManager.getInstance().isAuthorized()) return;

        final LocationShareManager config = LocationShareManager.getInstance();
        if (!config.isEnabled()) return;
        if (crewListDisposable == null) {
            b_2 d = crewListDisposable = config
                    .getApi()
                    .observeLocations()
                    .C(f9.a_2.b())
                    .f(config.getTransformer())
                    .i0(this::onLocationsError)
                    .p0(f9.a_2.b())
                    .X(i8.a_2.a())
                    .l0(this::onLocationsLoaded, ErrorHandlers.getInstance()::handle);
            disposables.c(d);

        }
    }

    /**
     * The count shows "0" until updateOrdersCount sets the real value.
     */
    private void setupOrdersButton() {
        View button = ordersButton;
        button.findViewById(R.id.orders_clickable).setOnClickListener(this::onOrdersButtonClick);
        crewCountText.setText("0");

        updateOrdersCount();

        Drawable image = BitmapUtils.getTintedDrawable(R.drawable.ic_orders, R.color.map_buttons_color);
        ((ImageView) button.findViewById(R.id.orders_img)).setImageDrawable(image);
    }

    private void initOrderCloseView() {
        cancelOrderView = new ChatPanelView(this);
        cancelOrderView.setViewCloseListener(this);
        cancelOrderView.setListener(this);
    }

    private void collapseOrderContent() {
        orderContentView.setAnimatingContainerState(OrderPanelState.COLLAPSED);
        layoutOrderContainers();
    }

    /**
     * Panels are removed at once, but the callback runs 1000 ms later on a new Handler bound to
     * the calling thread's looper.
     */
    private void restoreFromHistory(OrdersHistoryActivity.OnFinishCallback callback) {
        removeFromLayout(mainContainer, orderContentView);
        accelerationView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        closeOrderPanels();

        Handler handler = new Handler();
        handler.postDelayed(() -> runIfPresent(callback), 1000);
    }

    private void layoutOrderContainers() {
        ConstraintLayout parent = (ConstraintLayout) contentContainer2;
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.g(parent);

        constraintSet.e(R.id.select_crew_activity_main_container, 3);
        constraintSet.e(R.id.draggable_container, 3);

        constraintSet.c(parent);

        // The bottom container's top margin is reset to zero after the constraints are applied.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
        params.topMargin = 0;
        bottomContainer.setLayoutParams(params);
        bottomContainer.requestLayout();

        mainContainer.requestLayout();
        mapContainer.requestLayout();

        // Only a restored order asks the content view to restore its own layout.
        if (orderMode == OrderFlowState.RESTORING_EXISTING_ORDER && orderContentView != null) {
            orderContentView.restoreLayout();
        }
    }

    /**
     * The listener is always set, but the crew list is added only when a new order is being
     * created.
     */
    private void setupBottomView() {
        crewListView.setListener(this);

        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            addToContainer(R.id.select_crew_activity_bottom_container, crewListView);
        }
    }

    /**
     * The controls are refreshed only if the control view exists.
     */
    private void updateOrderState(CrewState crewState) {
        applyCrewState(crewState);
        refreshOrderStatus();

        if (orderControlView != null) {
            orderControlView.refreshControls();

        }
    }

    private void collapseOrderAnimation() {
        animationHelper.animate(getZoneTouchInfo(null), this::collapseOrderContent);
    }
}
