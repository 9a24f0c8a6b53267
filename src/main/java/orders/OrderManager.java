package orders;

import java.util.ArrayList;
import java.util.List;

import session.SessionCache;

/**
 * The user's orders: the live ones, and the one that the main screen shows.
 */
public class OrderManager {
    private final List<Object> m_orderNodes = new ArrayList<>();
    private Object m_currentOrder;

    public static OrderManager getInstance() {
        return SessionCache.getInstance().get(OrderManager.class, OrderManager::new);
    }

    /**
     * How many live orders the user has.
     */
    public int getOrderNodeCount() {
        return m_orderNodes.size();
    }

    /**
     * True while the main screen shows the draft, no live order.
     */
    public boolean isOrderEditable() {
        return m_currentOrder == null;
    }
}
