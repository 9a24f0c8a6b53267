package ru.zenrenix.taxophone.provider.payment_provider.models;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import java.util.List;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

/**
 * How the user pays: the method chosen in the list (cash, the balance, QR, Google Pay or a saved
 * card), and the current order's payment as the server tells it: the method it goes by, its cost
 * split into the bonus, balance, cash and card shares, and its state ("waiting", "held" while
 * its card share is held, "auth_required", "paid" or "failed"). A live order's payment comes with
 * the order: its shares and the card's fee.
 */
public class PaymentOptions {
    public static final String CASH = "cash";
    public static final String CASHLESS = "cashless";
    public static final String QR = "qr";
    public static final String GPAY = "gpay";
    public static final String CARD = "card";

    private transient GpayCardInfo m_gpayCardInfo;
    private String m_gpayToken;
    private String m_selected;
    private String m_type;
    private String m_cardId;
    private String m_state;
    private double m_cost;
    @SerializedName("bonus")
    private double m_bonusAmount;
    @SerializedName("account")
    private double m_accountAmount;
    @SerializedName("cash")
    private double m_cashAmount;
    @SerializedName("card")
    private double m_cardAmount;
    @SerializedName("commission")
    private double m_commissionAmount;
    private double m_paidAmount;
    private double m_tipsAmount;
    private double m_balance;
    private boolean m_preauthorization;
    private PaymentResult m_pendingPayment;
    private boolean m_useBonus;
    private double m_bonusSum;
    private Boolean m_cashlessOfferAccepted;

    /**
     * The card that Google Pay paid with, as its payment data tells it.
     */
    public static class GpayCardInfo {
        private final String m_network;
        private final String m_details;

        public GpayCardInfo(String network, String details) {
            m_network = network;
            m_details = details;
        }

        /**
         * The card of Google Pay's payment data (its JSON).
         */
        public static GpayCardInfo fromJson(String paymentData) {
            JsonObject info = JsonParser.parseString(paymentData).getAsJsonObject()
                    .getAsJsonObject("paymentMethodData").getAsJsonObject("info");
            return new GpayCardInfo(info.get("cardNetwork").getAsString(), info.get("cardDetails").getAsString());
        }

        /**
         * The network and the card number's last digits, such as VISA •••• 1234.
         */
        public String getTitle() {
            return m_network + " •••• " + m_details;
        }
    }

    public GpayCardInfo getGpayCardInfo() {
        return m_gpayCardInfo;
    }

    public void setGpayCardInfo(GpayCardInfo gpayCardInfo) {
        m_gpayCardInfo = gpayCardInfo;
    }

    public String getGpayToken() {
        return m_gpayToken;
    }

    public void setGpayToken(String gpayToken) {
        m_gpayToken = gpayToken;
    }

    /**
     * Takes the order's payment from the server's answer; the order's method becomes the choice
     * when none is made.
     */
    public void update(JsonObject payment) {
        m_type = payment.get("type").getAsString();
        m_cardId = payment.has("card_id") && !payment.get("card_id").isJsonNull() ? payment.get("card_id").getAsString() : null;
        m_state = payment.get("state").getAsString();
        m_cost = payment.get("cost").getAsDouble();
        m_bonusAmount = payment.get("bonus").getAsDouble();
        m_accountAmount = payment.get("account").getAsDouble();
        m_cashAmount = payment.get("cash").getAsDouble();
        m_cardAmount = payment.get("card").getAsDouble();
        m_commissionAmount = payment.has("commission") && !payment.get("commission").isJsonNull() ? payment.get("commission").getAsDouble() : 0;
        m_paidAmount = payment.get("paid_amount").getAsDouble();
        m_tipsAmount = payment.get("tips").getAsDouble();
        m_preauthorization = payment.get("hold").getAsBoolean();
        if (m_selected == null) {
            selectDefaultPayment();
        }
    }

    /**
     * Forgets the order's payment.
     */
    public void clear() {
        m_type = null;
        m_cardId = null;
        m_state = null;
        m_pendingPayment = null;
        m_cost = 0;
        m_preauthorization = false;
        resetAmounts();
    }

    // The choice in the list

    public String getSelectedPaymentId() {
        return m_selected;
    }

    public boolean isPaymentSelected() {
        return m_selected != null;
    }

    /**
     * Chooses the order's own method, or cash when the order has none.
     */
    public void selectDefaultPayment() {
        m_selected = CARD.equals(m_type) ? m_cardId : m_type != null ? m_type : CASH;
    }

    public void selectCash() {
        m_selected = CASH;
    }

    public void selectCashless() {
        m_selected = CASHLESS;
    }

    public void selectQr() {
        m_selected = QR;
    }

    public void selectGooglePay() {
        m_selected = GPAY;
    }

    public void selectCard(String cardId) {
        m_selected = cardId;
    }

    public boolean isCashSelected() {
        return CASH.equals(m_selected);
    }

    public boolean isCashlessSelected() {
        return CASHLESS.equals(m_selected);
    }

    /**
     * True while the balance pays a share of the order.
     */
    public boolean isBalanceSelected() {
        return m_accountAmount > 0;
    }

    public boolean isQrSelected() {
        return QR.equals(m_selected);
    }

    public boolean isGooglePaySelected() {
        return GPAY.equals(m_selected);
    }

    public boolean isCardSelected(String cardId) {
        return cardId.equals(m_selected);
    }

    /**
     * The order goes by the method chosen: cash (or QR when that is chosen).
     */
    public void confirmCashPayment() {
        m_type = isQrSelected() ? QR : CASH;
    }

    public void confirmCashlessPayment() {
        m_type = CASHLESS;
    }

    /**
     * The order goes by the card chosen, or by Google Pay.
     */
    public void confirmCardPayment() {
        m_type = isGooglePaySelected() ? GPAY : CARD;
        m_cardId = isGooglePaySelected() ? null : m_selected;
    }

    // The order's method

    public String getType() {
        return m_type;
    }

    public boolean isCashPayment() {
        return CASH.equals(m_type);
    }

    public boolean isAccountPayment() {
        return CASHLESS.equals(m_type);
    }

    public boolean isCardPayment() {
        return CARD.equals(m_type);
    }

    public boolean isGooglePay() {
        return GPAY.equals(m_type);
    }

    public boolean isQrPayment() {
        return QR.equals(m_type);
    }

    /**
     * A card terminal in the car; the service offers none.
     */
    public boolean isTerminalPayment() {
        return "terminal".equals(m_type);
    }

    /**
     * A company's account pays; the service has no company clients.
     */
    public boolean isCorporatePayment() {
        return "corporate".equals(m_type);
    }

    public String getCardId() {
        return m_cardId;
    }

    /**
     * The order's card share is held on the card during the ride, and charged at its end.
     */
    public boolean isPreauthorization() {
        return m_preauthorization;
    }

    /**
     * The whole cost was paid before the ride ended.
     */
    public boolean isPrepaid() {
        return m_cost > 0 && m_paidAmount >= m_cost && !isPaid();
    }

    /**
     * The bonuses pay a share, and another method the rest.
     */
    public boolean isCombinedPayment() {
        return m_bonusAmount > 0 && m_bonusAmount < m_cost;
    }

    public boolean isQrAvailable() {
        return isQrPayment() && !isPaid();
    }

    // The order's payment state

    /**
     * The card share is held, waiting to be charged.
     */
    public boolean isHold() {
        return "held".equals(m_state);
    }

    public boolean isPaid() {
        return "paid".equals(m_state);
    }

    public boolean isPaymentFailed() {
        return "failed".equals(m_state);
    }

    public boolean isAuthRequired() {
        return "auth_required".equals(m_state);
    }

    /**
     * A payment that has not gone through may be tried again.
     */
    public boolean isRetryAllowed() {
        return m_state != null && !isPaid();
    }

    public boolean isBonusUsed() {
        return m_bonusAmount > 0;
    }

    public double getCost() {
        return m_cost;
    }

    public double getBonusAmount() {
        return m_bonusAmount;
    }

    public double getAccountAmount() {
        return m_accountAmount;
    }

    public double getCashAmount() {
        return m_cashAmount;
    }

    public double getCardAmount() {
        return m_cardAmount;
    }

    public double getCommissionAmount() {
        return m_commissionAmount;
    }

    /**
     * Part of the cost by card, part in cash.
     */
    public boolean isMixedPayment() {
        return m_cardAmount > 0 && m_cashAmount > 0;
    }

    public double getPaidAmount() {
        return m_paidAmount;
    }

    public double getTipsAmount() {
        return m_tipsAmount;
    }

    public void resetAmounts() {
        m_bonusAmount = 0;
        m_accountAmount = 0;
        m_cashAmount = 0;
        m_cardAmount = 0;
        m_commissionAmount = 0;
        m_paidAmount = 0;
        m_tipsAmount = 0;
    }

    /**
     * The amounts of a paid order: paid in all, by the bonuses, and the tips.
     */
    public void setAmounts(double paid, double bonus, double tips) {
        m_paidAmount = paid;
        m_bonusAmount = bonus;
        m_tipsAmount = tips;
    }

    public double getBalance() {
        return m_balance;
    }

    public void setBalance(double balance) {
        m_balance = balance;
    }

    public PaymentResult getPendingPayment() {
        return m_pendingPayment;
    }

    public void setPendingPayment(PaymentResult pendingPayment) {
        m_pendingPayment = pendingPayment;
    }

    public void setState(String state) {
        m_state = state;
    }

    // The ways of payment that the company allows for an order, from the server's config.
    public boolean isCashAllowed() {
        return payment.PaymentManager.getInstance().isCashPaymentEnabled();
    }

    public boolean isCardAllowed() {
        return payment.PaymentManager.getInstance().isCardPaymentEnabled();
    }

    public boolean isBonusAllowed() {
        return payment.PaymentManager.getInstance().isBonusEnabled();
    }

    public boolean isQrAllowed() {
        return payment.PaymentManager.getInstance().isQrPaymentEnabled();
    }

    /**
     * The card share held for the order, as text.
     */
    public String getReserved() {
        return isPreauthorization() ? String.valueOf(m_cardAmount) : null;
    }

    /**
     * The order uses the client's bonuses: as much as it may (no sum set) or the sum typed.
     */
    public boolean isUseBonus() {
        return m_useBonus;
    }

    public void setUseBonus(boolean useBonus) {
        m_useBonus = useBonus;
        if (!useBonus) {
            m_bonusSum = 0;
        }
    }

    public double getBonusSum() {
        return m_bonusSum;
    }

    public void setBonusSum(double bonusSum) {
        m_bonusSum = bonusSum;
    }

    /**
     * The most bonuses that the order may take: the client's bonuses, at most the estimate.
     */
    public double getMaxBonusSum() {
        double bonuses = payment.PaymentManager.getInstance().getBonusBalance();
        ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo info =
                orders.OrderManager.getInstance().getPreliminaryInfo();
        ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo.Cost cost =
                info != null ? info.getCostFor(orders.OrderManager.getInstance().getOrderForm().getCrewType()) : null;
        return cost != null ? Math.min(bonuses, cost.getCost()) : bonuses;
    }

    /**
     * Takes the offer to pay cashless: the balance in place of cash.
     */
    public void acceptCashlessOffer() {
        m_cashlessOfferAccepted = true;
        selectCashless();
    }

    public void declineCashlessOffer() {
        m_cashlessOfferAccepted = false;
    }

    /** The Google Pay payment of the order, null unless Google Pay is chosen. */
    public GpayTransaction getGpayTransaction() {
        return isGooglePaySelected() ? new GpayTransaction(getGpayToken()) : null;
    }

    /** The card share of the order waits to be held (the bank asks the user). */
    public boolean isHoldRequired() {
        return m_pendingPayment != null && m_pendingPayment.isAuthRequired();
    }

    public boolean isHoldFailed() {
        return m_pendingPayment != null && m_pendingPayment.isFailed();
    }

    public boolean isHoldSucceeded() {
        return m_pendingPayment != null && m_pendingPayment.isSuccessful();
    }

    // The order form's choice

    /**
     * The kind of payment chosen: cash, cashless (an account's balance), qr, gpay or card.
     */
    public String getSelectedPaymentType() {
        String selected = m_selected != null ? m_selected : CASH;
        return CASH.equals(selected) || CASHLESS.equals(selected) || QR.equals(selected) || GPAY.equals(selected) ? selected : CARD;
    }

    public void setPaymentType(String type) {
        m_selected = type;
    }

    /**
     * Some way to pay is allowed.
     */
    public boolean hasPaymentMethods() {
        return isCashAllowed() || isCardAllowed() || isQrAllowed();
    }

    /**
     * The card chosen, else the first saved; null without cards.
     */
    public PaymentCard getDefaultCard() {
        List<PaymentCard> cards = payment.PaymentManager.getInstance().getCards();
        for (PaymentCard card : cards) {
            if (card.getId().equals(m_selected)) {
                return card;
            }
        }
        return cards.isEmpty() ? null : cards.get(0);
    }

    /**
     * The card of the id among the account's company cards ("corporate") or the user's own.
     */
    public PaymentCard getCardByType(String cardId, String cardType) {
        ClientInfo client = clients.ClientManager.getInstance().getClientInfo();
        List<PaymentCard> cards = "corporate".equals(cardType) && client != null ? client.getCards()
                : payment.PaymentManager.getInstance().getCards();
        return cardOf(cards, cardId);
    }

    /**
     * The card of the account's owner (the user's own with none) of the id.
     */
    public PaymentCard findCard(String ownerId, String cardId) {
        clients.ClientManager manager = clients.ClientManager.getInstance();
        ClientInfo owner = ownerId != null ? manager.getClient(ownerId) : manager.getClientInfo();
        return cardOf(owner != null ? owner.getCards() : payment.PaymentManager.getInstance().getCards(), cardId);
    }

    private static PaymentCard cardOf(List<PaymentCard> cards, String cardId) {
        for (PaymentCard card : cards) {
            if (card.getId().equals(cardId)) {
                return card;
            }
        }
        return null;
    }
}
