package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * An order that the server has: its id, state and tariff, with its addresses, time, flight number
 * and option values, which the user may still edit.
 */
public class ActiveOrder extends OrderForm {
    public enum State {
        @SerializedName("new") NEW,
        @SerializedName("accepted") ACCEPTED
    }

    @SerializedName("state")
    private State state = State.NEW;

    @SerializedName("crew_type_id")
    private Integer crewTypeId;

    @SerializedName("order_time_text")
    private String orderTimeText;

    @SerializedName("attribute_values")
    private JsonObject attributeValues;

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    public State getState() {
        return state;
    }

    public void setOrderTimeText(String orderTimeText) {
        this.orderTimeText = orderTimeText;
    }

    public JsonObject getAttributeValues() {
        return attributeValues;
    }
}
