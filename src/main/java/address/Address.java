/*
 * Models one row of the address suggestion lists, filled from JSON by Gson through the
 * SerializedName keys or built from an order's AddressInfo or a SavedAddress. Fields marked
 * transient are skipped by Gson and only hold screen state: the selection, the favourite mark and
 * name, and the entrance. A row built from an AddressInfo gets the LOCAL provider and keeps a null
 * kind, so isEditable is false for it.
 */
package address;

import com.google.gson.annotations.SerializedName;

import addresses.SavedAddress;
import search.AddressSourceType;

/**
 * An address as the search or the saved lists give it: a street, a house or a point, with the
 * provider that found it; a row of the suggestion lists.
 */
public class Address {
    /**
     * Gson maps the lowercase JSON values to these constants, as "street" to STREET; a value
     * outside the three leaves kind null.
     */
    public enum Kind {
        @SerializedName("street") STREET,
        @SerializedName("house") HOUSE,
        @SerializedName("point") POINT
    }

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("kind")
    private Kind kind;

    @SerializedName("provider")
    private AddressSourceType.ProviderType providerType;

    @SerializedName("house")
    private String houseNumber;

    @SerializedName("lat")
    private Double latitude;

    @SerializedName("lon")
    private Double longitude;

    /**
     * Transient, so Gson neither writes these fields nor fills them from JSON; they start false or
     * null after parsing.
     */
    private transient boolean selected;
    private transient boolean favorite;
    private transient String favoriteTitle;
    private transient String entrance;

    public Address(String title) {
        this.title = title;
    }

    /**
     * Copies every field except selected, so a copy always starts unselected.
     */
    public Address(Address other) {
        id = other.id;
        title = other.title;
        subtitle = other.subtitle;
        kind = other.kind;
        providerType = other.providerType;
        houseNumber = other.houseNumber;
        latitude = other.latitude;
        longitude = other.longitude;
        favorite = other.favorite;
        favoriteTitle = other.favoriteTitle;
        entrance = other.entrance;
    }

    public Address(AddressInfo info) {
        id = info.getId();
        title = info.getTitle();
        subtitle = info.getSubtitle();
        houseNumber = info.getHouseNumber();
        latitude = info.getLatitude();
        longitude = info.getLongitude();
        entrance = info.getEntrance();
        providerType = AddressSourceType.ProviderType.LOCAL;
    }

    /**
     * toAddressInfo hands over a copy of the saved AddressInfo; getName turns a missing name into
     * "", so favoriteTitle is never null on this path.
     */
    public Address(SavedAddress saved) {
        this(saved.toAddressInfo());
        favorite = saved.isFavorite();
        favoriteTitle = saved.getName();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        // A null title reads as "" here, while isOnlyCoordinates tests the field itself.
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Kind getKind() {
        return kind;
    }

    public AddressSourceType.ProviderType getProviderType() {
        return providerType;
    }

    /**
     * The provider's mark that the title carries in brackets, as "(2GIS".
     */
    public String getProviderTag() {
        return providerType == AddressSourceType.ProviderType.DOUBLE_GIS ? "2GIS" : "";
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getEntrance() {
        return entrance;
    }

    public boolean hasCoordinates() {
        return latitude != null && longitude != null;
    }

    /**
     * True for a point found on the map, which has no street title of its own.
     */
    public boolean isOnlyCoordinates() {
        // Only latitude is tested: latitude 55.7 with a null title gives true even when longitude
        // is null.
        return latitude != null && (title == null || title.isEmpty());
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Only a street can be picked and then edited on to a house.
     */
    public boolean isEditable() {
        return kind == Kind.STREET;
    }

    public boolean isSelectable() {
        return selected;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getFavoriteTitle() {
        return favoriteTitle;
    }

    public String getFavoriteSubtitle() {
        // A named favourite shows its name as the main line and moves the title down here: name
        // "Home" with title "Lenina 5" gives "Lenina 5"; an unnamed one keeps its own subtitle.
        return favoriteTitle != null && !favoriteTitle.isEmpty() ? title : subtitle;
    }
}
