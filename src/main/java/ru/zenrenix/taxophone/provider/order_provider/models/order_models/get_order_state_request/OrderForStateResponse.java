package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import crew.Crew;
import xh.OrderItem;

/**
 * An order's state as the server gives it: its crew, and its track once loaded.
 */
public class OrderForStateResponse {
    @SerializedName("order_id")
    private long orderId;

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
