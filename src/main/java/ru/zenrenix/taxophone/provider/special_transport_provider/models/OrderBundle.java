package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import addresses.BundleAddress;
import crew.Crew;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

/**
 * A work of special transport: its number, vehicle, start (the server's clock) with its city's
 * minutes ahead of UTC, length, state and the orders that carry it out.
 */
public class OrderBundle {

    /**
     * The work's state, that of its orders.
     */
    public enum State {
        @SerializedName("new") NEW("new"),
        @SerializedName("crew_assigned") ASSIGNED("crew_assigned"),
        @SerializedName("crew_at_place") AT_PLACE("crew_at_place"),
        @SerializedName("client_inside") IN_WORK("client_inside"),
        @SerializedName("finished") FINISHED("finished"),
        @SerializedName("aborted") ABORTED("aborted");

        private final String m_orderState;

        State(String orderState) {
            m_orderState = orderState;
        }
    }

    @SerializedName("number")
    private int number;

    @SerializedName("state")
    private State state;

    @SerializedName("start_date")
    private String startDate;

    @SerializedName("time_offset")
    private int timeOffset;

    @SerializedName("transport_id")
    private long transportId;

    /** Minutes. */
    @SerializedName("duration")
    private int duration;

    @SerializedName("orders")
    private List<Order> orders;

    /** The crew that carries the work out, filled from its orders. */
    private transient Crew crew;

    public int getNumber() {
        return number;
    }

    public State getState() {
        return state;
    }

    /**
     * The state as its orders' status text tells it.
     */
    public String getStateName() {
        return SpecialTransportOrder.getStatusText(state != null ? state.m_orderState : null);
    }

    public String getStartDate() {
        return startDate;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public long getTransportId() {
        return transportId;
    }

    public int getDuration() {
        return duration;
    }

    public List<Order> getOrders() {
        return orders;
    }

    /** The work's id: its number among the user's. */
    public int getId() {
        return number;
    }

    /** The pickups of the work's orders, in order. */
    public List<BundleAddress> getOrderList() {
        List<BundleAddress> addresses = new ArrayList<>();
        if (orders != null) {
            for (Order order : orders) {
                if (!order.getAddresses().isEmpty()) {
                    addresses.add(new BundleAddress(order.getId(), order.getAddresses().get(0)));
                }
            }
        }
        return addresses;
    }

    public Crew getCrew() {
        return crew;
    }

    public void setCrew(Crew crew) {
        this.crew = crew;
    }
}
