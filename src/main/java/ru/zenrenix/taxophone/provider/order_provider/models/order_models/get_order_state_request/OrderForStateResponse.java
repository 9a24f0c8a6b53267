package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import address.AddressInfo;
import cost.OrderCostInfo;
import crew.Crew;
import crew.CrewTrack;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import xh.OrderItem;

/**
 * An order's state as the server gives it: its crew, and its track once loaded; for a live order
 * also its route's ends, time, cost, the company it was made with and the whole order.
 */
public class OrderForStateResponse {
    @SerializedName("order_id")
    private long orderId;

    @SerializedName("state")
    private String status;

    @SerializedName("source_address")
    private AddressInfo sourceAddress;

    @SerializedName("destination_address")
    private AddressInfo destinationAddress;

    /** The order's time, the server's clock. */
    @SerializedName("date")
    private String dateString;

    @SerializedName("cost_info")
    private OrderCostInfo costInfo;

    /** False for an order that the user should not see, such as one made by a dispatcher. */
    @SerializedName("visible")
    private boolean visible = true;

    @SerializedName("vtm_key")
    private String vtmKey;

    @SerializedName("auto_payment")
    private AutoPaymentForState autoPayment;

    @SerializedName("order")
    private Order order;

    @SerializedName("crew_id")
    private long crewId;

    @SerializedName("crew_info")
    private Crew crewInfo;

    @SerializedName("track")
    private ArrayList<OrderItem> track;

    /** What was paid for the order in all, by bonuses, and in tips. */
    @SerializedName("paid_amount")
    private double paidAmount;

    @SerializedName("bonus_amount")
    private double bonusAmount;

    @SerializedName("tips_amount")
    private double tipsAmount;

    public long getOrderId() {
        return orderId;
    }

    /**
     * 0 while no crew took the order.
     */
    public long getCrewId() {
        return crewId;
    }

    public Crew getCrewInfo() {
        return crewInfo;
    }

    public ArrayList<OrderItem> getTrack() {
        return track;
    }

    public void setTrack(ArrayList<OrderItem> track) {
        this.track = track;
    }

    public String getStatus() {
        return status;
    }

    public AddressInfo getSourceAddress() {
        return sourceAddress;
    }

    public AddressInfo getDestinationAddress() {
        return destinationAddress;
    }

    public String getDateString() {
        return dateString;
    }

    public OrderCostInfo getCostInfo() {
        return costInfo;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The key of the company that the order was made with; empty when the server gave none.
     */
    public String getVtmKey() {
        return vtmKey;
    }

    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    public AutoPaymentForState getAutoPayment() {
        return autoPayment;
    }

    /**
     * The live order as a whole, with its crew's track since the time asked from.
     */
    public Order getOrder() {
        return order;
    }

    public CrewTrack getCrewTrack() {
        return order != null ? order.getTrack() : null;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public double getBonusAmount() {
        return bonusAmount;
    }

    public double getTipsAmount() {
        return tipsAmount;
    }
}
