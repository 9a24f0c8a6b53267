package ic;

import io.reactivex.disposables.CompositeDisposable;
import session.SessionCache;

/**
 * What runs for the live order while its screens show it; reset stops it once the order ended.
 */
public class OrderServiceHolder {
    private final CompositeDisposable m_services = new CompositeDisposable();

    public static OrderServiceHolder getInstance() {
        return SessionCache.getInstance().get(OrderServiceHolder.class, OrderServiceHolder::new);
    }

    public void reset() {
        m_services.clear();
    }
}
