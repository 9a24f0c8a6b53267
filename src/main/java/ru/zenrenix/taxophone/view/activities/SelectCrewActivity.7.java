package ru.zenrenix.taxophone.view.activities;

import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import ac.Analytics;

import bi.ProgressListener;

import dg.SettingsHolder;

import fh.ZoneTouchInfo;

import g8.v_2;

import gf.AppLogger;

import gh.AnimationQueue;
import gh.AnimationStep;

import j8.b_2;

import java.lang.ref.WeakReference;
import java.util.Queue;

import app.order.OrderManager;

import lf.CrewRepository;

import oh.OrderDelegate;

import rh.OrderActionListener;
import rh.OrderChangeListener;
import rh.OrderCrewListener;
import rh.OrderCancelListener;
import rh.OrderEventListener;
import rh.OrderStateListener;
import rh.OrderUpdateListener;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.MapTouchMover;
import ru.zenrenix.taxophone.utils.animation_utils.OrderCards;
import ru.zenrenix.taxophone.view.view.OrderSlidingPanel;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapFragmentView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewSelectView;

import te.PaymentManager;

import xd.ErrorHandlers;

import xh.CrewState;
import xh.OrderPanelAnimator;
import xh.OrderPanelState;
import xh.OrderState;

import zc.AppSettings;

/**
 * Screen where the user picks a crew for an order and follows it. It receives callbacks from its
 * panels, the map and the order listeners, and keeps flags so that one-time steps run only once
 * per instance.
 */
public class SelectCrewActivity extends BaseActivity implements CrewListView.OrderCrewsListener, OrderContentView.OrderContentListener, MapFragmentView.MapListener, MapViewTouchableLayer.TouchListener, OrderControlView.Listener, OrderSlidingPanel.PanelListener, ChatPanelView.ChatListener, ChatPanelView.ChatActionListener, OrderCancelListener.Listener, OrderStateListener.Listener, OrderUpdateListener.Listener, OrderEventListener.Listener,
                                                                OrderChangeListener.Listener,
                                                                OrderCrewListener.Listener,
                                                                ChatView.ViewListener,
                                                                CrewSelectView.Listener,
                                                                ProgressListener, OrderActionListener.Listener {

    private OrderContentView orderContentView;
    private OrderControlView orderControlView;
    private CrewListView crewListView;
    private ChatPanelView cancelOrderView;
    private OrderSlidingPanel accelerationView;
    private InterceptableFrameLayout mainContainer;
    private ChatView chatView;
    private PinView pinView;
    private MapFragmentView mapView;
    private MapViewTouchableLayer mapTouchLayer;

    private ViewGroup contentContainer2;
    private ViewGroup mapContainer;
    private CrewState currentOrderState;
    private CrewState previousOrderState;
    private boolean isChatVisible;
    private boolean isCrewListVisible;
    private boolean isBottomOverlayShown = false;
    private boolean isAutoRefreshEnabled = false;
    private boolean isCrewChecked;
    private ComplexAnimatorController complexAnimator;
    private AnimationQueue animationQueue;
    private boolean isCrewPanelShown;
    private boolean initialLayoutDone;
    private boolean isOrderCreated;

    private SwipeDetector.TouchDirection currentPanelState;
    private MapTouchMover animationHelper;
    private float savedTranslationY;
    private float lastTranslationY;
    private Vibrator vibrator;
    private ViewGroup.LayoutParams savedLayoutParams;
    private boolean isMapReady;
    private boolean isCancelWarningShown;
    private b_2 geocodeDisposable;
    private String pendingOrderId;
    private boolean isCrewRequestPending;
    private boolean isOrderFinishing;
    private boolean isCrewSearchActive;
    private View overlayView;
    private boolean isAnimating;
    private CrewSelectView availableCrewsView;
    private OrderPanelAnimator markersDisplayType;
    private static WeakReference<OrdersHistoryActivity.OnFinishCallback> historyActivityRefSecond;
    private static WeakReference<OrdersHistoryActivity.OnFinishCallback> historyActivityRef;
    private View alertView;
    private OrderDelegate orderDelegate;

    private void showAutoSearchState2() {
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            orderContentView.requestOrderReset();
            orderContentView.refreshView();
        }
        if (orderControlView != null) {
            replaceFragmentView(R.id.select_crew_activity_bottom_container, orderControlView);
            Order order = OrderManager.getInstance().getCurrentOrder();
            // An id of 0 counts as no existing order, which selects the plain AUTO_SEARCH state.
            setCrewState(order != null && order.getId() != 0 ? CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER : CrewState.AUTO_SEARCH);
            dispatchOrderState();
        }

        if (mapView != null) {
            // While the chat panel is showing or a suggestion is pending, the ripple type is only
            // stored in markersDisplayType for later. The map and its touch layer are left
            // untouched.
            if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.HIDDEN && !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.RIPPLE_ANIMATION);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.refreshView();
            } else {
                markersDisplayType = OrderPanelAnimator.RIPPLE_ANIMATION;
            }
        }

        // Crew-state observation starts only when a current order exists.
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            observeCrewState();
        }
    }

    private void expandOrderContainer() {
        attachView(mapContainer, chatView);
        // The chat is attached first and made visible 300 ms later, not in the same frame.
        chatView.postDelayed(SelectCrewActivity.this::showChatView, 300);

        mapContainer.setClickable(false);
        mapContainer.setFocusable(false);
        // keep the drawer locked closed while the chat is expanded
        drawerLayout.setDrawerLockMode(1);
        touchEnabled = false;
        orderContentView.setAnimatingContainerState(OrderPanelState.MAXIMIZED);
        // The current params are saved before being replaced with MATCH_PARENT in both directions
        // (-1, -1), so the container's earlier size can be put back.
        savedLayoutParams = mapContainer.getLayoutParams();
        mapContainer.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
    }

    private void hidePinView2() {
        pinView.refreshView();
    }

    private void restoreSelectionState(OrderCards.OrderCardState callback) {
        if (orderContentView != null) {
            orderContentView.clearEdit();
            orderContentView.setAnimatingContainerState(OrderPanelState.SELECTION);
        }
        // With crews present, the list is refreshed and shown only if the order form has a route.
        // Otherwise the list keeps its current visibility.
        if (OrderManager.getInstance().hasOrderCrews()) {
            if (orderContentView != null) {
                orderContentView.showCrewSelectionView();
            }
            if (crewListView != null) {
                Order2 order2 = OrderManager.getInstance().getOrderForm();
                if (order2 != null && order2.getRoute() != null) {
                    crewListView.refreshView();
                    crewListView.setListVisible(true);
                }
            }
        } else {
            if (crewListView != null) {
                crewListView.setListVisible(false);
            }
            if (orderContentView != null) {
                orderContentView.updateCrewViews();
                orderContentView.showNoCrewsOrAutoSearch();
            }
        }
        isBottomOverlayShown = false;
        if (mapTouchLayer != null) {
            mapTouchLayer.setMapUserInteractionEnabled(true);
        }
        // The callback runs last, after panel state and map interaction are restored.
        if (callback != null) {
            callback.run();
        }
    }

    private void refreshOrderData() {
        hidePenaltyPanel();
        if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            hideChat();
        }
        clearOrderLocalData();
        clearOrderSecondaryData();
        saveLastOrderId();
        OrderManager.getInstance().confirmOrderOnServer();
        OrderManager.getInstance().refreshOrderCache();
        OrderManager.getInstance().cancelOrderRemote();
        OrderManager.getInstance().saveCurrentOrder();
        OrderManager.getInstance().cancelOrderEvent();
        OrderManager.getInstance().cancelOrderFlag();
        OrderManager.getInstance().sendOrderEvent();
        OrderManager.getInstance().sendOrderAck();
        OrderManager.getInstance().sendOrderAction();
        // When card payment is enabled, tracking stops and crew selection is hidden. No cancelled
        // dialog, analytics event or finishOrder follows.
        boolean preorder = PaymentManager.getInstance().getSettings().isCardPaymentEnabled();
        showBottomSheetIfNeeded();
        if (preorder) {
            clearOrderSecondaryData2();
            stopOrderTracking();
            hideCrewSelection();
        } else {
            showOrderCancelledDialog();

            clearOrderSecondaryData2();
            Analytics.getInstance().logOrderCancelled();
            stopOrderTracking();
            orderControlView.finishOrder();
        }
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().refreshCrews();
        hideQueuePanel();
    }

    private void updateCrewPanel() {
        // Disabled crews or a preorder lead to a plain crews update instead of the crews sheet.
        if (AppSettings.getInstance().isCrewDisabled() || OrderManager.getInstance().isOrderPreorder()) {
            scheduleCrewsUpdate();
        } else {
            scheduleCrewsSheet();
        }
    }

    private void checkCrewAvailability() {
        if (isOrderFinishing) {
            isOrderFinishing = false;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refreshView();
        }
        if (orderControlView != null) {

            boolean preorder = OrderManager.getInstance().canEditOrder();
            Order order = OrderManager.getInstance().getCurrentOrder();
            // An id of 0, or no order at all, is treated as an order that does not exist yet.
            if ((order != null ? order.getId() : 0) != 0) {
                setCrewState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (order.getStatus() != null) {
                    // The driver-call-only view is skipped when the order is already assigned, the
                    // driver is on the way, the driver is at the place, or the order is queued. A
                    // null status skips it too.
                    if (!order.getStatus().equals("crew_assigned")
                            && !order.getStatus().equals("moving_to_source_address")
                            && !order.getStatus().equals("crew_at_place")
                            && !order.getStatus().equals("in_queue")
                    ) {
                        orderControlView.showDriverCallOnly(isStateChanged(), preorder);
                    }
                }
                if (OrderManager.getInstance().getOrderForm() != null) {
                    // Auto search is switched off in both branches, but only when an order form is
                    // present.
                    OrderManager.getInstance().getOrderForm().setAutoSearch(false);
                }
            } else {
                setCrewState(CrewState.CHECKING_CREW_AVAILABILITY);
                orderControlView.showDriverCallOnly(isStateChanged(), preorder);
                if (OrderManager.getInstance().getOrderForm() != null) {
                    OrderManager.getInstance().getOrderForm().setAutoSearch(false);
                }
            }
            showDepartureWithCrews();

            replaceFragmentView(R.id.select_crew_activity_bottom_container, orderControlView);
        }
        if (mapView != null) {
            mapView.refreshView();
        }
    }

    private boolean isChatDisplayed() {
        return accelerationView != null && accelerationView.isExpanded();
    }

    private void showChatLayout() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setAlpha(1.0f);
        }
    }

    private void hideLoadingView() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private void onCrewAssigned() {
        hideSearchProgress();
        if (OrderManager.getInstance().getOrderForm() != null) {
            OrderManager.getInstance().getOrderForm().setAutoSearch(true);
        }
        orderControlView.showAwaitingState(isStateChanged());
        showAutoSearchState();
        hideQueuePanel();
    }

    private void updateOrderStatus() {
        if (orderContentView.canEditCrew() && !AppSettings.getInstance().isTutorialShown()) {
            orderContentView.showNoCrewsOrAutoSearch();
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getStatus() != null) {
            // Java precedence makes this (not "new" AND sheet not expanded) OR canEditOrder. An
            // editable order always takes the container animation, whatever its status.
            if (!order.getStatus().equals("new") && !isSheetExpanded() || OrderManager.getInstance().canEditOrder()) {
                scheduleContainerAnimation();
            } else {
                scheduleCrewsUpdate();
            }
        }
    }

    private void onOrderUpdated() {
        // This stays true until onOrderLoaded or onOrderError resets it. While it is set,
        // refreshOnResume skips refreshing the content panel and the map.
        isCrewRequestPending = true;
        if (isOrderFinishing) {
            Analytics.getInstance().flush();
            sendCrewSelectOnMapEvent();
            isOrderFinishing = false;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refreshView();
        }
        if (orderControlView != null) {
            boolean preorder = OrderManager.getInstance().canEditOrder();
            Order order = OrderManager.getInstance().getCurrentOrder();
            if ((order != null ? order.getId() : 0) != 0) {
                setCrewState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (order.getStatus() != null) {
                    // The same status exclusions apply here as in checkCrewAvailability. Keep the
                    // two lists matching.
                    if (!order.getStatus().equals("crew_assigned")
                            && !order.getStatus().equals("moving_to_source_address")
                            && !order.getStatus().equals("crew_at_place")
                            && !order.getStatus().equals("in_queue")
                    ) {
                        orderControlView.showDriverCallOnly(isStateChanged(), preorder);
                    }
                }
                if (OrderManager.getInstance().getOrderForm() != null) {
                    OrderManager.getInstance().getOrderForm().setAutoSearch(false);
                }
                // An existing order loads crews for that order, while a new one starts a fresh
                // crew search.
                loadCrewsForOrder();
            } else {
                setCrewState(CrewState.CHECKING_CREW_AVAILABILITY);
                orderControlView.showDriverCallOnly(isStateChanged(), preorder);
                if (OrderManager.getInstance().getOrderForm() != null) {
                    OrderManager.getInstance().getOrderForm().setAutoSearch(false);
                }
                startCrewSearch();
            }

            showDepartureWithCrews();


            replaceFragmentView(R.id.select_crew_activity_bottom_container, orderControlView);
        }
        if (mapView != null) {
            mapView.refreshView();
        }
    }

    private boolean isNewOrderPending() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // With no state yet, only an order whose status is exactly "new" and has no crew counts.
        // Once a state exists, it must be NEW; any non-null status passes, but there must still be
        // no crew.
        if (currentOrderState == null) {
            return order != null && order.getCrew() == null && order.getStatus() != null && order.getStatus().equals("new");
        }
        return currentOrderState.equals(CrewState.NEW) && order != null && order.getCrew() == null && order.getStatus() != null;
    }

    private void hideAllPanels() {
        if (orderContentView != null) {
            // Alpha is reset to 1 while the view is hidden, so the panel is fully opaque when it
            // is shown again.
            orderContentView.setAlpha(1.0f);
            orderContentView.setVisibility(View.GONE);
        }
        if (orderControlView != null) {
            orderControlView.setVisibility(View.GONE);
            orderControlView.setAlpha(1.0f);
        }
        if (mainContainer != null) {
            mainContainer.setVisibility(View.GONE);
        }
        if (chatView != null) {
            chatView.setDisplayState(OrderSlidingPanel.DisplayState.VISIBLE);
        }
    }

    private void hideProgressView() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private void resumeOrderCheck() {
        // Crew search resumes only when an order form exists. The queue panel is hidden either
        // way.
        if (OrderManager.getInstance().getOrderForm() != null) {
            OrderManager.getInstance().getOrderForm().setAutoSearch(true);
            resumeCrewSearch();
        }
        hideQueuePanel();
    }

    /**
     * The listener removes itself on its first global layout, so the callback runs at most once.
     * If the observer is no longer alive, nothing is registered and the callback never runs.
     */
    private void runAfterLayout(OrdersHistoryActivity.OnFinishCallback callback) {
        if (contentContainer2.getViewTreeObserver().isAlive()) {
            contentContainer2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first keeps later layout passes from firing the
                    // callback again.
                    contentContainer2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (callback != null) {
                        callback.onFinish();
                    }
                }
            });
        }
    }

    private void collapseOrderView() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(OrderPanelState.COLLAPSED);
            orderContentView.updateSelectionState();
        }
        isBottomOverlayShown = false;
        if (crewListView != null) {
            crewListView.setListVisible(false);
        }
        if (mapTouchLayer != null) {
            mapTouchLayer.setMapUserInteractionEnabled(true);
        }
        animateBottomIn();
        if (orderControlView != null) {
            orderControlView.hideFlap();
        }
    }

    private boolean isInfoOverflowing(boolean force) {
        // The threshold is the item height when a current source exists, otherwise the info text
        // height.
        int offset = (OrderManager.getInstance().getCurrentSource() != null) ? orderContentView.getItemHeight() : orderContentView.getInfoTextHeight();
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        // The force flag bypasses the auto-refresh check. The panel must still be swiped DOWN and
        // the container taller than the threshold.
        return (force || !isAutoRefreshEnabled) && currentPanelState == SwipeDetector.TouchDirection.DOWN && (params.height > offset);
    }

    private static v_2 requestGpayTransaction(GpayTransaction transaction) throws Exception {
        return OrderManager.getInstance().loadOrderForCreation()
                .C(f9.a_2.b());
    }

    private void showTextInfo2() {
        if (orderContentView != null) {
            try {
                // A NullPointerException here ends the method quietly and skips the remaining
                // visibility steps.
                AnimationUtils.fadeIn(orderContentView.getTextInfoView());
                orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
                orderContentView.getTextInfoView().setAlpha(1.0f);
            } catch (NullPointerException error) {
                return;
            }
        }
    }

    private void refreshScreenState() {
        hideStatusPanel();
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().refreshCrews();
        // This latch runs requestDetailReset once, the first time the order is seen as created.
        if (!isOrderCreated) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null && order.isCreated()) {
                isOrderCreated = true;
                if (orderContentView != null) {
                    orderContentView.requestDetailReset();
                }
            }
        }

        // The status animation runs only when no cancel, chat or crew panel is visible and the
        // content view is not selecting, editing, in STATUS or MAXIMIZED.
        if (orderContentView != null && orderContentView.getAnimatingState() != OrderPanelState.STATUS
                && cancelOrderView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                && this.chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                && availableCrewsView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                && !orderContentView.isCrewSelectionShown()
                && !orderContentView.isEditing()
                && orderContentView.getAnimatingState() != OrderPanelState.STATUS
                        && orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED) {
            SelectCrewActivity activity = SelectCrewActivity.this;
            runStatusAnimation(buildOrderAnimationState(null), () -> activity.checkCrewAvailability());
        }
        if (!currentOrderState.equals(previousOrderState)) {
            showUpperHeader();
        }

        if (orderControlView != null) {
            orderControlView.showCrewAssignedState(isStateChanged());
        }
        // Shortcuts are shown only on the first pass through this method.
        if (!initialLayoutDone) {
            initialLayoutDone = true;
            showShortcuts();
        }
        showCrewsAndDeparture();
        // The assigned state is dispatched once, and only while the draft is not committed.
        if (!isCrewChecked && !OrderManager.getInstance().isDraftCommitted()) {
            isCrewChecked = true;
            setCrewState(CrewState.CREW_AVAILABLE_AND_ASSIGNED);
            dispatchOrderState();
        }

        if (!currentOrderState.equals(previousOrderState)) {
            isCrewPanelShown = false;
            setupBottomPaddingListeners();
        }
        // When chat is available, order panels and the crew list are disabled and the chat gets
        // the current order.
        if (OrderManager.getInstance().canUseChat()) {
            setOrderPanelsEnabled(false);
            setCrewListEnabled(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }

        isCancelWarningShown = false;
        // The crew-assigned event is sent only once, because nothing in this class sets the flag
        // back to false.
        if (!isAnimating) {
            isAnimating = true;
            sendCrewAssignedEvent();
        }
        hideQueuePanel();
    }

    private void markOrderStartTime() {
        // -1 marks "no time saved yet". Only the first call stores a timestamp, and later calls
        // keep it.
        if (OrderManager.getInstance().getSavedOrderTime() == -1) {
            OrderManager.getInstance().setSavedOrderTime(System.currentTimeMillis());
        }
    }

    private void runAndClearSecondaryCallback() {
        // The static weak reference is cleared only after a live callback has run, which makes it
        // one-shot. If the referent was already collected, the reference is left in place and
        // nothing happens.
        if (historyActivityRefSecond != null) {
            OrdersHistoryActivity.OnFinishCallback callback = historyActivityRefSecond.get();
            if (callback != null) {
                callback.onFinish();
                historyActivityRefSecond.clear();
            }
        }
    }

    /**
     * A stored value of -1 means no point was recorded, so nothing counts as near. Otherwise both
     * differences must be under 30. For example, a stored 100 against 125 differs by 25 and
     * passes, while 131 differs by 31 and fails.
     */
    private boolean isNearTouchPoint(float x, float y) {
        if (savedTranslationY == -1 || lastTranslationY == -1) {
            return false;
        }
        // The stored Y value is compared with the y argument and the stored "last" value with x.
        // Keep these pairs as they are unless both the writers and the readers of the fields
        // change together.
        float deltaX = Math.abs(savedTranslationY - y);
        float deltaY = Math.abs(lastTranslationY - x);
        return deltaX < 30 && deltaY < 30;
    }

    private v_2 createOrderRequest(OrderForCreatingResponse response) throws Exception {
        return checkCallRecordingAllowed().y().C(f9.a_2.b());
    }

    private void showStatusState(OrderCards.OrderCardState callback) {
        if (orderContentView == null) {
            return;
        }
        try {
            orderContentView.clearEdit();
            orderContentView.setAnimatingContainerState(OrderPanelState.STATUS);
            orderContentView.showCrewInfoState();
            isBottomOverlayShown = false;
            if (callback != null) {
                // The callback runs only if every step before it completed. A NullPointerException
                // ends the method without running it.
                callback.run();
            }
        } catch (NullPointerException e) {
            return;
        }
    }

    private void resetOrderFlow() {
        hidePenaltyPanel();
        if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            hideChat();
        }
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().refreshCrews();

        OrderManager.getInstance().confirmOrderOnServer();
        OrderManager.getInstance().refreshOrderCache();
        OrderManager.getInstance().cancelOrderRemote();

        orderControlView.resetToIdle();
        cancelOrderAndFinish();
        clearOrderSecondaryData2();
    }

    private String getOrderState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // An empty string is returned when there is no current order, so callers never receive
        // null from this method.
        return order != null ? order.getStatus() : "";
    }

    private void disableMapInteraction() {
        if (mapView != null) {
            mapTouchLayer.setMapUserInteractionEnabled(false);
            mapTouchLayer.setLongPressable(false);
        }
        isCancelWarningShown = false;
    }

    private void initServicesAndNews() {
        if (AppLogger.getInstance().isLoggingEnabled()) {
            NewsActivity.start(this, true, -1, -1, false);
        }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        OrderManager.getInstance().resetCostController();
        SettingsHolder.getInstance().loadSettings();
    }

    private boolean hasOrderDetails() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getCrew() != null;
    }

    private void onOrderLoaded(Boolean result) throws Exception {
        hideStatusPanel();
        toggleLocationTracking();
        // The pending flag is cleared on success, and onOrderError clears it on failure, so a
        // refresh is never blocked for good.
        isCrewRequestPending = false;
    }

    private void resetUserInteraction() throws Exception {
        mapView.setUserInteracted(false);
    }

    private void startOrderSubscription() {
        hidePenaltyPanel();
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().refreshCrews();

        OrderManager.getInstance().saveCurrentOrder();
        OrderManager.getInstance().cancelOrderEvent();
        OrderManager.getInstance().sendOrderAck();
        OrderManager.getInstance().sendOrderAction();
        clearOrderLocalData();
        clearOrderSecondaryData();
        SelectCrewActivity activity = SelectCrewActivity.this;
        // A successful create resets the control view, and failures go to handleOrderError.
        createOrder(() -> activity.resetControlView(), error -> activity.handleOrderError(error));
    }

    private void runAndClearPrimaryCallback() {
        // Same one-shot rule as the secondary callback: it runs once, then the reference is
        // cleared.
        if (historyActivityRef != null) {
            OrdersHistoryActivity.OnFinishCallback callback = historyActivityRef.get();
            if (callback != null) {
                callback.onFinish();
                historyActivityRef.clear();
            }
        }
    }

    private boolean isTouchDetected() {
        return currentPanelState != null && currentPanelState != SwipeDetector.TouchDirection.NOT_DETECTED;
    }

    private void onOrderError(Throwable error) throws Exception {
        showCreateOrderError();
        showOverlayViews();
        ErrorHandlers.getInstance().handle(error);
        isCrewRequestPending = false;
    }

    private void onCloseClick(View view) {
        closeScreen();
    }

    private void subscribeOrderUpdates() {
        hidePenaltyPanel();
        if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            hideChat();
        }
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().refreshCrews();

        OrderManager.getInstance().confirmOrderOnServer();

        OrderManager.getInstance().refreshOrderCache();
        OrderManager.getInstance().cancelOrderRemote();

        OrderManager.getInstance().saveCurrentOrder();
        OrderManager.getInstance().cancelOrderEvent();
        OrderManager.getInstance().cancelOrderFlag();
        OrderManager.getInstance().sendOrderEvent();
        OrderManager.getInstance().sendOrderAck();
        OrderManager.getInstance().sendOrderAction();
        SelectCrewActivity activity = SelectCrewActivity.this;
        // A successful create here goes to onOrderRequestSent, and failures to handleSearchError,
        // unlike startOrderSubscription.
        createOrder(() -> activity.onOrderRequestSent(), error -> activity.handleSearchError(error));
        hideQueuePanel();
    }

    private void refreshOnResume() {
        // The content panel also skips its refresh while the map is locked.
        if (orderContentView != null && !isCrewRequestPending && !AppSettings.getInstance().isMapLocked()) {
            orderContentView.refreshView();
        }
        // The map refreshes only after it reports ready, and markers are reset before the redraw.
        if (mapView != null && !isCrewRequestPending && isMapReady) {
            mapView.resetMarkers();
            mapView.refreshView();
        }
        if (!isCrewPanelShown) {
            setupBottomPaddingListeners();
        }
    }

    private void animateOrderCreation(ZoneTouchInfo zone, OrderCards.OrderCardState callback) {
        // The panel is marked visible before the queues are built and started.
        accelerationView.setDisplayState(OrderSlidingPanel.DisplayState.VISIBLE);
        showUpperHeaderAnimated();

        // Both queues are built before anything is enqueued. The expand queue comes first in the
        // enqueue call, and its two callbacks show and hide the overlay.
        Queue<AnimationStep> queue = complexAnimator.buildQueue(zone, true, null);
        SelectCrewActivity activity = SelectCrewActivity.this;
        Queue<AnimationStep> queue1 = complexAnimator.buildExpandQueue(zone, ComplexAnimatorController.Animation.ACCELERATE_EXPAND,
                () -> activity.showOverlay(), () -> activity.hideOverlayViews());
        animationQueue.enqueue(queue1, queue, callback);
    }
}
