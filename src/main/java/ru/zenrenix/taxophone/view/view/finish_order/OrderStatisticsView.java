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
    private String m_displayType;
    private OrdersHistoryItem m_item;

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
        if (!"history".equals(m_displayType) || m_item == null) {
            return;
        }
        m_cost.setText(PaymentManager.getInstance().formatPrice(m_item.getCost()));
        m_payment.setText("card".equals(m_item.getPayment()) ? R.string.order_statistics_payment_card
                : "bonuses".equals(m_item.getPayment()) ? R.string.order_statistics_payment_bonuses
                : R.string.order_statistics_payment_cash);
        m_distance.setText(getContext().getString(R.string.order_statistics_distance, String.format(Locale.US, "%.1f", m_item.getDistance())));
        m_duration.setText(getContext().getString(R.string.order_statistics_duration, m_item.getDuration()));
    }
}
