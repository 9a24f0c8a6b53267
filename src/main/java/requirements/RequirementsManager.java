package requirements;

import crewtypes.CrewTypeManager;
import lf.CrewRepository;
import session.SessionCache;

/**
 * How the order form shows the chosen tariff's requirements (options).
 */
public class RequirementsManager {
    /** The requirements that the form's page shows without scrolling. */
    private static final int VISIBLE_COUNT = 4;

    public static RequirementsManager getInstance() {
        return SessionCache.getInstance().get(RequirementsManager.class, RequirementsManager::new);
    }

    /**
     * True when the tariff has more requirements than the page shows at once.
     */
    public boolean isListScrollable() {
        return CrewRepository.getInstance().getRequirements(CrewTypeManager.getInstance().getSelectedType()).size() > VISIBLE_COUNT;
    }
}
