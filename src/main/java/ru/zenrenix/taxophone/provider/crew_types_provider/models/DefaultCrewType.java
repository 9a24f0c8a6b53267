package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import java.util.List;

import crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The tariff of an order that names none: the city's default one.
 */
public class DefaultCrewType extends CrewType {

    @Override
    public List<Requirement> getRequirements() {
        CrewType type = CrewTypeManager.getInstance().getDefaultCrewType();
        return type != null ? type.getRequirements() : null;
    }
}
