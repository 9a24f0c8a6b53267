package models;

import com.google.gson.annotations.SerializedName;

/**
 * The time model of an order: the time zone of its city.
 */
public class OrderModel {
    @SerializedName("utc_offset")
    private int utcOffset;

    /**
     * Minutes ahead of UTC.
     */
    public int getUtcOffset() {
        return utcOffset;
    }
}
