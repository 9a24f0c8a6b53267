package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;

import address.AddressInfo;
import choices.OrderChoice;
import crew.Crew;
import crew.CrewTrack;
import oe.RequirementValue;
import payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/**
 * A live order, as the server gives it: its state, crew and the crew's track, its addresses,
 * tariff, payment and cost.
 */
public class Order implements OrderItem, Comparable<Order> {
    /** The states in which the user can chat with the driver. */
    private static final List<String> CHAT_STATUSES = java.util.Arrays.asList("crew_assigned", "moving_to_source_address",
            "crew_at_place", "client_inside");

    /**
     * An end of the order's route.
     */
    public enum AddressType {
        DEPARTURE,
        ARRIVAL
    }

    @SerializedName(value = "id", alternate = "order_id")
    private long id;

    /** The state's name, as "in_queue" or "crew_assigned". */
    @SerializedName("state")
    private String status;

    @SerializedName("crew")
    private Crew crew;

    /** The user changed the stops; the one that the crew heads for is to be told anew. */
    private transient boolean stopsChanged;
    private transient AddressInfo stopAddress;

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

    /** The user may still act on the order: cancel it, chat, hurry the crew. */
    @SerializedName("editable")
    private boolean editable;

    @SerializedName("pre_order")
    private boolean preOrder;

    @SerializedName("bonus_payment")
    private Boolean bonusPayment;

    @SerializedName("crew_type_id")
    private int crewTypeId;

    @SerializedName("client_id")
    private int clientId;

    @SerializedName("comment")
    private String comment;

    @SerializedName("other_phone")
    private String otherPhone;

    @SerializedName("other_phone_name")
    private String otherPhoneName;

    @SerializedName("requirement_values")
    private List<RequirementValue> requirementValues = new ArrayList<>();

    @SerializedName("addresses")
    private List<AddressInfo> addresses = new ArrayList<>();

    /** How the order is paid: "cash", "card", "bonuses", "cashless" (a client's account) or "gpay". */
    @SerializedName("payment_method")
    private String paymentMethod;

    /** The name of the account that pays a cashless order. */
    @SerializedName("payment_type")
    private String paymentType;

    @SerializedName("payment")
    private PaymentOptions paymentOptions;

    @SerializedName("cost")
    private double cost;

    /** The points that the crew passed since the time the app asked from. */
    @SerializedName("track")
    private CrewTrack track;

    /** The free crews of the order's tariff near its pickup, while it waits for one. */
    @SerializedName("free_crews")
    private List<Crew> freeCrews = new ArrayList<>();

    /** The tariff rose, and the order waits for the user to accept it. */
    @SerializedName("tariff_changed")
    private boolean tariffChanged;

    /** Why the service cancelled the order, when it did. */
    @SerializedName("cancel_reason")
    private String cancelMessage;

    @SerializedName("family_members")
    private List<String> familyMembers;

    @SerializedName("services")
    private List<String> services;

    /** The order was made by a family member and shared with the user. */
    @SerializedName("shared")
    private boolean shared;

    /** The user was invited to the order by its maker. */
    @SerializedName("invited")
    private boolean invited;

    @SerializedName("payment_info")
    private PaymentResult paymentInfo;

    /** The copy of the order that the user edits. */
    private transient ActiveOrder workCopy;

    /** For Gson: the lists start empty. */
    private Order() {
    }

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

    public void setCrew(Crew crew) {
        this.crew = crew;
    }

    public void setStopsChanged(boolean stopsChanged) {
        this.stopsChanged = stopsChanged;
    }

    public void setStopAddress(AddressInfo stopAddress) {
        this.stopAddress = stopAddress;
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

    public static List<String> getChatStatuses() {
        return CHAT_STATUSES;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isPreOrder() {
        return preOrder;
    }

    public Boolean getBonusPayment() {
        return bonusPayment;
    }

    /**
     * The ride is over: its cost is counted ("calc_completed"), the order is paid ("finished"),
     * or it was cancelled ("aborted").
     */
    public boolean isClosed() {
        return isPaymentCalculated() || isFinishedState() || isCancelledState();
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

    public boolean isPaidByGpay() {
        return isGooglePay() || PaymentManager.getInstance().isPaidByGpay(id);
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    /**
     * The client (company or family account) that pays; 0 for the user.
     */
    public int getClientId() {
        return clientId;
    }

    public String getComment() {
        return comment;
    }

    /**
     * The phone of another passenger, and the name that follows it.
     */
    public String getOtherPhone() {
        return otherPhone;
    }

    public String getOtherPhoneName() {
        return otherPhoneName;
    }

    public List<RequirementValue> getRequirements() {
        return requirementValues;
    }

    /**
     * The pickup first, then the stops and the arrival.
     */
    public List<AddressInfo> getAddresses() {
        return addresses;
    }

    public List<route.RoutePoint> getRoutePoints() {
        List<route.RoutePoint> points = new java.util.ArrayList<>();
        for (AddressInfo address : addresses) {
            points.add(address != null ? new route.RoutePoint(address) : null);
        }
        return points;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public boolean isGooglePay() {
        return "gpay".equals(paymentMethod);
    }

    public boolean isCardPayment() {
        return "card".equals(paymentMethod);
    }

    /**
     * How the cost is split between cash, card, bonuses and a client's account; null before the
     * server counts it.
     */
    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    public double getCost() {
        return cost;
    }

    public CrewTrack getTrack() {
        return track;
    }

    public List<Crew> getFreeCrews() {
        return freeCrews;
    }

    public boolean isTariffChanged() {
        return tariffChanged;
    }

    /**
     * The title of the pickup, or of the arrival, with its house after the separator.
     */
    public String getAddressTitle(AddressType type, String separator) {
        AddressInfo address = addresses.isEmpty() ? null
                : addresses.get(type == AddressType.DEPARTURE ? 0 : addresses.size() - 1);
        if (address == null) {
            return "";
        }
        String house = address.getHouseNumber();
        return house == null || house.isEmpty() ? address.getTitle() : address.getTitle() + separator + house;
    }

    /**
     * The pickup's second line, such as its district.
     */
    public String getAddressSubTitle() {
        return addresses.isEmpty() || addresses.get(0) == null ? "" : addresses.get(0).getSubtitle();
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

    private static final List<String> FINAL_STATES = List.of("calc_completed", "finished", "aborted");

    public static List<String> getFinalStates() {
        return FINAL_STATES;
    }

    @Override
    public Type getType() {
        return Type.CREATED;
    }

    /** The latest orders first. */
    @Override
    public int compareTo(Order other) {
        return Long.compare(other.id, id);
    }

    /** The chat of a crew's order: it has one while a crew has it. */
    public String getChatId() {
        return CHAT_STATUSES.contains(status) ? String.valueOf(id) : null;
    }

    public List<String> getFamilyMembers() {
        return familyMembers;
    }

    public String getFamilyMemberName() {
        return familyMembers != null && !familyMembers.isEmpty() ? familyMembers.get(0) : null;
    }

    public String getOrderType() {
        return preOrder ? "pre_order" : "new";
    }

    /** The card payment that waits for the user (its authorisation), null for none. */
    public PaymentResult getPaymentInfo() {
        return paymentInfo;
    }

    public List<String> getServices() {
        return services;
    }

    public ActiveOrder getWorkCopy() {
        return workCopy;
    }

    public void setWorkCopy(ActiveOrder workCopy) {
        this.workCopy = workCopy;
    }

    /** The server made the order. */
    public boolean isCreated() {
        return id > 0;
    }

    /** A crew is on its way or has the client. */
    public boolean isOrderStarted() {
        return "moving_to_source_address".equals(status) || "crew_at_place".equals(status) || "client_inside".equals(status);
    }

    /** The order waits for its price to be accepted. */
    public boolean isPreliminary() {
        return "waiting_confirm".equals(status);
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isInvited() {
        return invited;
    }

    /** The user made the order. */
    public boolean isOwned() {
        return !shared && !invited;
    }

    /** The order's crew is to be loaded: a crew has it but its card did not come. */
    public boolean needsCrewInfo() {
        return crew == null && CHAT_STATUSES.contains(status);
    }
}
