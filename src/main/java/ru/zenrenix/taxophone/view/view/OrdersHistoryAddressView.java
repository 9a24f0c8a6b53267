/*
 * Fills one route view from either a past order or a live order. refresh picks the source: the
 * status type with a live order set shows that order's route; otherwise the past order, if set,
 * fills time, departure, arrival, stops and cost, and the display type decides which of them show.
 * The setters only store, so refresh must run after them for anything to change.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import address.AddressInfo;
import address.HistoryAddress;
import history.OrdersHistoryManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A past order's route: in the list with its time and cost, on the detail screen with its stops;
 * or a live order's route, with its stops, as the ride's details show it (the status type).
 */
public class OrdersHistoryAddressView extends BaseView {
    private TextView m_time;
    private TextView m_departure;
    private TextView m_stops;
    private TextView m_arrival;
    private TextView m_cost;
    private OrdersHistoryItem m_item;
    private ActiveOrder m_updatedOrder;
    /**
     * List by default, so a view never given a type shows time and cost without stops.
     */
    private DisplayType m_displayType = DisplayType.LIST;

    public enum DisplayType {
        LIST,
        DETAIL,
        STATUS
    }

    public OrdersHistoryAddressView(Context context) {
        this(context, null);
    }

    public OrdersHistoryAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_orders_history_address_view, this, true);
        m_time = findViewById(R.id.history_address_time);
        m_departure = findViewById(R.id.history_address_departure);
        m_stops = findViewById(R.id.history_address_stops);
        m_arrival = findViewById(R.id.history_address_arrival);
        m_cost = findViewById(R.id.history_address_cost);
    }

    public void setDisplayType(DisplayType displayType) {
        m_displayType = displayType;
    }

    public void setOrdersHistoryItem(OrdersHistoryItem item) {
        m_item = item;
    }

    /**
     * The live order (its draft) whose route the status type shows.
     */
    public void setUpdatedOrder(ActiveOrder order) {
        m_updatedOrder = order;
    }

    @Override
    public void refresh() {
        // The status type with no live order set falls through to the past order, shown with time,
        // cost and stops all hidden.
        if (m_displayType == DisplayType.STATUS && m_updatedOrder != null) {
            showRoute(m_updatedOrder);
            return;
        }
        if (m_item == null) {
            // With nothing set the view keeps whatever it showed before.
            return;
        }
        OrdersHistoryManager manager = OrdersHistoryManager.getInstance();
        m_time.setText(manager.formatTime(manager.parseTime(m_item.getCreateTime())));
        m_departure.setText(title(m_item.getDepartureAddress()));
        m_arrival.setText(title(m_item.getArrivalAddress()));
        List<String> stops = new ArrayList<>();
        // A stop with a missing or empty title still gives a line, the no-address text.
        for (HistoryAddress stop : m_item.getStops()) {
            stops.add(title(stop));
        }
        m_stops.setText(TextUtils.join("\n", stops));
        // Stops show only on the detail type and only when there is at least one.
        m_stops.setVisibility(m_displayType == DisplayType.DETAIL && !stops.isEmpty() ? VISIBLE : GONE);
        m_time.setVisibility(m_displayType == DisplayType.LIST ? VISIBLE : GONE);
        m_cost.setVisibility(m_displayType == DisplayType.LIST ? VISIBLE : GONE);
        // A canceled order shows the canceled text in place of its price; the text is set on every
        // type but seen only in the list.
        m_cost.setText(m_item.isAborted() ? getContext().getString(R.string.order_history_item_canceled)
                : PaymentManager.getInstance().formatPrice(m_item.getCost()));
    }

    private void showRoute(ActiveOrder order) {
        List<String> stops = new ArrayList<>();
        List<AddressInfo> destinations = order.getStops();
        // Drops the first and last entries of the stop list and keeps those between: four entries
        // give the second and third, while one or two give none and the line hides.
        for (AddressInfo stop : destinations.subList(Math.min(1, destinations.size()), Math.max(1, destinations.size() - 1))) {
            stops.add(title(stop));
        }
        m_departure.setText(title(order.getDeparture()));
        m_arrival.setText(title(order.getArrival()));
        m_stops.setText(TextUtils.join("\n", stops));
        m_stops.setVisibility(stops.isEmpty() ? GONE : VISIBLE);
        m_time.setVisibility(GONE);
        m_cost.setVisibility(GONE);
    }

    /**
     * A missing address or an empty title falls back to the no-address text.
     */
    private String title(AddressInfo address) {
        return address != null && !TextUtils.isEmpty(address.getTitle()) ? address.getTitle() : getContext().getString(R.string.order_history_no_address);
    }

    private String title(HistoryAddress address) {
        return address != null && !address.getTitle().isEmpty() ? address.getTitle() : getContext().getString(R.string.order_history_no_address);
    }
}
