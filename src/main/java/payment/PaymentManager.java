package payment;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api.ApiClient;
import api.OrderApi;
import auth.AuthManager;
import clients.ClientManager;
import config.AppConfig;
import errors.ErrorHandlers;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import locale.LocaleManager;
import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentSource;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import session.SessionCache;
import xe.GpayRequestBuilder;

/**
 * The user's payment as the order form shows it: which payment pages it has, the discount that
 * the company gives (a percentage of the config), and how an amount reads. Also the user's saved
 * cards, and payments into the balance by card or by Google Pay; and the payment of the current
 * order once its ride ended: its shares, the held card share, the card's authorisation, the
 * payment's confirmation, and the tips. What the device keeps of an order's payment goes once the
 * order is gone.
 */
public class PaymentManager {
    private static final Gson GSON = new Gson();

    private final PaymentOptions m_paymentOptions = new PaymentOptions();
    private final GpayRequestBuilder m_gpayRequestBuilder = new GpayRequestBuilder();
    private List<PaymentCard> m_cards = new ArrayList<>();
    private PaymentsClient m_paymentsClient;
    private final SharedPreferences m_orderPayments =
            TaxophoneApplication.instance().getSharedPreferences("order_payments", Context.MODE_PRIVATE);
    private boolean m_paymentDataLoaded;
    private boolean m_gpayReady;
    private Single<Boolean> m_cardAdding;
    private boolean m_cardAddingRuns;
    private Single<Boolean> m_cardDeletion;
    private boolean m_cardDeletionRuns;
    private final PublishSubject<Boolean> m_addCardClosed = PublishSubject.create();
    private final PublishSubject<PaymentOptions> m_optionsUpdates = PublishSubject.create();
    /** By order id, the payment that waits for its result, and the code of the card it goes by. */
    private final Map<Long, String> m_pendingPayments = new HashMap<>();
    private final Map<Long, String> m_paymentCodes = new HashMap<>();
    /** By order id, the tips paid. */
    private final Map<Long, String> m_tipsPayments = new HashMap<>();
    private final Set<Long> m_gpayOrders = new HashSet<>();
    private final Map<Integer, String> m_clientPayments = new HashMap<>();
    private boolean m_restoreEnabled = true;
    private String m_authUrl;
    private String m_finishedOrderId;
    private boolean m_cashSelected;
    private double m_orderBonus = -1;
    private boolean m_maxBonus;
    private boolean m_maxBonusChanged;
    private boolean m_terminalPayment;
    private boolean m_orderFinished;
    private boolean m_balanceUpdateNeeded;
    private boolean m_cardAgreementAccepted;

    public static PaymentManager getInstance() {
        return SessionCache.getInstance().get(PaymentManager.class, PaymentManager::new);
    }

    public boolean isPaymentEnabled() {
        return AppConfig.getInstance().flag("payment_enabled");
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
        long id = Long.parseLong(orderId);
        m_pendingPayments.remove(id);
        m_paymentCodes.remove(id);
        SharedPreferences.Editor editor = m_orderPayments.edit();
        for (String key : m_orderPayments.getAll().keySet()) {
            if (key.startsWith(orderId + "_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Forgets the order's payment: what the device kept of it, and the options when it is the
     * current order's.
     */
    public void clearPaymentState(long orderId) {
        drop(orderId, "state");
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getId() == orderId) {
            m_paymentOptions.clear();
            m_paymentDataLoaded = false;
        }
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

    private static String token() {
        return AuthManager.getInstance().getToken();
    }

    // The user's cards

    /**
     * Loads the signed-in user's saved cards.
     */
    public Single<List<PaymentCard>> loadCards() {
        return ApiClient.request(() -> ApiClient.getInstance().getCards(token())).map(data -> {
            List<PaymentCard> cards = new ArrayList<>();
            for (JsonElement card : data.getAsJsonArray("cards")) {
                cards.add(card(card.getAsJsonObject()));
            }
            m_cards = cards;
            return cards;
        });
    }

    private static PaymentCard card(JsonObject json) {
        return new PaymentCard(json.get("id").getAsString(), json.get("title").getAsString());
    }

    public List<PaymentCard> getCards() {
        return m_cards;
    }

    public int getCardsCount() {
        return m_cards.size();
    }

    public boolean hasSavedCards() {
        return !m_cards.isEmpty();
    }

    /**
     * The cards of a company's account; the service's clients keep none but their own.
     */
    public List<PaymentCard> getClientCards(String accountId) {
        ClientInfo client = ClientManager.getInstance().getClient(accountId);
        return client != null && client.hasCorporateCards() ? client.getCards() : new ArrayList<>();
    }

    /**
     * The saved card that the gate stands for; the gate itself when the user has no such card
     * (an empty gate stands for a card to add).
     */
    public Single<PaymentSource> checkCardGate(CardForGate gate) {
        return loadCards().map(cards -> {
            for (PaymentCard card : cards) {
                if (card.getId().equals(gate.getCardId())) {
                    return card;
                }
            }
            return gate;
        });
    }

    /**
     * Adds the card of the gate to the user's cards.
     */
    public Single<PaymentCard> addCard(CardForGate gate) {
        return ApiClient.request(() -> ApiClient.getInstance().addCard(token(), gate.getNumber(), gate.getExpiry(),
                gate.getHolder())).map(data -> {
                    PaymentCard card = card(data.getAsJsonObject("card"));
                    m_cards.add(card);
                    return card;
                });
    }

    /**
     * Tells that the add-card screen closed, with a card or without.
     */
    public void onAddCardClosed() {
        m_addCardClosed.onNext(true);
    }

    public Observable<Boolean> getAddCardAvailabilityUpdates() {
        return m_addCardClosed.hide();
    }

    /**
     * A card was added: the cards load again, and getCardAddingUpdates tells when they did.
     */
    public void startCardAdding() {
        m_cardAddingRuns = true;
        m_cardAdding = loadCards().map(cards -> true).doFinally(() -> m_cardAddingRuns = false).cache();
        m_cardAdding.subscribe(done -> { }, ErrorHandlers.getInstance()::handle);
    }

    public boolean isCardAdding() {
        return m_cardAddingRuns;
    }

    public Single<Boolean> getCardAddingUpdates() {
        return m_cardAdding;
    }

    /**
     * Deletes the card on the server; getCardDeletingUpdates tells when it is done.
     */
    public void deleteCard(PaymentCard card) {
        m_cardDeletionRuns = true;
        m_cardDeletion = ApiClient.request(() -> ApiClient.getInstance().deleteCard(token(), card.getId()))
                .map(data -> m_cards.removeIf(saved -> saved.getId().equals(card.getId()))).doFinally(() -> m_cardDeletionRuns = false).cache();
        m_cardDeletion.subscribe(done -> { }, ErrorHandlers.getInstance()::handle);
    }

    public boolean isCardDeleting() {
        return m_cardDeletionRuns;
    }

    public Single<Boolean> getCardDeletingUpdates() {
        return m_cardDeletion;
    }

    /**
     * The service's terms of paying by card wait for the user's consent.
     */
    public boolean isCardAgreementRequired() {
        return AppConfig.getInstance().flag("card_agreement") && !m_cardAgreementAccepted;
    }

    public void acceptCardAgreement() {
        m_cardAgreementAccepted = true;
    }

    /**
     * How many cards the user may save; 0 for no limit.
     */
    public int getMaxCardsCount() {
        return AppConfig.getInstance().number("max_cards");
    }

    /**
     * The percentage that a card payment costs more; "0" for none.
     */
    public String getCardCommission() {
        return String.valueOf(AppConfig.getInstance().number("card_commission"));
    }

    // What the payment options list offers

    public boolean isCardPaymentEnabled() {
        return AppConfig.getInstance().flag("card_payment");
    }

    /**
     * Cards can't pay while the client may not pay by anything but cash.
     */
    public boolean isCardPaymentRestricted() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isPaymentRestricted();
    }

    public boolean isCashPaymentEnabled() {
        return AppConfig.getInstance().flag("cash_payment");
    }

    public boolean isBusinessPaymentEnabled() {
        return AppConfig.getInstance().flag("business_payment");
    }

    public boolean isQrPaymentEnabled() {
        return AppConfig.getInstance().flag("qr_payment");
    }

    public boolean isQrPaymentPreferred() {
        return isQrPaymentEnabled() && AppConfig.getInstance().flag("qr_preferred");
    }

    /**
     * Google Pay is offered once it told that it can pay on this device.
     */
    public boolean isGooglePayEnabled() {
        return m_gpayReady;
    }

    public boolean isBonusEnabled() {
        return AppConfig.getInstance().flag("bonus_enabled");
    }

    public boolean isBonusAlwaysShown() {
        return AppConfig.getInstance().flag("bonus_always_shown");
    }

    /**
     * The user has bonuses to pay with.
     */
    public boolean isBonusPaymentEnabled() {
        return getBonusBalance() > 0;
    }

    /**
     * The order's payment is still open to bonuses.
     */
    public boolean isBonusAvailableForOrder() {
        return m_paymentOptions.getCost() > 0 && !m_paymentOptions.isPaid();
    }

    public double getBonusBalance() {
        return AuthManager.getInstance().getBonuses();
    }

    public String getBonusFormat() {
        return TaxophoneApplication.instance().getString(R.string.bonus_format);
    }

    /**
     * The current client's balance, as the payment options show it.
     */
    public String getCashlessBalance() {
        return formatAmount(getCashlessBalanceValue());
    }

    public double getCashlessBalanceValue() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null ? client.getBalance() : 0;
    }

    public String getCashlessLimitFormat() {
        return "%.0f";
    }

    /**
     * The lowest the current client's balance may go.
     */
    public double getCashlessMinLimit() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null ? client.getMinLimit() : 0;
    }

    public void clearSelectedPayment() {
        m_paymentOptions.selectCash();
    }

    public boolean isPaymentDataLoaded() {
        return m_paymentDataLoaded;
    }

    /**
     * Loads what pays: the cards, the bonuses and balance of the profile, whether Google Pay can,
     * and with an order current, the order's payment.
     */
    public Single<PaymentOptions> requestPaymentOptions(boolean withOrder) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Single<PaymentOptions> options = AuthManager.getInstance().loadProfile().andThen(loadCards()).flatMap(cards -> isGpayReady()).map(ready -> {
            m_gpayReady = ready;
            return m_paymentOptions;
        });
        if (withOrder && order != null) {
            options = options.flatMap(o -> orderPayment(() -> OrderApi.getInstance().getOrderPayment(token(), order.getId()))
                    .map(data -> m_paymentOptions));
        }
        return options.doOnSuccess(o -> m_paymentDataLoaded = true);
    }

    /**
     * The options change whenever the order's payment loads.
     */
    public Observable<PaymentOptions> getPaymentOptionsUpdates() {
        return m_optionsUpdates.hide();
    }

    /**
     * An order payment call: its answer's payment becomes the options'.
     */
    private Single<JsonObject> orderPayment(java.util.concurrent.Callable<retrofit2.Response<JsonObject>> call) {
        return ApiClient.request(call).doOnSuccess(data -> {
            m_paymentOptions.update(data.getAsJsonObject("payment"));
            m_optionsUpdates.onNext(m_paymentOptions);
        });
    }

    // The current order's payment

    /**
     * Holds the order's card share on the card, when the order holds it.
     */
    public Single<Order> holdPayment(Order order, String cardId, double amount) {
        return orderPayment(() -> OrderApi.getInstance().holdPayment(token(), order.getId(), cardId, amount)).map(data -> order);
    }

    /**
     * Splits the order's cost: cash, bonuses, and the card (the company's or another); confirm
     * pays it at once when no card share is left.
     */
    public Completable distributePayment(double cash, double bonus, double parkCard, double federalCard, boolean confirm) {
        long orderId = OrderManager.getInstance().getCurrentOrder().getId();
        return orderPayment(() -> OrderApi.getInstance().distributePayment(token(), orderId, cash, bonus,
                parkCard + federalCard, confirm)).ignoreElement();
    }

    /**
     * Tells the server how the order is paid (cash when chosen here, else the options' method);
     * finish ends the payment: cash and the balance pay then.
     */
    public Completable confirmPayment(boolean finish) {
        long orderId = OrderManager.getInstance().getCurrentOrder().getId();
        String type = m_cashSelected ? PaymentOptions.CASH : m_paymentOptions.getType();
        String cardId = m_paymentOptions.getCardId();
        return orderPayment(() -> OrderApi.getInstance().confirmPayment(token(), orderId, type, cardId, finish))
                .doOnSuccess(data -> m_balanceUpdateNeeded |= m_paymentOptions.isPaid()
                        && m_paymentOptions.getBonusAmount() + m_paymentOptions.getAccountAmount() > 0)
                .ignoreElement();
    }

    /**
     * Starts the order's payment by card: the next card payment goes to the order.
     */
    public Single<PaymentResult> startOrderPayment(Order order, boolean updateOptions) {
        return result(() -> OrderApi.getInstance().startPayment(token(), order.getId()), updateOptions);
    }

    /**
     * The order's payment as it stands; the server charges a held card share then.
     */
    public Single<PaymentResult> checkOrderPayment(Order order, boolean updateOptions) {
        return result(() -> OrderApi.getInstance().checkPayment(token(), order.getId()), updateOptions);
    }

    public Observable<PaymentResult> observeOrderPayment(Order order, boolean updateOptions) {
        return checkOrderPayment(order, updateOptions).toObservable();
    }

    private Single<PaymentResult> result(java.util.concurrent.Callable<retrofit2.Response<JsonObject>> call,
            boolean updateOptions) {
        return (updateOptions ? orderPayment(call) : ApiClient.request(call)).map(data -> {
            PaymentResult result = GSON.fromJson(data.get("result"), PaymentResult.class);
            m_paymentOptions.setPendingPayment(result.isPending() || result.isAuthRequired() ? result : null);
            return result;
        });
    }

    /**
     * A payment's result by its id.
     */
    public Single<PaymentResult> checkPayment(String paymentId) {
        return ApiClient.request(() -> ApiClient.getInstance().checkPayment(token(), paymentId))
                .map(data -> GSON.fromJson(data, PaymentResult.class));
    }

    /**
     * Confirms a card payment with the code that the card's bank sent.
     */
    public Single<PaymentResult> confirmCardAuth(String paymentId, String code) {
        return ApiClient.request(() -> ApiClient.getInstance().confirmCardAuth(token(), paymentId, code))
                .map(data -> GSON.fromJson(data, PaymentResult.class));
    }

    /**
     * Pays the amount with the saved card: into the order whose payment was started, else into
     * the user's balance.
     */
    public Single<PaymentResult> pay(String cardId, double amount) {
        return ApiClient.request(() -> ApiClient.getInstance().pay(token(), cardId, amount))
                .map(data -> GSON.fromJson(data, PaymentResult.class));
    }

    /**
     * Pays the amount with the saved card into the account of the family's owner.
     */
    public Single<PaymentResult> payFromFamilyAccount(String ownerId, String cardId, double amount) {
        return ApiClient.request(() -> ApiClient.getInstance().payForOwner(token(), cardId, amount, ownerId))
                .map(data -> GSON.fromJson(data, PaymentResult.class));
    }

    /**
     * Pays the amount into the user's balance with the token of Google Pay's payment data.
     */
    public Single<PaymentResult> payWithGpay(String gpayToken, double amount) {
        return ApiClient.request(() -> ApiClient.getInstance().payWithGpay(token(), gpayToken, amount))
                .map(data -> GSON.fromJson(data, PaymentResult.class));
    }

    /**
     * The token of Google Pay's sheet, as a card to pay with.
     */
    public Single<GpayTransaction> createGpayTransaction() {
        return Single.fromCallable(() -> new GpayTransaction("gpay:" + m_paymentOptions.getGpayToken()));
    }

    /**
     * Pays the driver's tips on the current order with the saved card.
     */
    public Single<TipsTransaction> payTips(String cardId, double amount) {
        long orderId = OrderManager.getInstance().getCurrentOrder().getId();
        return ApiClient.request(() -> ApiClient.getInstance().payTips(token(), orderId, cardId, amount))
                .map(data -> tips(orderId, GSON.fromJson(data, TipsTransaction.class)));
    }

    /**
     * Pays the tips with the token of Google Pay's sheet.
     */
    public Single<CashlessTransaction> payTipsWithGpay(PaymentOptions.GpayCardInfo cardInfo, String gpayToken,
            double amount) {
        m_paymentOptions.setGpayCardInfo(cardInfo);
        long orderId = OrderManager.getInstance().getCurrentOrder().getId();
        return ApiClient.request(() -> ApiClient.getInstance().payTips(token(), orderId, "gpay:" + gpayToken, amount))
                .map(data -> tips(orderId, GSON.fromJson(data, CashlessTransaction.class)));
    }

    private <T extends ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction> T tips(long orderId,
            T transaction) {
        m_tipsPayments.put(orderId, transaction.getPaymentId());
        return transaction;
    }

    /**
     * The tips payment's state.
     */
    public Observable<TipsTransaction> observeTipsTransaction(String paymentId) {
        return ApiClient.request(() -> ApiClient.getInstance().checkPayment(token(), paymentId))
                .map(data -> GSON.fromJson(data, TipsTransaction.class)).toObservable();
    }

    // What the device keeps of an order's payment

    public String buildPaymentCode(String orderId, String cardToken) {
        return orderId + ":" + cardToken;
    }

    public void savePaymentCode(long orderId, String code) {
        m_paymentCodes.put(orderId, code);
    }

    public String getPendingPaymentId(long orderId) {
        return m_pendingPayments.get(orderId);
    }

    /**
     * Keeps the order's payment that waits for its result.
     */
    public void markPaymentPending(Order order) {
        PaymentResult pending = m_paymentOptions.getPendingPayment();
        if (order != null && pending != null && pending.getPaymentId() != null && !pending.getPaymentId().isEmpty()) {
            m_pendingPayments.put(order.getId(), pending.getPaymentId());
        }
    }

    public boolean canObservePayment(Order order) {
        return m_pendingPayments.containsKey(order.getId());
    }

    public void cancelPendingPayment(String orderId) {
        m_pendingPayments.remove(Long.parseLong(orderId));
    }

    public void resetOrderPayment(long orderId) {
        m_pendingPayments.remove(orderId);
        m_paymentOptions.setPendingPayment(null);
    }

    public void removeOrderTips(long orderId) {
        m_tipsPayments.remove(orderId);
    }

    public void clearTipsState() {
        m_tipsPayments.clear();
    }

    /**
     * Forgets all that the device keeps of the order's payment.
     */
    public void clearOrderData(long orderId) {
        removeOrderPayment(String.valueOf(orderId));
        removeOrderTips(orderId);
        m_gpayOrders.remove(orderId);
    }

    /**
     * The order's payment loads again, and with it the current order.
     */
    public void updateOrderPaymentState(Order order) {
        if (order != null) {
            OrderManager.getInstance().reloadCurrentOrder();
        }
    }

    /**
     * Starts a payment anew: the choice made here before is forgotten.
     */
    public void resetPaymentFlags() {
        m_cashSelected = false;
        m_terminalPayment = false;
        m_orderFinished = false;
    }

    /**
     * Forgets the last failure once it was told.
     */
    public void clearErrors() {
        if (m_paymentOptions.isPaymentFailed()) {
            m_paymentOptions.setState("waiting");
        }
    }

    public void setCashSelected(boolean cashSelected) {
        m_cashSelected = cashSelected;
    }

    public void setTerminalPayment(boolean terminalPayment) {
        m_terminalPayment = terminalPayment;
    }

    public void setOrderFinished(boolean orderFinished) {
        m_orderFinished = orderFinished;
    }

    public void saveFinishedOrderId(String orderId) {
        m_finishedOrderId = orderId;
    }

    public void setPaidByGpay(long orderId, boolean paidByGpay) {
        if (paidByGpay) {
            m_gpayOrders.add(orderId);
        } else {
            m_gpayOrders.remove(orderId);
        }
    }

    public boolean isPaidByGpay(long orderId) {
        return m_gpayOrders.contains(orderId);
    }

    /**
     * The address of the bank's page that authorises the card.
     */
    public String getAuthUrl() {
        return m_authUrl;
    }

    public void setAuthUrl(String authUrl) {
        m_authUrl = authUrl;
    }

    /**
     * True once a payment moved the user's bonuses or balance, until updateBalance.
     */
    public boolean isBalanceUpdateNeeded() {
        return m_balanceUpdateNeeded;
    }

    /**
     * Loads the profile's balance and bonuses again.
     */
    public void updateBalance() {
        m_balanceUpdateNeeded = false;
        AuthManager.getInstance().loadProfile().subscribe(() -> { }, ErrorHandlers.getInstance()::handle);
    }

    /**
     * The user owes the service for an earlier ride.
     */
    public boolean hasDebt() {
        return AuthManager.getInstance().getBalance() < 0;
    }

    /**
     * The server refused since the order's state does not allow it, such as a paid order.
     */
    public boolean isOrderStateError(Throwable error) {
        return error instanceof ApiClient.ServerException && ((ApiClient.ServerException) error).getCode() == 409;
    }

    public boolean isAwaitingCardConfirm() {
        return m_paymentOptions.isAuthRequired();
    }

    public boolean isBonusPayment() {
        return m_paymentOptions.getBonusAmount() > 0 && m_paymentOptions.getBonusAmount() >= m_paymentOptions.getCost();
    }

    public boolean isCardHoldActive() {
        return m_paymentOptions.isHold();
    }

    public boolean isOnlinePayment() {
        return m_paymentOptions.isCardPayment() || m_paymentOptions.isGooglePay();
    }

    public boolean isQrPaymentActive() {
        return m_paymentOptions.isQrPayment() && !m_paymentOptions.isPaid();
    }

    public boolean isQrConfirmRequired() {
        return m_paymentOptions.isQrPayment() && m_paymentOptions.isPaid();
    }

    /**
     * The payment went through; the order ends once the server confirms it.
     */
    public boolean isPaymentAccepted() {
        return m_paymentOptions.isPaid();
    }

    public boolean isPaymentFinished() {
        return m_paymentOptions.isPaid() && OrderManager.getInstance().isOrderCompleted();
    }

    /**
     * The payment went through, and the order still waits for its confirmation.
     */
    public boolean isPaymentConfirmRequired() {
        return m_paymentOptions.isPaid() && !OrderManager.getInstance().isOrderCompleted();
    }

    /**
     * A card payment was started and has no result yet.
     */
    public boolean isPaymentProcessing() {
        PaymentResult pending = m_paymentOptions.getPendingPayment();
        return pending != null && pending.isPending();
    }

    public boolean isPaymentStarted() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && m_pendingPayments.containsKey(order.getId());
    }

    /**
     * The card's payment waits for the user's code.
     */
    public boolean isPaymentWaiting() {
        PaymentResult pending = m_paymentOptions.getPendingPayment();
        return pending != null && pending.isAuthRequired();
    }

    // Google Pay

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

    /**
     * Paying cash, the client is offered to pay by card or balance, when the config asks and the
     * client has one of them.
     */
    public boolean isCashlessOfferAvailable() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return AppConfig.getInstance().flag("cashless_offer")
                && (hasSavedCards() || client != null && client.getBalance() > 0);
    }

    public boolean isCashSelected() {
        return getPaymentOptions().isCashSelected();
    }

    /**
     * The client has bonuses that the order doesn't use yet.
     */
    public boolean isBonusHintAvailable() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return isBonusEnabled() && AppConfig.getInstance().flag("bonus_hint") && client != null
                && client.hasBonuses() && !getPaymentOptions().isUseBonus();
    }

    /**
     * The client can pay in some way: cash, a saved card, or the account's balance.
     */
    public boolean hasPaymentMethods(ClientInfo client) {
        return isCashPaymentEnabled() || isCardPaymentEnabled() && hasSavedCards()
                || client != null && client.getBalance() > 0;
    }

    // The ride screen's payment steps.

    /** Whether the user may pay for the order as chosen: asked from the server's payment options. */
    public Single<Boolean> checkPaymentAvailable() {
        return requestPaymentOptions(true).map(options -> isPaymentEnabled());
    }

    /** Pays the current order by its Google Pay transaction. */
    public Completable processGpayTransaction() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order == null ? Completable.complete() : startOrderPayment(order, true).ignoreElement();
    }

    /** A started payment of the order failed: it waits no more. */
    public void onPaymentFailed(long orderId) {
        cancelPendingPayment(String.valueOf(orderId));
    }

    /** The payment's choices survive leaving the ride screen. */
    public boolean isRestoreEnabled() {
        return m_restoreEnabled;
    }

    public void setRestoreEnabled(boolean restoreEnabled) {
        m_restoreEnabled = restoreEnabled;
    }

    // The order form's payment

    public String formatPriceCurrency(double amount) {
        return java.text.NumberFormat.getCurrencyInstance(LocaleManager.getInstance().getLocale()).format(amount);
    }

    /**
     * How an account pays when the user picks it: as it paid when it was left (the account left
     * keeps its choice here), at first a company's or a family's from its balance; null keeps the
     * choice.
     */
    public String getClientPaymentType(int clientId) {
        m_clientPayments.put(ClientManager.getInstance().getClientInfo().getId(), m_paymentOptions.getSelectedPaymentId());
        ClientInfo client = ClientManager.getInstance().getClientInfo(clientId);
        return m_clientPayments.getOrDefault(clientId,
                client != null && !client.isPersonal() && client.isCashlessAllowed() ? PaymentOptions.CASHLESS : null);
    }

    public String getMoneyFormat() {
        return getFloatFormat();
    }

    public int getMoneyDecimals() {
        return 2;
    }

    /**
     * The bonuses typed for the form's order; 0 takes as many as it may.
     */
    public double getNewOrderBonus() {
        return m_paymentOptions.getBonusSum();
    }

    public void setNewOrderBonus(double bonus) {
        m_paymentOptions.setBonusSum(bonus);
    }

    /**
     * The bonuses set for the created order; -1 before any.
     */
    public double getOrderBonus() {
        return m_orderBonus;
    }

    public void setOrderBonus(double bonus) {
        m_orderBonus = bonus;
    }

    public boolean isMaxBonusSelected() {
        return m_maxBonus;
    }

    public void setMaxBonusUsage(boolean maxBonus) {
        m_maxBonus = maxBonus;
    }

    public boolean isOrderBonusUsed() {
        return getPaymentOptions().isBonusUsed();
    }

    public void setUseMaxBonusForOrder(boolean maxBonus) {
        m_maxBonus = maxBonus;
    }

    public void setMaxBonusForOrderChanged(boolean changed) {
        m_maxBonusChanged = changed;
    }

    /**
     * A family's account may pay for its members' orders.
     */
    public boolean isFamilyPaymentEnabled() {
        return ClientManager.getInstance().isFamilyEnabled() && AppConfig.getInstance().flag("family_payment");
    }

    /**
     * The family's owner owes for a ride, so the family can't pay.
     */
    public boolean isFamilyPaymentBlocked() {
        List<ClientInfo> clients = ClientManager.getInstance().getClients();
        ClientInfo owner = clients.isEmpty() ? null : clients.get(0);
        return owner != null && owner.isPaymentRestricted();
    }

    /**
     * The account may pay for the order from its balance.
     */
    public boolean isPaymentAvailable(ClientInfo client) {
        return client != null && client.isCashlessAllowed() && !client.isPaymentRestricted();
    }
}
