package crewtypes;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import session.SessionCache;

/**
 * The tariffs of the current company and the one the user chose.
 */
public class CrewTypeManager {
    private final List<CrewType> m_crewTypes = new ArrayList<>();
    private CrewType m_selected;

    public static CrewTypeManager getInstance() {
        return SessionCache.getInstance().get(CrewTypeManager.class, CrewTypeManager::new);
    }

    public CrewType getSelectedType() {
        return m_selected;
    }

    public CrewType getCrewType(int id) {
        for (CrewType type : m_crewTypes) {
            if (type.getId() != null && type.getId() == id) {
                return type;
            }
        }
        return null;
    }

    /**
     * True with no tariff chosen, or one that the user may order.
     */
    public boolean isSelectedCrewTypeAllowed() {
        return m_selected == null || m_selected.isAllowed();
    }
}
