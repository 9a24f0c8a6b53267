package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A vehicle of special transport that the company offers, such as a tow truck.
 */
public class SpecialTransport {
    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    /** The user has chosen it for their works. */
    @SerializedName("selected")
    private boolean selected;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }
}
