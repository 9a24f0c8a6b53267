package ru.zenrenix.taxophone.view.activities;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * Base of the screens of an order: it tells them when the order's payment options change and
 * when the network goes and comes back, and shows their content in a container.
 */
public abstract class BaseOrderActivity extends BaseActivity {
    /** An action that waits for the screen to go on; leaving the screen drops it. */
    protected Runnable pendingAction;
    private Disposable m_optionsUpdates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_optionsUpdates = PaymentManager.getInstance().getPaymentOptionsUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(options -> onPaymentOptionsUpdate(), ErrorHandlers.getInstance()::handle);
    }

    @Override
    protected void onDestroy() {
        m_optionsUpdates.dispose();
        super.onDestroy();
    }

    /**
     * The order's payment options loaded anew.
     */
    protected abstract void onPaymentOptionsUpdate();

    public boolean isNetworkAvailable() {
        NetworkInfo network = getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Tells the screen at once when it shows without the network.
     */
    protected void checkNetwork() {
        if (!isNetworkAvailable()) {
            onStateLost();
        }
    }

    /**
     * Opens Google Pay's sheet for what the order's card share comes to; the sheet answers with
     * the request code 42.
     */
    protected void requestGooglePay() {
        PaymentManager payment = PaymentManager.getInstance();
        PaymentOptions options = payment.getPaymentOptions();
        JsonElement request = payment.getGpayRequestBuilder().buildPaymentDataRequest(options.getCost() - options.getBonusAmount());
        AutoResolveHelper.resolveTask(payment.getPaymentsClient().loadPaymentData(PaymentDataRequest.fromJson(request.toString())),
                this, 42);
    }

    /**
     * The card that Google Pay's sheet paid with; null without the sheet's data.
     */
    protected PaymentOptions.GpayCardInfo getGpayCardInfo(PaymentData paymentData) {
        return paymentData != null ? PaymentOptions.GpayCardInfo.fromJson(paymentData.toJson()) : null;
    }

    /**
     * The token of Google Pay's payment, which pays as a card does; null without the sheet's data.
     */
    protected String getGpayToken(PaymentData paymentData) {
        return paymentData != null ? JsonParser.parseString(paymentData.toJson()).getAsJsonObject()
                .getAsJsonObject("paymentMethodData").getAsJsonObject("tokenizationData").get("token").getAsString() : null;
    }

    /**
     * Shows the view alone in the container.
     */
    protected void showContent(int containerId, View content) {
        ViewGroup container = findViewById(containerId);
        if (content.getParent() != container) {
            container.removeAllViews();
            if (content.getParent() != null) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            container.addView(content);
        }
    }
}
