/*
 * Holds whether the ride screen's map has loaded its orders, set and read on the instance that
 * getInstance gives.
 */
package nf;

import session.SessionCache;

/**
 * What the ride screen's map has loaded.
 */
public class MapState {
    /**
     * Starts false.
     */
    private boolean m_ordersLoaded;

    public static MapState getInstance() {
        return SessionCache.getInstance().get(MapState.class, MapState::new);
    }

    public void setOrdersLoaded(boolean loaded) {
        m_ordersLoaded = loaded;
    }

    public boolean isOrdersLoaded() {
        return m_ordersLoaded;
    }
}
