package session;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The session's singletons, made on first use. Clearing drops them all: what they keep on the
 * device is read again, the rest is loaded anew.
 */
public class SessionCache {
    private final Map<Class<?>, Object> m_objects = new HashMap<>();

    public static SessionCache getInstance() {
        return TaxophoneApplication.instance().getSessionCache();
    }

    public synchronized <T> T get(Class<T> type, Supplier<T> create) {
        Object object = m_objects.get(type);
        if (object == null) {
            object = create.get();
            m_objects.put(type, object);
        }
        return type.cast(object);
    }

    public synchronized void clear() {
        m_objects.clear();
    }
}
