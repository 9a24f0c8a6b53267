package crewtypes;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;
import crewresults.CrewTypesResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import api.ApiClient;
import config.AppConfig;
import errors.ErrorHandlers;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import lf.CrewRepository;
import orders.OrderManager;
import retrofit2.Response;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import session.SessionCache;
import settings.SettingsHolder;

/**
 * The current city's tariffs, as the server gives them, and the one chosen for the draft order.
 */
public class CrewTypeManager {
    private volatile List<CrewType> m_crewTypes = Collections.emptyList();
    private boolean m_resetRequired;
    private boolean m_selectionLocked;
    private boolean m_active = true;
    private volatile boolean m_loaded;
    private final PublishSubject<CrewTypesResult> m_loads = PublishSubject.create();

    public static CrewTypeManager getInstance() {
        return SessionCache.getInstance().get(CrewTypeManager.class, CrewTypeManager::new);
    }

    /**
     * Loads the current city's tariffs; the load starts at once, the result tells when it is done.
     */
    public Completable reload() {
        Completable load = Completable.fromAction(this::fetch).subscribeOn(Schedulers.io()).cache();
        load.subscribe(() -> { }, ErrorHandlers.getInstance()::handle);
        return load;
    }

    private void fetch() throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getCrewTypes(SettingsHolder.getInstance().getCurrentCity().getId());
        JsonObject body = response.body();
        if (body == null || body.get("code").getAsInt() != 0) {
            throw new IOException("tariffs not loaded: " + (body != null ? body.get("message") : response.code()));
        }
        CrewType selected = getSelectedType();
        m_crewTypes = new Gson().fromJson(body.getAsJsonObject("data").get("crew_types"),
                new TypeToken<List<CrewType>>() { }.getType());
        // The draft keeps its tariff, as loaded now, with the options chosen on it
        if (selected != null && selected.getId() != null && getCrewType(selected.getId()) != null) {
            refreshSelectedType();
            CrewRepository.getInstance().setRequirements(getSelectedType(), CrewRepository.getInstance().getRequirements(selected));
        }
        m_loaded = true;
        m_loads.onNext(new CrewTypesResult(getCrewTypes()));
    }

    /**
     * The tariffs and groups that stand on their own, not within a group.
     */
    public List<CrewType> getCrewTypes() {
        List<CrewType> crewTypes = new ArrayList<>();
        for (CrewType crewType : m_crewTypes) {
            if (!crewType.isChild()) {
                crewTypes.add(crewType);
            }
        }
        return crewTypes;
    }

    /**
     * All tariffs, within groups too, leaving out the groups and the special tariffs when asked.
     */
    public List<CrewType> getFilteredCrewTypes(boolean withoutGroups, boolean withoutSpecial) {
        List<CrewType> crewTypes = new ArrayList<>();
        for (CrewType crewType : m_crewTypes) {
            if (!(withoutGroups && crewType.isGroup()) && !(withoutSpecial && crewType.isSpecial())) {
                crewTypes.add(crewType);
            }
        }
        return crewTypes;
    }

    /**
     * The tariffs within the group.
     */
    public List<CrewType> getGroupedCrewTypes(CrewType group) {
        List<CrewType> crewTypes = new ArrayList<>();
        for (CrewType crewType : m_crewTypes) {
            if (crewType.isChild() && crewType.getParentGroupName().equals(group.getGroupName())) {
                crewTypes.add(crewType);
            }
        }
        return crewTypes;
    }

    /**
     * The group that the tariff is within; null for one on its own.
     */
    public CrewType getParentCrewType(CrewType crewType) {
        for (CrewType parent : m_crewTypes) {
            if (crewType.isChild() && !parent.isChild() && crewType.getParentGroupName().equals(parent.getGroupName())) {
                return parent;
            }
        }
        return null;
    }

    /**
     * The group that the tariff stands for: a group itself, else the group it is within.
     */
    public CrewType getSuperGroup(CrewType crewType) {
        return crewType.isGroup() ? crewType : getParentCrewType(crewType);
    }

    public boolean hasSuperGroups() {
        for (CrewType crewType : m_crewTypes) {
            if (crewType.isGroup()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the draft's tariff is a group or within one.
     */
    public boolean isGroupSelected() {
        CrewType selected = getSelectedType();
        return selected != null && (selected.isGroup() || selected.isChild());
    }

    /**
     * True when the form has tariffs to choose between: the groups, or the tariffs one by one.
     */
    public boolean isSelectionAvailable(boolean groups) {
        return (groups ? getCrewTypes() : getFilteredCrewTypes(true, true)).size() > 1;
    }

    /**
     * The tariffs' detail shows as pages to swipe, with their indicator.
     */
    public boolean isPagerEnabled() {
        return AppConfig.getInstance().flag("tariff_pager");
    }

    public boolean isSpecialTransportAvailable() {
        for (CrewType crewType : m_crewTypes) {
            if (crewType.isSpecial()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tariff, within groups too, of the id; null for an unknown one.
     */
    public CrewType getCrewType(int id) {
        for (CrewType type : m_crewTypes) {
            if (type.getId() != null && type.getId() == id) {
                return type;
            }
        }
        return null;
    }

    /**
     * The city's first tariff; null before the tariffs load.
     */
    /**
     * The tariffs that an order can take, as one group.
     */
    public CrewTypeManager getCrewTypesGroup() {
        return this;
    }

    public CrewType getDefaultCrewType() {
        return m_crewTypes.isEmpty() ? null : m_crewTypes.get(0);
    }

    /**
     * The draft order's tariff.
     */
    public CrewType getSelectedType() {
        return OrderManager.getInstance().getOrderForm().getCrewType();
    }

    /**
     * True with no tariff chosen, or one that the user may order.
     */
    public boolean isSelectedCrewTypeAllowed() {
        CrewType selected = getSelectedType();
        return selected == null || selected.isAllowed();
    }

    /**
     * Sets the tariff on the draft order, and asks for the price estimate with it.
     */
    public void setSelectedCrewType(CrewType crewType) {
        OrderManager.getInstance().getOrderForm().setCrewType(crewType);
        OrderManager.getInstance().sendCostRequest();
    }

    /**
     * The city whose tariffs these are.
     */
    public int getCityId() {
        return SettingsHolder.getInstance().getCurrentCity().getId();
    }

    /** The chosen type is dropped after the order (a one-time type). */
    public void setResetRequired(boolean resetRequired) {
        m_resetRequired = resetRequired;
    }

    public boolean isResetRequired() {
        return m_resetRequired;
    }

    // The order form's bottom panel

    /**
     * The loaded tariffs; null before they load.
     */
    public CrewTypesResult getCrewTypesResult() {
        return m_loaded ? new CrewTypesResult(getCrewTypes()) : null;
    }

    /**
     * Each load of the tariffs.
     */
    public Observable<CrewTypesResult> getCrewTypesObservable() {
        return m_loads.hide();
    }

    /**
     * Puts the draft on the tariff of the same id in the tariffs loaded last; none when it is gone.
     */
    public void refreshSelectedType() {
        CrewType selected = getSelectedType();
        if (selected != null && selected.getId() != null) {
            OrderManager.getInstance().getOrderForm().setCrewType(getCrewType(selected.getId()));
        }
    }

    /**
     * A tariff is chosen that the user may order.
     */
    public boolean hasActiveCrewSelection() {
        CrewType selected = getSelectedType();
        return selected != null && !selected.isInactive();
    }

    public boolean isCrewSelected() {
        return getSelectedType() != null;
    }

    /**
     * The chosen tariff is a group, whose tariff is chosen in it.
     */
    public boolean isGroupMode() {
        CrewType selected = getSelectedType();
        return selected != null && selected.isGroup();
    }

    /**
     * A tariff within the group is chosen, not the group alone.
     */
    public boolean isGroupConfirmed() {
        CrewType selected = getSelectedType();
        return selected != null && selected.isChild();
    }

    public boolean isSpecialCrew() {
        CrewType selected = getSelectedType();
        return selected != null && selected.isSpecial();
    }

    /**
     * The chosen tariff's price is counted on the ride, not before, in the form asked of (full or
     * fast).
     */
    public boolean isPaidCrewMode(boolean fullForm) {
        CrewType selected = getSelectedType();
        return selected != null && selected.isCostUnknown() && fullForm == OrderManager.getInstance().isPaymentRequired();
    }

    // The current orders' screen

    /** The tariffs that the user may order now: the allowed ones, groups left out when asked. */
    public List<CrewType> getAvailableCrewTypes(boolean withoutGroups) {
        List<CrewType> available = new ArrayList<>();
        for (CrewType crewType : getFilteredCrewTypes(withoutGroups, false)) {
            if (!crewType.isInactive()) {
                available.add(crewType);
            }
        }
        return available;
    }

    /** While locked, the order form keeps its tariff. */
    public void setSelectionLocked(boolean locked) {
        m_selectionLocked = locked;
    }

    /** The form's tariff goes back to the default one. */
    public void resetCrewSelection() {
        if (!m_selectionLocked) {
            setSelectedCrewType(getDefaultCrewType());
        }
    }

    public void clearSelection() {
        OrderManager.getInstance().getOrderForm().setCrewType(null);
    }

    /** The tariffs show in the order form. */
    public void setActive(boolean active) {
        m_active = active;
    }
}
