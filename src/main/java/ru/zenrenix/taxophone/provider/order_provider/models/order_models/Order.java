package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.annotations.SerializedName;

/**
 * A live order, as the server gives it.
 */
public class Order {
    @SerializedName("flight_number")
    private String flightNumber;

    @SerializedName("flight_number_required")
    private boolean flightNumberRequired;

    @SerializedName("cancelable")
    private boolean cancelable;

    public String getFlightNumber() {
        return flightNumber;
    }

    public boolean isFlightNumberRequired() {
        return flightNumberRequired;
    }

    public boolean isCancelable() {
        return cancelable;
    }
}
