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
}
