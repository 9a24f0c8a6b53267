package formatters;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * Texts about orders.
 */
public class OrderFormatter {

    /**
     * The pre-order's time, "2026-05-01T10:00:00" as "01.05 10:00", or with the date "01.05.2026".
     */
    public static String formatPreOrderTime(Order order, boolean withTime) {
        String time = order.getOrderTime();
        if (time == null || time.length() < 16) {
            return "";
        }
        String date = time.substring(8, 10) + "." + time.substring(5, 7);
        return withTime ? date + " " + time.substring(11, 16) : date + "." + time.substring(0, 4);
    }
}
