/*
 * Represents one crew type's assignment: an active flag, the crew details and a start/end period.
 * It is filled either with the type alone or through the package-private full constructor. equals
 * and hashCode both key on the crew type's id, the active flag and the two dates, so equal
 * assignments hash alike; crewInfo takes no part in either.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Date;
import java.util.Objects;

import crew.Crew;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

public class CrewAssignment {
    public CrewType crewType;

    public boolean active;

    public Crew crewInfo;

    public Date startDate;

    public Date endDate;

    /**
     * Leaves active false and the crew and both dates null.
     */
    public CrewAssignment(CrewType type) {
        crewType = type;
    }

    CrewAssignment(CrewType type, Crew crewInfo, Date periodicitySdt, Date periodicityEdt, boolean active) {
        crewType = type;
        this.active = active;
        this.crewInfo = crewInfo;
        startDate = periodicitySdt;
        endDate = periodicityEdt;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || CrewAssignment.class != obj.getClass()) return false;

        CrewAssignment object = (CrewAssignment) obj;
        // With a null crew type on either side, two objects are never equal except in the identity
        // case above; hashCode matches this by falling back to the identity hash.
        if (crewType == null || object.crewType == null)
            return false;

        boolean isActiveSame = (active == object.active);
        // Dates match when both are null, or both are set and equal; one null and one set counts
        // as a difference.
        boolean isStartDateSame = startDate != null && object.startDate != null
                ? startDate.equals(object.startDate) : startDate == null && object.startDate == null;
        boolean isEndDateSame = endDate != null && object.endDate != null
                ? endDate.equals(object.endDate) : endDate == null && object.endDate == null;

        return crewType.getId().equals(object.crewType.getId())
                && isActiveSame
                && isStartDateSame
                && isEndDateSame;
    }

    @Override
    public int hashCode() {
        if (crewType == null) return System.identityHashCode(this);
        return Objects.hash(crewType.getId(), active, startDate, endDate);
    }
}
