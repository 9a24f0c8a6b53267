package pf;

import xh.OrderItem;

/**
 * A road event that a user told of at a point of the map.
 */
public class RoadEventItem {
    private final long m_id;
    private final OrderItem m_point;

    public RoadEventItem(long id, OrderItem point) {
        m_id = id;
        m_point = point;
    }

    public long getId() {
        return m_id;
    }

    public OrderItem getPoint() {
        return m_point;
    }
}
