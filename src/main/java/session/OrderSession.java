package session;

import nf.MapState;
import roadevents.RoadEventsProvider;

/**
 * What the ride screen keeps about the order it follows; stopping it when the order ends drops
 * the order's markers and road events.
 */
public class OrderSession {

    public static OrderSession getInstance() {
        return SessionCache.getInstance().get(OrderSession.class, OrderSession::new);
    }

    public void stop() {
        MapState.getInstance().setOrdersLoaded(false);
        RoadEventsProvider.getInstance().getRoadEvents().clear();
    }
}
