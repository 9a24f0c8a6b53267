package ru.zenrenix.taxophone.provider.requirements_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.R;

/**
 * An option that a tariff offers (a requirement to the crew), with the kind of value it takes and
 * the value chosen for the draft order. Equal by id.
 */
public class Requirement {
    @SerializedName("id")
    private long requirementId;

    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private Value value;

    /** The option that hurries the crew (a raise of the cost), not a wish about the car. */
    @SerializedName("acceleration")
    private boolean acceleration;

    private transient boolean selectedFeedback;

    public Requirement() {
    }

    /**
     * A copy that keeps the other's value (its type, limits and the value chosen).
     */
    public Requirement(Requirement other) {
        requirementId = other.requirementId;
        name = other.name;
        value = other.value;
        acceleration = other.acceleration;
    }

    /**
     * The stars of a ride's feedback.
     */
    public enum Rating {
        NONE, ONE, TWO, THREE, FOUR, FIVE;

        public static Rating fromInteger(int stars) {
            return values()[Math.max(0, Math.min(stars, 5))];
        }
    }

    /**
     * The kinds of value; the order is the list's view types.
     */
    public enum ValueType {
        @SerializedName("bool") BOOL,
        @SerializedName("num") NUM,
        @SerializedName("num_list") NUM_LIST,
        @SerializedName("str") STR,
        @SerializedName("enum") ENUM,
        @SerializedName("date") DATE,
        @SerializedName("date_time") DATE_TIME
    }

    /**
     * A requirement's value: its type and limits, its default, and the value chosen, which stays
     * unset until the user changes it. Dates are milliseconds.
     */
    public static class Value {
        @SerializedName("type")
        private ValueType valueType;

        @SerializedName("decimal")
        private boolean decimalValue;

        @SerializedName("min")
        private double minValue;

        @SerializedName("max")
        private double maxValue;

        @SerializedName("increment")
        private double increment = 1;

        @SerializedName("frac_len")
        private int fracLen;

        @SerializedName("str_max_len")
        private int strMaxLen = 255;

        @SerializedName("use_seconds")
        private boolean useSeconds;

        /**
         * The choices of a list or enum value.
         */
        @SerializedName("items")
        private List<String> items;

        @SerializedName("default")
        private Object defaultValue;

        /**
         * The stars of a ride's feedback that offer a yes-or-no requirement as an answer.
         */
        @SerializedName("ratings")
        private List<Integer> ratings;

        private transient Object currentValue;

        public ValueType getValueType() {
            return valueType;
        }

        public boolean isLogicalValue() {
            return valueType == ValueType.BOOL;
        }

        public boolean isDecimalValue() {
            return decimalValue;
        }

        public double getTypeNumMinValue() {
            return minValue;
        }

        public double getTypeNumMaxValue() {
            return maxValue;
        }

        public double getTypeNumIncrement() {
            return increment;
        }

        public int getTypeNumFracLen() {
            return fracLen;
        }

        public boolean negativeValuesAllowed() {
            return minValue < 0;
        }

        public int getTypeStrMaxLen() {
            return strMaxLen;
        }

        public boolean isUseSecondsForDateTime() {
            return useSeconds;
        }

        public List<String> getItems() {
            return items;
        }

        public Object getCurrentValue() {
            return currentValue != null ? currentValue : defaultValue;
        }

        public void setCurrentValue(Object value) {
            currentValue = value;
        }

        public boolean isValueChanged() {
            return currentValue != null;
        }

        public boolean getBooleanValue() {
            return Boolean.TRUE.equals(getCurrentValue());
        }

        public long getNumberValue() {
            return getCurrentValue() instanceof Number ? ((Number) getCurrentValue()).longValue() : 0;
        }

        public double getDecimalValue() {
            return getCurrentValue() instanceof Number ? ((Number) getCurrentValue()).doubleValue() : 0;
        }

        public String getStringValue() {
            return getCurrentValue() != null ? String.valueOf(getCurrentValue()) : null;
        }
    }

    public long getRequirementId() {
        return requirementId;
    }

    public void setRequirementId(long requirementId) {
        this.requirementId = requirementId;
    }

    public String getName() {
        return name;
    }

    public Value getValue() {
        return value;
    }

    public boolean isAcceleration() {
        return acceleration;
    }

    /**
     * True when a ride's feedback of those stars offers the requirement as an answer.
     */
    public boolean isUseAttrForRating(Rating rating) {
        return value != null && value.ratings != null && value.ratings.contains(rating.ordinal());
    }

    /**
     * The icon of the requirement as an answer: a good one for the high stars, a bad one else.
     */
    public static int getImageForFeedback(Requirement requirement) {
        return requirement.isUseAttrForRating(Rating.FIVE) ? R.drawable.ic_good_salon : R.drawable.ic_bad_salon;
    }

    public boolean isSelectedFeedback() {
        return selectedFeedback;
    }

    public void setSelectedFeedback(boolean selectedFeedback) {
        this.selectedFeedback = selectedFeedback;
    }

    /**
     * False for the list's link rows (comment, other phone), which take no value.
     */
    public boolean isRequirement() {
        return value != null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Requirement && ((Requirement) obj).requirementId == requirementId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(requirementId);
    }
}
