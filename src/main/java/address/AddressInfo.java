package address;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * A point of the order's route: an address and where it is.
 */
public class AddressInfo {
    @SerializedName("title")
    private String title;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    public AddressInfo(String title, double latitude, double longitude) {
        this.title = title;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(title);
    }
}
