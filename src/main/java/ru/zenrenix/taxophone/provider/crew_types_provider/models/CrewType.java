package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A tariff: the kind of crew that an order asks for.
 */
public class CrewType {
    @SerializedName("id")
    private Integer id;

    @SerializedName("allowed")
    private boolean allowed = true;

    @SerializedName("apartment")
    private boolean apartment;

    @SerializedName("delivery")
    private boolean delivery;

    @SerializedName("cargo")
    private boolean cargo;

    public Integer getId() {
        return id;
    }

    public boolean isAllowed() {
        return allowed;
    }

    /**
     * A tariff that brings to the door of an apartment.
     */
    public boolean isApartment() {
        return apartment;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public boolean isCargo() {
        return cargo;
    }
}
