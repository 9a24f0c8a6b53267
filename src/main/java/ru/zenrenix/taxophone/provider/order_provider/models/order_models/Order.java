package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import choices.OrderChoice;
import crew.Crew;

/**
 * A live order, as the server gives it.
 */
public class Order {
    @SerializedName("id")
    private long id;

    /** The state's name, as "in_queue" or "crew_assigned". */
    @SerializedName("state")
    private String status;

    @SerializedName("crew")
    private Crew crew;

    @SerializedName("pre_order_accepted")
    private boolean preOrderAccepted;

    /** The order's time, as its city's clock shows it. */
    @SerializedName("order_time")
    private String orderTime;

    @SerializedName("queue_time")
    private String arrivalTimeText;

    @SerializedName("time_to_arrive")
    private String timeToArrive;

    @SerializedName("time_hidden")
    private boolean timeHidden;

    @SerializedName("choices")
    private List<OrderChoice> choices;

    @SerializedName("flight_number")
    private String flightNumber;

    @SerializedName("flight_number_required")
    private boolean flightNumberRequired;

    @SerializedName("cancelable")
    private boolean cancelable;

    public String getFlightNumber() {
        return flightNumber;
    }

    public boolean isFlightNumberRequired() {
        return flightNumberRequired;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public Crew getCrew() {
        return crew;
    }

    public boolean isPreOrderAccepted() {
        return preOrderAccepted;
    }

    public String getOrderTime() {
        return orderTime;
    }

    /**
     * True while the order waits in the queue for a time that the server gave.
     */
    public boolean hasQueueTime() {
        return arrivalTimeText != null && !arrivalTimeText.isEmpty();
    }

    public String getArrivalTimeText() {
        return arrivalTimeText;
    }

    public String getTimeToArrive() {
        return timeToArrive;
    }

    public boolean isTimeHidden() {
        return timeHidden;
    }

    /**
     * The feedback answers chosen on the order.
     */
    public List<OrderChoice> getChoices() {
        return choices;
    }
}
