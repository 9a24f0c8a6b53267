package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import choices.OrderChoice;
import crew.Crew;
import oe.RequirementValue;
import payment.PaymentManager;

/**
 * A live order, as the server gives it.
 */
public class Order {
    @SerializedName(value = "id", alternate = "order_id")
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

    /** How the order is paid: "cash", "card", "bonuses", "cashless" or "gpay". */
    @SerializedName("payment")
    private String payment;

    @SerializedName("crew_type_id")
    private int crewTypeId;

    /** The account that pays, 0 for the user's own. */
    @SerializedName("client_id")
    private int clientId;

    @SerializedName("requirements")
    private List<RequirementValue> requirements;

    /** Why the service cancelled the order, when it did. */
    @SerializedName("cancel_reason")
    private String cancelMessage;

    public Order(long id) {
        this.id = id;
    }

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

    /**
     * The ride is over: its cost is counted ("calc_completed"), the order is paid ("finished"),
     * or it was cancelled ("aborted").
     */
    public boolean isClosed() {
        return isPaymentCalculated() || isFinishedState() || isCancelledState();
    }

    /**
     * The order can still change: its ride has not ended.
     */
    public boolean isEditable() {
        return !isClosed();
    }

    public boolean isPaymentCalculated() {
        return "calc_completed".equals(status);
    }

    public boolean isFinishedState() {
        return "finished".equals(status);
    }

    public boolean isCancelledState() {
        return "aborted".equals(status);
    }

    public boolean isCardPayment() {
        return "card".equals(payment);
    }

    public boolean isPaidByGpay() {
        return "gpay".equals(payment) || PaymentManager.getInstance().isPaidByGpay(id);
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public int getClientId() {
        return clientId;
    }

    public List<RequirementValue> getRequirements() {
        return requirements;
    }

    /**
     * The service cancelled the order and tells why.
     */
    public boolean hasCancelNotification() {
        return isCancelledState() && cancelMessage != null && !cancelMessage.isEmpty();
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
