package settings;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import model.City;

/**
 * A taxi company (a TM) with its settings: name, logo, dispatcher's phone and the cities it serves.
 */
public class Settings {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("logo_url")
    private String logoUrl;

    @SerializedName("phone")
    private String phone;

    /**
     * The company's page about its tariffs.
     */
    @SerializedName("tariffs_url")
    private String tariffsUrl;

    @SerializedName("cities")
    private List<City> cities;

    /** The company's key, which its orders carry. */
    @SerializedName("vtm_key")
    private String vtmKey;

    private transient boolean selected;

    public int getId() {
        return id;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getPhone() {
        return phone;
    }

    public String getTariffsUrl() {
        return tariffsUrl;
    }

    public List<City> getCities() {
        return cities;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Settings && ((Settings) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
