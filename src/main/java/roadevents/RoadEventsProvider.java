package roadevents;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import pf.RoadEventItem;
import session.SessionCache;
import xh.OrderItem;

/**
 * The road events that the user told of on the ride screen's map, when the config allows them.
 */
public class RoadEventsProvider {
    private final List<RoadEventItem> m_events = new ArrayList<>();

    public static RoadEventsProvider getInstance() {
        return SessionCache.getInstance().get(RoadEventsProvider.class, RoadEventsProvider::new);
    }

    public boolean isEnabled() {
        return AppConfig.getInstance().flag("road_events");
    }

    public List<RoadEventItem> getRoadEvents() {
        return m_events;
    }

    public void createEvent(OrderItem point) {
        m_events.add(new RoadEventItem(m_events.size() + 1, point));
    }
}
