package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import models.OrderModel;

/**
 * A created order that the user edits: its time, flight number and option values.
 */
public class ActiveOrder {
    @SerializedName("immediate")
    private Boolean immediate;

    @SerializedName("order_time")
    private Date orderTime;

    @SerializedName("order_time_text")
    private String orderTimeText;

    @SerializedName("flight_number")
    private String flightNumber;

    @SerializedName("attribute_values")
    private JsonObject attributeValues;

    private transient OrderModel orderModel;

    public Boolean isImmediate() {
        return immediate;
    }

    public Date getOrderTime() {
        return orderTime;
    }

    public void setOrderTimeText(String orderTimeText) {
        this.orderTimeText = orderTimeText;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public OrderModel getOrderModel() {
        return orderModel;
    }

    public JsonObject getAttributeValues() {
        return attributeValues;
    }
}
