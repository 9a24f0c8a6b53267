package crew;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * A crew: a driver with a car, as the server's crew card gives it, with the list that the user
 * keeps the driver in ("usual", "favourite" or "black"). Photos are Base64 text, "No photo" when
 * the crew has none, empty until loaded. Equal by id.
 */
public class Crew {
    @SerializedName("id")
    private String crewId;

    @SerializedName("code")
    private String crewCode;

    @SerializedName("mark_prefix")
    private String markPrefix;

    @SerializedName("mark_number")
    private String markNumber;

    @SerializedName("mark_suffix")
    private String markSuffix;

    @SerializedName("crew_number")
    private String crewNumber;

    /** The driver's name and the car, a line each. */
    @SerializedName("info_lines")
    private String[] infoLines;

    @SerializedName("driver_phone")
    private String driverPhone;

    @SerializedName("rating")
    private double rating;

    @SerializedName("seats")
    private int seatCount;

    @SerializedName("crew_type_id")
    private int crewTypeId;

    @SerializedName("list_type")
    private String listType = "usual";

    @SerializedName("status")
    private String status;

    @SerializedName("icon_path")
    private String iconPath;

    @SerializedName("arrival_minutes")
    private int arrivalMinutes;

    @SerializedName("photo_version")
    private String photoSuffix;

    @SerializedName("crew_photo")
    private String crewPhoto;

    @SerializedName("driver_photo")
    private String driverPhoto;

    @SerializedName("partner_name")
    private String partnerName;

    @SerializedName("partner_phone")
    private String partnerPhone;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    /** The crew moves to the pickup, and the map follows it along its track. */
    @SerializedName("track_available")
    private boolean trackAvailable;

    @SerializedName("unavailable")
    private boolean unavailable;

    /** The points that the map still moves the crew's mark along. */
    private transient Queue<TrackPoint> trackPoints;

    public Crew() {
    }

    /**
     * A copy of the crew's card; an empty crew for none.
     */
    public Crew(Crew other) {
        if (other != null) {
            crewId = other.crewId;
            crewCode = other.crewCode;
            markPrefix = other.markPrefix;
            markNumber = other.markNumber;
            markSuffix = other.markSuffix;
            crewNumber = other.crewNumber;
            infoLines = other.infoLines;
            driverPhone = other.driverPhone;
            rating = other.rating;
            seatCount = other.seatCount;
            crewTypeId = other.crewTypeId;
            listType = other.listType;
            status = other.status;
            iconPath = other.iconPath;
            arrivalMinutes = other.arrivalMinutes;
            photoSuffix = other.photoSuffix;
            crewPhoto = other.crewPhoto;
            driverPhoto = other.driverPhoto;
            partnerName = other.partnerName;
            partnerPhone = other.partnerPhone;
            latitude = other.latitude;
            longitude = other.longitude;
            trackAvailable = other.trackAvailable;
            unavailable = other.unavailable;
        }
    }

    /**
     * The picture of the tariff's car.
     */
    public static Drawable getCrewTypeDrawable(CrewType crewType) {
        return new BitmapDrawable(TaxophoneApplication.instance().getResources(), CrewType.loadIcon(crewType.getIconId()));
    }

    /**
     * The icon shown for a driver without a photo.
     */
    public static int getDriverIcon() {
        return R.drawable.ic_user;
    }

    public static Drawable getDefaultDriverPhoto() {
        return BitmapUtils.getDrawable(getDriverIcon());
    }

    public String getCrewId() {
        return crewId;
    }

    public String getCrewCode() {
        return crewCode;
    }

    public String getMarkPrefix() {
        return markPrefix;
    }

    public String getMarkNumber() {
        return markNumber;
    }

    public String getMarkSuffix() {
        return markSuffix;
    }

    public String getCrewNumber() {
        return crewNumber;
    }

    public String[] getInfoLines() {
        return infoLines;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public double getRating() {
        return rating;
    }

    public int getSeatCount() {
        return seatCount;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public String getListType() {
        return listType != null ? listType : "usual";
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public boolean isFavorite() {
        return "favourite".equals(listType);
    }

    public boolean hasStatus() {
        return status != null && !status.isEmpty();
    }

    public String getStatus() {
        return status;
    }

    public String getIconPath() {
        return iconPath;
    }

    public int getArrivalHours() {
        return arrivalMinutes / 60;
    }

    public int getArrivalMinutes() {
        return arrivalMinutes % 60;
    }

    public String getPhotoSuffix() {
        return photoSuffix != null ? photoSuffix : "";
    }

    public String getCrewPhoto() {
        return crewPhoto;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    /**
     * Keeps the photos that the server gave for the crew.
     */
    public void setPhotos(String crewPhoto, String driverPhoto) {
        this.crewPhoto = crewPhoto;
        this.driverPhoto = driverPhoto;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Crew && Objects.equals(((Crew) obj).crewId, crewId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(crewId);
    }

    /**
     * The company that the crew works for, if a partner's.
     */
    public String getPartnerName() {
        return partnerName;
    }

    public String getPartnerPhone() {
        return partnerPhone;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isTrackAvailable() {
        return trackAvailable;
    }

    /**
     * True when the crew can't take the order (it left the line).
     */
    public boolean isUnavailable() {
        return unavailable;
    }

    public Queue<TrackPoint> getTrackPoints() {
        if (trackPoints == null) {
            trackPoints = new ArrayDeque<>();
        }
        return trackPoints;
    }

    public void setTrackPoints(Queue<TrackPoint> trackPoints) {
        this.trackPoints = trackPoints;
    }

    /** The crew's id as a number, 0 for one that is not a number. */
    public int getId() {
        try {
            return Integer.parseInt(crewId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
