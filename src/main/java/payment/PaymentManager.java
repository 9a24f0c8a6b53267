package payment;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import auth.AuthManager;
import config.AppConfig;
import io.reactivex.Completable;
import io.reactivex.Single;
import locale.LocaleManager;
import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import session.SessionCache;
import xe.GpayRequestBuilder;

/**
 * The user's payment as the order form shows it: which payment pages it has, the discount that
 * the company gives (a percentage of the config), and how an amount reads. Also the user's saved
 * cards, and payments into the balance by card or by Google Pay. What the device keeps of an order's
 * payment goes once the order is gone.
 */
public class PaymentManager {
    private final PaymentOptions m_paymentOptions = new PaymentOptions();
    private final GpayRequestBuilder m_gpayRequestBuilder = new GpayRequestBuilder();
    private List<PaymentCard> m_cards = new ArrayList<>();
    private PaymentsClient m_paymentsClient;
    private final SharedPreferences m_orderPayments =
            TaxophoneApplication.instance().getSharedPreferences("order_payments", Context.MODE_PRIVATE);

    public static PaymentManager getInstance() {
        return SessionCache.getInstance().get(PaymentManager.class, PaymentManager::new);
    }

    public boolean isPaymentEnabled() {
        return AppConfig.getInstance().flag("payment_enabled");
    }

    public boolean isPeripheralsEnabled() {
        return AppConfig.getInstance().flag("peripherals_enabled");
    }

    public boolean isDiscountEnabled() {
        return AppConfig.getInstance().number("discount_percent") > 0;
    }

    /**
     * The cost less the discount.
     */
    public double convertCost(double cost) {
        return cost * (100 - AppConfig.getInstance().number("discount_percent")) / 100;
    }

    public String formatPrice(double amount) {
        return TaxophoneApplication.instance().getString(R.string.price_format, formatAmount(amount));
    }

    /**
     * The pattern of a sum of tips, "%.0f" with the currency.
     */
    public String getTipsFormat() {
        return TaxophoneApplication.instance().getString(R.string.order_history_tips_format);
    }

    public String formatAmount(double amount) {
        return new DecimalFormat("0.##").format(amount);
    }

    /**
     * The current order's payment, once the server counted it; else the order form's.
     */
    public PaymentOptions getPaymentOptions() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getPaymentOptions() != null ? order.getPaymentOptions() : m_paymentOptions;
    }

    /**
     * True once the server counted how the current order is paid.
     */
    public boolean hasPaymentOptions() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getPaymentOptions() != null;
    }

    /**
     * The pattern of an amount of bonuses.
     */
    public String getFloatFormat() {
        return TaxophoneApplication.instance().getString(R.string.amount_float_format);
    }

    /**
     * The pattern of a cost, with the currency.
     */
    public String getCostFormat() {
        return TaxophoneApplication.instance().getString(R.string.cost_format);
    }

    public String getFormattedAmount(double amount) {
        return String.format(LocaleManager.getInstance().getLocale(), getCostFormat(), amount);
    }

    /**
     * The amount as the minutes of a ride that it pays, at the config's price of a minute (the
     * auto order's tariff).
     */
    public String convertMoneyToTime(double amount) {
        int minutePrice = Math.max(1, AppConfig.getInstance().number("minute_price"));
        return TaxophoneApplication.instance().getString(R.string.payment_minutes_format, Math.round(amount / minutePrice));
    }

    /**
     * Drops all that the device kept of the order's payment.
     */
    public void removeOrderPayment(String orderId) {
        SharedPreferences.Editor editor = m_orderPayments.edit();
        for (String key : m_orderPayments.getAll().keySet()) {
            if (key.startsWith(orderId + "_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public void clearPaymentState(long orderId) {
        drop(orderId, "state");
    }

    public void clearPaymentData(long orderId) {
        drop(orderId, "data");
    }

    public void clearPaymentCache(long orderId) {
        drop(orderId, "card");
    }

    public void clearPaymentFlag(String orderId) {
        m_orderPayments.edit().remove(orderId + "_paid").apply();
    }

    public void setPaymentMethod(long orderId, String vtmKey) {
        drop(orderId, "method_" + vtmKey);
    }

    public void setPaymentOption(long orderId, String vtmKey) {
        drop(orderId, "option_" + vtmKey);
    }

    public void clearPaymentTimestamp(long orderId) {
        drop(orderId, "time");
    }

    public void clearPaymentEntry(long orderId) {
        drop(orderId, "entry");
    }

    private void drop(long orderId, String kind) {
        m_orderPayments.edit().remove(orderId + "_" + kind).apply();
    }

    /**
     * Loads the signed-in user's saved cards.
     */
    public Completable loadCards() {
        return ApiClient.request(() -> ApiClient.getInstance().getCards(AuthManager.getInstance().getToken()))
                .doOnSuccess(data -> {
                    List<PaymentCard> cards = new ArrayList<>();
                    for (JsonElement card : data.getAsJsonArray("cards")) {
                        JsonObject json = card.getAsJsonObject();
                        cards.add(new PaymentCard(json.get("id").getAsString(), json.get("title").getAsString()));
                    }
                    m_cards = cards;
                })
                .ignoreElement();
    }

    public List<PaymentCard> getCards() {
        return m_cards;
    }

    /**
     * Pays the amount into the user's balance with the saved card.
     */
    public Single<PaymentResult> pay(String cardId, double amount) {
        return ApiClient.request(() -> ApiClient.getInstance().pay(AuthManager.getInstance().getToken(), cardId, amount))
                .map(PaymentManager::paymentResult);
    }

    /**
     * Pays the amount into the user's balance with the token of Google Pay's payment data.
     */
    public Single<PaymentResult> payWithGpay(String gpayToken, double amount) {
        return ApiClient.request(() -> ApiClient.getInstance().payWithGpay(AuthManager.getInstance().getToken(),
                gpayToken, amount)).map(PaymentManager::paymentResult);
    }

    public PaymentsClient getPaymentsClient() {
        if (m_paymentsClient == null) {
            m_paymentsClient = Wallet.getPaymentsClient(TaxophoneApplication.instance(),
                    new Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_TEST).build());
        }
        return m_paymentsClient;
    }

    public GpayRequestBuilder getGpayRequestBuilder() {
        return m_gpayRequestBuilder;
    }

    /**
     * Whether Google Pay can pay by card on this device.
     */
    public Single<Boolean> isGpayReady() {
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(m_gpayRequestBuilder.buildIsReadyToPayRequest().toString());
        return Single.create(emitter -> getPaymentsClient().isReadyToPay(request)
                .addOnCompleteListener(task -> emitter.onSuccess(task.isSuccessful() && Boolean.TRUE.equals(task.getResult()))));
    }

    private static PaymentResult paymentResult(JsonObject data) {
        return new PaymentResult(data.get("state").getAsString(), data.get("message").getAsString());
    }
}
