/*
 * Holds one history order as Gson reads it from JSON by the serialized names. The details, crew
 * and track may come with it or be set later through their setters. Getters that read the details
 * return null while the details are null, and isDetailsLoaded tells whether they are present. The
 * state and client type strings are compared with fixed values. The tariff is looked up by id in
 * CrewTypeManager at each call rather than stored.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import address.HistoryAddress;
import crew.Crew;
import crewtypes.CrewTypeManager;
import oe.RequirementValue;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.HistoryCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import xh.OrderItem;

/**
 * A finished or cancelled order of the user's history: what the list shows, and once loaded its
 * details, crew and track. Times are the server's, "2026-05-01T10:00:00".
 */
public class OrdersHistoryItem {
    /**
     * How an order was paid without cash.
     */
    public enum PaySystem {
        /**
         * Gson maps the JSON strings below to these constants; a string not listed reads as null.
         */
        @SerializedName("card") CARD,
        @SerializedName("google_pay") GOOGLE_PAY,
        @SerializedName("apple_pay") APPLE_PAY,
        @SerializedName("qr") QR
    }

    @SerializedName("order_id")
    private long orderId;

    /** "finished" or "aborted". */
    @SerializedName("state")
    private String state;

    /** "normal", "family_owner" or "family_member". */
    @SerializedName("client_type")
    private String clientType;

    @SerializedName("create_time")
    private String createTime;

    @SerializedName("finish_time")
    private String finishTime;

    @SerializedName("source")
    private HistoryAddress departureAddress;

    @SerializedName("stops")
    private List<HistoryAddress> stops;

    @SerializedName("destination")
    private HistoryAddress arrivalAddress;

    @SerializedName("crew_type_id")
    private int crewTypeId;

    @SerializedName("cost")
    private double cost;

    @SerializedName("distance")
    private double distance;

    @SerializedName("duration")
    private int duration;

    /** "cash", "card" or "bonuses". */
    @SerializedName("payment")
    private String payment;

    @SerializedName("details")
    private HistoryItemDetails details;

    @SerializedName("crew")
    private Crew assignedCrew;

    @SerializedName("track")
    private ArrayList<OrderItem> orderTrack;

    /**
     * Transient, so Gson neither reads nor writes it; it is set only through setDriverLocation and
     * is kept only in memory.
     */
    private transient OrderItem driverLocation;

    /**
     * What the order's detail screen shows beside the list's data.
     */
    public static class HistoryItemDetails {
        @SerializedName("cancel_reason")
        private String cancelReason;

        @SerializedName("crew_type_id")
        private int crewTypeId;

        @SerializedName("crew_type_name")
        private String crewTypeName;

        @SerializedName("comment")
        private String comment;

        @SerializedName("other_phone")
        private String otherPhone;

        /** The requirements chosen, as text. */
        @SerializedName("requirements_list")
        private List<String> requirementsList;

        @SerializedName("requirement_values")
        private List<RequirementValue> requirementValues;

        @SerializedName("tips_requirement")
        private Requirement tipsRequirement;

        @SerializedName("feedback")
        private Feedback feedback;

        public String getCancelReason() {
            return cancelReason;
        }

        public int getCrewTypeId() {
            return crewTypeId;
        }

        public String getCrewTypeName() {
            return crewTypeName;
        }

        public String getComment() {
            return comment;
        }

        public String getOtherPhone() {
            return otherPhone;
        }
    }

    public long getOrderId() {
        return orderId;
    }

    /**
     * Any state other than these two makes both isFinished and isAborted false. A null state gives
     * false rather than an exception, because equals is called on the constant.
     */
    public boolean isFinished() {
        return "finished".equals(state);
    }

    public boolean isAborted() {
        return "aborted".equals(state);
    }

    /**
     * A missing client type counts as a normal order, so an answer without the field lands here.
     * An unknown value belongs to none of the three kinds.
     */
    public boolean isNormalOrder() {
        return clientType == null || "normal".equals(clientType);
    }

    public boolean isFamilyOwnerOrder() {
        return "family_owner".equals(clientType);
    }

    public boolean isFamilyMemberOrder() {
        return "family_member".equals(clientType);
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFinishTimeIso() {
        return finishTime;
    }

    public HistoryAddress getDepartureAddress() {
        return departureAddress;
    }

    /**
     * Returns a new empty list when the server sent no stops, so callers need no null check;
     * adding to that list does not change this item.
     */
    public List<HistoryAddress> getStops() {
        return stops != null ? stops : new ArrayList<>();
    }

    public HistoryAddress getArrivalAddress() {
        return arrivalAddress;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    /**
     * The order's tariff; one that the city no longer offers is a HistoryCrewType.
     */
    public CrewType getCrewGroup() {
        // The manager is asked at each call, so the result follows the tariffs it holds now. A new
        // HistoryCrewType is returned when the id is unknown, so this never returns null.
        CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId);
        return crewType != null ? crewType : new HistoryCrewType();
    }

    public double getCost() {
        return cost;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * The ride's minutes.
     */
    public int getDuration() {
        return duration;
    }

    public String getPayment() {
        return payment;
    }

    /**
     * Details may be missing from the list's answer; while they are null, the getters that read
     * them return null.
     */
    public boolean isDetailsLoaded() {
        return details != null;
    }

    public HistoryItemDetails getHistoryItemDetails() {
        return details;
    }

    /**
     * Replaces any details, including those read with the list; passing null makes isDetailsLoaded
     * false again.
     */
    public void setHistoryItemDetails(HistoryItemDetails details) {
        this.details = details;
    }

    public Feedback getFeedback() {
        return details != null ? details.feedback : null;
    }

    public List<String> getRequirementsList() {
        return details != null ? details.requirementsList : null;
    }

    public List<RequirementValue> getRequirements() {
        return details != null ? details.requirementValues : null;
    }

    public Requirement getTipsRequirement() {
        return details != null ? details.tipsRequirement : null;
    }

    public Crew getAssignedCrew() {
        return assignedCrew;
    }

    public void setAssignedCrew(Crew assignedCrew) {
        this.assignedCrew = assignedCrew;
    }

    public ArrayList<OrderItem> getOrderTrack() {
        return orderTrack;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show here
     * too.
     */
    public void setOrderTrack(ArrayList<OrderItem> orderTrack) {
        this.orderTrack = orderTrack;
    }

    /**
     * Where the driver was when the chat sent the location last opened; null before.
     */
    public OrderItem getDriverLocation() {
        return driverLocation;
    }

    public void setDriverLocation(OrderItem driverLocation) {
        this.driverLocation = driverLocation;
    }

    /**
     * The order's value of the requirement; null when the order gave it none.
     */
    public static RequirementValue getTheSameRequirementForState(List<RequirementValue> values, Requirement requirement) {
        // Scans the values in order and returns the first whose requirement id matches the given
        // requirement's. With duplicates the earlier one wins. Both arguments must be non-null,
        // since the loop and the id lookup dereference them.
        for (RequirementValue value : values) {
            if (value.getRequirementId() == requirement.getRequirementId()) {
                return value;
            }
        }
        return null;
    }
}
