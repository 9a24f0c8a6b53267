package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A tariff: the kind of crew that an order asks for. A group gathers tariffs under one card;
 * they name it as their parent group.
 */
public class CrewType {
    private static final int[] ICONS = {R.drawable.ic_crew_car, R.drawable.ic_crew_van};

    /**
     * How a tariff stands among the groups: a super group is a group shown as one card.
     */
    public enum CrewGroupProperties {
        @SerializedName("normal") NORMAL,
        @SerializedName("super_group") SUPER_GROUP,
        @SerializedName("partner") PARTNER,
        @SerializedName("frame_partner") FRAME_PARTNER
    }

    @SerializedName("id")
    private Integer id;

    @SerializedName("allowed")
    private boolean allowed = true;

    @SerializedName("apartment")
    private boolean apartment;

    @SerializedName("delivery")
    private boolean delivery;

    @SerializedName("cargo")
    private boolean cargo;

    @SerializedName("name")
    private String name;

    @SerializedName("title")
    private String title;

    @SerializedName("one_time")
    private boolean oneTime;

    @SerializedName("description")
    private String description;

    @SerializedName("tariff_cars")
    private String tariffCars;

    @SerializedName("group_name")
    private String groupName;

    @SerializedName("parent_group_name")
    private String parentGroupName;

    @SerializedName("group_properties")
    private CrewGroupProperties groupProperties = CrewGroupProperties.NORMAL;

    @SerializedName("group")
    private boolean group;

    @SerializedName("special")
    private boolean special;

    /** Kept out of the tariffs' list; an order may still have it. */
    @SerializedName("hidden")
    private boolean hidden;

    @SerializedName("alternative")
    private boolean alternative;

    @SerializedName("exclusive")
    private boolean exclusive;

    @SerializedName("options_locked")
    private boolean optionsLocked;

    @SerializedName("restricted")
    private boolean restricted;

    @SerializedName("inactive")
    private boolean inactive;

    @SerializedName("unavailable")
    private boolean unavailable;

    @SerializedName("cost_unknown")
    private boolean costUnknown;

    @SerializedName("preferred")
    private boolean preferred;

    @SerializedName("temporary")
    private boolean temporary;

    @SerializedName("linked")
    private boolean linked;

    @SerializedName("free")
    private boolean free;

    @SerializedName("exact_price")
    private boolean exactPrice;

    @SerializedName("fixed_rate")
    private boolean fixedRate;

    @SerializedName("min_cost")
    private double minimalCost;

    @SerializedName("icon_id")
    private int iconId;

    @SerializedName("icon_url")
    private String iconUrl;

    @SerializedName("image_url")
    private String imageUrl = "";

    @SerializedName("requirements")
    private List<Requirement> requirements;

    @SerializedName("uses_flight")
    private boolean usesFlight;

    private transient boolean detailsVisible;

    /**
     * The picture of a tariff's car; an unknown icon id gives a car's.
     */
    public static Bitmap loadIcon(int iconId) {
        int icon = ICONS[iconId >= 0 && iconId < ICONS.length ? iconId : 0];
        return BitmapFactory.decodeResource(TaxophoneApplication.instance().getResources(), icon);
    }

    public Integer getId() {
        return id;
    }

    public boolean isAllowed() {
        return allowed;
    }

    /**
     * A tariff that brings to the door of an apartment.
     */
    public boolean isApartment() {
        return apartment;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public boolean isCargo() {
        return cargo;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTariffCars() {
        return tariffCars;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getParentGroupName() {
        return parentGroupName;
    }

    public CrewGroupProperties getGroupProperties() {
        return groupProperties;
    }

    public boolean isGroup() {
        return group;
    }

    /**
     * True for a tariff within a group.
     */
    public boolean isChild() {
        return parentGroupName != null && !parentGroupName.isEmpty();
    }

    public boolean isSpecial() {
        return special;
    }

    /**
     * A group of special transport's tariffs.
     */
    public boolean isSpecialTransportGroup() {
        return group && special;
    }

    /**
     * An airport's tariff: the order asks for the flight number.
     */
    public boolean isUsesFlight() {
        return usesFlight;
    }

    /**
     * A taxi's tariff: not special transport, a delivery or cargo.
     */
    public boolean isRegular() {
        return !special && !delivery && !cargo;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isAlternative() {
        return alternative;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public boolean isOptionsLocked() {
        return optionsLocked;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isInactive() {
        return inactive;
    }

    public boolean isUnavailable() {
        return unavailable;
    }

    public boolean isCostUnknown() {
        return costUnknown;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public boolean isLinked() {
        return linked;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isExactPrice() {
        return exactPrice;
    }

    public boolean isFixedRate() {
        return fixedRate;
    }

    /**
     * The lowest price of a ride, before any estimate.
     */
    public double getMinimalCost() {
        return minimalCost;
    }

    public int getIconId() {
        return iconId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    /**
     * Whether the order's details show with this tariff's price.
     */
    public void setDetailsVisible(boolean detailsVisible) {
        this.detailsVisible = detailsVisible;
    }

    /** The type serves one order: the choice of it is dropped after the order. */
    public boolean isOneTime() {
        return oneTime;
    }

    /**
     * A partner's tariff, ordered on the partner's own panel or site.
     */
    public boolean isPartnerType() {
        return groupProperties == CrewGroupProperties.PARTNER || groupProperties == CrewGroupProperties.FRAME_PARTNER;
    }

    /** The tariff may be chosen in the form (not a group's own entry). */
    public boolean isSelectable() {
        return !isGroup() && !isInactive();
    }

    /** The tariff stands alone: no group holds it. */
    public boolean isSingle() {
        return !isChild();
    }
}
