/*
 * Keeps the crew types of the user's orders, latest first, in one instance per session taken from
 * the session cache; add moves a type to the front, and getTypes returns the live list itself.
 */
package crewhistory;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import session.SessionCache;

/**
 * The crew types of the user's orders, the latest first.
 */
public class CrewTypeHistory {
    private final List<CrewType> m_types = new ArrayList<>();

    public static CrewTypeHistory getInstance() {
        return SessionCache.getInstance().get(CrewTypeHistory.class, CrewTypeHistory::new);
    }

    public void add(CrewType type) {
        if (type != null) {
            // An equal earlier entry is dropped first, so a repeated type moves to the front
            // instead of showing twice.
            m_types.remove(type);
            m_types.add(0, type);
        }
    }

    public List<CrewType> getTypes() {
        return m_types;
    }
}
