package addresses;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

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
     * The order in which saved addresses are shown: by title.
     */
    public static class DisplayComparator implements Comparator<SavedAddress> {
        @Override
        public int compare(SavedAddress a, SavedAddress b) {
            return String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
        }
    }
}
