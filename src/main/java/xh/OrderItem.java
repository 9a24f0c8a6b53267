package xh;

import com.google.gson.annotations.SerializedName;

/**
 * A point on the map: where a crew was at a time of its ride, or where the map looks.
 */
public class OrderItem {
    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    public OrderItem() {
    }

    public OrderItem(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** A point that is set: (0, 0) stands for none. */
    public boolean hasCoordinates() {
        return latitude != 0 || longitude != 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
