package helpers;

import java.util.Date;

import formatting.DateFormatter;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;

/**
 * Texts of orders' times.
 */
public class TimeUtils {

    /**
     * The draft's pre-order time as "01.05 10:00", or its date as "01.05.2026"; empty for none.
     */
    public static String getDraftPreOrderFormattedDateString(ActiveOrder order, boolean withTime) {
        Date time = order.getOrderTime();
        return time == null ? "" : DateFormatter.getInstance().format(time, withTime ? "dd.MM HH:mm" : "dd.MM.yyyy");
    }
}
