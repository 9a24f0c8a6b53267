package ordermap;

/**
 * A marker of the ride screen's map that was tapped: a crew by its id, or a road event (ROAD_EVENT_ID).
 */
public class MarkerInfo {
    public static final int ROAD_EVENT_ID = -105;

    private final Integer m_id;
    private final long m_itemId;

    public MarkerInfo(Integer id, long itemId) {
        m_id = id;
        m_itemId = itemId;
    }

    public Integer getId() {
        return m_id;
    }

    /** The road event's own id, for a road event's marker. */
    public long getItemId() {
        return m_itemId;
    }
}
