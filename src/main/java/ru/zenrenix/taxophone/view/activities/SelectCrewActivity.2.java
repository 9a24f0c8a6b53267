package ru.zenrenix.taxophone.view.activities;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import callbacks.ActivityCallback;

import config.AppConfig;

import crew.Crew;

import dialogs.OrderActionListener;
import dialogs.OrderCancelListener;
import dialogs.OrderChangeListener;
import dialogs.OrderCrewListener;
import dialogs.OrderEventListener;
import dialogs.OrderStateListener;
import dialogs.OrderUpdateListener;
import dialogs.WarningDialog;

import errors.ErrorHandlers;

import events.Event;

import formatting.DateFormatter;

import java.util.concurrent.TimeUnit;

import order.OrderManager;

import panel.CrewState;
import panel.OrderPanelAnimator;
import panel.OrderPanelCallback;
import panel.OrderPanelState;

import payment.PaymentManager;

import repository.CrewRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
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

import touch.ZoneTouchInfo;

/**
 * Order screen that keeps crew, chat, cancel and acceleration panels in step with the current
 * order; it is registered as the listener and callback for many views and dialogs, so their events
 * arrive here.
 */
public class SelectCrewActivity extends BaseActivity implements
        CrewListView.OrderCrewsListener,
        OrderContentView.OrderContentListener,
        MapFragmentView.Listener,
        MapViewTouchableLayer.Listener,
        OrderControlView.Listener,
        OrderSlidingPanel.PanelListener,
        ChatPanelView.Listener,
        ChatPanelView.Callback,
        OrderCancelListener.Callback,
        OrderStateListener.Callback,
        OrderUpdateListener.Callback,
        OrderEventListener.Callback,
        OrderChangeListener.Callback,
        OrderCrewListener.Callback,
        ChatView.Listener,
        CrewSelectListener.Callback,
        ActivityCallback,
        OrderActionListener.Callback
{
    private InterceptableFrameLayout mainContainer;

    private View overlayView;

    private ViewGroup bottomContainer;
    private ViewGroup mapContainer;
    private ViewGroup contentContainer2;
    private OrderContentView orderContentView;
    private OrderControlView orderControlView;
    private CrewSelectListener availableCrewsView;
    private ChatView chatView;
    private ChatPanelView cancelOrderView;
    private OrderSlidingPanel accelerationView;

    private MapFragmentView mapView;
    private TextView crewCountText;
    private View bottomBarView;
    private PinView pinView;

    private Handler uiHandler;
    private CrewState currentOrderState;
    private OrderPanelAnimator markersDisplayType;
    private boolean isDialogShown;

    private boolean isChatVisible;
    private boolean initialLayoutDone;
    private int bottomPanelHeight;
    private int stateIndex;
    private int bottomOffset;
    private boolean isMapInteractionPaused;
    private boolean isCrewPanelShown;
    private boolean isCrewRequestPending;
    private boolean isAnimating;
    private boolean isCrewListVisible;
    private boolean isAccelerationRequested;
    private int collapsedHeight;

    private j8.b_2 crewTimeoutDisposable;

    private final j8.a_2 disposables = new j8.a_2();

    /**
     * Static, so the flag is shared by every instance of this activity; restoreMainLayout clears
     * it.
     */
    private static boolean fundsCheckPending;

    private static final String CLIENT_NOT_REGISTERED_DIALOG_TAG = "CLIENT_NOT_REGISTERED_DIALOG_TAG";
    private static final String LAUNCH_TYPE_DIALOG_TAG = "LAUNCH_TYPE_DIALOG_TAG";

    /**
     * The checks run in order: an order with no source gives AUTO_SEARCH_CANCELED even when its
     * status is "waiting_confirm". No current order at all gives ORDER_CANCELED.
     */
    private CrewState getOrderCancelReason()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Crew source = OrderManager.getInstance().getCurrentSource();

        if ((order != null) && (source == null))
        {
            return CrewState.AUTO_SEARCH_CANCELED;
        }
        else if ((order != null) && (order.getStatus() != null) && (order.getStatus().equals("waiting_confirm")))
        {
            return CrewState.CHECKING_CREW_AVAILABILITY_CANCELED;
        }
        else
        {
            return CrewState.ORDER_CANCELED;
        }
    }

    private void hideOverlayView()
    {
        if (overlayView != null)
        {
            overlayView.setVisibility(View.GONE);
        }
    }

    private void hideBottomPanel()
    {
        mapContainer.setVisibility(View.GONE);
    }

    private hb.a_2 subscribeToOrderPreliminaryInfo(Order order) throws Exception
    {
        return loadPreliminaryInfo()
                .i0(this::onPreliminaryInfo)
                .p0(f9.a_2.b());
    }

    /**
     * While the order is editable, crew availability is always checked. When no sliding panel is
     * visible, no details or address editor is open and the content panel is neither STATUS nor
     * MAXIMIZED, the check runs only after the panels finish animating. While not editable, the
     * order panel is hidden only when every panel is already hidden, and it is collapsed first
     * unless it is already collapsed.
     */
    private void refreshCrewPanels()
    {
        if (OrderManager.getInstance().canEditOrder())
        {
            if (orderContentView != null)
            {
                if (orderContentView.getAnimatingState() != OrderPanelState.STATUS)
                {
                    if ((cancelOrderView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE) &&
                            (chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE) &&
                            (availableCrewsView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE) &&
                            (!orderContentView.isDetailsOpened()) &&
                            (!orderContentView.isAddressEditorOpened()) &&
                            (orderContentView.getAnimatingState() != OrderPanelState.STATUS) &&
                            (orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED))
                    {
                        animateOrderPanels(buildOrderAnimationState(null), this::checkCrewAvailability);
                    }
                    else
                    {
                        checkCrewAvailability();
                    }
                }
                else
                {
                    checkCrewAvailability();
                }
            }
            else
            {
                checkCrewAvailability();
            }
        }
        else
        {
            if (orderContentView != null)
            {
                if (isAllPanelsHidden())
                {
                    if (orderContentView.getAnimatingState() != OrderPanelState.COLLAPSED)
                    {
                        collapseOrderContent(this::hideOrderPanelImmediately);
                    }
                    else
                    {
                        hideOrderPanelImmediately();
                    }
                }
            }
        }

        // Runs on every path, whatever branch was taken above.
        hideQueuePanel();
    }

    private void scheduleCrewTimeout()
    {
        // Calls resetUserInteraction after 5 seconds. The handle is kept in crewTimeoutDisposable
        // and also added to disposables.
        j8.b_2 overlayCompletable = crewTimeoutDisposable = g8.b_2.D(5L, TimeUnit.SECONDS)
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .z(this::resetUserInteraction);

        disposables.c(overlayCompletable);
    }

    // Applies the bottom map padding once both containers have been measured.
    private void setupBottomPaddingListeners()
    {
        // Set before the null checks, so it is true even when no listeners are added.
        isCrewRequestPending = true;

        if (mapView != null && orderControlView != null && orderContentView != null)
        {
            ViewTreeObserver orderContentObserver = mainContainer.getViewTreeObserver();
            if (orderContentObserver.isAlive())
            {
                // The two listeners below can fire in either order. Each stores its own height,
                // and padding is applied only once both stateIndex and bottomPanelHeight are
                // positive and all panels are hidden.
                orderContentObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // Removed on the first callback, so each call of this method measures at
                        // most once.
                        mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (mainContainer.getMeasuredHeight() == 0)
                        {
                            // A measure spec of 0 is UNSPECIFIED with size 0, which asks the view
                            // for its unconstrained size when layout has given it none.
                            mainContainer.measure(0, 0);
                        }

                        // stateIndex holds mainContainer's measured height, not an index; it may
                        // still be 0 here, and then no padding is applied.
                        stateIndex = mainContainer.getMeasuredHeight();

                        if ((stateIndex > 0) && (bottomPanelHeight > 0))
                        {
                            if (mapView != null)
                            {
                                if (isAllPanelsHidden())
                                {
                                    mapView.setBottomPadding(computeContentOffset());
                                }
                            }
                        }
                    }
                });
            }

            ViewTreeObserver detailsObserver = mapContainer.getViewTreeObserver();

            if (detailsObserver.isAlive())
            {
                detailsObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        mapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // A zero height leaves bottomPanelHeight unchanged, and no padding is
                        // applied from this listener.
                        if (mapContainer.getMeasuredHeight() != 0)
                        {
                            bottomPanelHeight = mapContainer.getMeasuredHeight();

                            if ((stateIndex > 0) && (bottomPanelHeight > 0))
                            {
                                if (mapView != null)
                                {
                                    if (isAllPanelsHidden())
                                    {
                                        mapView.setBottomPadding(computeContentOffset());
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Only clears the stored timestamp for the current order's id. With no current order it does
     * nothing.
     */
    private void removeCurrentOrder()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null)
        {
            OrderManager.getInstance().clearOrderTimestamp(order.getId());
        }
    }

    /**
     * Returns an empty string unless the current order lists at least one family member. The
     * string resource must hold a format placeholder for the name.
     */
    private String getFamilyMemberInfoMessage()
    {
        String messageText = getResources().getString(R.string.family_member_order_info_msg);
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null && currentOrder.getFamilyMembers() != null && !currentOrder.getFamilyMembers().isEmpty())
        {
            return String.format(messageText, currentOrder.getFamilyMemberName());
        }
        return "";
    }

    private void showOrderPanels()
    {
        if (orderContentView != null)
        {
            orderContentView.setVisibility(View.VISIBLE);
        }

        if (orderControlView != null)
        {
            // Shown fully transparent; restoreMainLayout brings the alpha back to 1.
            orderControlView.setAlpha(0.0f);
            orderControlView.setVisibility(View.VISIBLE);
        }

        if (mapContainer != null)
        {
            mapContainer.setVisibility(View.VISIBLE);
        }

        hideStatusView();
    }

    private void resetDetailPanelState()
    {
        bottomContainer.setVisibility(View.GONE);
        orderContentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        mainContainer.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        // onEditCleared runs 500 ms later on a Handler bound to the calling thread's Looper. It is
        // not cancelled if the screen closes first.
        new Handler().postDelayed(this::onEditCleared, 500);
    }

    private boolean checkPreliminaryInfoReady(OrderPreliminaryInfo info) throws Exception
    {

        return isOrderUnpaid();
    }

    private void resetOrderSession()
    {
        hidePenaltyPanel();

        // The chat is notified only when its panel is currently visible.
        if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE)
        {
            notifyChanged();
        }

        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().clear();
        OrderManager.getInstance().confirmOrderOnServer();
        OrderManager.getInstance().refreshOrderCache();
        OrderManager.getInstance().cancelOrderRemote();
        orderControlView.resetOrderState();
        completeOrder();
        dismissSnackbars();
        hideQueuePanel();
    }

    private void showClientNotRegisteredDialog()
    {
        // Does nothing while isDialogShown is set. Otherwise it marks pending requirements on
        // OrderManager before the dialog is shown.
        if (!isDialogShown)
        {
            isCrewListVisible = true;
            OrderManager.getInstance().setPendingRequirements(true);

            OrderActionListener dialog = new OrderActionListener(getCallback());
            dialog.setListener(this);
            dialog.showDialog(getSupportFragmentManager(), CLIENT_NOT_REGISTERED_DIALOG_TAG);
        }
    }

    // Maps the order status reported by the server to the screen state.
    private void handleOrderStatus(Order order)
    {
        // A paused map interaction is undone before any status is mapped, even when the order or
        // its status is null.
        if (isMapInteractionPaused)
        {
            isMapInteractionPaused = false;
            accelerationView.restorePanel();
            orderControlView.restoreControls();
        }

        // A null order or status changes nothing and logs nothing. An unknown status keeps the
        // current state but still logs it.
        if (order != null && order.getStatus() != null)
        {
            switch (order.getStatus())
            {
                case "new":
                    applyOrderState(CrewState.NEW);
                    isCrewPanelShown = false;
                    dispatchOrderState();
                    break;
                case "in_queue":
                    applyOrderState(CrewState.IN_QUEUE);
                    dispatchOrderState();
                    break;
                case "moving_to_source_address":
                    applyOrderState(CrewState.MOVING_TO_SOURCE_ADDRESS);
                    dispatchOrderState();
                    break;
                case "crew_assigned":
                    applyOrderState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                    dispatchOrderState();
                    break;
                case "driver_refused":
                    // CREW_UNAVAILABLE only when isOrderEmptyOrFinished() holds; otherwise the
                    // screen goes back to NEW.
                    applyOrderState(isOrderEmptyOrFinished() ? CrewState.CREW_UNAVAILABLE : CrewState.NEW);
                    dispatchOrderState();
                    break;
                case "crew_at_place":
                    applyOrderState(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                    dispatchOrderState();
                    break;
                case "waiting_confirm":
                    applyOrderState(isOrderEmptyOrFinished() ? CrewState.CREW_AVAILABLE : CrewState.NEW);
                    dispatchOrderState();
                    break;
                case "client_inside":
                    applyOrderState(CrewState.CREW_IS_ON_THE_WAY);
                    dispatchOrderState();
                    break;
                case "pay_type_defined":
                    // This status and the three below dispatch only on a change, so repeated
                    // server reports do not redispatch. currentOrderState must be non-null here.
                    if (!currentOrderState.equals(CrewState.PAY_TYPE_DEFINED))
                    {
                        applyOrderState(CrewState.PAY_TYPE_DEFINED);
                        dispatchOrderState();
                    }
                    break;
                case "finished":
                    if (!currentOrderState.equals(CrewState.TRIP_COMPLETED))
                    {
                        applyOrderState(CrewState.TRIP_COMPLETED);
                        dispatchOrderState();
                    }
                    break;
                case "calc_completed":
                    if (!currentOrderState.equals(CrewState.ORDER_CALCULATION_COMPLETED))
                    {
                        applyOrderState(CrewState.ORDER_CALCULATION_COMPLETED);
                        dispatchOrderState();
                    }
                    break;
                case "aborted":
                    if (!currentOrderState.equals(CrewState.ORDER_ABORTED))
                    {
                        applyOrderState(CrewState.ORDER_ABORTED);
                        dispatchOrderState();
                    }
                    break;
                case "waiting_hold":
                    applyOrderState(CrewState.ORDER_STATE_WAITING_HOLD);
                    dispatchOrderState();
                    break;
            }

            currentOrderState.name();
            ErrorHandlers.getInstance().log(getClass(), currentOrderState.name());
        }
    }

    /**
     * Starts a Google Pay transaction only when the payment is Google Pay, a current order exists,
     * no payment is already processing and a transaction is present. getPaymentData() is
     * dereferenced before these checks.
     */
    private g8.b_2 createPaymentCompletable()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        GpayTransaction gpayTransaction = paymentManager.getPaymentData().getGpayTransaction();

        if (paymentManager.getPaymentData().isGpayPayment() && orderManager.getCurrentOrder() != null
                && !paymentManager.isProcessing() && gpayTransaction != null)
        {
            return paymentManager.getGpayProvider().processTransaction();
        }

        return g8.b_2.h();
    }

    private void hideAccelerationView()
    {
        accelerationView.setVisibility(View.GONE);
    }

    private void restoreMainLayout()
    {
        if (orderControlView != null)
        {
            orderControlView.setAlpha(1F);
        }

        if (orderContentView != null)
        {
            orderContentView.setAlpha(1F);
        }

        if (mapContainer != null && orderControlView != null)
        {
            bindControlPanel(mapContainer, orderControlView);
        }

        if (drawerLayout != null)
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        if (orderControlView != null)
        {
            orderControlView.setVisibility(View.VISIBLE);
        }

        if (orderContentView != null)
        {
            orderContentView.setVisibility(View.VISIBLE);
        }

        // fundsCheckPending is static, so clearing it here affects every instance.
        drawerLocked = true;
        fundsCheckPending = false;

        // Panels return to STATUS only when neither the details view nor the address editor is
        // open, so an open editor keeps its state.
        if (orderContentView != null && (!orderContentView.isDetailsOpened()) && (!orderContentView.isAddressEditorOpened()))
        {
            orderContentView.setAnimatingContainerState(OrderPanelState.STATUS);
        }

        if (mapView != null)
        {
            mapView.setMarkersDisplayingType(markersDisplayType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refreshMarkers();
        }
    }

    private static g8.v_2 getPreliminaryCostSingle(DateFormatter dateFormatter, OrderPreliminaryInfo info) throws Exception
    {
        return dateFormatter.load();
    }

    private void refreshOrderAndCrew()
    {
        disableMapInteraction();
        subscribeOrderData();
        hideQueuePanel();
    }

    /**
     * Not cancelable, so the dialog can only be closed through its own buttons and listener.
     */
    private void showLaunchTypeDialog()
    {
        OrderStateListener dialog = new OrderStateListener();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), LAUNCH_TYPE_DIALOG_TAG);
    }

    private void updateCrewCountBadge(int crewCount)
    {
        // A pending order counts as at least one crew. Example: 0 crews, a pending order, an order
        // with services and an extra count of 2 give a badge of 3.
        if (crewCount <= 0 && OrderManager.getInstance().hasPendingOrder())
        {
            crewCount = 1;
        }

        if (hasPendingOrderData())
        {
            int totalCount = isOrderWithServices()
                    ? AppConfig.getInstance().getExtraCount() + crewCount
                    : crewCount;

            bottomBarView.setVisibility(totalCount > 0 ? View.VISIBLE : View.GONE);
            crewCountText.setText(String.valueOf(totalCount));
        }
        else
        {
            // The badge is hidden when there is no pending order data, or when the total is 0 or
            // less.
            bottomBarView.setVisibility(View.GONE);
        }
    }

    private void setupOverlayTouchListener()
    {
        overlayView.setOnTouchListener((view, event) -> onOverlayTouch(view, event));
    }

    private void schedulePaymentCheck()
    {
        // Success does nothing; errors go to ErrorHandlers.
        j8.b_2 overlayCompletable = createPaymentCompletable()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(SelectCrewActivity::noOp, ErrorHandlers.getInstance()::handle);

        disposables.c(overlayCompletable);
    }

    private void hideCrewOverlay()
    {
        if (overlayView != null)
        {
            overlayView.setVisibility(View.GONE);
        }
    }

    private static void invokeControlCallback(OrderControlView.SimpleCallback callback) throws Exception
    {
        if (callback != null)
        {
            callback.onSuccess();
        }
    }

    private static void ignoreCrewEvent(Event ignored) throws Exception
    {
    }

    private void showCrewDeclinedDialog()
    {
        WarningDialog warningDialog = new WarningDialog();
        warningDialog.setTitle(getString(R.string.dialog_alert_title));
        warningDialog.setMessage(getString(R.string.order_state_crew_declined));
        warningDialog.setButtonText(getString(R.string.app_ok));
        warningDialog.showDialog(getSupportFragmentManager(), null, this);
    }

    /**
     * DEPARTURE selects point 0. ARRIVAL selects 1 at the last address and 2 before it. Example:
     * with 3 addresses the last index is 2, so index 2 gives 1 and index 1 gives 2. A null order
     * or action type, or any other action, leaves the pin unchanged.
     */
    private void updatePinPoint(OrderPanelCallback actionType, ActiveOrder currentOrder)
    {
        if (currentOrder != null)
        {
            if (actionType != null)
            {
                int currentAddressIndex = currentOrder.getCurrentAddressIndex();
                int lastAddressIndex = currentOrder.getAddressCount() - 1;

                switch (actionType)
                {
                    case DEPARTURE:
                        pinView.setPoint(0);
                        break;
                    case ARRIVAL:
                        if (currentAddressIndex == lastAddressIndex)
                        {
                            pinView.setPoint(1);
                        }
                        else
                        {
                            pinView.setPoint(2);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setupDetailsTouchListener()
    {
        bottomContainer.setOnTouchListener((view, event) -> onDetailsTouch(view, event));
    }

    /**
     * touchEvent may be null when the state is built outside a touch. orderContentView must be
     * non-null, because it is dereferenced below.
     */
    private ZoneTouchInfo buildOrderAnimationState(MotionEvent touchEvent)
    {
        OrderManager orderManager = OrderManager.getInstance();
        Order currentOrder = orderManager.getCurrentOrder();
        Order2 order2 = orderManager.getOrderDraft();

        ZoneTouchInfo touchInfo = new ZoneTouchInfo();

        touchInfo.rootContainer = contentContainer2;
        touchInfo.bottomContainer = bottomContainer;
        touchInfo.mainContainer = mainContainer;
        touchInfo.mapContainer = mapContainer;
        touchInfo.overlayView = overlayView;
        touchInfo.touchEvent = touchEvent;
        touchInfo.contentView = orderContentView;
        touchInfo.hasOrder = currentOrder != null;

        if (isSheetExpanded())
        {
            // Crew selection is off while the sheet is expanded, whatever crew is already chosen.
            touchInfo.canSelectCrew = false;
        }
        else
        {
            touchInfo.canSelectCrew = orderManager.hasSelectedCrew()
                    || (order2 != null && order2.getSelectedCrew() != null);
        }

        // Priority for the faded view: a visible acceleration panel, then a visible cancel panel,
        // then the content view's own choice.
        touchInfo.alphaAnimationView = (accelerationView != null && accelerationView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE)
                ? accelerationView
                : (cancelOrderView != null && cancelOrderView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE)
                ? cancelOrderView
                : orderContentView.getViewToAlphaAnimation();

        // "new" while the sheet is expanded. The order's real status is passed only before the
        // initial layout is done; otherwise it is null.
        touchInfo.orderStatus = isSheetExpanded() ? "new"
                : (!initialLayoutDone && currentOrder != null) ? currentOrder.getStatus() : null;

        touchInfo.bottomOffset = bottomOffset;
        touchInfo.collapsedHeight = collapsedHeight;
        touchInfo.displayMode = orderManager.getDisplayMode();
        touchInfo.panelMode = orderContentView.getPanelMode();
        touchInfo.canEditOrder = canEditOrder();

        // Side effect: every build marks the panels as updated on OrderManager.
        orderManager.markPanelsUpdated();

        touchInfo.isPreorder = (currentOrder != null) && currentOrder.isPreorder();

        return touchInfo;
    }

    private void showPanelsAfterHide()
    {
        if (chatView != null)
        {
            chatView.setVisibility(View.GONE);
        }

        if (orderContentView != null)
        {
            orderContentView.setVisibility(View.VISIBLE);
        }

        if (orderControlView != null)
        {
            // Shown fully transparent, the same as in showOrderPanels.
            orderControlView.setAlpha(0.0F);
            orderControlView.setVisibility(View.VISIBLE);
        }

        if (mapContainer != null)
        {
            mapContainer.setVisibility(View.VISIBLE);
        }

        if (mainContainer != null)
        {
            mainContainer.setVisibility(View.VISIBLE);
        }
    }

    private static void notifyErrorCallback(OrderControlView.ErrorCallback callback, Throwable throwable) throws Exception
    {
        if (callback != null)
        {
            callback.onError(throwable);
        }
    }

    // The error message may carry a numeric server error code.
    private void handleRequestError(Throwable throwable) throws Exception
    {
        // Only a non-empty message is parsed. A value of 104 schedules the payment check before
        // the error dialog is shown.
        if (throwable.getMessage() != null && !throwable.getMessage().isEmpty())
        {
            try
            {
                if (Integer.parseInt(throwable.getMessage()) == 104)
                {
                    schedulePaymentCheck();
                    showOrderErrorDialog();
                }
            }
            catch (NumberFormatException numberFormatException)
            {
                // A message that is not a number is reported here and again by the handle call
                // below.
                ErrorHandlers.getInstance().handle(numberFormatException);
            }
        }

        // Runs on every path, so the original error is always reported.
        ErrorHandlers.getInstance().handle(throwable);
    }

    /**
     * Runs the same clearing sequence as resetOrderSession, then stops tracking, resets payment
     * and moves to FinishOrderActivity.
     */
    private void finishOrderAndExit()
    {
        hidePenaltyPanel();
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().clear();
        OrderManager.getInstance().confirmOrderOnServer();
        OrderManager.getInstance().refreshOrderCache();
        OrderManager.getInstance().cancelOrderRemote();
        stopOrderTracking();

        if (orderContentView != null)
        {
            orderContentView.setOrderState(null);
        }

        PaymentManager.getInstance().reset();
        FinishOrderActivity.start(this);
        runAndClearPrimaryCallback();
        finish();
        // finish() does not return early, so this still runs on the closing activity.
        hideQueuePanel();
    }
}
