package crew;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The points that a crew passed on its way to the pickup since the time the app asked from.
 */
public class CrewTrack {
    @SerializedName("points")
    private List<TrackPoint> points;

    public List<TrackPoint> getPoints() {
        return points;
    }
}
