package helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import models.OrderModel;

/**
 * Dates as an order's text gives them, in the order's time zone.
 */
public class DateFormats {

    public static String format(Date date, OrderModel model) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:%02d",
                model.getUtcOffset() / 60, Math.abs(model.getUtcOffset() % 60))));
        return format.format(date);
    }
}
