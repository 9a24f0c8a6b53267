package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.Date;
import java.util.List;

import address.AddressInfo;
import lf.CrewRepository;
import models.OrderModel;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The draft order that the main screen's form edits: destination, tariff and its options, time,
 * flight number, comment and the phone of another passenger.
 */
public class OrderForm {
    private AddressInfo m_arrival;
    private CrewType m_crewType;
    private boolean m_immediate = true;
    private Date m_orderTime;
    private OrderModel m_orderModel;
    private String m_flightNumber;
    private String m_comment;
    private String m_otherPhone;
    private String m_otherPhoneSuffix;
    private boolean m_crewTypeChanged;
    private Date m_crewTypeChangeDate;

    /**
     * The destination.
     */
    public AddressInfo getAddress() {
        return m_arrival;
    }

    public void setArrival(AddressInfo arrival) {
        m_arrival = arrival;
    }

    public CrewType getCrewType() {
        return m_crewType;
    }

    public void setCrewType(CrewType crewType) {
        m_crewType = crewType;
    }

    /**
     * The options of the tariff, with the values chosen for this order.
     */
    public List<Requirement> getRequirements() {
        return CrewRepository.getInstance().getRequirements(m_crewType);
    }

    /**
     * True for an order now, false for a pre-order at the order time.
     */
    public boolean isImmediate() {
        return m_immediate;
    }

    public void setImmediate(boolean immediate) {
        m_immediate = immediate;
    }

    public Date getOrderTime() {
        return m_orderTime;
    }

    public void setOrderTime(Date orderTime) {
        m_orderTime = orderTime;
    }

    public OrderModel getOrderModel() {
        return m_orderModel;
    }

    public void setOrderModel(OrderModel orderModel) {
        m_orderModel = orderModel;
    }

    /**
     * Minutes ahead of UTC in the order's city; 0 until its time model is known.
     */
    public int getTimeZoneOffset() {
        return m_orderModel != null ? m_orderModel.getUtcOffset() : 0;
    }

    public String getFlightNumber() {
        return m_flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        m_flightNumber = flightNumber;
    }

    public String getComment() {
        return m_comment;
    }

    public void setComment(String comment) {
        m_comment = comment;
    }

    public String getOtherPhone() {
        return m_otherPhone;
    }

    /**
     * The phone of another passenger, with a note that follows it such as a name.
     */
    public void setOtherPhone(String phone, String suffix) {
        m_otherPhone = phone;
        m_otherPhoneSuffix = suffix;
    }

    public String getOtherPhoneSuffix() {
        return m_otherPhoneSuffix;
    }

    public void setCrewTypeChanged(boolean crewTypeChanged) {
        m_crewTypeChanged = crewTypeChanged;
    }

    public void setCrewTypeChangeDate(Date crewTypeChangeDate) {
        m_crewTypeChangeDate = crewTypeChangeDate;
    }

    /**
     * Drops the order's details: flight number, comment and the other passenger's phone.
     */
    public void clear() {
        m_flightNumber = null;
        m_comment = null;
        setOtherPhone(null, null);
    }
}
