package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.annotations.SerializedName;

/**
 * An order that the server has: its id, state and tariff, with its addresses, which the user
 * may still edit.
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

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    public State getState() {
        return state;
    }
}
