package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * How a finished order was paid by itself, without the user: by card, Google Pay or a QR code.
 */
public class AutoPaymentForState {
    @SerializedName("pay_system")
    private OrdersHistoryItem.PaySystem paySystem;

    public OrdersHistoryItem.PaySystem getPaySystem() {
        return paySystem;
    }
}
