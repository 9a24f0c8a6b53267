package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.List;
import java.util.ArrayList;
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

    @SerializedName("allowed")
    private boolean allowed;

    @SerializedName("transports")
    private List<SpecialTransport> transports;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Any transport may be asked for, not just those listed.
     */
    public boolean isAllowed() {
        return allowed;
    }

    public List<SpecialTransport> getTransportList() {
        return transports != null ? transports : new ArrayList<>();
    }
}
