package crew;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Objects;

import utils.DateUtils;

/**
 * A point of a crew's track: where the crew was at the time (the server's clock), and the
 * milliseconds that the map takes to move the crew's mark to it.
 */
public class TrackPoint {
    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    @SerializedName("time")
    private String time;

    @SerializedName("duration")
    private long duration;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getTime() {
        return DateUtils.parseIso(time).getTime();
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The same place at the same time.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TrackPoint)) {
            return false;
        }
        TrackPoint other = (TrackPoint) obj;
        return latitude == other.latitude && longitude == other.longitude && Objects.equals(time, other.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, time);
    }
}
