package lf;

import java.util.ArrayList;
import java.util.List;

import crew.Crew;
import crewtypes.CrewTypeManager;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import orders.OrderManager;
import requirements.RequirementsManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import session.SessionCache;

/**
 * Serves the tariffs' requirements (options), whose values are the ones chosen for the draft
 * order, and tells when the tariff they belong to changes.
 */
public class CrewRepository {
    private final PublishSubject<CrewType> m_crewTypeChanges = PublishSubject.create();

    public static CrewRepository getInstance() {
        return SessionCache.getInstance().get(CrewRepository.class, CrewRepository::new);
    }

    /**
     * The tariff's requirements; none for no tariff.
     */
    public List<Requirement> getRequirements(CrewType crewType) {
        return crewType != null && crewType.getRequirements() != null ? crewType.getRequirements() : new ArrayList<>();
    }

    /**
     * The tariff's requirements, only those with a value chosen, and only those not switched off,
     * when asked.
     */
    public List<Requirement> getRequirements(CrewType crewType, boolean chosenOnly, boolean switchedOnOnly) {
        List<Requirement> requirements = new ArrayList<>();
        for (Requirement requirement : getRequirements(crewType)) {
            Object value = requirement.getValue().getCurrentValue();
            if ((!chosenOnly || value != null) && (!switchedOnOnly || !Boolean.FALSE.equals(value))) {
                requirements.add(requirement);
            }
        }
        return requirements;
    }

    /**
     * The tariff's requirements as the server gives them.
     */
    public List<Requirement> getDefaultRequirements(CrewType crewType) {
        List<Requirement> requirements = new ArrayList<>();
        for (Requirement requirement : getRequirements(crewType)) {
            requirements.add(new Requirement(requirement));
        }
        return requirements;
    }

    /**
     * Gives the tariff's requirements the values of those of the same name.
     */
    public void setRequirements(CrewType crewType, List<Requirement> values) {
        for (Requirement requirement : getRequirements(crewType)) {
            for (Requirement value : values) {
                if (requirement.getName().equals(value.getName())) {
                    requirement.getValue().setCurrentValue(value.getValue().getCurrentValue());
                }
            }
        }
    }

    /**
     * The pages of the form's pager move with its drag, unless the tariff's list of requirements
     * scrolls within them.
     */
    public boolean isPagerDraggable() {
        return !RequirementsManager.getInstance().isListScrollable();
    }

    /**
     * The tariff whose requirements the order's values are of: that of the live order's draft, else
     * the one chosen on the form.
     */
    public CrewType getRequirementsGroup() {
        ActiveOrder draft = OrderManager.getInstance().getDraftOrder();
        return draft != null ? draft.getCrewType() : CrewTypeManager.getInstance().getSelectedType();
    }

    /**
     * The free crews of the tariff near the current order's pickup; none without an order.
     */
    public List<Crew> getCrewsByType(CrewType crewType) {
        List<Crew> crews = new ArrayList<>();
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && crewType != null) {
            for (Crew crew : order.getFreeCrews()) {
                if (crewType.getId() != null && crew.getCrewTypeId() == crewType.getId()) {
                    crews.add(crew);
                }
            }
        }
        return crews;
    }

    /**
     * True when the chosen tariff has requirements.
     */
    public boolean hasRequirements() {
        return !getRequirements(CrewTypeManager.getInstance().getSelectedType()).isEmpty();
    }

    /**
     * The tariff's requirement that adds tips to the driver, if it has one.
     */
    public Requirement getTipsRequirement(CrewType crewType) {
        for (Requirement requirement : getRequirements(crewType)) {
            if ("tips".equalsIgnoreCase(requirement.getName())) {
                return requirement;
            }
        }
        return null;
    }

    /**
     * Drops the values chosen: every tariff's requirements go back to their defaults.
     */
    public void clear() {
        for (CrewType crewType : CrewTypeManager.getInstance().getFilteredCrewTypes(false, false)) {
            for (Requirement requirement : getRequirements(crewType)) {
                requirement.getValue().setCurrentValue(null);
            }
        }
    }

    public void onCrewTypeChanged(CrewType previous, CrewType current) {
        m_crewTypeChanges.onNext(current);
    }

    /**
     * The tariffs chosen in place of others, whose requirements apply from then on.
     */
    public Observable<CrewType> getCrewTypeChanges() {
        return m_crewTypeChanges.hide();
    }
}
