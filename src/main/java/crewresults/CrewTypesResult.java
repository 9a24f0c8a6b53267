package crewresults;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The current city's tariffs as one load gave them.
 */
public class CrewTypesResult {
    private final List<CrewType> m_crewTypes;

    public CrewTypesResult(List<CrewType> crewTypes) {
        m_crewTypes = crewTypes;
    }

    public List<CrewType> getCrewTypes() {
        return m_crewTypes;
    }
}
