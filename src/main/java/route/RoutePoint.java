/*
 * Copies an address's coordinates and title into a route point that can report whether both
 * coordinates are known and can compare itself with another point by value.
 */
package route;

import address.AddressInfo;

/**
 * A point of an order's route: its address's coordinates and title.
 */
public class RoutePoint {
    /**
     * The coordinates are boxed so that a missing one stays null; the getters unbox them, so call
     * the getters only after isValid returns true.
     */
    private final Double m_latitude;
    private final Double m_longitude;
    private final String m_title;

    public RoutePoint(AddressInfo address) {
        m_latitude = address.getLatitude();
        m_longitude = address.getLongitude();
        m_title = address.getTitle();
    }

    /**
     * True with both coordinates known.
     */
    public boolean isValid() {
        return m_latitude != null && m_longitude != null;
    }

    public double getLatitude() {
        return m_latitude;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public boolean isSameAs(RoutePoint other) {
        return java.util.Objects.equals(m_latitude, other.m_latitude)
                && java.util.Objects.equals(m_longitude, other.m_longitude)
                && java.util.Objects.equals(m_title, other.m_title);
    }
}
