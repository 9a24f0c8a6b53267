package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * The company's special transport terms.
 */
public class SpecTransportConfig {
    /**
     * How long special transport works for an order when no end is given.
     */
    @SerializedName("duration_hours")
    private int durationHours;

    public int getDurationHours() {
        return durationHours;
    }
}
