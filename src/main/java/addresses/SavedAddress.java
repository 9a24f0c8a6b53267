package addresses;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

import address.AddressInfo;

/**
 * An address that the user keeps, in the city it belongs to.
 */
public class SavedAddress {
    @SerializedName("id")
    private Long id;

    @SerializedName("title")
    private String title;

    @SerializedName("city_id")
    private int cityId;

    @SerializedName("name")
    private String name;

    @SerializedName("favorite")
    private boolean favorite;

    /**
     * For a recent address: whether it was a pickup.
     */
    @SerializedName("departure")
    private boolean departure;

    @SerializedName("address")
    private AddressInfo address;

    public SavedAddress(long id, int cityId, AddressInfo address, boolean favorite, boolean departure) {
        this.id = id;
        this.title = address.getTitle();
        this.cityId = cityId;
        this.address = new AddressInfo(address);
        this.favorite = favorite;
        this.departure = departure;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getCityId() {
        return cityId;
    }

    /**
     * The name that the user gave a favourite; empty when none.
     */
    public String getName() {
        return name != null ? name : "";
    }

    public String getSubtitle() {
        return address.getSubtitle();
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isDeparture() {
        return departure;
    }

    public AddressInfo toAddressInfo() {
        return new AddressInfo(address);
    }

    /**
     * The order in which saved addresses are shown: by title.
     */
    public static class DisplayComparator implements Comparator<SavedAddress> {
        @Override
        public int compare(SavedAddress a, SavedAddress b) {
            return String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
        }
    }
}
