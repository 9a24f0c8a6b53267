package oe;

import com.google.gson.annotations.SerializedName;

/**
 * The value that an order gave one of its tariff's requirements.
 */
public class RequirementValue {
    @SerializedName("id")
    private long requirementId;

    @SerializedName("value")
    private Double value;

    public long getRequirementId() {
        return requirementId;
    }

    public Double getValue() {
        return value;
    }
}
