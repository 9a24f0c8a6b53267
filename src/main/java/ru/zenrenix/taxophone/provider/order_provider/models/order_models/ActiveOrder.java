package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import address.AddressInfo;
import crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderAttributesHelper;
import oe.RequirementValue;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import utils.DateUtils;

/**
 * An order that the server has: its id, state and tariff, with its addresses, time, flight number
 * and option values, which the user may still edit.
 */
public class ActiveOrder extends OrderForm implements OrderItem {
    /**
     * The parts of a live order that the user edits.
     */
    public enum Section {
        ADDRESSES,
        /** Any part: the addresses, the options or the price. */
        ALL
    }

    @Override
    public boolean isActive() {
        return true;
    }

    public enum State {
        @SerializedName("new") NEW,
        @SerializedName("accepted") ACCEPTED
    }

    @SerializedName("state")
    private State state = State.NEW;

    @SerializedName("crew_type_id")
    private Integer crewTypeId;

    @SerializedName("order_time_text")
    private String orderTimeText;

    @SerializedName("attribute_values")
    private JsonObject attributeValues;

    @SerializedName("requirement_values")
    private List<RequirementValue> selectedRequirements = new ArrayList<>();

    public ActiveOrder() {
    }

    /**
     * The draft of a live order: its addresses, tariff, a pre-order's time, comment, the other
     * passenger's phone, the flight number and its requirements' values; editable while it waits
     * for a driver.
     */
    public ActiveOrder(Order order) {
        setStops(order.getAddresses());
        crewTypeId = order.getCrewTypeId();
        setCrewType(CrewTypeManager.getInstance().getCrewType(order.getCrewTypeId()));
        setComment(order.getComment());
        setOtherPhone(order.getOtherPhone(), order.getOtherPhoneName());
        setFlightNumber(order.getFlightNumber());
        setImmediate(!order.isPreOrder());
        setOrderTime(order.isPreOrder() ? DateUtils.parseIso(order.getOrderTime()).getTime() : null);
        state = "new".equals(order.getStatus()) ? State.NEW : State.ACCEPTED;
        selectedRequirements = order.getRequirements();
        // Its tariff's requirements hold the values that the order gave them
        for (RequirementValue value : selectedRequirements) {
            Requirement requirement = value.findRequirement(getRequirements());
            Object given = requirement != null ? valueOf(requirement, value) : null;
            if (given != null) {
                requirement.getValue().setCurrentValue(given);
            }
        }
    }

    /** The value that the order gave the requirement, a text or a number; null for none. */
    private static Object valueOf(Requirement requirement, RequirementValue value) {
        if (value.getStringValue() != null || value.getValue() == null) {
            return value.getStringValue();
        }
        return requirement.getValue().isLogicalValue() ? (Object) value.getBooleanValue() : value.getValue();
    }

    /**
     * Its tariff, a time set, its comment, the other passenger's phone, the flight number or one of
     * its tariff's requirements hold another value than the order gives it.
     */
    public boolean hasOtherValues(Order order) {
        if (getCrewType() != null && !Integer.valueOf(order.getCrewTypeId()).equals(getCrewType().getId()) || orderTimeText != null
                || !TextUtils.equals(getComment(), order.getComment()) || !TextUtils.equals(getOtherPhone(), order.getOtherPhone())
                || !TextUtils.equals(getFlightNumber(), order.getFlightNumber())) {
            return true;
        }
        for (RequirementValue value : order.getRequirements()) {
            Requirement requirement = value.findRequirement(getRequirements());
            Object given = requirement != null ? valueOf(requirement, value) : null;
            if (given != null && !new Gson().toJsonTree(given).equals(new Gson().toJsonTree(requirement.getValue().getCurrentValue()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A copy of the draft for an editor, which the draft takes back when the edit is done.
     */
    public ActiveOrder(ActiveOrder other) {
        super(other);
        state = other.state;
        crewTypeId = other.crewTypeId;
        orderTimeText = other.orderTimeText;
        attributeValues = other.attributeValues;
        selectedRequirements = new ArrayList<>(other.selectedRequirements);
    }

    /**
     * The address that the address picker edits: the destination at the selected index, else the
     * pickup.
     */
    public AddressInfo getAddressInfo() {
        return getSelectedIndex() >= 0 ? getStopAt(getSelectedIndex()) : getDeparture();
    }

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    public State getState() {
        return state;
    }

    /** A created order's time as its city's clock shows it, once set in the editor. */
    public String getOrderTimeText() {
        return orderTimeText;
    }

    public void setOrderTimeText(String orderTimeText) {
        this.orderTimeText = orderTimeText;
    }

    /** The values of its options: as given, else as its tariff's requirements hold them. */
    public JsonObject getAttributeValues() {
        return attributeValues != null ? attributeValues : OrderAttributesHelper.getAttributes(getRequirements());
    }

    /**
     * The values that the order gave its tariff's requirements.
     */
    public List<RequirementValue> getSelectedRequirements() {
        return selectedRequirements;
    }

    /** The order changed as asked. */
    public static final int STATUS_UPDATED = 0;
    /** The changed order has a new price that the user has to accept first. */
    public static final int STATUS_CONFIRMATION_REQUIRED = 1;

    /**
     * The server's answer to an order's update: its status, and what changed for the user to accept.
     */
    public static class UpdateResult {
        @SerializedName("status")
        public int code;

        @SerializedName("details")
        public String details;
    }

    @Override
    public Type getType() {
        return Type.UNCREATED;
    }

    /** The draft has no id yet. */
    @Override
    public long getId() {
        return 0;
    }
}
