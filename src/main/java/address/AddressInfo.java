/*
 * Holds one address of an order together with its entrance, apartment, floor and comment, as Gson
 * reads and writes it under the SerializedName keys. Instances come from JSON, from coordinates,
 * from a suggestion row (Address) with the source it was picked from, or as field-by-field copies.
 * The source string drives isMapSource and isNewFavorite, and the presence of coordinates drives
 * isValid and isEmpty. Equality and hashing look only at the title and the two coordinates.
 */
package address;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * One address of an order (pickup, stop or destination) with the entrance, apartment and
 * comment that go with it.
 */
public class AddressInfo {
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("source")
    private String source;

    @SerializedName("house")
    private String houseNumber;

    @SerializedName("lat")
    private Double latitude;

    @SerializedName("lon")
    private Double longitude;

    @SerializedName("entrance")
    private String entrance;

    @SerializedName("apartment")
    private String apartment;

    @SerializedName("comment")
    private String comment;

    @SerializedName("floor")
    private String floor;

    /**
     * A primitive, so an order whose JSON has no poi key reads as false.
     */
    @SerializedName("poi")
    private boolean poi;

    /**
     * Gson uses this no-argument constructor before filling the fields from JSON.
     */
    public AddressInfo() {
    }

    /**
     * The primitive doubles are boxed, so an address built here always has both coordinates and
     * isValid is true.
     */
    public AddressInfo(String title, double latitude, double longitude) {
        this.title = title;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The title goes through Address.getTitle, so a missing title arrives as "" rather than null;
     * poi is true only for a POINT row.
     */
    public AddressInfo(Address address, String source) {
        id = address.getId();
        title = address.getTitle();
        subtitle = address.getSubtitle();
        houseNumber = address.getHouseNumber();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        entrance = address.getEntrance();
        poi = address.getKind() == Address.Kind.POINT;
        this.source = source;
    }

    /** The pickup of a work's order. */
    public AddressInfo(addresses.BundleAddress bundleAddress) {
        // Goes through the copy constructor, so later edits to the entrance or comment do not
        // reach the bundle's own AddressInfo.
        this(bundleAddress.getAddress());
    }

    /**
     * Every field is a String, Double or boolean, so this field-by-field copy shares nothing
     * mutable with the original.
     */
    public AddressInfo(AddressInfo other) {
        id = other.id;
        title = other.title;
        subtitle = other.subtitle;
        source = other.source;
        houseNumber = other.houseNumber;
        latitude = other.latitude;
        longitude = other.longitude;
        entrance = other.entrance;
        apartment = other.apartment;
        comment = other.comment;
        floor = other.floor;
        poi = other.poi;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The literal comes first, so a null source gives false instead of throwing.
     */
    public boolean isMapSource() {
        return "map".equals(source);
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

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getApartment() {
        return apartment;
    }

    public void setApartment(String apartment) {
        this.apartment = apartment;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isPoi() {
        return poi;
    }

    /**
     * A point of interest's name is its title; its street address is the subtitle.
     */
    public String getPoiName() {
        return title;
    }

    public String getPoiDescription() {
        return subtitle;
    }

    public boolean isOnlyCoordinates() {
        return latitude != null && (title == null || title.isEmpty());
    }

    /**
     * True with a point on the map.
     */
    public boolean isValid() {
        return latitude != null && longitude != null;
    }

    /**
     * True for an incomplete address: no point is set, such as a typed text that no search found.
     */
    public boolean isEmpty() {
        // Only latitude decides this: latitude set with longitude null gives isEmpty false and
        // isValid false at once.
        return latitude == null;
    }

    /**
     * True for an address that the user keeps among the favourites but has not named yet.
     */
    public boolean isNewFavorite() {
        // A source of "favorite" with a null comment gives true; setting any comment, even "",
        // makes it false.
        return "favorite".equals(source) && comment == null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AddressInfo)) {
            return false;
        }
        AddressInfo other = (AddressInfo) obj;
        // The id, source, entrance, apartment, floor, comment and poi are ignored: two stops with
        // the same title and coordinates but different apartments are equal, so a set keeps only
        // one of them.
        return Objects.equals(title, other.title) && Objects.equals(latitude, other.latitude)
                && Objects.equals(longitude, other.longitude);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal addresses always hash alike.
        return Objects.hash(title, latitude, longitude);
    }
}
