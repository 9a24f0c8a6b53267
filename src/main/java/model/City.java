package model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import settings.Settings;

/**
 * A city that the service works in: its centre, border and zone, the dispatcher's phone, the
 * support's e-mail and, when one company alone serves it, that company.
 */
public class City {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("preferred")
    private boolean preferred;

    @SerializedName("phone")
    private String phone;

    @SerializedName("entrance_required")
    private boolean entranceRequired;

    @SerializedName("email")
    private String email;

    /**
     * The border as [latitude, longitude] points of a polygon.
     */
    @SerializedName("border")
    private List<double[]> border;

    /**
     * The phone numbers' mask, # for each digit.
     */
    @SerializedName("phone_mask")
    private String phoneMask;

    @SerializedName("zone")
    private Zone zone;

    @SerializedName("company")
    private Settings company;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isEntranceRequired() {
        return entranceRequired;
    }

    public String getPhoneMask() {
        return phoneMask;
    }

    /**
     * The support's e-mail address.
     */
    public String getEmail() {
        return email;
    }

    public List<double[]> getBorder() {
        return border;
    }

    public Zone getZone() {
        return zone;
    }

    public Settings getCompany() {
        return company;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof City && ((City) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * The service zone around the city; while active, points inside it count as the city's too.
     */
    public static class Zone {
        @SerializedName("active")
        private boolean active;

        @SerializedName("points")
        private List<double[]> points;

        public boolean isActive() {
            return active;
        }

        public List<double[]> getPoints() {
            return points;
        }
    }
}
