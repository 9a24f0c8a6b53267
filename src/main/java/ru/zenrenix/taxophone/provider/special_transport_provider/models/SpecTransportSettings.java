package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * How the user may change the special transport of an order.
 */
public class SpecTransportSettings {
    @SerializedName("editable")
    private boolean editable;

    public boolean isEditable() {
        return editable;
    }
}
