package history;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.List;

import config.AppConfig;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import utils.DateUtils;

/**
 * A finished work of special transport, as the history lists it: its order, vehicle, when it was
 * ordered and when its vehicle came for it, and its minutes.
 */
public class SpecialTransportHistory {
    @SerializedName("id")
    private long id;

    @SerializedName("date")
    private String date;

    @SerializedName("work_time")
    private String workTime;

    @SerializedName("duration")
    private int duration;

    @SerializedName("transport_id")
    private long transportId;

    @SerializedName("order")
    private Order order;

    public long getId() {
        return id;
    }

    /**
     * When the work was ordered; null when unknown.
     */
    public Calendar getDate() {
        return date != null ? DateUtils.parseIso(date) : null;
    }

    /**
     * When the work's vehicle came for it; null when unknown.
     */
    public Calendar getWorkTime() {
        return workTime != null ? DateUtils.parseIso(workTime) : null;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * The work's vehicle among the company's; null for one it no more offers.
     */
    public SpecialTransport getSpecialTransport() {
        List<SpecialTransport> transports = AppConfig.getInstance().getSpecialTransports();
        for (SpecialTransport transport : transports != null ? transports : List.<SpecialTransport>of()) {
            if (transport.getId() == transportId) {
                return transport;
            }
        }
        return null;
    }

    public Order getOrder() {
        return order;
    }
}
