/*
 * Fills four text fields with a past order's cost, way of payment, distance and duration. Both
 * setCurrentDisplayType with "history" and setCurrentHistoryItem must come before refresh, because
 * neither setter redraws, and refresh leaves the fields untouched for any other type or a null
 * item. InvoiceParams is an immutable holder of an order's cost split; this view doesn't read it
 * itself.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import java.util.Locale;

import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The figures of a ride: its cost, the way paid, its length and time. The "history" display type
 * shows those of a past order.
 */
public class OrderStatisticsView extends BaseView {
    private final TextView m_cost;
    private final TextView m_payment;
    private final TextView m_distance;
    private final TextView m_duration;
    /**
     * Compared with "history" by equals, so null or any other value keeps refresh from drawing.
     */
    private String m_displayType;
    private OrdersHistoryItem m_item;

    /**
     * How an order's cost is split: bonuses, cash, a client's account, card (with the cash of a
     * mixed payment), the card's fee; the name of the paying account and the card's pay system.
     */
    public static class InvoiceParams {
        private final double m_bonusValue;
        private final double m_cacheValue;
        private final double m_cashlessValue;
        private final double m_cardValue;
        private final double m_commValue;
        private final String m_paymentName;
        private final OrdersHistoryItem.PaySystem m_paySystem;

        public InvoiceParams(double bonusValue, double cacheValue, double cashlessValue, double cardValue, double commValue,
                String paymentName, OrdersHistoryItem.PaySystem paySystem) {
            m_bonusValue = bonusValue;
            m_cacheValue = cacheValue;
            m_cashlessValue = cashlessValue;
            m_cardValue = cardValue;
            m_commValue = commValue;
            m_paymentName = paymentName;
            m_paySystem = paySystem;
        }

        public double getBonusValue() {
            return m_bonusValue;
        }

        public double getCacheValue() {
            return m_cacheValue;
        }

        public double getCashlessValue() {
            return m_cashlessValue;
        }

        public double getCardValue() {
            return m_cardValue;
        }

        public double getCommValue() {
            return m_commValue;
        }

        public String getPaymentName() {
            return m_paymentName;
        }

        public OrdersHistoryItem.PaySystem getPaySystem() {
            return m_paySystem;
        }
    }

    public OrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_order_statistics_view, this, true);
        m_cost = findViewById(R.id.statistics_cost);
        m_payment = findViewById(R.id.statistics_payment);
        m_distance = findViewById(R.id.statistics_distance);
        m_duration = findViewById(R.id.statistics_duration);
    }

    public void setCurrentDisplayType(String displayType) {
        m_displayType = displayType;
    }

    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        m_item = item;
    }

    @Override
    public void refresh() {
        // Returns early without clearing, so fields keep whatever they showed before.
        if (!"history".equals(m_displayType) || m_item == null) {
            return;
        }
        m_cost.setText(PaymentManager.getInstance().formatPrice(m_item.getCost()));
        // Only the exact strings "card" and "bonuses" pick those labels; any other value, null
        // included, shows the cash label.
        m_payment.setText("card".equals(m_item.getPayment()) ? R.string.order_statistics_payment_card
                : "bonuses".equals(m_item.getPayment()) ? R.string.order_statistics_payment_bonuses
                : R.string.order_statistics_payment_cash);
        // Locale.US keeps a dot as the decimal mark on any device: a distance of 12.345 becomes
        // "12.3".
        m_distance.setText(getContext().getString(R.string.order_statistics_distance, String.format(Locale.US, "%.1f", m_item.getDistance())));
        // The duration goes into the format string exactly as the item gives it, without
        // conversion.
        m_duration.setText(getContext().getString(R.string.order_statistics_duration, m_item.getDuration()));
    }
}
