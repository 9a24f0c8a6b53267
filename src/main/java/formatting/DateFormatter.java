package formatting;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import api.ApiClient;
import io.reactivex.Observable;
import models.OrderModel;
import orders.OrderManager;
import retrofit2.Response;
import session.SessionCache;
import settings.SettingsHolder;

/**
 * Dates and times of orders: the time model of the order's city from the server, times of
 * pre-orders in 5-minute steps, and dates as text.
 */
public class DateFormatter {
    private static final long STEP_MILLIS = 5 * 60_000L;

    public static DateFormatter getInstance() {
        return SessionCache.getInstance().get(DateFormatter.class, DateFormatter::new);
    }

    /**
     * Loads the draft order's time model, and sets it on the draft.
     */
    public Observable<OrderModel> requestOrderFormModel() {
        return Observable.fromCallable(() -> {
            OrderModel model = fetchModel();
            OrderManager.getInstance().getOrderForm().setOrderModel(model);
            return model;
        });
    }

    /**
     * Loads the time model of a created order, that of the current city.
     */
    public Observable<OrderModel> requestActiveOrderModel() {
        return Observable.fromCallable(this::fetchModel);
    }

    private OrderModel fetchModel() throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getTimeZone(SettingsHolder.getInstance().getCurrentCity().getId());
        JsonObject body = response.body();
        if (body == null || body.get("code").getAsInt() != 0) {
            throw new IOException("time zone not loaded: " + response.code());
        }
        return new Gson().fromJson(body.get("data"), OrderModel.class);
    }

    /**
     * Moves the time on to the next 5-minute step.
     */
    public Calendar adjustCalendar(Calendar calendar) {
        calendar.setTimeInMillis((calendar.getTimeInMillis() + STEP_MILLIS - 1) / STEP_MILLIS * STEP_MILLIS);
        return calendar;
    }

    /**
     * Now; for the draft order as a clock of its city shows it, once its time model is known.
     */
    public Calendar getCurrentCalendar(boolean createdOrder) {
        Calendar now = Calendar.getInstance();
        OrderModel model = OrderManager.getInstance().getOrderForm().getOrderModel();
        if (!createdOrder && model != null) {
            now.add(Calendar.MINUTE, model.getUtcOffset() - getOffsetMinutes(now));
        }
        return now;
    }

    /**
     * The device's minutes ahead of UTC at the time.
     */
    public int getOffsetMinutes(Calendar calendar) {
        return (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60_000;
    }

    /**
     * The time as a clock of the zone that many minutes ahead of UTC shows it.
     */
    public Calendar toTimeZone(Date date, int utcOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, utcOffset - getOffsetMinutes(calendar));
        return calendar;
    }

    public String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The time of the server's clock (UTC) as the device's clock shows it.
     */
    public Date toDeviceTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, getOffsetMinutes(calendar));
        return calendar.getTime();
    }

    /**
     * The seconds that the draft order's city is ahead of UTC; 0 before its time model is known.
     */
    public long getTimeOffset() {
        OrderModel model = OrderManager.getInstance().getOrderForm().getOrderModel();
        return model != null ? model.getUtcOffset() * 60L : 0;
    }

    /**
     * The time as the server's clock (UTC) shows it.
     */
    public Date toServerTime(Date date) {
        return toTimeZone(date, 0).getTime();
    }

    /**
     * True for a pre-order whose time has passed.
     */
    public boolean isOrderTimeInPast() {
        ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm form = OrderManager.getInstance().getOrderForm();
        return form.isPreOrder() && form.getOrderTime() != null
                && form.getOrderTime().getTime() < System.currentTimeMillis();
    }

    /**
     * The phone's time zone, by its offset from UTC now.
     */
    public java.util.TimeZone getTimeZone() {
        return timeZoneOf(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
    }

    /**
     * The zone "GMT+hh:mm" of the offset in minutes, equal to others of that offset.
     */
    public static java.util.TimeZone timeZoneOf(int offsetMinutes) {
        return java.util.TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60));
    }

    /** The crew of the order, from the order's state. */
    public crew.Crew getOrderCrew(ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order) {
        return order.getCrew();
    }

    /** The crew of the work: that of its first order with a crew. */
    public crew.Crew getBundleCrew(ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle bundle) {
        if (bundle.getOrders() != null) {
            for (ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order order : bundle.getOrders()) {
                if (order.getCrew() != null) {
                    return order.getCrew();
                }
            }
        }
        return null;
    }
}
