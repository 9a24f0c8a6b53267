package oe;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The value that an order gave one of its tariff's requirements.
 */
public class RequirementValue {
    @SerializedName("id")
    private long requirementId;

    @SerializedName("value")
    private Double value;

    /** The value of a text requirement. */
    @SerializedName("text")
    private String text;

    public long getRequirementId() {
        return requirementId;
    }

    public Double getValue() {
        return value;
    }

    public Double getNumberValue() {
        return value;
    }

    /**
     * A yes-or-no requirement's value: any value but 0 is yes.
     */
    public Boolean getBooleanValue() {
        return value != null && value != 0;
    }

    public String getStringValue() {
        return text;
    }

    /**
     * The requirement among those that this is the value of; null when none is.
     */
    public Requirement findRequirement(List<Requirement> requirements) {
        for (Requirement requirement : requirements) {
            if (requirement.getRequirementId() == requirementId) {
                return requirement;
            }
        }
        return null;
    }
}
