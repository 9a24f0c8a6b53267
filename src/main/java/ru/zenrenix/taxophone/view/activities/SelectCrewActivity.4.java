package ru.zenrenix.taxophone.view.activities;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import analytics.Analytics;
import callbacks.Callback;
import clients.ClientManager;
import crewhistory.CrewTypeHistory;
import crewtypes.CrewTypeManager;
import dialoghelpers.DialogUtils;
import dialogs.ConfirmChangesDialog;
import dialogs.OrderActionListener;
import dialogs.OrderCancelListener;
import dialogs.OrderChangeListener;
import dialogs.OrderCrewListener;
import dialogs.OrderEventListener;
import dialogs.OrderPaymentSubscriber;
import dialogs.OrderStateListener;
import dialogs.OrderTimer;
import dialogs.OrderUpdateListener;
import dialogs.WarningDialog;
import errors.ErrorHandlers;
import flags.AppFlags;

import g8.p_2;
import g8.t_2;

import j8.b_2;

import orders.OrderManager;
import payments.PaymentManager;
import settings.AppSettings;
import states.CrewState;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreationState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.ViewFadeAnimator;
import ru.zenrenix.taxophone.view.view.OrderSlidingPanel;
import ru.zenrenix.taxophone.view.view.map.maps.MapFragmentView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.select_crew.CancelOrderView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewSelectListener;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

/**
 * Screen for the current order: crew list, map, control buttons, alert panel and payment
 * snackbars. Most fields are view references or one-off flags that keep a panel or message from
 * being shown twice.
 */
public class SelectCrewActivity extends BaseActivity implements
        CrewListView.OrderCrewsListener, OrderContentView.OrderContentListener,
        MapFragmentView.Listener, MapViewTouchableLayer.Listener, OrderControlView.Listener,
        OrderSlidingPanel.Listener, CancelOrderView.Listener, CancelOrderView.Callback,
        OrderCancelListener.Listener, OrderStateListener.Listener, OrderUpdateListener.Callback,
        OrderEventListener.Listener, OrderChangeListener.Listener, OrderCrewListener.Listener,
        ChatView.Listener, CrewSelectListener.Listener, Callback, OrderActionListener.Listener {

    private View alertView;
    private boolean isExpandPending;
    private TextView alertTitleView;
    private TextView alertMessageView;
    private boolean isOrderUpdating;
    private TextView alertActionView;
    /**
     * These flags are per activity instance, so each payment message appears at most once while
     * this screen lives.
     */
    private boolean isHoldFailShown;
    private boolean isDialogShown;
    private boolean isHoldPendingShown;
    private Snackbar holdSuccessSnackbar;
    private Snackbar paymentChangedSnackbar;
    private boolean isPenaltyVisible;
    private boolean isQueueVisible;
    private boolean isNoticeVisible;
    private boolean isMapInteractionPaused;
    private b_2 searchDisposable;
    private OrderPaymentSubscriber crewSelectDialog;
    private OrderTimer crewListController;
    private boolean isOrderChanged;
    private boolean isOrderChangeApplied;
    private ViewGroup contentContainer2;
    private Handler uiHandler;
    private Runnable errorDismissTask;
    private ViewGroup mapContainer;
    private OrderContentView orderContentView;
    private CrewListView crewListView;
    private OrderControlView orderControlView;
    private OrderSlidingPanel accelerationView;
    private CancelOrderView cancelOrderView;
    private String pendingOrderId;
    private ChatView chatView;
    private MapFragmentView mapView;
    private View bottomBarView;
    private Vibrator vibrator;
    private float lastTranslationY;
    private final j8.a_2 disposables = new j8.a_2();
    private final j8.a_2 orderSubscriptions = new j8.a_2();

    /**
     * Progress is dismissed first so it does not cover the message. LENGTH_INDEFINITE keeps the
     * snackbar up until its action is pressed or it is dismissed.
     */
    private void showPaymentTypeChangedSnackbar() {
        dismissProgressDialog();

        if(isScreenActive()) {
            final SelectCrewActivity activity = this;
            paymentChangedSnackbar = Snackbar.make(contentContainer2, R.string.select_crew_status_view_payment_type_changed_msg, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.app_error_dialog_btn, view -> {
                        activity.onLowerSnackbarAction(view);
                    });

            View snackbarView = paymentChangedSnackbar.getView();
            // Max lines is raised so longer messages are not cut short.
            TextView snackTextView = (TextView)snackbarView.findViewById(R.id.snackbar_text);
            snackTextView.setMaxLines(7);
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_fail_snack_bar_background_color));
            snackTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
            paymentChangedSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
            // The cast assumes the snackbar view sits in a FrameLayout. TOP gravity moves it to
            // the top of the screen.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)snackbarView.getLayoutParams();
            params.gravity = Gravity.TOP;
            snackbarView.setLayoutParams(params);

            paymentChangedSnackbar.show();

            // A short vibration accompanies only the failure message. The success snackbar does
            // not vibrate.
            vibrateShort();
        }
    }

    /**
     * False when there is no client info at all, or when the client is blocked, deleted or has no
     * phone.
     */
    private boolean isClientInfoValid() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return !(clientInfo == null || clientInfo.isBlocked() || !clientInfo.hasPhone()
                || clientInfo.isDeleted());
    }

    private AnimationCallbacks.OnAnimationEnd createAnimationEndAction(Runnable runnable) {
        final SelectCrewActivity activity = this;
        return () -> activity.onAnimationFinished(runnable);
    }

    private void refreshOrderControl() throws Exception {
        orderControlView.enableDriverCall();
    }

    private void handleActionError(Throwable error) {
        showUnableToCancelDialog();
        ErrorHandlers.getInstance().handle(error);
    }

    private static p_2 observeOrderState(OrderManager orderCreation, ActiveOrder order) throws Exception {
        return orderCreation.loadPreliminaryCost(orderCreation.getDraftOrder())
                .F().Z(f9.a_2.b());
    }

    /**
     * The last acceleration value is sent as a double under "value".
     */
    private void sendAccelerateEvent() {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", accelerationView.getLastAccelerationValue());
        Analytics.getInstance().logEvent("on_accelerate", bundle);
    }

    /**
     * Does nothing unless the screen is active and the current order has payment info. Only one
     * message is chosen per call, in this order: hold failed, hold required, hold succeeded. While
     * a dialog is shown, the failed-hold and succeeded branches are skipped. The hold-required
     * branch is still tested.
     */
    private void checkPaymentState() {
        if(isScreenActive()) {
            OrderManager orderManager = OrderManager.getInstance();
            Order order = orderManager.getCurrentOrder();
            if(order != null && order.getPaymentInfo() != null) {
                PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
                if(!isDialogShown && options.isHoldFailed()) {
                    if(!isHoldFailShown && !order.isCompleted() && !order.isCancelled()) {
                        isHoldFailShown = true;
                        showPaymentTypeChangedSnackbar();
                    }
                }
                else if(options.isHoldRequired()) {
                    if(!isHoldPendingShown && !order.isCompleted() && !order.isCancelled()) {
                        isHoldPendingShown = true;
                        showHoldPendingMessage();
                    }
                }
                else if(!isDialogShown && options.isHoldSucceeded() && !order.isCompleted()
                        && !orderManager.isHoldSuccessMessageShown()) {
                    orderManager.markHoldSuccessMessageShown();
                    showHoldSuccessSnackbar();
                }
            }
        }
    }

    /**
     * The field is nulled so repeated calls are no-ops.
     */
    private void disposeSearchTask() {
        b_2 disposable = searchDisposable;
        if(disposable != null) {
            disposable.e();
            searchDisposable = null;
        }
    }

    /**
     * Returns 0 when chat is unavailable. The chat view's count wins. OrderManager's count is used
     * only if the view is missing or reports 0 and force is false. Example: view 0, manager 3
     * gives 3 with force false and 0 with force true.
     */
    private int getUnreadMessageCount(boolean force) {
        boolean isChatAvailable = OrderManager.getInstance().isChatAvailable();
        int count = 0;
        if(isChatAvailable) {
            ChatView chatView = this.chatView;
            if(chatView != null) {
                count = chatView.getUnreadCount();
            }
            if(count == 0 && !force) {
                count = OrderManager.getInstance().getUnreadMessagesCount();
            }
        }
        return count;
    }

    private void showOverlay() {
        if(accelerationView != null) {
            accelerationView.setVisibility(View.VISIBLE);
            accelerationView.setAlpha(1.0f);
        }
    }

    /**
     * The Double is unboxed when passed on, so a null price throws here.
     */
    private void applyPriceUpdate(Double price) throws Exception {
        OrderControlView controlView = orderControlView;
        if(controlView != null) {
            controlView.enableCancelButton();
        }

        requestCrewForPrice(price);
    }

    private static void applyPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) throws Exception {

    }

    private void sendAutoSearchOpenEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_auto_search_open", bundle);
    }

    /**
     * Same top placement as the failure snackbar, but with LENGTH_LONG so it goes away by itself.
     */
    private void showHoldSuccessSnackbar() {
        dismissProgressDialog();

        if(isScreenActive()) {
            final SelectCrewActivity activity = this;
            holdSuccessSnackbar = Snackbar.make(contentContainer2, R.string.success_hold_dialog_msg, Snackbar.LENGTH_LONG)
                    .setAction(R.string.app_error_dialog_btn, view -> {
                        activity.onPrimarySnackbarAction(view);
                    });

            View snackbarView = holdSuccessSnackbar.getView();
            TextView snackTextView = (TextView)snackbarView.findViewById(R.id.snackbar_text);
            snackTextView.setMaxLines(7);
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));
            snackTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
            holdSuccessSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)snackbarView.getLayoutParams();
            params.gravity = Gravity.TOP;
            snackbarView.setLayoutParams(params);

            holdSuccessSnackbar.show();
        }
    }

    /**
     * If the acceleration panel is visible, the callback is handed to onOrderHistorySelected.
     * Otherwise it runs at once. A null callback is allowed.
     */
    private void closePanelsForHistory(OrdersHistoryActivity.OnFinishCallback onFinishCallback) {
        if(OrderManager.getInstance().hasPenalty()) {
            showPenaltyPanel();
        }

        if(accelerationView != null && accelerationView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            onOrderHistorySelected(onFinishCallback);
        }
        else if(onFinishCallback != null) {
            onFinishCallback.onFinish();
        }
    }

    /**
     * When no payment check is required, PaymentManager is not asked and the result is built from
     * Boolean.TRUE.
     */
    private t_2<Boolean> checkCallRecordingAllowed() {
        if(OrderManager.getInstance().requiresPaymentCheck()) {
            return PaymentManager.getInstance().checkPaymentAvailable();
        }
        return t_2.q(Boolean.TRUE);
    }

    /**
     * Alpha is reset to 1 so a later reveal starts fully opaque.
     */
    private void hideOverlayViews() {
        if(orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1.0f);
        }

        if(mapContainer != null)
            mapContainer.setVisibility(View.GONE);

        if(orderControlView != null) {
            orderControlView.setAlpha(1.0f);
        }
    }

    private void handleOrderLoadError(Throwable error) throws Exception {
        OrderControlView controlView = orderControlView;
        if(controlView != null) {
            controlView.enableCancelButton();
        }
        showUnableToCancelDialog();
        ErrorHandlers.getInstance().handle(error);
    }

    private void showMap() throws Exception {
        MapFragmentView mapView = this.mapView;
        if(mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void sendAccelerateButtonClickEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_accelerate_btn_click", bundle);
    }

    /**
     * Falls back to the generic message when there is no current order or the cancel reason is
     * null or empty.
     */
    private void showOrderCancelledDialog() {
        WarningDialog warningDialog = new WarningDialog();
        warningDialog.setTitle(getString(R.string.finish_order_cancelled_warning_title));
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        String _msg = currentOrder != null ? currentOrder.getCancelReasonText() : "";

        if(TextUtils.isEmpty(_msg)) {
            warningDialog.setMessage(getString(R.string.finish_order_cancelled_warning_msg));
        }
        else {
            warningDialog.setMessage(_msg);
        }

        warningDialog.setNeutralButtonText(getString(R.string.app_ok));
        warningDialog.setNeutralButtonAction(this::onWarningDismissed);
        warningDialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Clears hold, payment and card data for the current order. Does nothing when there is no
     * order.
     */
    private void clearOrderLocalData() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().clearOrderHoldData(order.getId());
            PaymentManager.getInstance().clearOrderPaymentData(order.getId());
            PaymentManager.getInstance().clearOrderCardData(order.getId());
        }
    }

    /**
     * Dialogs are dismissed only when isDialogShown is false.
     */
    private void dismissActiveDialog() {
        if(!isDialogShown) {
            DialogUtils.dismissAll(getSupportFragmentManager());
        }
    }

    /**
     * Old views are removed before the container is made visible again.
     */
    private void clearOverlayContainer() {
        if(mapContainer != null) {
            mapContainer.removeAllViews();
            mapContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null callback returns before anything is cleared. pendingOrderId is reset only after the
     * callback and the analytics event.
     */
    private void finishOrderCancel(OrderControlView.SimpleCallback callback) throws Exception {
        if(callback == null)
            return;

        clearButtonsAndOrder();
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();

        // One-time crew types are flagged so the selection is reset after the cancellation.
        if(currentCrewType != null && currentCrewType.isOneTime()) {
            CrewTypeManager.getInstance().setResetRequired(true);
        }

        OrderContentView orderContentView = this.orderContentView;
        if(orderContentView != null) {
            orderContentView.updateCrewInfo();
            // INVISIBLE rather than GONE keeps the views' layout space.
            orderContentView.setVisibility(View.INVISIBLE);
            orderContentView.hideSelectionViews();
        }

        OrderControlView orderControlView = this.orderControlView;
        if(orderControlView != null) {
            orderControlView.setVisibility(View.INVISIBLE);
        }

        callback.onCompleted();
        sendOrderCancelEvent();

        pendingOrderId = null;
    }

    /**
     * STATUS_UPDATED applies the change and refreshes the views. STATUS_CONFIRMATION_REQUIRED asks
     * the user first and returns early. Any other code shows the update error. Every path except
     * confirmation falls through to the shared tail below.
     */
    private void handleOrderUpdateResult(boolean clearChanges, OrderManager orderManager,
            ActiveOrder.UpdateResult result) throws Exception {
        int code = result.code;
        if(code == ActiveOrder.STATUS_UPDATED) {
            AppSettings.getInstance().startTracking();
            if(clearChanges) {
                // The pending change request is dropped only when the caller asks for it.
                // Otherwise it stays on OrderManager.
                orderManager.setOrderChangeRequest(null);
            }
            isOrderChanged = true;
            isOrderChangeApplied = true;
            accelerationView.onOrderUpdated();
            accelerationView.setListenOrderStateUpdate(true);
            orderContentView.onOrderUpdated();
            // The route is redrawn at most once per request, because the flag is reset before
            // updateRoute runs.
            if(mapView != null && orderManager.isMapUpdateRequired()) {
                orderManager.resetMapUpdateRequired();
                mapView.updateRoute();
            }
        }
        else {
            // The changed order has to be confirmed by the user first
            if(code == ActiveOrder.STATUS_CONFIRMATION_REQUIRED) {
                final OrderCreationState creationState = OrderManager.getInstance().getCreationState();
                showOrderChangesDialog(result.details, creationState != null && creationState.isEditMode(),
                        new ConfirmChangesDialog.Listener() {
                    @Override
                    public void onConfirmed() {
                        ActiveOrder order = orderManager.getDraftOrder();
                        if(order != null) {
                            CrewType type = order.getCrewType();
                            CrewTypeHistory.getInstance().add(type);
                        }
                        SelectCrewActivity.this.dismissUpdateProgress();
                        SelectCrewActivity.this.orderContentView.setOrderUpdatedNow(false);
                        SelectCrewActivity.this.resumeOrderUpdates();
                        SelectCrewActivity.this.orderContentView.setProgressVisible(false);
                        SelectCrewActivity.this.orderContentView.setOrderUpdatedNow(false);
                    }

                    @Override
                    public void onDeclined() {
                        OrderCreationState state = creationState;
                        if(state != null && state.isEditMode()) {
                            ActiveOrder order = orderManager.getDraftOrder();
                            if(order != null) {
                                order.setEditMode(false);
                                SelectCrewActivity.this.reloadOrder();
                            }
                        }
                    }
                });
                // The shared tail is skipped here. onConfirmed does its own progress dismissal and
                // resume, and isOrderUpdating stays as it was.
                return;
            }
            showUpdateOrderError();
        }
        // Shared tail: drop progress, refresh the views and resume updates. Clearing
        // isOrderUpdating last allows another update to start.
        dismissUpdateProgress();
        updateOrderViews();
        orderContentView.setOrderUpdatedNow(false);
        resumeOrderUpdates();
        isOrderUpdating = false;
    }

    private void sendOnCallEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_call", bundle);
    }

    /**
     * A positive price opens the crew-select dialog. Zero, a negative value or NaN skips it. Those
     * cases go to the cancel-reason state when that feature flag is on, and otherwise straight to
     * finishing the cancellation.
     */
    private void requestCrewForPrice(double price) {
        if(price > 0.0) {
            showCrewSelectDialog(getCrewState());
        }
        else if(AppFlags.getInstance().isCancelReasonsEnabled()) {
            showCancelState(getCrewState());
        }
        else {
            finishOrderCancellation(getCrewState());
        }
    }

    private void toggleLocationTracking() {
        if(AppSettings.getInstance().isTrackingActive()) {
            AppSettings.getInstance().stopTracking();
        }
        else {
            AppSettings.getInstance().startTracking();
        }
    }

    /**
     * The visible flag, handler and task are cleared only when a pending dismiss task is found and
     * removed.
     */
    private void hideNoticePanel() {
        if(isNoticeVisible) {
            ViewFadeAnimator.fade(alertView, false, null);
            ViewFadeAnimator.fade(alertTitleView, false, null);
            ViewFadeAnimator.fade(alertMessageView, false, null);
            ViewFadeAnimator.fade(alertActionView, false, null);

            Handler handler = uiHandler;
            if(handler != null) {
                Runnable task = errorDismissTask;
                if(task != null) {
                    handler.removeCallbacks(task);
                    uiHandler = null;
                    errorDismissTask = null;
                    isNoticeVisible = false;
                }
            }
        }
    }

    private void showOverlayContainer() {
        revealViews(mapContainer, orderControlView);
    }

    /**
     * pendingOrderId is cleared even when no callback was given.
     */
    private void onOrderCancelError(OrderControlView.ErrorCallback callback, Throwable error) throws Exception {
        if(callback != null) {
            callback.onError(error);
        }
        pendingOrderId = null;
    }

    /**
     * Same tail as a failed result, but the panel is told about the failure and the error is also
     * passed to ErrorHandlers.
     */
    private void handleOrderUpdateError(Throwable error) throws Exception {
        orderContentView.setProgressVisible(false);
        accelerationView.onOrderUpdateFailed(error);
        orderContentView.setOrderUpdatedNow(true);
        showUpdateOrderError();
        dismissUpdateProgress();
        ErrorHandlers.getInstance().handle(error);
        resumeOrderUpdates();
        isOrderUpdating = false;
    }

    private void sendCrewAssignedEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_status_crew_assigned", bundle);
    }

    /**
     * Same guards as the penalty panel except the screen-active check, and it has no auto-dismiss
     * timer. The action button triggers a refresh.
     */
    private void showQueuePanel() {
        if(!isExpandPending && !isQueueVisible && !OrderManager.getInstance().isQueueMessageShown()) {
            alertTitleView.setText(R.string.dialog_alert_title);
            alertMessageView.setText(R.string.order_in_queue_snackbar_msg);
            alertActionView.setText(R.string.app_error_dialog_btn);

            final SelectCrewActivity activity = this;
            alertActionView.setOnClickListener(v -> {
                activity.onRefreshClick(v);
            });

            alertActionView.setTextColor(ContextCompat.getColor(this, R.color.accent));

            if(!isQueueVisible) {
                isQueueVisible = true;

                ViewFadeAnimator.fade(alertView, true, null);
                ViewFadeAnimator.fade(alertTitleView, true, null);
                ViewFadeAnimator.fade(alertMessageView, true, null);
                ViewFadeAnimator.fade(alertActionView, true, null);

                OrderManager.getInstance().onInfoPanelShown();
            }
        }
    }

    /**
     * Unlike clearOrderLocalData, this leaves card data in place.
     */
    private void clearOrderSecondaryData() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().removeOrderHoldData(order.getId());
            PaymentManager.getInstance().removeOrderPaymentData(order.getId());
        }
    }

    private void hideQueuePanel() {
        if(isQueueVisible) {
            OrderManager.getInstance().onInfoPanelHidden();

            ViewFadeAnimator.fade(alertView, false, null);
            ViewFadeAnimator.fade(alertTitleView, false, null);
            ViewFadeAnimator.fade(alertMessageView, false, null);
            ViewFadeAnimator.fade(alertActionView, false, null);
        }
    }

    private void showSearchOverlay() {
        if(cancelOrderView != null) {
            cancelOrderView.setVisibility(View.VISIBLE);
            cancelOrderView.setAlpha(1.0f);
        }
    }

    private void finishOrderTracking() {
        orderControlView.clearButtons();
        finishOrderFlow();
    }

    /**
     * A missing intent or URI is ignored. The result is added to disposables so it is tracked with
     * this activity, and errors go to ErrorHandlers.
     */
    private void handleOrderLinkIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        Uri data = intent.getData();
        if(data == null) {
            return;
        }
        final SelectCrewActivity activity = this;
        b_2 disposable = OrderManager.getInstance().parseOrderLink(data)
                .C(f9.a_2.b())
                .u(i8.a_2.a())
                .A(orderId -> activity.onOrderLinkResolved(orderId), ErrorHandlers.getInstance()::handle);
        disposables.c(disposable);
    }

    private void sendCrewAtPlaceEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_status_crew_at_place", bundle);
    }

    private void showUpdateOrderError() {
        WarningDialog warningDialog = new WarningDialog();
        warningDialog.setTitle(getString(R.string.dialog_alert_title));
        warningDialog.setMessage(getString(R.string.update_order_error_message));
        warningDialog.setPositiveButtonText(getString(R.string.app_ok));
        warningDialog.setPositiveButtonAction(warningDialog::dismiss);
        warningDialog.show(getSupportFragmentManager(), null, this);
    }

    private void dismissProgressDialog() {
        if(crewListController != null && crewListController.isShowing())
            crewListController.dismiss();
    }

    private void hidePenaltyPanel() {
        if(isPenaltyVisible) {
            ViewFadeAnimator.fade(alertView, false, null);
            ViewFadeAnimator.fade(alertTitleView, false, null);
            ViewFadeAnimator.fade(alertMessageView, false, null);
            ViewFadeAnimator.fade(alertActionView, false, null);

            cancelTimer();
        }
    }

    private void hideOrderViews() {
        if(orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1.0f);
        }

        if(mapContainer != null)
            mapContainer.setVisibility(View.GONE);

        if(orderControlView != null) {
            orderControlView.setAlpha(1.0f);
        }
    }

    private void handleOrderStateError(Throwable error) {
        showUnableToCancelDialog();
        ErrorHandlers.getInstance().handle(error);
    }

    private void hideMap() {
        MapFragmentView mapView = this.mapView;
        if(mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    private void sendCrewOnTheWayEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_status_crew_on_the_way", bundle);
    }

    /**
     * The dialog and its listener are built once and reused on later calls. Payment mode is
     * refreshed on every call.
     */
    private void showCrewSelectDialog(final CrewState order) {
        if (crewSelectDialog == null) {
            crewSelectDialog = new OrderPaymentSubscriber();
            crewSelectDialog.setListener(new OrderPaymentSubscriber.Listener() {
                @Override
                public void onConfirm() {
                    if (!AppFlags.getInstance().isCancelReasonsEnabled()) {
                        SelectCrewActivity.this.updateOrderState(order);
                    } else {
                        SelectCrewActivity.this.showCancelState(order);
                    }
                }

                @Override
                public void onDismiss() {
                }
            });
        }

        crewSelectDialog.setPaymentEnabled(AppFlags.getInstance().isPaymentEnabled());

        // isShowing and isAdded both guard against adding the same fragment twice. The analytics
        // event is sent only when the dialog is actually shown.
        if (!crewSelectDialog.isShowing() && !crewSelectDialog.isAdded()) {
            crewSelectDialog.show(getSupportFragmentManager(), null, this);
            sendPenaltyDialogShowEvent();
        }
    }

    /**
     * The snackbar fields stay null until a snackbar is first built, hence the checks.
     */
    private void dismissMessages() {
        dismissProgressDialog();
        if(!orderSubscriptions.k()) {
            orderSubscriptions.e();
        }
        Snackbar snackbar = holdSuccessSnackbar;
        if(snackbar != null) {
            snackbar.dismiss();
        }
        Snackbar snackbar1 = paymentChangedSnackbar;
        if(snackbar1 != null) {
            snackbar1.dismiss();
        }
    }

    private void hideCrewPanels() {
        crewListPanel.setVisibility(View.GONE);
        bottomBarView.setVisibility(View.GONE);
    }

    /**
     * Only the two named cancel states have their own exit. Every other state takes the general
     * cancel path.
     */
    private void handleCancelState() {
        switch(cancelOrderView.getCancelState()) {
            case AUTO_SEARCH_CANCELED:
                finishOrderCreation();
                break;
            case CHECKING_CREW_AVAILABILITY_CANCELED:
                finishOrderFlow();
                break;
            default:
                finishOrderCancel();
                break;
        }
    }

    private void stopOrderTracking() {
        orderControlView.clearButtonsAndOrder();
        finishOrderFlow();
    }

    private void sendDriverCallEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_driver_call", bundle);
    }

    /**
     * Shown only while the screen is active, no expand is pending, the panel is not already up,
     * and OrderManager has not recorded the penalty message as shown.
     */
    private void showPenaltyPanel() {
        if(isScreenActive() && !isExpandPending && !isPenaltyVisible && !OrderManager.getInstance().isPenaltyMessageShown()) {
            alertTitleView.setText(R.string.dialog_alert_title);
            alertMessageView.setText(R.string.penalty_snackbar_msg);
            alertActionView.setText(R.string.app_error_dialog_btn);
            alertActionView.setTextColor(ContextCompat.getColor(this, R.color.penalty_sneck_action_color));

            final SelectCrewActivity activity = this;
            alertActionView.setOnClickListener(v -> {
                activity.onPenaltyActionClick(v);
            });

            if(!isPenaltyVisible) {
                isPenaltyVisible = true;

                ViewFadeAnimator.fade(alertView, true, null);
                ViewFadeAnimator.fade(alertTitleView, true, null);
                ViewFadeAnimator.fade(alertMessageView, true, null);
                ViewFadeAnimator.fade(alertActionView, true, null);

                OrderManager.getInstance().onInfoPanelShown();

                // The penalty panel hides itself after ten seconds
                uiHandler = new Handler();
                errorDismissTask = () -> activity.hidePenaltyPanel();
                uiHandler.postDelayed(errorDismissTask, 10000L);
            }
        }
    }
}
