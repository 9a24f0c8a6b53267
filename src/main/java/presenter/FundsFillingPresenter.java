/*
 * Runs the balance top-up screen's payment flow. start loads the profile and cards, then asks
 * whether Google Pay is ready, and shows the account and the Google Pay card. pay and payWithGpay
 * each turn their input into a payment request and pass it to transfer. transfer reloads the
 * profile after the answer and then handles success, a card-code request or a failure. Every
 * subscription goes into one CompositeDisposable that stop clears, so start and stop should pair
 * with the view's lifecycle.
 */
package presenter;

import android.os.Bundle;

import com.google.android.gms.wallet.PaymentData;
import com.google.gson.JsonParser;

import auth.AuthManager;
import helpers.NumberUtils;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import rh.OrderCancelListener;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingContract;

/**
 * The balance top-up: loads the account and its cards, offers Google Pay where it is ready, and
 * pays the amount typed into the balance, the account shown anew once paid; a card whose bank asks
 * for a code pays once the code is given.
 */
public class FundsFillingPresenter {
    private final FundsFillingContract m_view;
    /**
     * Holds the subscriptions from start and from every transfer, including retries after a card
     * code; clearing it disposes them, so their callbacks no longer reach the view.
     */
    private final CompositeDisposable m_disposables = new CompositeDisposable();

    public FundsFillingPresenter(FundsFillingContract view) {
        m_view = view;
    }

    public void start() {
        // mergeArray runs both loads together and completes only when both do; the card list
        // itself is dropped, and a failure of either skips the Google Pay check and goes to the
        // error callback.
        m_disposables.add(Completable.mergeArray(AuthManager.getInstance().loadProfile(), m_view.getRouter().loadCards().ignoreElement())
                .andThen(m_view.getRouter().isGpayReady())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(gpayReady -> {
                    m_view.showAccountInfo();
                    if (gpayReady) {
                        m_view.showGpayCardInfo(m_view.getRouter().getPaymentOptions().getGpayCardInfo());
                    }
                }, error -> m_view.showMessage(error.getMessage())));
    }

    public void stop() {
        m_disposables.clear();
    }

    /**
     * The amount typed; 0 when there is none, after telling so.
     */
    public double checkAmount(String text) {
        double amount = NumberUtils.parseDecimal(text);
        // Any value not above zero, 0 included, shows the message and returns 0, which pay reads
        // as a signal to stop.
        if (amount <= 0) {
            m_view.showMessage(TaxophoneApplication.instance().getString(R.string.funds_filling_no_amount));
            return 0;
        }
        return amount;
    }

    /**
     * Pays the amount typed with the saved card, when both are given.
     */
    public void pay(String amountText, String cardId) {
        double amount = checkAmount(amountText);
        // The user was already told by checkAmount, so this returns without a second message.
        if (amount <= 0) {
            return;
        }
        if (cardId == null) {
            m_view.showMessage(TaxophoneApplication.instance().getString(R.string.funds_filling_no_card));
            return;
        }
        transfer(amount, m_view.getRouter().pay(cardId, amount));
    }

    /**
     * Pays the amount with what Google Pay's sheet gave, and shows the card it used.
     */
    public void payWithGpay(double amount, PaymentData paymentData) {
        // The payment data's JSON is read twice: once for the card info kept on the payment
        // options, once for the token sent to the router.
        PaymentOptions.GpayCardInfo cardInfo = PaymentOptions.GpayCardInfo.fromJson(paymentData.toJson());
        m_view.getRouter().getPaymentOptions().setGpayCardInfo(cardInfo);
        m_view.showGpayCardInfo(cardInfo);
        String token = JsonParser.parseString(paymentData.toJson()).getAsJsonObject().getAsJsonObject("paymentMethodData")
                .getAsJsonObject("tokenizationData").get("token").getAsString();
        transfer(amount, m_view.getRouter().payWithGpay(token, amount));
    }

    private void transfer(double amount, Single<PaymentResult> payment) {
        // Status is set before the request; both the result and the error callbacks set it back to
        // UNCREATED_ORDER.
        m_view.setOrderStatus(FundsFillingContract.OrderStatus.CREATED_ORDER);
        m_view.showProgress();
        // The profile is reloaded after the payment answers and the same result is passed on, so
        // showAccountInfo shows the new balance; a profile failure reaches the error callback even
        // when the payment went through.
        m_disposables.add(payment
                .flatMap(result -> AuthManager.getInstance().loadProfile().toSingleDefault(result))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    m_view.hideProgress();
                    m_view.setOrderStatus(FundsFillingContract.OrderStatus.UNCREATED_ORDER);
                    if (result.isSuccessful()) {
                        Bundle params = new Bundle();
                        params.putDouble("amount", amount);
                        m_view.getPaymentAdapter().logEvent("funds_filled", params);
                        m_view.clearInput();
                        m_view.showAccountInfo();
                        m_view.showTransferConfirmed();
                    } else if (result.isAuthRequired()) {
                        // Canceling leaves the status uncreated. An entered code calls transfer
                        // again with the same amount, so the same handling applies, and a further
                        // code request prompts again.
                        m_view.showCardAuth(new OrderCancelListener.Callback() {
                            @Override
                            public void onCardAuthCanceled() {
                            }

                            @Override
                            public void onCardAuthAmountEntered(String code) {
                                transfer(amount, m_view.getRouter().confirmCardAuth(result.getPaymentId(), code));
                            }
                        });
                    } else {
                        m_view.showMessage(result.getMessage());
                    }
                }, error -> {
                    m_view.hideProgress();
                    m_view.setOrderStatus(FundsFillingContract.OrderStatus.UNCREATED_ORDER);
                    m_view.showMessage(error.getMessage());
                }));
    }
}
