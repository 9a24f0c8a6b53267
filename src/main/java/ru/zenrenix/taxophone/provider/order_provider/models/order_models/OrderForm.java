package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import address.AddressInfo;
import crewtypes.CrewTypeManager;
import lf.CrewRepository;
import models.OrderModel;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;

/**
 * The draft order that the main screen's form edits. Its addresses: the pickup, then the
 * destinations, the last of which is the arrival and the others stops. Destinations are indexed
 * from 0; the selected index is the one being edited (-1: the arrival). Then the tariff and its
 * options, time, flight number, comment and the phone of another passenger.
 */
public class OrderForm {
    private AddressInfo m_departure;
    private final List<AddressInfo> m_destinations = new ArrayList<>();
    private int m_selectedIndex = -1;
    private CrewType m_crewType;
    private Boolean m_immediate = true;
    private Date m_orderTime;
    private OrderModel m_orderModel;
    private String m_flightNumber;
    private String m_comment;
    private String m_otherPhone;
    private String m_otherPhoneSuffix;
    private boolean m_crewTypeChanged;
    private Date m_crewTypeChangeDate;
    private crew.Crew m_crew;
    private ClientInfo m_client;
    private Runnable m_listener;
    private transient boolean m_editMode;
    private transient boolean m_autoSearch;
    private SpecialTransport m_selectedOption;

    public OrderForm() {
    }

    /**
     * A copy to edit: its own list of addresses, the rest shared.
     */
    protected OrderForm(OrderForm other) {
        setStops(other.getStops());
        m_selectedIndex = other.m_selectedIndex;
        m_crewType = other.m_crewType;
        m_immediate = other.m_immediate;
        m_orderTime = other.m_orderTime;
        m_orderModel = other.m_orderModel;
        m_flightNumber = other.m_flightNumber;
        m_comment = other.m_comment;
        m_otherPhone = other.m_otherPhone;
        m_otherPhoneSuffix = other.m_otherPhoneSuffix;
        m_crewTypeChanged = other.m_crewTypeChanged;
        m_crewTypeChangeDate = other.m_crewTypeChangeDate;
        m_crew = other.m_crew;
        m_client = other.m_client;
        m_selectedOption = other.m_selectedOption;
    }

    /**
     * All the addresses: the pickup first.
     */
    public List<AddressInfo> getStops() {
        List<AddressInfo> stops = new ArrayList<>();
        stops.add(m_departure);
        stops.addAll(m_destinations);
        return stops;
    }

    public void setStops(List<AddressInfo> stops) {
        List<AddressInfo> copy = new ArrayList<>(stops);
        m_departure = copy.isEmpty() ? null : copy.remove(0);
        m_destinations.clear();
        m_destinations.addAll(copy);
    }

    public AddressInfo getDeparture() {
        return m_departure;
    }

    public void setDeparture(AddressInfo departure) {
        m_departure = departure;
    }

    public AddressInfo getArrival() {
        return m_destinations.isEmpty() ? null : m_destinations.get(m_destinations.size() - 1);
    }

    /**
     * Sets the last destination; null removes it.
     */
    public void setArrival(AddressInfo arrival) {
        if (!m_destinations.isEmpty()) {
            m_destinations.remove(m_destinations.size() - 1);
        }
        if (arrival != null) {
            m_destinations.add(arrival);
        }
    }

    public List<AddressInfo> getAddresses() {
        return m_destinations;
    }

    public AddressInfo getStopAt(int index) {
        return index >= 0 && index < m_destinations.size() ? m_destinations.get(index) : null;
    }

    /**
     * Sets the destination at the index; the index just past the last adds one, -1 is the arrival.
     */
    public void setStopAt(AddressInfo address, int index) {
        if (index == -1) {
            setArrival(address);
        } else if (index == m_destinations.size()) {
            m_destinations.add(address);
        } else if (index >= 0 && index < m_destinations.size()) {
            m_destinations.set(index, address);
        }
    }

    public void addAddress(AddressInfo address) {
        m_destinations.add(address);
    }

    public void removeAddress(int index) {
        if (index >= 0 && index < m_destinations.size()) {
            m_destinations.remove(index);
        }
    }

    public int getStopCount() {
        return m_destinations.size();
    }

    /**
     * True with more than one stop before the arrival: they are edited in the track list.
     */
    public boolean isEditMode() {
        return m_destinations.size() > 2;
    }

    public int getSelectedIndex() {
        return m_selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        m_selectedIndex = selectedIndex;
    }

    public void clearSelection() {
        m_selectedIndex = -1;
    }

    /**
     * Puts the address being picked at the selected index; null drops a stop added and left
     * without its address.
     */
    public void setPendingAddress(AddressInfo address) {
        if (address != null) {
            setStopAt(address, m_selectedIndex < 0 ? Math.max(m_destinations.size() - 1, 0) : m_selectedIndex);
        } else {
            m_destinations.removeIf(stop -> stop == null || stop.isEmpty());
        }
    }

    /**
     * True for the form of an order already made, being edited.
     */
    public boolean isActive() {
        return false;
    }

    /**
     * Fills the form from a past order: its addresses and its tariff.
     */
    public void applyTemplate(Order template) {
        setStops(template.getAddresses());
        m_crewType = CrewTypeManager.getInstance().getCrewType(template.getCrewTypeId());
    }

    /**
     * The special transport chosen for the order; null for none.
     */
    public void setSelectedOption(SpecialTransport option) {
        m_selectedOption = option;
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
    public boolean isPreOrder() {
        return !isImmediate();
    }

    /**
     * The order is free: its tariff's rides cost nothing (paid by bonuses).
     */
    public boolean isFree() {
        return m_crewType != null && m_crewType.isFree();
    }

    public Boolean isImmediate() {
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

    public String getTariffName() {
        return m_crewType != null ? m_crewType.getName() : null;
    }

    /**
     * The time the order is for: the order time of a pre-order, else null (now).
     */
    public Date getDate() {
        return isPreOrder() ? m_orderTime : null;
    }

    /**
     * The crew that the user asked for, such as a favourite driver.
     */
    public crew.Crew getFavourite() {
        return m_crew;
    }

    public void setCrew(crew.Crew crew) {
        m_crew = crew;
    }

    /**
     * The client account that pays: the user's own (null), a business or a family account.
     */
    public ClientInfo getClient() {
        return m_client;
    }

    public void setClient(ClientInfo client) {
        m_client = client;
    }

    public String getClientName() {
        return m_client != null ? m_client.getName() : null;
    }

    /**
     * The city's time zone, by its offset.
     */
    public java.util.TimeZone getTimeZone() {
        return formatting.DateFormatter.timeZoneOf(getTimeZoneOffset());
    }

    /**
     * Told when the form is sent as an order; null detaches it.
     */
    public void setListener(Runnable listener) {
        m_listener = listener;
    }

    public Runnable getListener() {
        return m_listener;
    }

    /** The live order's copy is being edited. */
    public void setEditMode(boolean editMode) {
        m_editMode = editMode;
    }

    /** The server finds the crew itself. */
    public void setAutoSearch(boolean autoSearch) {
        m_autoSearch = autoSearch;
    }

    public boolean isAutoSearch() {
        return m_autoSearch;
    }

    /** "new" for an order now, "pre_order" for one at a time set. */
    public String getOrderType() {
        return isPreOrder() ? "pre_order" : "new";
    }

    /** The user may choose the crew of the order. */
    public boolean isCrewSelectionAvailable() {
        return !isPreOrder() && settings.AppSettings.getInstance().isCrewSelectionEnabled();
    }
}
