package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.ArrayList;
import java.util.List;

import address.AddressInfo;

/**
 * The addresses of an order: the pickup, then the destinations, the last of which is the
 * arrival and the others stops. Destinations are indexed from 0; the selected index is the one
 * being edited (-1: the arrival).
 */
public class OrderForm {
    private AddressInfo m_departure;
    private final List<AddressInfo> m_destinations = new ArrayList<>();
    private int m_selectedIndex = -1;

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
     * Sets the destination at the index; the index just past the last adds one.
     */
    public void setStopAt(AddressInfo address, int index) {
        if (index == m_destinations.size()) {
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
}
