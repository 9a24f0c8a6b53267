package ru.zenrenix.taxophone.view.activities;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentManager;

import bi.TimerListener;

import cd.Crew;

import dg.SettingsProvider;

import eh.PhoneDialer;
import eh.ViewUtils;

import fg.Settings;

import gf.AppLogger;

import java.util.List;

import app.order.OrderController;

import nf.MapState;

import rh.CardAuthDialog;
import rh.FundsRefillDialog;
import rh.HoldConfirmDialog;
import rh.InsufficientFundsDialog;
import rh.MessageTypeDialog;
import rh.OrderActionListener;
import rh.OrderChangeListener;
import rh.OrderEventListener;
import rh.OrderStateListener;
import rh.OrderUpdateListener;
import rh.WarningDialog;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRequestErrors.CrewPhoneException;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentInfo;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewFadeAnimator;
import ru.zenrenix.taxophone.view.view.OrderSlidingPanel;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapFragmentView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewSelectListener;

import sh.DialogBase;

import te.PaymentManager;

import xf.SettingsReader;

import xh.CrewState;
import xh.OrderItem;
import xh.OrderPanelAnimator;
import xh.OrderPanelState;

/**
 * Screen that tracks an order from crew search to trip end. It is the callback target for its
 * panels, the map, its dialogs and the order state, update, event, change and action listeners.
 * Most handlers null-check views, because callbacks can arrive before or after the views exist.
 */
public class SelectCrewActivity extends BaseActivity
        implements CrewListView.OrderCrewsListener,
        OrderContentView.OrderContentListener,
        MapFragmentView.MapListener,
        MapViewTouchableLayer.TouchListener,
        OrderControlView.Listener,
        OrderSlidingPanel.Listener,
        ChatPanelView.Listener,
        ChatPanelView.Callback,
        CardAuthDialog.Listener,
        MessageTypeDialog.Listener,
        OrderStateListener.Callback,
        OrderUpdateListener.Callback,
        OrderEventListener.Callback,
        OrderChangeListener.Callback,
        ChatView.Listener,
        CrewSelectListener.Callback,
        TimerListener,
        OrderActionListener.Callback {

    private boolean isAutoRefreshEnabled = false;
    private Runnable errorDismissTask;

    private InterceptableFrameLayout mainContainer;
    private MapViewTouchableLayer mapTouchLayer;

    private OrderContentView orderContentView;
    private OrderSlidingPanel accelerationView;
    private ChatPanelView cancelOrderView;
    private ChatView chatView;
    private CrewSelectListener availableCrewsView;
    private CrewListView crewListView;
    private OrderControlView orderControlView;
    private ViewGroup contentContainer2;
    private MapFragmentView mapView;
    private View overlayView;
    private boolean isMapReady;
    private boolean isAnimating;
    private boolean isLayoutReady;
    private Vibrator vibrator;
    private boolean errorDialogShown;
    private boolean chatTransitionPending;
    private boolean isChatEnabled = true;
    private boolean isCrewRequestPending;

    // Alert dialog
    private View alertView;
    private TextView alertTitleView;
    private TextView alertMessageView;
    private TextView alertActionView;

    private CrewState currentOrderState;
    private CrewState previousOrderState;

    private HoldConfirmDialog holdConfirmDialog;

    private Handler uiHandler;

    private ViewGroup mapContainer;

    /**
     * Static, so it is shared by every instance of this screen and survives recreation within the
     * process. updateChatVisibility reads it to force the chat open; it is never cleared here.
     */
    private static boolean fundsCheckPending;

    /**
     * Two variants. If client info is invalid, the close button returns to the main screen.
     * Otherwise a refill prompt either opens funds filling or goes to the main screen. The tags
     * keep the two variants apart in the fragment manager.
     */
    private void showInsufficientFundsDialog() {
        DialogBase dialog;
        FragmentManager fm = getSupportFragmentManager();
        String tag;
        if (!isClientInfoValid()) {
            InsufficientFundsDialog preCheckFundsDialog = new InsufficientFundsDialog();
            preCheckFundsDialog.setOnCloseListener(() -> {
                returnToMainActivity();
            });
            dialog = preCheckFundsDialog;
            tag = "INSUFFICIENT_FUNDS_DIALOG_TAG";
        } else {
            FundsRefillDialog postCheckFundsDialog = new FundsRefillDialog();
            postCheckFundsDialog.setListener(new FundsRefillDialog.Listener() {
                @Override
                public void onRefillClicked() {
                    // The primary callback runs and the order stop is cleared before this screen
                    // hands off and finishes, so it is not left in the back stack.
                    runAndClearPrimaryCallback();
                    OrderController.getInstance().setOrderStop(null);

                    FundsFillingActivity.start(SelectCrewActivity.this, () -> {
                        runAndClearSecondaryCallback();
                    });
                    finish();
                }

                @Override
                public void onCancelClicked() {
                    runAndClearPrimaryCallback();
                    OrderController.getInstance().setOrderStop(null);

                    MainActivity.start(SelectCrewActivity.this);
                    finish();
                }
            });
            dialog = postCheckFundsDialog;
            tag = "INSUFFICIENT_FUNDS_REFILL_DIALOG_TAG";
        }

        // Back press and outside taps do not dismiss it; only the dialog's own buttons leave.
        dialog.setCancelable(false);

        dialog.show(fm, tag);
    }

    private void updateCreatedOrderLayout() {
        int height = ViewUtils.getMapContainerHeight();

        ViewGroup.LayoutParams params = mapContainer.getLayoutParams();
        params.height = height;
        mapContainer.setLayoutParams(params);
        mapContainer.requestLayout();

        Order createdOrder = OrderController.getInstance().getCurrentOrder();
        chatView.setCreatedOrder(createdOrder);
    }

    private void bindTouchListener() {
        mainContainer.setOnTouchListener((view, event) -> onContainerTouch(view, event));
    }

    private String getCrewPhoneNumber() {
        Crew crew = getCrew();

        return crew == null ? null : crew.getPhone();
    }

    private void hideCallOverlay() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.GONE);
        }
    }

    /**
     * The controller gets the location first, then the crew view. The map is then shown with
     * chat-style markers.
     */
    private void onLocationUpdated(Location location) {
        OrderController.getInstance().updateOrderLocation(location);

        if (availableCrewsView != null) {
            availableCrewsView.updateLocation(location);
        }

        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(OrderPanelAnimator.CHAT);
            mapView.refreshMap();
        }
    }

    /**
     * Marks orders as loaded even when nothing is redrawn. Markers are redrawn only once the map
     * is ready and the chat panel is hidden.
     */
    private void onOrdersListLoaded(List list) throws Exception {
        // Отметить, что список ордеров получен
        MapState.getInstance().setOrdersLoaded(true);

        if (mapView != null && chatView != null
                && chatView.getDisplayState() == OrderSlidingPanel.DisplayState.HIDDEN
                && isMapReady) {
            // Перерисовать маркеры на карте
            mapView.showOrderMarkers();
            mapView.refreshMap();
        }
    }

    /**
     * Opens the chat at most once per request: the funds flag or the logged chat-open request must
     * be set, an order must be active and in a final state, and the chat must not already be
     * visible. The logged request is cleared before openChat so a repeat call won't reopen it.
     * Otherwise, an already visible chat is only refreshed.
     */
    private void updateChatVisibility() {
        if ((fundsCheckPending || AppLogger.getInstance().isChatOpenRequested())
                && OrderController.getInstance().hasActiveOrder()) {
            if (chatView != null
                    && chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                    && isOrderInFinalState()) {
                AppLogger.getInstance().setChatOpenRequest(null);

                openChat();

                return;
            }
        }

        if (chatView != null && chatView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            updateOpenedChat();
        }
    }

    private void showUnableToCancelDialog() {
        WarningDialog warningDialog = new WarningDialog();
        warningDialog.setTitle(getString(R.string.dialog_about_unable_to_cancel_order_title));
        warningDialog.setMessage(getString(R.string.dialog_about_unable_to_cancel_order_msg));
        warningDialog.setButtonText(getString(R.string.app_ok));
        warningDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    private void showReferralWarning() {
        if (hasPreliminaryCrewInfo()) {
            showWarning(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    private void trackScreenHeight() {
        View content = findViewById(android.R.id.content);

        // The height is read on the first layout pass, when the content view has a real size. The
        // listener removes itself first so it fires only once.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int screenHeight = content.getHeight();

                if (orderContentView != null) {
                    orderContentView.setScreenHeight(screenHeight);
                }
            }
        });
    }

    /**
     * Space left for the bottom sheet. Example: container 1800, header 120, corner 24, control row
     * 300 gives 1800 − 120 − 24 − 300 = 1356. In crew-group edit the corner is added back, giving
     * 1380. The views must already be measured, or the heights are 0.
     */
    private int computeBottomSheetHeight() {
        int upperHeaderHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int rounding = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

        // When the control view is not attached, the crew list's height is used instead.
        View controlView = orderControlView.isAttachedToWindow() ? orderControlView : crewListView;
        int bottomLinHeight = controlView.getHeight();

        int bottomSheetHeight;
        int groupEditPeackMode = orderContentView.isCrewGroupEdit()
                ? rounding
                : 0;
        bottomSheetHeight = contentContainer2.getMeasuredHeight() - upperHeaderHeight - rounding - bottomLinHeight + groupEditPeackMode;

        return bottomSheetHeight;
    }

    private void hideBannerView() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only with a draft order and a non-null location; the camera move is animated.
     */
    private void updateMapLocation(Location location) {
        if (OrderController.getInstance().getDraftOrder() != null && location != null) {
            OrderItem dragItem = new OrderItem();
            dragItem.setLatitude(location.getLatitude());
            dragItem.setLongitude(location.getLongitude());
            if (mapView != null) {
                mapView.moveToLocation(dragItem, true);
            }
        }
    }

    private void expandInfoContainer() {
        orderContentView.setAnimatingContainerState(OrderPanelState.EXPANDED);
        showPanel(mainContainer, accelerationView);
        onSlidingPanelShown();
    }

    private void showCreateOrderError() {
        WarningDialog warningDialog = new WarningDialog();
        warningDialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        warningDialog.setMessage(getString(R.string.available_crews_status_create_order_error_message));
        warningDialog.setButtonText(getString(R.string.app_ok));
        warningDialog.setOnButtonClick(this::exitOrderCreation);
        warningDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * 250 ms pulse, skipped on devices without a vibrator.
     */
    private void vibrateShort() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(250);
        }
    }

    /**
     * A null current order counts as not final.
     */
    private boolean isOrderInFinalState() {
        Order order = OrderController.getInstance().getCurrentOrder();
        return order != null
                && Order.getFinalStates().contains(order.getState());
    }

    /**
     * Content height plus the visible height of the control view. A driver_refused order with the
     * panel expanded uses the whole measured view. Other orders use only the crew info height, and
     * with no order the default height is used. If orderContentView is null, only the control
     * height counts.
     */
    private int computeContentOffset() {
        int contentHeight = 0;

        if (orderContentView != null) {
            if (orderContentView.isNotEditing()) {
                Order order = OrderController.getInstance().getCurrentOrder();
                if (order != null) {
                    // Особый случай для DRIVER_REFUSED
                    boolean isDriverRefused = order.getState() != null
                            && order.getState().equals("driver_refused");

                    if (isDriverRefused && orderContentView.getAnimatingState() == OrderPanelState.EXPANDED) {
                        contentHeight += orderContentView.getMeasuredHeight();
                    } else {
                        contentHeight += orderContentView.getCrewInfoHeight();
                    }
                } else {
                    contentHeight += getDefaultContentHeight();
                }

            } else {
                contentHeight += orderContentView.getCrewInfoHeight();
            }
        }

        int bottomPaddingHeight = 0;

        if (orderControlView != null) {
            bottomPaddingHeight = AnimationUtils.getVisibleHeight(orderControlView);
        }

        contentHeight += bottomPaddingHeight;

        return contentHeight;
    }

    /**
     * The order view is collapsed first, then the callback runs right away. A null callback is
     * allowed.
     */
    private void runCallbackAfterReset(final AnimationCallbacks.OrderCardState callback) {
        collapseOrderView();
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * isMapReady is set first, so a later orders-list callback may also draw markers.
     */
    private void enableMapMarkers() {
        isMapReady = true;

        if (mapView != null) {
            mapView.showOrderMarkers();
            mapView.refreshMap();
        }
    }

    private void expandOrderContent() {
        orderContentView.setAnimatingContainerState(OrderPanelState.EXPANDED);
        showPanel(mainContainer, accelerationView);
        onSlidingPanelShown();
    }

    /**
     * Made visible at zero alpha, so it takes part in layout but shows nothing until its alpha is
     * raised.
     */
    private void showUpperHeader() {
        overlayView.setAlpha(0f);
        overlayView.setVisibility(View.VISIBLE);
    }

    private void showCreateOrderDataError() {
        WarningDialog warningDialog = new WarningDialog();
        warningDialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        warningDialog.setMessage(getString(R.string.available_crews_status_create_order_data_error_message));
        warningDialog.setButtonText(getString(R.string.app_ok));
        warningDialog.setOnButtonClick(this::exitOrderCreation);
        warningDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * False while a chat transition is pending, while any of the three sliding panels is visible,
     * or while one of them is null.
     */
    private boolean canShowChat() {
        return isChatEnabled &&
                !chatTransitionPending &&
                chatView != null &&
                chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE &&
                availableCrewsView != null &&
                availableCrewsView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE &&
                accelerationView != null &&
                accelerationView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE;
    }

    private int getContentHeight() {
        return getDefaultContentHeight();
    }

    /**
     * Leaves for the orders list only when the chat is not visible.
     */
    private void onChatClosed(View view) {
        if (chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE) {
            runAndClearPrimaryCallback();
            OrdersActivity.start(this);
            finish();
        }
    }

    private void onPreliminaryInfoReceived(OrderPreliminaryInfo preliminaryInfo) throws Exception {
        if (orderContentView != null && orderContentView.isRequirementsEdit()) {
            orderContentView.setCostLoading(false);
            orderContentView.updatePreliminaryCost();
        }
    }

    private void showTextInfo() {
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1f);
    }

    /**
     * Returns silently for null info, an empty auth type, no auth required, or an unknown type.
     */
    private void handlePaymentResult(PaymentInfo paymentInfo) {
        if (paymentInfo == null) {
            return;
        }

        String payType = paymentInfo.getAuthType();

        if (payType == null || TextUtils.isEmpty(payType)) {
            return;
        }

        boolean isHoldConfirmed = paymentInfo.isAuthRequired();

        if (!isHoldConfirmed) {
            return;
        }

        switch (payType) {
            case "amount":
                // Not cancelable, so only the dialog's listener callbacks can close it.
                CardAuthDialog dialog = new CardAuthDialog();
                dialog.setListener(this);
                dialog.setCancelable(false);
                dialog.showSafely(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
                break;
            case "web_form":
                if (paymentInfo.getAuthUrl() == null || TextUtils.isEmpty(paymentInfo.getAuthUrl())) {
                    return;
                }
                // The URL is stored in PaymentManager before PaymentAuthActivity starts. An empty
                // URL aborts the whole step.
                PaymentManager.getInstance().setPaymentAuthUrl(paymentInfo.getAuthUrl());
                PaymentAuthActivity.start(this);
                break;
            default:
                return;
        }
    }

    /**
     * Shows the in-screen alert only when the state actually changed. It stays quiet when errors
     * are suppressed, the state is unchanged, address or comment editing is open, or the order was
     * aborted or canceled. Because the comparison uses ==, two null states also count as
     * unchanged.
     */
    private void showErrorDialog() {
        if (isErrorSuppressed()) {
            return;
        }

        if (currentOrderState == previousOrderState
                || orderContentView.isAddressEdit()
                || orderContentView.isCommentEdit()
                || currentOrderState.equals(CrewState.ORDER_ABORTED)
                || currentOrderState.equals(CrewState.ORDER_CANCELED)) {
            return;
        }

        // The texts are refreshed on every qualifying call. The fade-in and the auto-hide timer
        // run only once, guarded by errorDialogShown.
        alertTitleView.setText(R.string.dialog_alert_title);
        alertMessageView.setText(getErrorMessage());

        alertActionView.setText(R.string.app_error_dialog_btn);
        alertActionView.setOnClickListener(SelectCrewActivity.this::onCloseClick);

        if (!errorDialogShown) {
            errorDialogShown = true;
            ViewFadeAnimator.fade(alertView, true, null);
            ViewFadeAnimator.fade(alertTitleView, true, null);
            ViewFadeAnimator.fade(alertMessageView, true, null);
            ViewFadeAnimator.fade(alertActionView, true, null);

            OrderController.getInstance().setStatusReadyFlag();

            // The no-argument Handler binds to the calling thread's looper, so this must run on
            // the main thread. The task is kept in a field so it can be removed later. 10000 ms is
            // 10 s before hideErrorAlert runs.
            uiHandler = new Handler();
            errorDismissTask = () -> hideErrorAlert();
            uiHandler.postDelayed(errorDismissTask, 10000L);
        }
    }

    /**
     * True only when all four views exist, no edit mode is open, and no sliding panel is visible.
     * A null display state counts as not visible.
     */
    private boolean isAllPanelsHidden() {
        return orderContentView != null
                && chatView != null
                && accelerationView != null
                && cancelOrderView != null
                && !orderContentView.isCommentEdit()
                && !orderContentView.isAddressEdit()
                && !orderContentView.isPaymentEdit()
                && !orderContentView.isCrewGroupEdit()
                && !orderContentView.isServicesEdit()
                && !orderContentView.isPreorderTimeEdit()
                && !orderContentView.isTariffEdit()
                && !(chatView.getDisplayState() != null && chatView.getDisplayState().equals(OrderSlidingPanel.DisplayState.VISIBLE))
                && !(availableCrewsView.getDisplayState() != null && availableCrewsView.getDisplayState().equals(OrderSlidingPanel.DisplayState.VISIBLE))
                && !(accelerationView.getDisplayState() != null && accelerationView.getDisplayState().equals(OrderSlidingPanel.DisplayState.VISIBLE))
                && !(cancelOrderView.getDisplayState() != null && cancelOrderView.getDisplayState().equals(OrderSlidingPanel.DisplayState.VISIBLE));
    }

    private void showCallRequestSent() throws Exception {
        if (isActivityVisible()) {
            Toast toast = Toast.makeText(this, R.string.select_crew_activity_call_request_send, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * The cost loading indicator is cleared on failure too, so it does not spin forever.
     */
    private void onPreliminaryError(Throwable err) throws Exception {
        ErrorHandlers.getInstance().handle(err);

        if (orderContentView != null) {
            orderContentView.setCostLoading(false);
        }
    }

    private void expandAndEnableMap() {
        orderContentView.setAnimatingContainerState(OrderPanelState.EXPANDED);
        orderContentView.resetEditMode();
        isAutoRefreshEnabled = false;
        mapTouchLayer.setMapUserInteractionEnabled(true);
        crewListView.setBlocked(false);
    }

    /**
     * The failure is reported with order id 0 when there is no current order.
     */
    private void onPaymentError(Throwable error) {
        ErrorHandlers.getInstance().handle(error);

        if (isActivityVisible()) {
            Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();
        }

        Order order = OrderController.getInstance().getCurrentOrder();
        PaymentManager.getInstance().onPaymentFailed(order != null ? order.getId() : 0);
    }

    /**
     * The dialog is kept in a field and cannot be cancelled. Confirming it re-subscribes the crew
     * request.
     */
    private void showPaymentTypeChangedDialog() {
        holdConfirmDialog = new HoldConfirmDialog();
        holdConfirmDialog.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
        holdConfirmDialog.setMessage(R.string.select_crew_status_view_hold_confirm_wait);
        holdConfirmDialog.setButtonText(R.string.select_crew_status_view_hold_confirm_wait_ok_button);
        holdConfirmDialog.setOnConfirmListener(() -> {
            subscribeCrewRequest();
        });
        holdConfirmDialog.setCancelable(false);
        holdConfirmDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    private boolean hasNoPaymentInfo() {
        Order order = OrderController.getInstance().getCurrentOrder();
        return order != null && order.getPaymentInfo() == null;
    }

    /**
     * The action is deferred until the done button is shown.
     */
    private AnimationCallbacks.OrderCardState wrapInCallback(final Runnable action) {
        return () -> showDoneButton(action);
    }

    /**
     * For CrewPhoneException, the crew phone is dialed first, then the dispatcher phone, then a
     * toast is shown if both are empty. TextUtils.isEmpty treats null and "" alike. The error is
     * still passed to ErrorHandlers in every case, including after dialing.
     */
    private void handleCrewPhoneError(final Throwable err) throws Exception {
        if (err instanceof CrewPhoneException) {
            Settings settings = SettingsProvider.getInstance().getSettings();
            String phoneNumber;
            if (!TextUtils.isEmpty(getCrewPhoneNumber())) {
                phoneNumber = getCrewPhoneNumber();
                PhoneDialer.call(this, phoneNumber);
            } else if (!TextUtils.isEmpty(SettingsReader.getInstance().getDispatcherPhone(settings))) {
                phoneNumber = SettingsReader.getInstance().getDispatcherPhone(settings);
                PhoneDialer.call(this, phoneNumber);
            } else {
                if (isActivityVisible()) {
                    Toast.makeText(this, R.string.select_crew_no_phone_exits, Toast.LENGTH_SHORT).show();
                }
            }
        }

        ErrorHandlers.getInstance().handle(err);
    }

    private void resetControlView() {
        orderControlView.resetButtons();
        finishOrderCreation();
    }

    private void expandAndRefresh() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(OrderPanelState.EXPANDED);
        }

        if (mainContainer != null && cancelOrderView != null) {
            showPanel(mainContainer, cancelOrderView);
        }

        onCancelPanelShown();
    }

    /**
     * Central reaction to a new crew state. Nothing happens while a crew request is pending. The
     * hold check, error alert and location button run before the state branch. At most one branch
     * runs; a null or unlisted state gets only the common steps.
     */
    private void dispatchOrderState() {
        if (isCrewRequestPending) {
            return;
        }

        checkHoldState();

        showErrorDialog();
        updateLocationButtonVisibility();

        if (isAccelerationTimeout()) {
            refreshOrderAndCrew();
        } else if (isOrderStateActive()) {
            dismissActiveDialog();
        }

        if (currentOrderState != null) {
            if (currentOrderState.equals(CrewState.ORDER_STATE_WAITING_HOLD)) {
                onWaitingHold();
            } else if (currentOrderState.equals(CrewState.AUTO_SEARCH)) {
                onAutoSearch();
            } else if (currentOrderState.equals(CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                onAutoSearchForExistingOrder();
            } else if (currentOrderState.equals(CrewState.NEW)) {
                // For NEW, the order stop is cleared only when the order can no longer be edited,
                // and this happens before onNewOrder runs.
                if (!OrderController.getInstance().canEditOrder()) {
                    OrderController.getInstance().setOrderStop(null);
                }

                onNewOrder();
            } else if (currentOrderState.equals(CrewState.AUTO_SEARCH_CANCELED)) {
                onAutoSearchCanceled();
            } else if (currentOrderState.equals(CrewState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                onCrewCheckCanceled();
            } else if (currentOrderState.equals(CrewState.CREW_UNAVAILABLE)) {
                onCrewUnavailable();
            } else if (currentOrderState.equals(CrewState.CREW_AVAILABLE)) {
                onCrewAvailable();
            } else if (currentOrderState.equals(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                // States with an assigned or arriving crew are routed through
                // handleOrdersHistoryResult, and the state handler is passed in as the follow-up.
                handleOrdersHistoryResult(this::onAwaitingArrival);
            } else if (currentOrderState.equals(CrewState.MOVING_TO_SOURCE_ADDRESS)) {
                handleOrdersHistoryResult(this::onMovingToSource);
            } else if (currentOrderState.equals(CrewState.CREW_AVAILABLE_AND_ASSIGNED)) {
                handleOrdersHistoryResult(this::onCrewAssigned);
            } else if (currentOrderState.equals(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)){
               handleOrdersHistoryResult(this::onCrewArrived);
            } else if (currentOrderState.equals(CrewState.CREW_IS_ON_THE_WAY)) {
                handleOrdersHistoryResult(this::onCrewOnTheWay);
            } else if (currentOrderState.equals(CrewState.ORDER_CALCULATION_COMPLETED)) {
                onCalculationCompleted();
            } else if (currentOrderState.equals(CrewState.PAY_TYPE_DEFINED)) {
                onPayTypeDefined();
            } else if (currentOrderState.equals(CrewState.TRIP_COMPLETED)) {
                onTripCompleted();
            } else if (currentOrderState.equals(CrewState.ORDER_ABORTED)) {
                onOrderAborted();
            } else if (currentOrderState.equals(CrewState.ORDER_CANCELED)) {
                onOrderCanceled();
            } else if (currentOrderState.equals(CrewState.RESTORE_EXISTING_ORDER)) {
                onRestoreExistingOrder();
            } else if (currentOrderState.equals(CrewState.IN_QUEUE)) {
                onInQueue();
            }
        }
    }

}
