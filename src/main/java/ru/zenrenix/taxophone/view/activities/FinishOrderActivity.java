/*
 * Runs the screen shown after a taxi ride ends. It chooses between a payment-options view and a
 * completion view, and drives card, Google Pay, cash and split payments through RxJava chains
 * against the shared PaymentManager and OrderManager singletons. Once the order is settled it
 * shows the completion view, which offers tips, rating, sharing and order history. A stream of the
 * current order, started in loadPaymentOptions, feeds onOrderLoaded and onOrderStateUpdated, which
 * pick the screen and decide whether to poll payment state. Boolean fields keep one-shot dialogs
 * and toasts from repeating, and most chains are held in one CompositeDisposable that is cleared
 * whenever the flow moves on.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import analytics.Analytics;

import photos.FeedbackPhotoStore;

import cf.RatingManager;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;

import screens.ScreenName;

import settings.SettingsHolder;

import referral.ReferralInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import gf.NewsManager;

import ic.OrderServiceHolder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import orders.OrderManager;

import auth.AuthManager;

import lf.CrewRepository;

import oe.RequirementValue;

import history.OrdersHistoryManager;

import rh.AddCardPromptDialog;
import rh.CancelOrderNotificationDialog;
import rh.OrderCancelListener;
import dialogs.WarningDialog;
import rh.RateAppDialog;
import rh.TipsErrorDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentSource;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import clients.ClientManager;

import payment.PaymentManager;

import crewtypes.CrewTypeManager;

import errors.ErrorHandlers;

import xe.GpayRequestBuilder;

import style.BackgroundType;

/**
 * Экран "Завершение заказа". Отображает результат поездки и управляет оплатой:
 * выбор способа оплаты, QR, бонусы, Google Pay, чаевые и оценка приложения.
 */
public class FinishOrderActivity extends BaseOrderActivity implements FinishOrderPaymentOptionsView.Listener,
        FinishOrderCompletionView.Listener,
        OrderCancelListener.Callback,
        RateAppDialog.Callback {
    /**
     * Intent extra key written by startReadyToProcess and startNotReadyToProcess and read in
     * readIntentExtras; when it is true, onCreate runs checkPaymentOnResume immediately instead of
     * waiting for the first order emission.
     */
    private static final String READY_TO_PROCESS_STATE_BUNDLE_KEY = "readyToProcessState";
    /**
     * Fragment manager tags: the rate-app tag is used by showRateAppDialog, the tips-error tag by
     * showTipsErrorDialog, and the card-auth tag by handleAuthStep for its amount-entry dialog.
     */
    private static final String RATE_APP_DIALOG_FRAGMENT_TAG = "RATE_APP_DIALOG_TAG";
    private static final String TIPS_ERROR_DIALOG_FRAGMENT_TAG = "TIPS_ERROR_DIALOG_TAG";
    private static final String CARD_AUTH_DIALOG_FRAGMENT_TAG = "CARD_AUTH_DIALOG_TAG";
    /**
     * Created lazily once by initPaymentOptionsView and then reused. completionView, by contrast,
     * is replaced on every showCompletionView call, so a non-null completionView means the
     * completion screen has been built at least once.
     */
    private FinishOrderPaymentOptionsView paymentOptionsView;
    private FinishOrderCompletionView completionView;
    private TopBarView topBarView;
    private ProgressDialog progressDialog;
    /**
     * Each Disposable field holds one chain so that its own dispose method can cancel just that
     * chain. All of them except orderSubscription are also added to disposables.
     * disposeAllSubscriptions therefore cancels them but leaves the fields pointing at disposed
     * objects, which is why the dispose helpers and loadPaymentOptions check isDisposed as well as
     * null.
     */
    private Disposable cardGateSubscription;
    private Disposable tipsSubscription;
    private Disposable gpaySubscription;
    private Disposable cardAuthSubscription;
    private Disposable orderPaymentSubscription;
    private Disposable paymentOptionsSubscription;
    private Disposable orderSubscription;
    /**
     * Copied from the intent extra in readIntentExtras; it stays false when the extra is missing.
     */
    private boolean readyToProcessState;
    /**
     * Set only in onOrderLoaded, so handlePaymentState, checkPaymentNeedsRetry and
     * loadOrderPaymentIfAllowed run there only on the first order emission. checkPaymentOnResume
     * reads the flag but does not set it.
     */
    private boolean orderStateHandled = false;
    /**
     * True from the moment a card or Google Pay chain starts until it fails or completes. While it
     * is true, onOrderStateUpdated and showPaymentFailureDialog leave the progress dialog up and
     * suppress the failure overlay and toast.
     */
    private boolean paymentInProgress = false;
    /**
     * Set when a card or Google Pay payment starts and cleared in onResume. shouldRetryPayment
     * uses it so that, for card payments, order emissions trigger a payment-state check only while
     * a result is awaited.
     */
    private boolean awaitingPaymentResult = false;
    /**
     * Limits the payment error toast to one per attempt; startPaymentFlow and startGpayPayment
     * reset it to false.
     */
    private boolean paymentErrorShown = false;
    /**
     * Makes handleAuthStep run at most once per card attempt; onPayClicked resets it before
     * starting a new card flow.
     */
    private boolean cardAuthShown = false;
    private boolean cancelNotificationShown = false;
    private boolean rateAppShown = false;
    private View userDataWaitFlap;
    /**
     * Set after the hold dialog is first shown from onOrderLoaded. showPaymentFailureDialog also
     * requires it, so the failure dialog can appear only after a hold warning.
     */
    private boolean holdConfirmShown = false;
    /**
     * Gate for the payment-options analytics events in showPaymentOptionsContainer. It is seeded
     * by updatePaymentAvailability, set by onOrderStateUpdated on failure, and set back to true
     * 750 ms after each logged open through markPaymentOptionsReady.
     */
    private boolean paymentOptionsReady = false;
    /**
     * Id of the transaction waiting for confirmation. It is set in handleAuthStep or from
     * PaymentManager in startPaymentFlow, and read by loadPaymentById and applyPaymentPromo.
     */
    private String pendingPaymentId;
    /**
     * Handler and runnable of the pending 750 ms ready reset; only the latest pair is kept, and
     * cancelDelayedReady removes it in onDestroy.
     */
    private Handler delayHandler;
    private Runnable delayedRunnable;
    /**
     * Collects the chains started here. It is emptied with clear(), not dispose(), so chains added
     * after a clear still run.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Marks that a card or Google Pay payment was started and has not yet ended in success or
     * failure; resumeOrderPayment re-subscribes to the order payment only while it is true.
     */
    private boolean paymentStarted = false;
    /**
     * Starts true so that showPaymentFailureDialog shows nothing. The hold dialog's OK button sets
     * it to false, and the failure dialog's button sets it back to true, so each acknowledgement
     * allows at most one failure dialog.
     */
    private boolean paymentFailureDismissed = true;
    private View fundsFillingShadow;
    private ProgressBar fundsFillingProgress;
    private TextView fundsFillingProgressMsg;
    private View familyPaymentErrorBackground;
    private TextView familyPaymentErrorHeader;
    private TextView familyPaymentErrorMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before anything touches them, because hideFundsViews and
        // showPaymentViews dereference the funds and family-error fields without null checks.
        // readIntentExtras must run before readyToProcessState is tested, and the payment options
        // view exists before any chain can update it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);
        userDataWaitFlap = findViewById(R.id.user_data_wait_flap);
        bindFundsFillingViews();
        bindFamilyPaymentErrorViews();
        updatePaymentAvailability();
        readIntentExtras();
        initTopBar();
        initProgressDialog();
        initPaymentOptionsView();
        loadPaymentOptions();

        // When started as ready to process, the payment state is evaluated now rather than waiting
        // for the first emission of the order stream.
        if (readyToProcessState) {
            checkPaymentOnResume();
        }

        // When there is unread news, a news screen is opened on top of this one.
        if (NewsManager.getInstance().hasUnreadNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }

        // This may hide the progress overlay that showPaymentOptionsContainer just turned on
        // during handlePaymentState. Client data is then reloaded behind the wait flap.
        hideFundsViews();
        updatePaymentOptions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared so that shouldRetryPayment's card branch stays off after returning to the screen
        // until a new payment is started.
        awaitingPaymentResult = false;
        checkNetwork();

        // The state listener is registered here and removed in onPause, so onStateLost and
        // onStateRestored fire only while the screen is in the foreground.
        registerStateListener();
        sendScreenView();
    }

    @Override
    protected void onPause() {
        unregisterStateListener();
        super.onPause();
    }

    @Override
    protected void onPaymentOptionsUpdate() {
        OrderManager orderManager = OrderManager.getInstance();
        // Acts only while the order waits for payment and is not closed. The first time, the view
        // is created and put into the content container before it is updated.
        if (orderManager.isWaitingPayment() && !orderManager.isOrderClosed()) {
            if (paymentOptionsView == null) {
                initPaymentOptionsView();
                showPaymentOptionsContainer();
            }

            paymentOptionsView.update();
        }
    }

    @Override
    protected void onStateLost() {
        // Only a loss of network acts. It shows the warning and cancels the card-auth, Google Pay
        // and order-payment chains, while the order stream from loadPaymentOptions keeps running.
        // onStateRestored restarts the options load and re-observes payment when paymentStarted is
        // set.
        if (!isNetworkAvailable()) {
            showWarning();
            disposeCardAuth();
            disposeGpayPayment();
            disposeOrderPayment();
        }
    }

    @Override
    protected void onStateRestored() {
        if (isNetworkAvailable()) {
            loadPaymentOptions();
            resumeOrderPayment();
            hideWarning();
        }
    }

    @Override
    protected void onDestroy() {
        // orderSubscription is disposed separately because it is never added to disposables.
        disposeAllSubscriptions();
        cancelDelayedReady();
        if (orderSubscription != null) {
            orderSubscription.dispose();
            orderSubscription = null;
        }
        super.onDestroy();
    }

    /**
     * Tears down all per-order state before leaving for the main screen. clearPendingPayment and
     * storeOrderId read the current order, so they run before clearOrderSelection removes its
     * entry. The closing setOrderFinished(true) marks the order finished for PaymentManager after
     * everything else is cleared.
     */
    private void cleanupOrderAfterFinish() {
        clearPendingPayment();
        storeOrderId();
        resetOrderStateOnExit();
        disposeOrderPayment();
        disposePaymentOptionsLoad();

        if (PaymentManager.getInstance().isBalanceUpdateNeeded()) {
            PaymentManager.getInstance().updateBalance();
        }

        hideUserDataWaitFlap();
        disposeAllSubscriptions();
        clearOrderSelection();

        OrderServiceHolder.getInstance().reset();
        PaymentManager.getInstance().setOrderFinished(true);
    }

    private void disposeAllSubscriptions() {
        // clear() disposes every held chain but keeps the composite usable, so subscriptions added
        // afterwards, for example by loadPaymentOptions, start normally.
        disposables.clear();
    }

    private void checkPaymentOnResume() {
        // Runs the state evaluation only if the order stream has not already done it, then always
        // checks whether a confirmation must be sent.
        if (!orderStateHandled) {
            handlePaymentState();
        }

        checkPaymentNeedsRetry();
    }

    private void resetOrderStateOnExit() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        // Only an order with a positive id is reset; it clears route, addresses, options, crew and
        // draft in OrderManager, the same steps as clearOrderStateForFinish.
        if (order != null && order.getId() > 0) {
            OrderManager.getInstance().clearRoute();
            OrderManager.getInstance().clearAddresses();
            OrderManager.getInstance().resetOptions();
            OrderManager.getInstance().clearCrew();
            OrderManager.getInstance().clearDraft();
        }
    }

    private boolean isCashOnlyPayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // True only for a non-online, non-preauthorized, non-QR, non-prepaid, non-combined payment
        // whose parts add up exactly to the cost. For example, cost 500 with cash 500 gives 500 ==
        // 500 and true; cash 300 plus bonus 100 gives 400 != 500 and false.
        boolean rc = paymentOptions != null && !PaymentManager.getInstance().isOnlinePayment()
                && !paymentOptions.isPreauthorization() && !paymentOptions.isQrPayment()
                && !paymentOptions.isPrepaid() && !paymentOptions.isCombinedPayment();
        if (rc && paymentOptions.getBonusAmount() + paymentOptions.getAccountAmount() + paymentOptions.getCashAmount() +
                paymentOptions.getCardAmount() != paymentOptions.getCost())
            rc = false;
        return rc;
    }

    private boolean isFullBonusPayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // True when the whole cost is covered by the account amount alone and there is no debt.
        // For example, cost 350 with account 350 and cash, card and bonus all 0 gives true;
        // account 300 gives false. Preauthorized and combined payments never qualify.
        return paymentOptions != null && !paymentOptions.isPreauthorization() && !paymentOptions.isCombinedPayment() &&
                paymentOptions.getCashAmount() == 0.0 && paymentOptions.getCardAmount() == 0.0 &&
                paymentOptions.getBonusAmount() == 0.0 && paymentOptions.getAccountAmount() > 0.0 &&
                paymentOptions.getAccountAmount() == paymentOptions.getCost() &&
                !PaymentManager.getInstance().hasDebt();
    }

    private void clearPendingPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        Order order = OrderManager.getInstance().getCurrentOrder();
        // Without a current order nothing is cleared. With one, the local pending marker is
        // dropped and PaymentManager cancels the pending payment keyed by the order id string.
        if (order != null) {
            paymentManager.getPaymentOptions().setPendingPayment(null);
            paymentManager.cancelPendingPayment(String.valueOf(order.getId()));
        }
    }

    private void storeOrderId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // The finished id is saved in both managers, and only for an order with a positive id.
        if (order != null && order.getId() > 0) {
            PaymentManager.getInstance().saveFinishedOrderId(String.valueOf(order.getId()));
            OrderManager.getInstance().saveFinishedOrderId(String.valueOf(order.getId()));
        }
    }

    private void clearOrderSelection() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Removes the per-order entries in both managers, keyed by the numeric order id.
        if (order != null) {
            PaymentManager.getInstance().clearOrderData(order.getId());
            OrderManager.getInstance().clearOrderEntry(order.getId());
        }
    }

    private void clearOrderPayment() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Drops the stored payment and tips for the current order; used when the order is
        // cancelled in onCloseOrder.
        if (order != null) {
            PaymentManager.getInstance().removeOrderPayment(String.valueOf(order.getId()));
            PaymentManager.getInstance().removeOrderTips(order.getId());
        }
    }

    private void clearOrderStateForFinish() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getId() > 0) {
            OrderManager.getInstance().clearRoute();
            OrderManager.getInstance().clearAddresses();
            OrderManager.getInstance().resetOptions();
            OrderManager.getInstance().clearCrew();
            OrderManager.getInstance().clearDraft();
        }
    }

    private void verifyCardGate() {
        // The card list shows a loading state and stops responding to taps while cards are
        // fetched.
        if (completionView != null) {
            completionView.showCardsLoading();
            completionView.setListElementsClickable(false);
        }
        CardForGate cardForGate = new CardForGate("", "", "", "");
        // A gate-check failure is turned by onErrorReturn into the empty CardForGate, so the chain
        // always goes on to loadCards. Only a loadCards failure reaches onPaymentLoadError.
        // Network work runs on io and the results arrive on the main thread.
        cardGateSubscription = PaymentManager.getInstance().checkCardGate(cardForGate)
                .onErrorReturn(error -> cardGateToPaymentChoice(cardForGate, error))
                .flatMap(source -> getPaymentOptionsFromGate(source))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onPaymentMethodsLoaded(response), error -> onPaymentLoadError(error));

        disposables.add(cardGateSubscription);
    }

    /**
     * Ignores the error and returns the gate object unchanged so the chain can continue.
     */
    private static PaymentSource cardGateToPaymentChoice(CardForGate gate, Throwable ignore) throws Exception {
        return gate;
    }

    /**
     * Ignores the gate result; it only starts loading the saved cards.
     */
    private static SingleSource<List<PaymentCard>> getPaymentOptionsFromGate(PaymentSource source) throws Exception {
        return PaymentManager.getInstance().loadCards();
    }

    private void onGateError(Throwable throwable) throws Exception {
        // With saved cards the user gets a prompt that also offers other tip methods; without any,
        // the add-card screen opens directly. In both cases the error is still reported.
        if (PaymentManager.getInstance().hasSavedCards()) {
            showAddCardDialog();
        } else {
            AddCardActivity.start(this);
        }
        ErrorHandlers.getInstance().handle(throwable);
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        // Not cancelable by the user, so it goes away only through dismissProgressDialog.
        progressDialog.setCancelable(false);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showProgressDialogIfNeeded() {
        // Skipped while the completion view is attached and visible, so the progress dialog never
        // covers the completion screen.
        if (completionView != null && completionView.isAttachedToWindow()
                && completionView.isShown()) {
            return;
        }

        // Shown only when isOrderFinished holds, that is, when there is no current order or it is
        // closed.
        if (progressDialog != null && !progressDialog.isShowing() && isOrderFinished()) {
            progressDialog.show();
        }
    }

    private void initTopBar() {
        topBarView = (TopBarView) findViewById(R.id.top_bar_view);
        // The bar starts hidden. onDistributionOpened shows it, and tapping it only closes the
        // distribution panel.
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.refresh();
        topBarView.setClickListener(view -> hidePaymentOptions());
        topBarView.setVisibility(View.GONE);
    }

    private void initPaymentOptionsView() {
        // Idempotent: later calls keep the existing view and its listener.
        if (paymentOptionsView == null) {
            paymentOptionsView = new FinishOrderPaymentOptionsView(this);
            paymentOptionsView.setListener(this);
        }
    }

    private void showPaymentOptionsContainer() {
        // The funds progress overlay is shown only while the current order is still open; the
        // options view then replaces whatever is in the content container.
        if (!isOrderFinished()) {
            showPaymentViews();
        }
        showContent(
                R.id.finish_order_content_container,
                paymentOptionsView
        );

        // Событие открытия способов оплаты отправляется не чаще, чем раз в 750 мс
        if (paymentOptionsReady) {
            // The flag drops to false at once and scheduleDelayedReady turns it back on after 750
            // ms, so repeated calls within that window log nothing.
            paymentOptionsReady = false;
            Analytics.getInstance().logPaymentOptionsShown();
            trackPaymentOptionsConfirm();

            scheduleDelayedReady();
        }
    }

    private void showPaymentScreen() {
        // Also used when a result is null or failed, so a pending hold failure dialog gets its
        // chance to appear.
        showPaymentOptionsContainer();
        showPaymentFailureDialog();
    }

    private void hidePaymentOptions() {
        // Only the distribution sub-panel is closed, together with the top bar that belongs to it.
        if (paymentOptionsView.isDistributionShown()) {
            paymentOptionsView.hideDistribution();
            topBarView.setVisibility(View.GONE);
        }
    }

    private void refreshPaymentOptionsView() {
        if (paymentOptionsView != null) {
            paymentOptionsView.refreshSelection();
        }
    }

    private void resumeViews() {
        // Views are refreshed only while attached to a window, so a view swapped out of the
        // container is left alone.
        if (paymentOptionsView != null && ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.update();
        }
        if (paymentOptionsView != null && ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.refreshSelection();
        }
        if (completionView != null && ViewCompat.isAttachedToWindow(completionView)) {
            completionView.refresh();
        }
    }

    private void loadPaymentOptions() {
        // While the previous chain is held and isDisposed() reports false, a second call does
        // nothing.
        // disposePaymentOptionsLoad nulls the field, so the next call starts a new chain.
        if (paymentOptionsSubscription != null && !paymentOptionsSubscription.isDisposed()) {
            return;
        }

        // For each emission of the current order, a hold may be placed on io through
        // buildOrderPaymentSource. On the main thread, onOrderLoaded and onOrderStateUpdated then
        // update the screen. Only orders that pass shouldRetryPayment go back to io for
        // checkOrderPayment, whose result reaches handleTransactionResult. An error ends the
        // stream in onPaymentFailed and leaves it disposed, so a later call can start a new one.
        paymentOptionsSubscription = OrderManager.getInstance().observeCurrentOrder()
                .subscribeOn(Schedulers.io())
                .flatMap(this::loadOrderPaymentSource)
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::onOrderLoaded)
                .map(this::onOrderStateUpdated)
                .filter(this::shouldRetryPayment)
                .observeOn(Schedulers.io())
                .flatMapSingle(FinishOrderActivity::getOrderPaymentState)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handleTransactionResult(response),
                        error -> onPaymentFailed(error));

        disposables.add(paymentOptionsSubscription);
    }

    private void resumeOrderPayment() {
        // Nothing happens unless a payment was started and has not ended. Results go straight to
        // handleTransactionResult, not through the state filter in handlePaymentResult.
        if (paymentStarted) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            PaymentManager paymentManager = PaymentManager.getInstance();
            if (order != null) {
                orderPaymentSubscription = paymentManager.observeOrderPayment(order, true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> handleTransactionResult(response),
                                error -> onPaymentFailed(error));

                disposables.add(orderPaymentSubscription);
            }
        }
    }

    private ObservableSource<Order> loadOrderPaymentSource(Order order) throws Exception {
        // Turns the hold-or-pass Single into an Observable so it can be used inside flatMap.
        return buildOrderPaymentSource(order).toObservable();
    }

    private SingleSource<PaymentResult> createPaymentSource(String bankCardToken, double amount,
                                       PaymentResult paymentResult) throws Exception {
        // The previous result is ignored; the charge is built from the card token and amount
        // alone.
        return createPaymentFlow(bankCardToken, amount);
    }

    private SingleSource<PaymentResult> payWithGpay(double amount,
                               GpayTransaction gpayTransaction) throws Exception {
        // Pays with the card id carried by the Google Pay transaction.
        return createPaymentFlow(gpayTransaction.getCardId(), amount);
    }

    private static SingleSource<PaymentResult> getOrderPaymentState(Order order) throws Exception {
        // Asks PaymentManager for the order's payment state; used after the shouldRetryPayment
        // filter.
        return PaymentManager.getInstance().checkOrderPayment(order, true);
    }

    private boolean shouldRetryPayment(Order order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        boolean hasGate = paymentManager.isCardHoldActive();

        // && binds tighter than ||, so this reads (retry allowed and card hold active) or (card
        // payment and awaiting a result). For example, a card payment with awaitingPaymentResult
        // true passes even when retries are not allowed.
        return paymentOptions.isRetryAllowed() && hasGate ||
                paymentOptions.isCardPayment() && awaitingPaymentResult;
    }

    private Order onOrderLoaded(Order order) {
        // The one-time setup runs on the first emission only: screen choice, confirmation check
        // and, if allowed, observing the order payment.
        if (!orderStateHandled) {
            orderStateHandled = true;
            handlePaymentState();
            checkPaymentNeedsRetry();
            loadOrderPaymentIfAllowed();
        }

        resumeViews();

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (order.isPaymentCalculated()) {
            double cardAmount = paymentOptions.getCardAmount();
            boolean hasCardSelection = paymentOptions.isCardPayment();
            double totalAmount = paymentOptions.getCost();
            double bonusAmount = paymentOptions.getBonusAmount();

            // A card payment whose card part is 0 and whose bonus covers the whole cost is
            // confirmed directly when confirmation is required and QR is not used. For example,
            // cost 400, bonus 400 and card 0 takes this branch and shows the completion view.
            if (hasCardSelection && cardAmount <= 0.0 && bonusAmount == totalAmount &&
                paymentManager.isPaymentConfirmRequired() && !paymentOptions.isQrPayment()) {

                startPaymentConfirm();
                dismissProgressDialog();
                showCompletionView(null);

                return order;
            }
        }

        // The hold warning appears once; the options view stays visible, and the order payment
        // record is reset and refreshed.
        if (paymentOptions.isHold() && !holdConfirmShown) {
            showHoldConfirmDialog();
            holdConfirmShown = true;
            showPaymentOptionsContainer();
            refreshOrderAfterPayment();

            return order;
        }

        // An offline, non-combined payment without bonus that is not finished shows the completion
        // view once the order is finished or cancelled, or when it has a cash part.
        if (!paymentOptions.isCombinedPayment() && !PaymentManager.getInstance().isPaymentFinished()
            && paymentOptions.getBonusAmount() == 0.0 &&
            !paymentManager.isOnlinePayment()) {

            if (order.isFinishedState() || order.isCancelledState() ||
                paymentOptions.getCashAmount() != 0.0) {

                showCompletionView(null);
            }
        }

        // The cancel notice appears at most once. Closing it runs onCloseOrder, which cancels the
        // order and leaves the screen.
        if (order.hasCancelNotification() && !cancelNotificationShown) {
            cancelNotificationShown = true;

            CancelOrderNotificationDialog cancelOrderNotificationDialog = new CancelOrderNotificationDialog();
            String cancelNotificationMessage = order.getCancelMessage();

            if (!TextUtils.isEmpty(cancelNotificationMessage)) {
                cancelOrderNotificationDialog.setMessage(cancelNotificationMessage);
            }

            cancelOrderNotificationDialog.setOnCloseListener(this::onCloseOrder);
            cancelOrderNotificationDialog.setCancelable(false);
            cancelOrderNotificationDialog.show(getSupportFragmentManager(),
                    "cancel_order_notification_dialog");
        }

        // When the current order is still open but its state is already finished or cancelled, the
        // user is sent to the main screen and the order is cleaned up.
        if (!isOrderFinished()) {
            if (order.isFinishedState() || order.isCancelledState()) {
                MainActivity.start(this);
                resetFundsView();
                cleanupOrderAfterFinish();

                finish();
            }
        }

        if (isOrderPaid()) {
            showCompletionView(null);
        }

        return order;
    }

    private void handleAuthStep(PaymentResult paymentResult) {
        // The payment id is kept so applyPaymentPromo can send it with the code the user enters
        // later.
        pendingPaymentId = paymentResult.getPaymentId();
        String authType = paymentResult.getAuthType();

        // "amount" opens a non-cancelable entry dialog whose input comes back through
        // onCardAuthAmountEntered. "web_form" stores the auth URL and opens PaymentAuthActivity.
        // Any other type does nothing.
        if ("amount".equals(authType)) {
            OrderCancelListener cancelListener = new OrderCancelListener();

            cancelListener.setCallback(this);
            cancelListener.setCancelable(false);
            cancelListener.show(getSupportFragmentManager(), CARD_AUTH_DIALOG_FRAGMENT_TAG);
        } else if ("web_form".equals(authType)) {
            PaymentManager.getInstance().setAuthUrl(paymentResult.getAuthUrl());

            PaymentAuthActivity.start(this);
        }
    }

    private void handlePaymentResult(final PaymentResult paymentResult) throws Exception {
        // Results without a state are ignored. The four known states keep the progress dialog and
        // go to handleTransactionResult; any other state closes the dialog and stops observing the
        // order payment.
        if (paymentResult == null || paymentResult.getState() == null) {
            return;
        }

        if (paymentResult.isPending() || paymentResult.isAuthRequired() ||
                paymentResult.isSuccessful() || paymentResult.isFailed()) {

            showProgressDialogIfNeeded();
            handleTransactionResult(paymentResult);
        } else {
            dismissProgressDialog();
            disposeOrderPayment();
        }
    }

    private void handleTransactionResult(PaymentResult paymentResult) {
        // A null result returns to the payment screen and cancels the card-auth and Google Pay
        // chains.
        if (paymentResult == null) {
            showPaymentScreen();
            disposeCardAuth();
            disposeGpayPayment();

            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        // The branches are tried in this order: auth first, at most once per attempt; success only
        // without a hold, so a successful hold skips straight to the balance update; then failure;
        // then pending.
        if (paymentResult.isAuthRequired() && !cardAuthShown) {
            cardAuthShown = true;

            handleAuthStep(paymentResult);

        } else if (paymentResult.isSuccessful() && !paymentOptions.isHold()) {
            // On success the pending marker is cleared and confirmation starts. The three payment
            // chains are cancelled so no further results arrive, and the order payment state is
            // refreshed.
            paymentOptions.setPendingPayment(null);

            startPaymentConfirm();
            disposeCardAuth();
            disposeGpayPayment();
            disposeOrderPayment();

            paymentStarted = false;

            paymentManager.updateOrderPaymentState(order);
        } else if (paymentResult.isFailed()) {
            // On failure the payment screen returns, the chains stop, the error toast shows at
            // most once per attempt, the pay button is enabled again and the pending payment is
            // cancelled.
            showPaymentScreen();
            disposeCardAuth();
            disposeGpayPayment();
            disposeOrderPayment();

            paymentStarted = false;

            paymentManager.updateOrderPaymentState(order);
            dismissProgressDialog();
            if (!paymentErrorShown) {
                paymentErrorShown = true;
                showPaymentErrorToast();
            }

            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            clearPendingPayment();
        } else if (paymentResult.isPending()) {
            paymentManager.markPaymentPending(order);
        }

        // Every non-null result may carry a balance; a value that does not parse as a double is
        // ignored and the previous balance stays.
        String balanceValue = paymentResult.getBalance();

        if (!TextUtils.isEmpty(balanceValue)) {
            try {
                paymentOptions.setBalance(Double.parseDouble(balanceValue));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private void handlePaymentState() {
        OrderManager orderManager = OrderManager.getInstance();
        PaymentManager paymentManager = PaymentManager.getInstance();

        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        // Flags and errors are reset before the screen is chosen, so stale state from an earlier
        // attempt does not steer the choice.
        paymentManager.resetPaymentFlags();
        paymentManager.clearErrors();
        if (paymentManager.isBalanceUpdateNeeded()) {
            paymentManager.updateBalance();
        }

        // An open order with an active QR payment or card hold stays on the payment options.
        if (!orderManager.isOrderCompleted() && !orderManager.isOrderClosed()
                && (paymentManager.isQrPaymentActive() || paymentManager.isCardHoldActive())) {
            showPaymentOptionsContainer();

            return;
        }

        // An order paid fully from the account or fully in cash goes straight to the completion
        // view.
        if (isFullBonusPayment()) {
            showCompletionView(null);
            return;
        }

        if (isCashOnlyPayment()) {
            showCompletionView(null);
            return;
        }

        // The rest of this block runs only while payment is not finished and the order is neither
        // completed nor closed, and at least one of these holds: not awaiting card confirmation,
        // balance update needed, offline payment, or QR payment.
        if ((!paymentManager.isAwaitingCardConfirm() || paymentManager.isBalanceUpdateNeeded()
                || !paymentManager.isOnlinePayment() || paymentOptions.isQrPayment())
                && !paymentManager.isPaymentFinished()
                && !orderManager.isOrderCompleted() && !orderManager.isOrderClosed()) {

            // An open, non-combined order with a cash part and no card part leaves for the main
            // screen. For example, cash 300 and card 0 exits; cash 300 and card 100 stays.
            if (!isOrderFinished() && !paymentOptions.isCombinedPayment() && paymentOptions.getCashAmount() > 0.0
                    && paymentOptions.getCardAmount() == 0.0) {
                MainActivity.start(this);
                cleanupOrderAfterFinish();
                finish();
                return;
            }

            // QR is preselected in the options view when QR payment is chosen and available and
            // the order is not yet paid.
            if (paymentOptions.isQrPayment() && paymentOptionsView != null &&
                !isOrderPaid() && paymentOptions.isQrAvailable()) {

                paymentOptionsView.setQrSelected(true);
            }

            if (!isOrderPaid()) {
                showPaymentOptionsContainer();
                return;
            }
        }
        // Every path that does not return above ends on the completion view.
        showCompletionView(null);
    }

    private Single<Order> buildOrderPaymentSource(Order order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        // The order passes through unchanged unless there are options, a card id, and either
        // preauthorization or a positive card amount. For example, a card id with card amount 0
        // and no preauthorization gives Single.just(order); card amount 250 places a hold for 250.
        if (paymentOptions == null) {
            return Single.just(order);
        }

        String bankCardId = paymentManager.getPaymentOptions().getCardId();

        if (TextUtils.isEmpty(bankCardId)) {
            return Single.just(order);
        }

        boolean preauthorization = paymentOptions.isPreauthorization();
        double cardAmount = paymentOptions.getCardAmount();

        if (!preauthorization && !(cardAmount > 0.0)) {
            return Single.just(order);
        }

        return paymentManager.holdPayment(order, bankCardId, cardAmount);
    }

    private Single<PaymentResult> createPaymentFlow(String bankCardId, double amount) {
        // A family member pays from the owner's account through the owner id. Any other client, or
        // a missing order, client id or client info, uses a plain card payment.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                ClientInfo clientInfo = ClientManager.getInstance().getClientInfo(clientId);

                if (clientInfo != null) {
                    if (clientInfo.isFamilyMember()) {
                        String ownerId = clientInfo.getOwnerId();

                        return PaymentManager.getInstance().payFromFamilyAccount(ownerId, bankCardId, amount);
                    }
                    return PaymentManager.getInstance().pay(bankCardId, amount);
                }
            }
        }

        return PaymentManager.getInstance().pay(bankCardId, amount);
    }

    private void loadOrderPaymentIfAllowed() {
        // Nothing starts without a current order or when PaymentManager does not allow observing
        // it. Results go through handlePaymentResult, which filters by state.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.canObservePayment(order)) {
            return;
        }

        orderPaymentSubscription = paymentManager.observeOrderPayment(order, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handlePaymentResult(response),
                        error -> onPaymentFailed(error));

        disposables.add(orderPaymentSubscription);
    }

    private void disposePaymentOptionsLoad() {
        // Each dispose helper nulls its field, so the next null or isDisposed check sees no
        // running chain.
        if (paymentOptionsSubscription != null && !paymentOptionsSubscription.isDisposed()) {
            paymentOptionsSubscription.dispose();
            paymentOptionsSubscription = null;
        }
    }

    private void disposeOrderPayment() {
        if (orderPaymentSubscription != null && !orderPaymentSubscription.isDisposed()) {
            orderPaymentSubscription.dispose();
            orderPaymentSubscription = null;
        }
    }

    private void disposeCardAuth() {
        if (cardAuthSubscription != null && !cardAuthSubscription.isDisposed()) {
            cardAuthSubscription.dispose();
            cardAuthSubscription = null;
        }
    }

    private void scheduleDelayedReady() {
        // new Handler() binds to the calling thread's Looper, here the main thread. Only the
        // latest runnable is remembered for cancelDelayedReady.
        delayedRunnable = () -> markPaymentOptionsReady();
        delayHandler = new Handler();
        delayHandler.postDelayed(delayedRunnable, 750);
    }

    private void cancelDelayedReady() {
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }
    }

    private void markPaymentOptionsReady() {
        paymentOptionsReady = true;
    }

    private void saveOrderCode(String paymentId) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        // With an empty id or no current order nothing is saved; otherwise the code is stored
        // under the numeric order id.
        if (TextUtils.isEmpty(paymentId) || order == null) {
            return;
        }

        PaymentManager.getInstance().savePaymentCode(order.getId(), paymentId);
    }

    private void updatePaymentAvailability() {
        // Seeds the analytics gate at start-up. It is false when order or options are missing; for
        // combined online payments it is true only when neither a card hold nor a QR payment is
        // active. Cash, terminal, corporate, active hold and active QR give false, and everything
        // else gives true.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            paymentOptionsReady = false;
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager == null) {
            paymentOptionsReady = false;
            return;
        }

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions == null) {
            paymentOptionsReady = false;
            return;
        }

        if (paymentOptions.isCombinedPayment() && paymentManager.isOnlinePayment()) {
            paymentOptionsReady = !paymentManager.isCardHoldActive() && !paymentManager.isQrPaymentActive();
            return;
        }

        if (paymentOptions.isCashPayment()) {
            paymentOptionsReady = false;
            return;
        }
        if (paymentOptions.isTerminalPayment()) {
            paymentOptionsReady = false;
            return;
        }
        if (paymentOptions.isCorporatePayment()) {
            paymentOptionsReady = false;
            return;
        }
        if (paymentManager.isCardHoldActive()) {
            paymentOptionsReady = false;
            return;
        }
        if (paymentManager.isQrPaymentActive()) {
            paymentOptionsReady = false;
            return;
        }

        paymentOptionsReady = true;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Bundle.getBoolean returns false when the key is absent, so an intent without the
                // extra behaves as not ready.
                readyToProcessState = bundle.getBoolean(READY_TO_PROCESS_STATE_BUNDLE_KEY);
            }
        }
    }

    /**
     * Starts the screen so that onCreate evaluates payment state at once.
     */
    public static void startReadyToProcess(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra(READY_TO_PROCESS_STATE_BUNDLE_KEY, true);
        context.startActivity(intent);
    }

    /**
     * Starts the screen so that state evaluation waits for the first order emission.
     */
    public static void startNotReadyToProcess(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra(READY_TO_PROCESS_STATE_BUNDLE_KEY, false);
        context.startActivity(intent);
    }

    @Override
    public void onPayClicked() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        // Cash, terminal, corporate and account payments need no charge here and go straight to
        // confirmation.
        if (paymentOptions.isCashPayment() || paymentOptions.isTerminalPayment()
                || paymentOptions.isCorporatePayment() || paymentOptions.isAccountPayment()) {
            showProgressDialogIfNeeded();

            startPaymentConfirm();
        } else if (paymentOptions.isCardPayment()) {
            // A card payment clears the one-time auth flag so a new auth step can be shown.
            cardAuthShown = false;
            startPaymentFlow();
        } else if (paymentOptions.isGooglePay()) {
            // For Google Pay the pay button is disabled until the request result arrives in
            // onActivityResult, which enables it again on cancel or when no token comes back.
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(false);
            }
            requestGooglePay();
        }
    }

    @Override
    public void onDistributionConfirmed(double cash, double bonus, double parkCard, double federalCard) {
        showProgressDialogIfNeeded();

        // The four amounts go to PaymentManager; on success the progress dialog closes and the
        // options view is shown again.
        submitDistributionSplit(cash, bonus, parkCard, federalCard, () -> onDistributionDone());
    }

    private void submitDistributionSplit(double cash, double bonus, double parkCard, double federalCard,
                                         SuccessCallback callback) {
        // The last argument to distributePayment is false. The callback runs on the main thread
        // after success, and errors go to onDistributionError.
        Disposable subscription = PaymentManager.getInstance().distributePayment(cash, bonus, parkCard, federalCard, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, error -> onDistributionError(error));

        disposables.add(subscription);
    }

    private void onDistributionDone() {
        dismissProgressDialog();
        showPaymentOptionsContainer();
    }

    private void onDistributionError(Throwable error) throws Exception {
        dismissProgressDialog();

        // An order state error means the order changed on the server, so the options stream is
        // stopped and the order status reloaded. Any other error is reported and a toast is shown.
        if (!PaymentManager.getInstance().isOrderStateError(error)) {
            ErrorHandlers.getInstance().handle(error);

            Toast.makeText(this, R.string.activity_finish_order_distribution_error,
                    Toast.LENGTH_LONG).show();
        } else {
            disposePaymentOptionsLoad();
            reloadOrderStatus();
        }
    }

    private void startPaymentFlow() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        String cardId = paymentOptions.getCardId();

        // The code is saved before the empty check; saveOrderCode itself does nothing with an
        // empty id.
        saveOrderCode(cardId);

        updateOrderPayState(false);

        // Without a card there is nothing to charge, so only the error toast shows.
        if (TextUtils.isEmpty(cardId)) {
            showPaymentErrorToast();

            return;
        }

        showProgressDialogIfNeeded();
        Order order = OrderManager.getInstance().getCurrentOrder();

        long orderId = order != null ? order.getId() : 0L;
        String pendingTransactionId = paymentManager.getPendingPaymentId(orderId);

        // A pending transaction for this order is re-checked by id instead of starting a new
        // charge.
        if (!TextUtils.isEmpty(pendingTransactionId)) {
            pendingPaymentId = pendingTransactionId;
            loadPaymentById();
            return;
        }

        double amount;
        // The card part is charged when positive, otherwise the account part, and a hold always
        // uses the account part. For example, card 200 and account 150 charges 200; card 0 and
        // account 150 charges 150; a hold with account 150 charges 150 even when card is 200.
        if (paymentOptions.getCardAmount() > 0.0) {
            amount = paymentOptions.getCardAmount();
        } else {
            amount = paymentOptions.getAccountAmount();
        }

        if (paymentOptions.isHold()) {
            amount = paymentOptions.getAccountAmount();
        }

        if (amount == 0.0 && paymentOptions.isCombinedPayment() &&
                paymentOptions.getBonusAmount() > 0.0 &&
                (paymentManager.isBonusPayment() || paymentManager.isPaymentAccepted())) {
            amount = paymentOptions.getAccountAmount();
        }

        double finalAmount = amount;

        // Only results from startOrderPayment that pass fromSource trigger the charge. Each charge
        // is followed by an order payment check, and the final result goes to
        // handleTransactionResult.
        cardAuthSubscription = paymentManager.startOrderPayment(order, false)
                .toObservable()
                .filter(PaymentResult::fromSource)
                .flatMapSingle(result -> createPaymentSource(cardId, finalAmount, result))
                .flatMapSingle(result -> fetchOrderSource(paymentManager, order, result))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handleTransactionResult(response),
                        error -> onPaymentFailed(error));

        disposables.add(cardAuthSubscription);

        // The flags are set after subscribing. Results are delivered through observeOn on the main
        // thread in a later message, so no handler sees the old values.
        awaitingPaymentResult = true;
        paymentErrorShown = false;
        paymentInProgress = true;

        paymentStarted = true;
    }

    private void loadPaymentById() {
        // Uses the pendingPaymentId field; results go through handleTransactionResult like a fresh
        // charge.
        Disposable subscription = PaymentManager.getInstance().checkPayment(pendingPaymentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handleTransactionResult(response),
                        error -> onPaymentFailed(error));

        disposables.add(subscription);
    }

    private static SingleSource<PaymentResult> fetchOrderSource(PaymentManager paymentManager,
                                           Order order, PaymentResult paymentResult) throws Exception {
        // The previous payment result is ignored; this only re-reads the order's payment state.
        return paymentManager.checkOrderPayment(order, true);
    }

    private static SingleSource<PaymentResult> fetchOrderSourceFallback(PaymentManager paymentManager,
                                                   Order order, PaymentResult paymentResult) throws Exception {
        // Same check as fetchOrderSource; used at the end of the Google Pay chain.
        return paymentManager.checkOrderPayment(order, true);
    }

    private static ObservableSource<GpayTransaction> loadPaymentInfo(PaymentManager paymentManager,
                                          PaymentResult paymentResult) throws Exception {
        // The previous result is ignored; this creates a Google Pay transaction whose card id is
        // then charged.
        return paymentManager.createGpayTransaction()
                .toObservable();
    }

    private void startGpayPayment() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();

        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        // The order is marked as paid by Google Pay before charging; startPaymentFlow marks it
        // false.
        updateOrderPayState(true);

        double amount;

        // The amount is the card part when positive, then the account part, and otherwise the cost
        // minus bonus. For example, cost 500 with bonus 120 and no card or account part charges
        // 380.
        if (paymentOptions.getCardAmount() > 0.0) {
            amount = paymentOptions.getCardAmount();
        } else if (paymentOptions.getAccountAmount() > 0.0) {
            amount = paymentOptions.getAccountAmount();
        } else {
            amount = paymentOptions.getCost() - paymentOptions.getBonusAmount();
        }

        showProgressDialogIfNeeded();

        // Same shape as the card chain, except that the Google Pay transaction supplies the card
        // id. Errors go to onPaymentRetryError, which also cancels the pending payment.
        gpaySubscription = paymentManager.startOrderPayment(order, false)
                .toObservable()
                .filter(PaymentResult::fromSource)
                .flatMap(result -> loadPaymentInfo(paymentManager, result))
                .flatMapSingle(gpayTransaction -> payWithGpay(amount, gpayTransaction))
                .flatMapSingle(result -> fetchOrderSourceFallback(paymentManager, order, result))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handleTransactionResult(response),
                        error -> onPaymentRetryError(error));
        disposables.add(gpaySubscription);

        paymentErrorShown = false;
        paymentInProgress = true;
        awaitingPaymentResult = true;

        paymentStarted = true;
    }

    private void disposeGpayPayment() {
        if (gpaySubscription != null && !gpaySubscription.isDisposed()) {
            gpaySubscription.dispose();
            gpaySubscription = null;
        }
    }

    private void onPaymentRetryError(Throwable error) throws Exception {
        // Errors while offline are dropped here; onStateLost has already cancelled the chains and
        // shown the warning.
        if (isNetworkAvailable()) {
            clearPendingPayment();
            onPaymentFailed(error);
        }
    }

    private void updateOrderPayState(boolean state) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().setPaidByGpay(order.getId(), state);
        }
    }

    private void startCashPayment() {
        // When the current order is still open, no server confirmation is sent and the payment
        // completes locally.
        if (!isOrderFinished()) {
            completeOrderPayment();
            return;
        }

        // The options stream stops before confirming. On success completeOrderPaymentFlow restarts
        // it; errors go to onCancelOrderError.
        disposePaymentOptionsLoad();

        Disposable subscription = PaymentManager.getInstance().confirmPayment(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> completeOrderPaymentFlow(), error -> onCancelOrderError(error));

        disposables.add(subscription);
    }

    private void completeOrderPaymentFlow() throws Exception {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // The terminal flag is recorded, then the stream is disposed so that the guard in
        // loadPaymentOptions lets a new one start.
        boolean terminalPayment = paymentOptions.isTerminalPayment();
        PaymentManager.getInstance().setTerminalPayment(terminalPayment);
        disposePaymentOptionsLoad();
        loadPaymentOptions();
    }

    private void startPaymentConfirm() {
        // With an open current order the flow completes locally. Otherwise confirmPayment(true)
        // runs and success goes to completeSuccessfulPayment.
        if (!isOrderFinished()) {
            completeOrderPayment();
            return;
        }

        Disposable subscription = PaymentManager.getInstance().confirmPayment(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> completeSuccessfulPayment(), error -> onPaymentError(error));

        disposables.add(subscription);
    }

    private void onPaymentError(Throwable error) {
        // A toast appears only for an error with a message other than "104" that is not an order
        // state error. A null error, a null message, "104" or an order state error shows the
        // completion view instead. Every error is still reported.
        if (error != null && error.getMessage() != null && !error.getMessage().equals("104")
                && !PaymentManager.getInstance().isOrderStateError(error)) {
            Toast.makeText(this,
                    R.string.dialog_about_unable_to_cancel_order_title,
                    Toast.LENGTH_SHORT).show();
        } else {
            showCompletionView(null);
        }

        dismissProgressDialog();
        ErrorHandlers.getInstance().handle(error);
    }

    private void showFamilyPaymentError() {
        // The shadow stays and the progress hides while the family payment error texts appear.
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingProgressMsg.setVisibility(View.GONE);
        familyPaymentErrorBackground.setVisibility(View.VISIBLE);
        familyPaymentErrorHeader.setVisibility(View.VISIBLE);
        familyPaymentErrorMsg.setVisibility(View.VISIBLE);
    }

    private void completeOrderPayment() {
        dismissProgressDialog();
        hideFundsViews();
        // The success toast is skipped for an account-only payment.
        if (!isFullBonusPayment()) {
            Toast.makeText(this, R.string.activity_finish_order_payment_success,
                    Toast.LENGTH_LONG).show();
        }
        refreshOrderAfterPayment();
        hideUserDataWaitFlap();
        disposeAllSubscriptions();
        paymentInProgress = false;
        // The screen waits 750 ms before opening the main screen and finishing, with all chains
        // already cleared.
        new Handler().postDelayed(() -> openMainAndFinish(), 750L);
    }

    private void openMainAndFinish() {
        MainActivity.start(this);
        finish();
    }

    private void trackPaymentOptionsConfirm() {
        Bundle bundle = new Bundle();
        String event = "on_payment_options_confirm_open";
        Analytics.getInstance().logEvent(event, bundle);
    }

    private void reloadOrderStatus() {
        // With an open current order the screen leaves instead of loading state.
        if (!isOrderFinished()) {
            MainActivity.start(this);
            cleanupOrderAfterFinish();
            finish();
            return;
        }

        disposeAllSubscriptions();
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();

        if (order != null) {
            // Kept out of disposables, so later clears leave the load running; onDestroy disposes
            // it.
            orderSubscription = orderManager.loadOrderState(order.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> applyOrderState(response), error -> onCompleteError(error));
        } else {
            showCompletionView(null);
        }
    }

    private void applyOrderState(OrderForStateResponse response) throws Exception {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions != null) {
            // Amounts are reset before the server's paid, bonus and tips values are applied. The
            // completion view then receives these options, or null when there are none.
            paymentOptions.resetAmounts();

            paymentOptions.setAmounts(response.getPaidAmount(), response.getBonusAmount(),
                    response.getTipsAmount());
        }
        showCompletionView(paymentOptions);
    }

    private void onCompleteError(Throwable ignored) throws Exception {
        // On failure the completion view opens without loaded amounts.
        ErrorHandlers.getInstance().handle(ignored);
        showCompletionView(null);
    }

    private void showCompletionView(PaymentOptions paymentOptions) {
        // The completion view is built only when the current order is missing or closed; an open
        // order sends the user to the main screen instead.
        if (!isOrderFinished()) {
            MainActivity.start(this);
            cleanupOrderAfterFinish();
            finish();
            return;
        }

        // A new view replaces any earlier one; setup runs after the options and listener are set.
        completionView = new FinishOrderCompletionView(this);
        completionView.setLastLoadedPaymentOptions(paymentOptions);
        completionView.setListener(this);
        completionView.setup();

        showContent(
                R.id.finish_order_content_container,
                completionView
        );
        dismissProgressDialog();

        // Client data loads 500 ms after the view is shown; its result can open sharing or the
        // rate dialog.
        int clientInfoDelayMillis = 500;
        Handler handler = new Handler();
        handler.postDelayed(this::loadClientCards, clientInfoDelayMillis);

        // The pending payment is cleared, the id stored and local order state reset, then the
        // analytics events use the options still held in PaymentManager.
        clearPendingPayment();
        storeOrderId();
        clearOrderStateForFinish();

        sendOrderFinishEvent();
        sendBonusEvent();

        disposeOrderPayment();
        sendPayByQrEvent();
        disposePaymentOptionsLoad();

        if (PaymentManager.getInstance().isBalanceUpdateNeeded()) {
            PaymentManager.getInstance().updateBalance();
        }

        Analytics.getInstance().logOrderCompleted();
    }

    private void loadClientCards() {
        Disposable subscription = ClientManager.getInstance()
                .loadClients()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onClientCardsLoaded(response), error -> logRxError(error));

        disposables.add(subscription);
    }

    private static void logRxError(Throwable error) throws Exception {
        ErrorHandlers.getInstance().handle(error);
    }

    private void onClientCardsLoaded(List response) throws Exception {
        // Only null is checked; the list content is not used. Sharing takes priority over the rate
        // dialog, which onSharingClosed may then show.
        if (response == null) {
            return;
        }

        RatingManager ratingManager = RatingManager.getInstance();

        if (ratingManager.isSharingEnabled() && ratingManager.shouldOfferSharing()) {
            openSharing();
        } else if (ratingManager.isRateAppEnabled() && ratingManager.shouldAskForRating()) {
            showRateAppDialog();
        }
    }

    private void openSharing() {
        RatingManager.getInstance().markSharingShown();
        Analytics.getInstance().logSharingShown();
        SharingActivity.start(this, SharingActivity.Type.ORDER_FINISH, () -> onSharingClosed());
    }

    private void onSharingClosed() {
        RatingManager ratingManager = RatingManager.getInstance();
        if (ratingManager.isRateAppEnabled() && ratingManager.shouldAskForRating()) {
            showRateAppDialog();
        }
    }

    private OrdersHistoryActivity.OnFinishCallback buildMediaViewerCallback(final List<String> paths) {
        // The callback removes the copied paths from the completion view once the viewer finishes.
        return () -> updateHistoryList(paths);
    }

    private void onPaymentMethodsLoaded(List<PaymentCard> response) {
        // Only the cards list refreshes; clickability is restored in onPaymentLoadError, not here.
        if (completionView != null) {
            completionView.hideCardsLoading();
            completionView.reloadCards();
        }
    }

    public void payWithGpayData(String cardId, PaymentData paymentData) {
        // Each missing input, including a tip of 0 or less, shows the same short toast and stops.
        if (TextUtils.isEmpty(cardId)) {
            Toast.makeText(this,
                    R.string.dialog_about_unable_to_cancel_order_title,
                    Toast.LENGTH_SHORT).show();

            return;
        }

        if (paymentData == null) {
            Toast.makeText(this,
                    R.string.dialog_about_unable_to_cancel_order_title,
                    Toast.LENGTH_SHORT).show();

            return;
        }

        double tips = 0.0;
        if (completionView != null) {
            tips = completionView.getAwardAmount();
        }

        if (tips <= 0.0) {
            Toast.makeText(this,
                    R.string.dialog_about_unable_to_cancel_order_title,
                    Toast.LENGTH_SHORT).show();

            return;
        }

        // The action button and tips area stay locked until handleCashlessTransaction or
        // onTransactionError unlocks them.
        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setTipsInProgress(true);
        }

        double finalTips = tips;

        PaymentOptions.GpayCardInfo cardInfo = getGpayCardInfo(paymentData);

        Disposable subscription = PaymentManager.getInstance().payTipsWithGpay(cardInfo, cardId,
                finalTips)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handleCashlessTransaction(response),
                        error -> onTransactionError(error));

        disposables.add(subscription);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 525 re-checks the pending payment by id. 421 re-checks the card gate when the completion
        // view waits for a card, and otherwise tells the options view a card was added.
        if (requestCode == 525 && resultCode == RESULT_OK) {
            loadPaymentById();
        } else if (requestCode == 421 && resultCode == RESULT_OK) {
            if (completionView != null && completionView.isWaitingForCard()) {
                verifyCardGate();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.onCardAdded();
            }
        } else if (requestCode == 42) {
            switch (resultCode) {
                case RESULT_OK:
                    PaymentData paymentData = PaymentData.getFromIntent(data);
                    String cardId = getGpayToken(paymentData);

                    PaymentManager.getInstance().getPaymentOptions().setGpayCardInfo(getGpayCardInfo(paymentData));

                    if (paymentData != null && !TextUtils.isEmpty(cardId)) {
                        PaymentManager.getInstance().getPaymentOptions().setGpayToken(cardId);

                        startGpayPayment();
                    } else if (paymentOptionsView != null) {
                        paymentOptionsView.setPayButtonState(true);
                    }

                    break;

                case RESULT_CANCELED:
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setPayButtonState(true);
                    }

                    break;
            }
        } else if (requestCode == 47 && resultCode == RESULT_OK) {
            PaymentData paymentData = PaymentData.getFromIntent(data);
            String cardId = getGpayToken(paymentData);
            if (paymentData != null && !TextUtils.isEmpty(cardId)) {
                payWithGpayData(cardId, paymentData);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the distribution panel, then the award panel, and only then leaves the
        // screen.
        if (paymentOptionsView != null && paymentOptionsView.isDistributionShown()) {
            paymentOptionsView.hideDistribution();

            if (topBarView != null) {
                topBarView.setVisibility(View.GONE);
            }
        } else if (completionView != null && completionView.isAwardPanelShown()) {
            completionView.hideAwardPanel();
        } else {
            pendingAction = null;
            // The ended ride stays current only for this screen (OrderManager.clearCurrentOrder); Done leaves it too
            if (isOrderFinished()) {
                clearOrderSelection();
            }

            super.onBackPressed();
        }
    }

    @Override
    public void onCardAuthCanceled() {
        // Closing the card-auth dialog only hides the progress dialog; the payment chains keep
        // running.
        dismissProgressDialog();
    }

    @Override
    public void onTipsPayClicked(double amount, String cardId) {
        PaymentManager paymentManager = PaymentManager.getInstance();

        // An empty card id and a tip of 0 or less are rejected with the same short toast.
        if (TextUtils.isEmpty(cardId)) {
            Toast.makeText(this,
                    R.string.dialog_about_unable_to_cancel_order_title,
                    Toast.LENGTH_SHORT).show();

            return;
        }

        if (amount <= 0.0) {
            Toast.makeText(this,
                    R.string.dialog_about_unable_to_cancel_order_title,
                    Toast.LENGTH_SHORT).show();

            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setTipsInProgress(true);
        }

        // Results go to handleTipsResult, which may start polling through pollTransaction.
        Disposable subscription = paymentManager.payTips(cardId, amount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handleTipsResult(response),
                        error -> onTransactionError(error));

        disposables.add(subscription);
    }

    private void handleTipsTransaction(TipsTransaction transaction) {
        // Called while polling. SUCCESS and FAILED/CANCELLED stop the poll and unlock the view;
        // failure also hides the award panel and shows the error dialog. Other statuses keep
        // polling.
        if (transaction != null) {
            BaseTransaction.Status status = transaction.getStatus();

            if (status == BaseTransaction.Status.SUCCESS) {
                if (tipsSubscription != null) {
                    tipsSubscription.dispose();
                    tipsSubscription = null;
                }

                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setTipsInProgress(false);
                    completionView.showTipsSuccess();
                    completionView.setAwardLinkClickable(false);
                }
                applyAwardAmount();
            } else if (status == BaseTransaction.Status.FAILED ||
                    status == BaseTransaction.Status.CANCELLED) {

                if (tipsSubscription != null) {
                    tipsSubscription.dispose();
                    tipsSubscription = null;
                }

                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setTipsInProgress(false);
                    completionView.hideAwardPanel();
                    completionView.setAwardLinkClickable(true);
                }
                showTipsErrorDialog();
            }
        }
    }

    private void handleTipsResult(TipsTransaction transaction) {
        // First result of a tips payment. Failure unlocks the view without an error dialog.
        // WAITING_CONFIRM opens the auth screen only when both confirmation fields are set, and
        // any other status starts polling by payment id.
        if (transaction != null) {
            BaseTransaction.Status status = transaction.getStatus();

            if (status == BaseTransaction.Status.SUCCESS) {
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setTipsInProgress(false);
                    completionView.showTipsSuccess();
                    completionView.setAwardLinkClickable(false);
                }
                applyAwardAmount();
            } else if (status == BaseTransaction.Status.FAILED ||
                    status == BaseTransaction.Status.CANCELLED) {

                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setTipsInProgress(false);
                    completionView.hideAwardPanel();
                    completionView.setAwardLinkClickable(true);
                }
            } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
                if (!TextUtils.isEmpty(transaction.getConfirmation()) &&
                        !TextUtils.isEmpty(transaction.getConfirmationPath())) {

                    PaymentManager.getInstance().setAuthUrl(transaction.getConfirmationPath());

                    PaymentAuthActivity.start(this);
                }
            } else {
                pollTransaction(transaction.getPaymentId());
            }
        }
    }

    private void applyAwardAmount() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        double award = 0.0;
        if (completionView != null) {
            award = completionView.getAwardAmount();
        }
        // Tips are saved only for a current order with an award above 0.
        if (order != null && award > 0.0) {
            OrderManager.getInstance().saveTips(order.getId(), award);
        }
    }

    private void onTransactionError(Throwable error) {
        // Every tips error unlocks the view, keeps the award link usable and offers a retry
        // dialog.
        ErrorHandlers.getInstance().handle(error);
        if (completionView != null) {
            completionView.setActionButtonEnabled(true);
            completionView.setActionButtonInProgress(false);
            completionView.setTipsInProgress(false);
            completionView.setAwardLinkClickable(true);
        }
        showTipsErrorDialog();
    }

    private void pollTransaction(String paymentId) {
        // Without a payment id there is nothing to poll.
        if (TextUtils.isEmpty(paymentId)) {
            return;
        }

        tipsSubscription = PaymentManager.getInstance().observeTipsTransaction(paymentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handleTipsTransaction(response),
                        error -> onTransactionError(error));

        disposables.add(tipsSubscription);
    }

    @Override
    public void onCloseOrder() {
        // The order is cancelled first, then its payment and tips state are cleared. storeOrderId
        // and sendTipsAppliedEvent read the current order, so they run before clearOrderSelection.
        OrderManager.getInstance()
                .cancelCurrentOrder();

        PaymentManager.getInstance().clearTipsState();
        PaymentManager.getInstance().clearPaymentState(OrderManager.getInstance().getCurrentOrder().getId());
        Analytics.getInstance().logOrderCancelled();

        hideUserDataWaitFlap();
        clearOrderPayment();
        disposeAllSubscriptions();
        storeOrderId();
        sendTipsAppliedEvent();
        clearOrderSelection();

        OrderServiceHolder.getInstance().reset();
        PaymentManager.getInstance().setOrderFinished(true);

        MainActivity.start(this);
        finish();
    }

    @Override
    public void onCardAuthAmountEntered(String code) {
        // The entered code is sent with pendingPaymentId, which handleAuthStep stored.
        applyPaymentPromo(code);
    }

    @Override
    public void onPaymentMethodSelected(PaymentOptionsListView.PaymentMethod paymentMethod) {
        if (paymentMethod == null) {
            return;
        }

        switch (paymentMethod) {
            // Cash sets the cash flag, clears QR and returns after startCashPayment, so the flag
            // stays true.
            case CASH:
                PaymentManager.getInstance().setCashSelected(true);

                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrSelected(false);
                }

                startCashPayment();
                return;

            case CASHLESS:
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrSelected(false);
                }
                break;

            case QR:
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrSelected(true);
                }

                break;

            // Card and Google Pay refresh the options view 500 ms later. Like cashless and QR,
            // they then run startCashPayment and clear the cash flag.
            case CARD:
            case GP:
                Handler handler = new Handler();
                handler.postDelayed(this::refreshPaymentOptionsView,
                        500);

                break;

            default:
                return;
        }

        startCashPayment();
        PaymentManager.getInstance().setCashSelected(false);
    }

    @Override
    public void onDistributionClosed() {
        topBarView.setVisibility(View.GONE);
    }

    @Override
    public void onOrderDetailsClicked() {
        // Without a current order nothing loads. Otherwise the history filter is removed before
        // loading, so every item is searched.
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            OrdersHistoryManager.getInstance().setFilter(null);

            Disposable subscription = OrdersHistoryManager.getInstance().loadItems()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> onOrdersHistoryLoaded(response),
                            error -> ErrorHandlers.getInstance().handle(error));

            disposables.add(subscription);
        }
    }

    private void onOrdersHistoryLoaded(List<OrdersHistoryItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        long orderId = order.getId();
        boolean found = false;
        OrdersHistoryItem historyItem = null;
        // The first item whose order id matches is attached to the completion view and selected
        // before the history screen opens.
        for (OrdersHistoryItem item : list) {
            if (item != null && item.getOrderId() == orderId) {
                historyItem = item;
                completionView.setCurrentHistoryItem(item);
                found = true;
                break;
            }
        }

        if (found) {
            OrdersHistoryManager.getInstance().setSelectedItem(historyItem);
            OrdersHistoryActivity.launch(this, true,
                    null);
        }
    }

    @Override
    public void onMediaClicked(final String assetId, boolean updateHistory) {
        ArrayList<String> assetsPaths = FeedbackPhotoStore.getInstance().getPhotoPaths();
        // A copy of the stored paths is handed over, so the callback works on a snapshot rather
        // than on the store's list.
        ArrayList<String> mediaAssetsPaths = (assetsPaths != null ? new ArrayList<>(assetsPaths)
                : new ArrayList<>());

        MediaViewerActivity.start(this, updateHistory
                ? buildMediaViewerCallback(mediaAssetsPaths) : null, assetId);
    }

    private void updateHistoryList(List<String> assetsToRemove) {
        completionView.removeMedia(assetsToRemove);
    }

    @Override
    public void onAddCardClicked() {
        CardForGate cardForGate = new CardForGate("", "", "", "");

        // The gate result goes to onGateResult and errors to onGateError; unlike verifyCardGate,
        // an error is not swallowed here.
        Disposable subscription = PaymentManager.getInstance().checkCardGate(cardForGate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onGateResult(response), error -> onGateError(error));

        disposables.add(subscription);
    }

    private void onGateResult(PaymentSource response) throws Exception {
        // A bare gate with no saved cards opens the add-card screen. A bare gate or a PaymentCard
        // with saved cards shows the prompt, and anything else does nothing.
        if (response instanceof CardForGate) {
            if (!PaymentManager.getInstance().hasSavedCards()) {
                AddCardActivity.start(this);

                return;
            }
        } else if (!(response instanceof PaymentCard) || !PaymentManager.getInstance().hasSavedCards()) {
            return;
        }

        showAddCardDialog();
    }

    @Override
    public void onProgressCancelled() {
        dismissProgressDialog();
    }

    @Override
    public void onDistributionOpened() {
        topBarView.setVisibility(View.VISIBLE);
        setTitleRes(R.string.select_payment_options_bonus);

        sendDistributionOpen();
    }

    @Override
    public void onDoNotAskClicked() {
        RatingManager.getInstance().markRatingAnswered();
        Analytics.getInstance().logRateAppAnswer("do_not_ask");
    }

    @Override
    public void onFundsFillingClicked() {
        // On return, client data is reloaded only if the options view exists.
        FundsFillingActivity.start(this, () -> refreshPaymentOptionsIfShown());
    }

    @Override
    public void onRateNowClicked() {
        // The answer is recorded before the store opens, so the rating is not asked for again.
        RatingManager.getInstance().markRatingAnswered();

        openAppInStore();

        Analytics.getInstance().logRateAppAnswer("rate_now");
    }

    @Override
    public void onNotNowClicked() {
        Analytics.getInstance().logRateAppAnswer("not_now");
    }

    @Override
    public void setAdjustPanMode() {
        Window window = getWindow();
        if (window != null) {
            // Pan mode with the keyboard hidden; the completion view requests it through its
            // listener.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    public void setAdjustResizeMode() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    public void updatePaymentOptions() {
        // The wait flap and the options loading state stay until the client load succeeds or
        // fails.
        showUserDataWaitFlap();

        if (paymentOptionsView != null) {
            paymentOptionsView.showLoading();
        }

        Disposable subscription = ClientManager.getInstance()
                .loadClients()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onOptionsLoaded(response),
                        error -> onOptionsLoadError(error));

        disposables.add(subscription);
    }

    private void onOptionsLoaded(List response) throws Exception {
        if (paymentOptionsView != null) {
            paymentOptionsView.onClientsLoaded();
        }

        hideUserDataWaitFlap();
    }

    private void onOptionsLoadError(Throwable error) throws Exception {
        if (paymentOptionsView != null) {
            paymentOptionsView.onClientsLoadFailed();
        }

        hideUserDataWaitFlap();
        ErrorHandlers.getInstance().handle(error);
    }

    private void onPaymentLoadError(Throwable error) {
        // The gate chain is dropped, the card list becomes usable again, and a short toast appears
        // after the error is reported.
        if (cardGateSubscription != null) {
            cardGateSubscription.dispose();
            cardGateSubscription = null;
        }
        if (completionView != null) {
            completionView.setListElementsClickable(true);
            completionView.setTipsInProgress(false);
            completionView.hideCardsLoading();
        }

        ErrorHandlers.getInstance().handle(error);
        Toast.makeText(this,
                R.string.dialog_about_unable_to_cancel_order_title,
                Toast.LENGTH_SHORT).show();
    }

    private void showHoldConfirmDialog() {
        dismissProgressDialog();

        // onOrderLoaded calls this before setting holdConfirmShown, so the guard passes the first
        // time.
        if (holdConfirmShown) {
            return;
        }

        WarningDialog orderTimer = new WarningDialog();

        orderTimer.setTitle(getString(R.string.dialog_alert_title));
        orderTimer.setMessage(getString(R.string.finish_order_activity_hold_confirm_wait));
        orderTimer.setButtonText(getString(R.string.app_ok));
        orderTimer.setCancelable(false);
        // Acknowledging the hold warning arms the failure dialog by setting
        // paymentFailureDismissed to false.
        orderTimer.setOnButtonClickListener(() -> resetPaymentFailureDismissed());

        orderTimer.showSafely(getSupportFragmentManager(), null, this);
    }

    private void showPaymentFailureDialog() {
        // The progress dialog stays while a payment is running.
        if (!paymentInProgress) {
            dismissProgressDialog();
        }

        // The dialog needs a shown hold warning and an armed flag; its button disarms the flag
        // again.
        if (!holdConfirmShown) {
            return;
        }

        if (paymentFailureDismissed) {
            return;
        }

        WarningDialog paymentFailureDialog = new WarningDialog();

        paymentFailureDialog.setTitle(getString(R.string.finish_order_activity_payment_failure_title));
        paymentFailureDialog.setMessage(getString(R.string.finish_order_activity_payment_failure));
        paymentFailureDialog.setButtonText(getString(R.string.available_crews_status_cancel_order_dialog_negative_button));
        paymentFailureDialog.setCancelable(false);

        paymentFailureDialog.setOnButtonClickListener(() -> markPaymentFailureDismissed());

        paymentFailureDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    private void onCancelOrderError(Throwable error) throws Exception {
        // Only order state errors act here, with a toast and a reload of the options; other cash
        // confirmation errors are dropped.
        if (PaymentManager.getInstance().isOrderStateError(error)) {
            Toast.makeText(this,
                    R.string.dialog_about_unable_to_cancel_order_title,
                    Toast.LENGTH_SHORT).show();
            ErrorHandlers.getInstance().handle(error);
            disposePaymentOptionsLoad();
            loadPaymentOptions();
        }
    }

    private void markPaymentFailureDismissed() {
        paymentFailureDismissed = true;
    }

    private void resetPaymentFailureDismissed() {
        paymentFailureDismissed = false;
    }

    private void applyPaymentPromo(String paymentId) {
        // The parameter holds the code entered in the auth dialog and is sent with the pending
        // payment id.
        Disposable subscription = PaymentManager.getInstance().confirmCardAuth(pendingPaymentId, paymentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handleTransactionResult(response),
                        error -> onPaymentFailed(error));

        disposables.add(subscription);
    }

    private void sendOrderFinishEvent() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            Bundle bundle = new Bundle();
            bundle.putDouble("cost", paymentOptions.getCost());

            ReferralInfo referralInfo = AuthManager.getInstance().getReferralInfo();

            // An active referral code is sent and then cleared, otherwise a stored code is sent
            // and cleared, otherwise the string "null". So a code is reported with only one
            // finished order.
            if (referralInfo != null && referralInfo.isActive()) {
                bundle.putString("referral_code", referralInfo.getCode());
                AuthManager.getInstance().clearReferralInfo();
            } else if (!TextUtils.isEmpty(AuthManager.getInstance().getReferralCode())) {
                bundle.putString("referral_code", AuthManager.getInstance().getReferralCode());
                AuthManager.getInstance().clearReferralCode();
            } else {
                bundle.putString("referral_code", "null");
            }
            bundle.putString("first_launch",
                    AuthManager.getInstance().isFirstLaunch() ? "true" : "false");

            Analytics.getInstance().logEvent("on_order_finish", bundle);
            Analytics.getInstance().logOrderFinished();
        }
    }

    private void sendPayByQrEvent() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        // Only a QR payment logs this event.
        if (paymentOptions.isQrPayment()) {
            Analytics.getInstance().logEvent("on_pay_by_qr", new Bundle());
        }
    }

    private void sendBonusEvent() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // Only a positive bonus amount logs this event.
        if (paymentOptions != null && paymentOptions.getBonusAmount() > 0.0) {
            Analytics.getInstance().logEvent("on_bonus_confirmed", new Bundle());
        }
    }

    private void sendTipsAppliedEvent() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        // The event needs a crew type and a tips requirement for it; otherwise nothing is logged.
        CrewType crewType = getCrewType();

        if (crewType == null) {
            return;
        }

        Requirement requirement = CrewRepository.getInstance().getTipsRequirement(crewType);

        if (requirement == null) {
            return;
        }

        List<RequirementValue> orderRequirements = order.getRequirements();
        boolean hasTipsRequirement = false;

        // Учитывается только первое требование заказа с нужным идентификатором
        if (orderRequirements != null && !orderRequirements.isEmpty()) {
            for (RequirementValue orderRequirement : orderRequirements) {
                if (orderRequirement != null && orderRequirement.getRequirementId() == requirement.getRequirementId()) {
                    hasTipsRequirement = orderRequirement.getValue() != null && orderRequirement.getValue() > 0.0;

                    break;
                }
            }
        }

        // When the order requirements give no positive tips value, the tips amount stored in
        // OrderManager decides.
        if (!hasTipsRequirement) {
            double tipsFromOrder = OrderManager.getInstance().getTipsAmount();
            hasTipsRequirement = tipsFromOrder > 0.0;
        }

        if (!hasTipsRequirement) {
            return;
        }

        double award = 0.0;
        if (completionView != null) {
            award = completionView.getAwardAmount();
        }

        // The logged sum is the completion view's award amount, or 0 when that view does not
        // exist.
        Bundle bundle = new Bundle();
        bundle.putDouble("sum", award);

        Analytics.getInstance().logEvent("on_tips_applied", bundle);
    }

    private CrewType getCrewType() {
        CrewType crewType = null;

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            int crewTypeId = order.getCrewTypeId();
            // Looks up the crew type by the current order's crew type id; null when there is no
            // order.
            crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId);
        }

        return crewType;
    }

    private void sendDistributionOpen() {
        String event = "on_payment_distribution_open";
        Analytics.getInstance().logEvent(event, new Bundle());
    }

    private void setTitleRes(int resId) {
        // The title is set, then refresh redraws the bar.
        topBarView.setTitle(getString(resId));

        topBarView.refresh();
    }

    private void showRateAppDialog() {
        // The dialog is offered once per screen instance. An IllegalStateException from show,
        // which FragmentManager throws after state is saved, is caught and reported.
        if (!rateAppShown) {
            rateAppShown = true;

            try {
                RateAppDialog rateAppDialog = new RateAppDialog();
                rateAppDialog.setCallback(this);
                rateAppDialog.setCancelable(false);
                rateAppDialog.show(getSupportFragmentManager(), RATE_APP_DIALOG_FRAGMENT_TAG);
            } catch (IllegalStateException e) {
                ErrorHandlers.getInstance().handle(e);
            }
        }
    }

    private void showTipsErrorDialog() {
        TipsErrorDialog tipsErrorDialog = new TipsErrorDialog();
        // Retry reopens the award mode and fires the completion view's action again; cancel only
        // hides the award panel.
        tipsErrorDialog.setCallback(new TipsErrorDialog.Callback() {
            @Override
            public void onRetry() {
                if (completionView != null) {
                    completionView.setDisplayMode(FinishOrderCompletionView.DisplayMode.AWARD);
                    completionView.onActionClick(completionView);
                }
            }

            @Override
            public void onCancel() {
                if (completionView != null) {
                    completionView.hideAwardPanel();
                }
            }
        });
        tipsErrorDialog.setCancelable(false);
        tipsErrorDialog.show(getSupportFragmentManager(), TIPS_ERROR_DIALOG_FRAGMENT_TAG);
    }

    private AddCardPromptDialog.Callback createAddCardCallback() {
        // Declining shows the other tip payment methods; accepting opens the add-card screen,
        // whose result comes back as request code 421.
        return new AddCardPromptDialog.Callback() {
            @Override
            public void onDecline() {
                if (completionView != null) {
                    completionView.showTipsPaymentMethods(true);
                }
            }

            @Override
            public void onAddCard() {
                AddCardActivity.start(FinishOrderActivity.this);
            }
        };
    }

    private void showAddCardDialog() {
        AddCardPromptDialog addCardPromptDialog = new AddCardPromptDialog();
        addCardPromptDialog.setCancelable(false);
        addCardPromptDialog.setCallback(createAddCardCallback());
        addCardPromptDialog.show(getSupportFragmentManager(), null);
    }

    public void openAppInStore() {
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        // The market scheme is tried first, then the web store page, and a toast appears if
        // neither resolves.
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);

        if (marketIntent.resolveActivity(packageManager) != null) {
            startActivity(marketIntent);
        } else if (webIntent.resolveActivity(packageManager) != null) {
            startActivity(webIntent);
        } else {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGpayTipsClicked() {
        double tips = 0.0;
        if (completionView != null) {
            tips = completionView.getAwardAmount();
        }

        // Only a tip above 0 with a request builder present starts Google Pay. A null request
        // stops here, and the result returns with request code 47.
        if (tips > 0.0) {
            GpayRequestBuilder gpayRequestBuilder = PaymentManager.getInstance().getGpayRequestBuilder();
            PaymentsClient paymentsClient = PaymentManager.getInstance().getPaymentsClient();

            if (gpayRequestBuilder != null) {
                JsonElement paymentDataRequest = gpayRequestBuilder.buildPaymentDataRequest(tips);

                if (paymentDataRequest == null) {
                    return;
                }
                AutoResolveHelper.resolveTask(
                        paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(paymentDataRequest.toString())),
                        this,
                        47
                );
            }
        }
    }

    private void showPaymentErrorToast() {
        Toast.makeText(this, R.string.activity_finish_order_payment_error,
                Toast.LENGTH_LONG).show();
    }

    private void bindFundsFillingViews() {
        fundsFillingShadow = findViewById(R.id.funds_filling_shadow);
        fundsFillingProgress = (ProgressBar) findViewById(R.id.funds_filling_transfer_progress);
        fundsFillingProgressMsg =
                (TextView) findViewById(R.id.funds_filling_transfer_progress_msg);
        // The progress message is set once here; showPaymentViews only toggles visibility.
        fundsFillingProgressMsg.setText(R.string.order_finish_payment_in_progress);
    }

    private void bindFamilyPaymentErrorViews() {
        familyPaymentErrorBackground = findViewById(R.id.family_payment_error_background);
        familyPaymentErrorHeader = (TextView) findViewById(R.id.family_payment_error_header);
        familyPaymentErrorMsg = (TextView) findViewById(R.id.family_payment_error_msg);
        familyPaymentErrorHeader.setText(R.string.family_payment_error_title);
        familyPaymentErrorMsg.setText(R.string.family_payment_error_msg);
    }

    private void hideFundsViews() {
        // Hides both the funds progress and the family error overlay.
        fundsFillingShadow.setVisibility(View.GONE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingProgressMsg.setVisibility(View.GONE);
        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMsg.setVisibility(View.GONE);
    }

    private void resetFundsView() {
        hideFundsViews();
    }

    private void showPaymentViews() {
        // Shows the progress overlay and hides the family error texts.
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.VISIBLE);
        fundsFillingProgressMsg.setVisibility(View.VISIBLE);
        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMsg.setVisibility(View.GONE);
    }

    private void showUserDataWaitFlap() {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.VISIBLE);
        }
    }

    private void hideUserDataWaitFlap() {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.GONE);
        }
    }

    private void onPaymentFailed(Throwable error) {
        // Offline errors are dropped; onStateLost has already handled that case.
        if (isNetworkAvailable()) {
            disposeCardAuth();
            disposeGpayPayment();

            dismissProgressDialog();
            ErrorHandlers.getInstance().handle(error);
            // At most one error toast per attempt; the pay button is enabled and the started flag
            // cleared so a new payment can begin.
            if (!paymentErrorShown) {
                paymentErrorShown = true;
                showPaymentErrorToast();
            }
            refreshOrderAfterPayment();

            paymentInProgress = false;
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }

            paymentStarted = false;
        }
    }

    private void refreshPaymentOptionsIfShown() {
        // Client data reloads only once the options view exists.
        if (paymentOptionsView != null) {
            updatePaymentOptions();
        }
    }

    private void refreshOrderAfterPayment() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Order id 0 is used when there is no current order.
        PaymentManager.getInstance().resetOrderPayment(order != null ? order.getId() : 0L);
        PaymentManager.getInstance().updateOrderPaymentState(order);
    }

    private void completeSuccessfulPayment() {
        // Chains are cleared first, then reloadOrderStatus starts its load outside disposables so
        // it survives later clears.
        disposeAllSubscriptions();
        dismissProgressDialog();
        reloadOrderStatus();
        if (!isFullBonusPayment()) {
            Toast.makeText(this, R.string.activity_finish_order_payment_success,
                    Toast.LENGTH_LONG).show();
        }
        refreshOrderAfterPayment();
        hideUserDataWaitFlap();
        Analytics.getInstance().logPaymentSucceeded();

        paymentInProgress = false;
    }

    private boolean isOrderPaid() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (order == null || paymentOptions == null) {
            return false;
        }

        String status = order.getStatus();
        if (status == null) {
            return false;
        }

        // A "finished" status counts as paid. A QR payment with a positive card part also counts
        // once the status is pay_type_defined or calc_completed; for example, QR with card 300 and
        // status calc_completed is paid.
        if (status.equals("finished")) {
            return true;
        }

        if (paymentOptions.getCardAmount() > 0.0 && paymentOptions.isQrPayment() &&
                (status.equals("pay_type_defined") || status.equals("calc_completed"))) {
            return true;
        }

        return false;
    }

    private boolean isOrderFinished() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        // True when there is no current order or it is closed; several flows leave the screen when
        // this is false.
        return order == null || order.isClosed();
    }

    private Order onOrderStateUpdated(Order order) {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // Paid without a hold completes the payment.
        if (paymentOptions.isPaid() && !paymentOptions.isHold()) {
            completeSuccessfulPayment();
        } else if (paymentOptions.isPaymentFailed() && !paymentOptions.isHold()) {
            // Failed without a hold re-arms the analytics gate. When no payment is running it
            // shows the family error overlay for an open order, and a single toast unless card
            // confirmation is awaited.
            paymentOptionsReady = true;
            if (!paymentInProgress) {
                dismissProgressDialog();
                if (!isOrderFinished()) {
                    showFamilyPaymentError();
                }
            }

            if (!paymentErrorShown && !paymentInProgress) {
                paymentErrorShown = true;

                if (!PaymentManager.getInstance().isAwaitingCardConfirm()) {
                    showPaymentErrorToast();
                }
            }
        }

        // A card order saves the code built from the stored card token; a Google Pay order is
        // marked as such.
        if (order.isCardPayment()) {
            saveOrderCode(getBankCardToken());
        } else if (order.isPaidByGpay()) {
            updateOrderPayState(true);
        }

        return order;
    }

    private String getBankCardToken() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        String bankCardToken = SettingsHolder.getInstance().getCardToken();

        // Null when there is no order or no stored token; saveOrderCode then does nothing.
        if (order == null || bankCardToken == null || bankCardToken.isEmpty()) {
            return null;
        }

        return PaymentManager.getInstance().buildPaymentCode(String.valueOf(order.getId()),
                bankCardToken);
    }

    private void handleCashlessTransaction(CashlessTransaction transaction) {
        // Result of the Google Pay tips payment. It differs from handleTipsResult in that failure
        // keeps the award panel open and shows the retry dialog.
        if (transaction != null) {
            BaseTransaction.Status status = transaction.getStatus();

            if (status == BaseTransaction.Status.SUCCESS) {
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setTipsInProgress(false);
                    completionView.showTipsSuccess();
                    completionView.setAwardLinkClickable(false);
                }
                applyAwardAmount();
            } else if (status == BaseTransaction.Status.FAILED ||
                    status == BaseTransaction.Status.CANCELLED) {

                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setTipsInProgress(false);
                    completionView.setAwardLinkClickable(true);
                }
                showTipsErrorDialog();
            } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
                if (!TextUtils.isEmpty(transaction.getConfirmation()) &&
                        !TextUtils.isEmpty(transaction.getConfirmationPath())) {

                    PaymentManager.getInstance().setAuthUrl(transaction.getConfirmationPath());

                    PaymentAuthActivity.start(this);
                }
            } else {
                pollTransaction(transaction.getPaymentId());
            }
        }
    }

    private void checkPaymentNeedsRetry() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        // A needed balance update ends the check, unless Google Pay, an active QR payment or
        // processing is involved.
        if (paymentManager.isBalanceUpdateNeeded() && !paymentOptions.isGooglePay() &&
            !paymentManager.isQrPaymentActive() && !paymentManager.isPaymentProcessing()) {

            return;
        }

        if (PaymentManager.getInstance().isPaymentFinished()) {
            return;
        }

        // Any cash part goes straight to confirmation.
        if (paymentOptions.getCashAmount() != 0.0) {
            startPaymentConfirm();
            return;
        }

        if (paymentManager.isPaymentStarted() && !paymentOptions.isCombinedPayment()) {
            showProgressDialogIfNeeded();
        }
        if (paymentManager.isBonusPayment()) {
            return;
        }
        // && binds tighter than ||, so Google Pay ends the check when the payment is accepted,
        // when OrderManager is not ready for it, or when the payment is combined.
        if (paymentOptions.isGooglePay() && paymentManager.isPaymentAccepted() ||
                paymentOptions.isGooglePay() && !OrderManager.getInstance().isGooglePayReady() ||
                paymentOptions.isGooglePay() && paymentOptions.isCombinedPayment()) {
            return;
        }
        // While the payment waits, with no confirm required and the order not completed, only the
        // progress dialog is shown.
        if (paymentManager.isPaymentWaiting() && !paymentManager.isPaymentConfirmRequired() &&
                   !OrderManager.getInstance().isOrderCompleted()) {

            showProgressDialogIfNeeded();
            return;
        }
        // Without any confirmation requirement, processing shows progress and returns. Otherwise
        // confirmation follows only for a combined, offline, non-Google Pay, non-card, non-QR
        // payment while the order waits for payment.
        if (!paymentManager.isQrConfirmRequired() && !paymentManager.isPaymentConfirmRequired()) {
            if (paymentManager.isPaymentProcessing()) {
                showProgressDialogIfNeeded();
                return;
            }
            if (!paymentOptions.isCombinedPayment() || paymentManager.isOnlinePayment() ||
                    paymentOptions.isGooglePay() ||
                    !OrderManager.getInstance().isWaitingPayment() ||
                    paymentOptions.isCardPayment() || paymentOptions.isQrPayment()) {
                return;
            }
        } else if (isOrderPaid() || !paymentOptions.isQrAvailable()) {
            return;
        }

        showProgressDialogIfNeeded();
        startPaymentConfirm();
    }

    private void sendScreenView() {
        Bundle bundle = new Bundle();
        // Logs this screen under FINISH_ORDER with an empty bundle on each resume.
        Analytics.getInstance().logScreen(this, ScreenName.FINISH_ORDER,
                getClass(), bundle);
    }

    /**
     * Success hook for submitDistributionSplit, run on the main thread.
     */
    private interface SuccessCallback {
        void onSuccess();
    }
}
