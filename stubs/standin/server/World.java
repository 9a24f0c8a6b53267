package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server's state: its cities, the taxi companies that serve them, their tariffs,
 * its config, its accounts, what the information screens show, and the users' past orders.
 */
public class World {

    /**
     * A city: centre, a square border of the given half-size in degrees, and a zone twice as
     * wide that counts while active.
     */
    public static class City {
        public final int id;
        public final String name;
        public final double latitude;
        public final double longitude;
        public final double halfSize;
        public final boolean zoneActive;
        public final boolean preferred;
        public final String phone;
        public final String email;
        /** Whether a pickup here needs its entrance. */
        public boolean entranceRequired;

        City(int id, String name, double latitude, double longitude, double halfSize, boolean zoneActive,
                boolean preferred, String phone, String email) {
            this.id = id;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.halfSize = halfSize;
            this.zoneActive = zoneActive;
            this.preferred = preferred;
            this.phone = phone;
            this.email = email;
        }
    }

    public static class Company {
        public final int id;
        public final String name;
        public final String phone;
        public final List<Integer> cityIds;

        Company(int id, String name, String phone, List<Integer> cityIds) {
            this.id = id;
            this.name = name;
            this.phone = phone;
            this.cityIds = cityIds;
        }
    }

    public final List<City> cities = new ArrayList<>(List.of(
            new City(1, "Northville", 50.0, 30.0, 0.1, true, false, "+15550101", "help@northville.example"),
            new City(2, "Lakeside", 50.5, 31.0, 0.1, false, true, "+15550102", "help@lakeside.example"),
            new City(3, "Hillford", 49.5, 29.0, 0.1, false, false, "+15550103", "")));

    public final List<Company> companies = new ArrayList<>(List.of(
            new Company(10, "Sunrise Taxi", "+15550110", List.of(1)),
            new Company(11, "Comet Cabs", "+15550111", List.of(1)),
            new Company(12, "Lake Taxi", "+15550112", List.of(2))));

    public final JsonObject config = new JsonObject();

    public final Places places = new Places(this);

    public final Tariffs tariffs = new Tariffs();

    /** The routes whose price estimates the app asked for, in order. */
    public final List<JsonArray> estimatedRoutes = new ArrayList<>();

    public final Info info = new Info(tariffs);

    public final Accounts accounts = new Accounts(info);

    public final History history = new History(tariffs, accounts, config);

    public final Rides rides = new Rides(this);
    final RideActions rideActions = new RideActions(this);

    public final Payments payments = new Payments(accounts, history, info);

    {
        cities.get(1).entranceRequired = true;
        for (String flag : new String[] {"cash_enabled", "estimates_shown", "comment_enabled", "other_phone_enabled",
                "pre_orders", "flight_numbers", "order_details_visible"}) {
            config.addProperty(flag, true);
        }
        for (String flag : new String[] {"favourites_enabled", "black_list_enabled", "feedback_photos", "driver_photo_enabled",
                "crew_image_enabled", "rating_shown"}) {
            config.addProperty(flag, true);
        }
        for (String flag : new String[] {"payment_enabled", "card_payment", "cash_payment", "bonus_enabled", "business_payment"}) {
            config.addProperty(flag, true);
        }
        config.addProperty("feedback_minutes", 1440);
        config.addProperty("pre_order_minutes", 30);
        config.addProperty("pre_order_days", 2);
        config.addProperty("user_data_url", "https://taxophone.example/user-data");
        config.addProperty("demo_url", "https://taxophone.example/demo");
        config.addProperty("map_terms_url", "");
        config.addProperty("chat_enabled", true);
        config.add("special_transports", JsonParser.parseString(
                "[{\"id\": 1, \"name\": \"Tow truck\", \"selected\": true}, {\"id\": 2, \"name\": \"Crane\"}]"));
    }

    JsonObject citiesAndCompanies() {
        JsonArray cityList = new JsonArray();
        for (City city : cities) {
            cityList.add(cityJson(city));
        }
        JsonArray companyList = new JsonArray();
        for (Company company : companies) {
            JsonObject json = companyJson(company);
            JsonArray served = new JsonArray();
            for (City city : cities) {
                if (company.cityIds.contains(city.id)) {
                    JsonObject brief = new JsonObject();
                    brief.addProperty("id", city.id);
                    brief.addProperty("name", city.name);
                    served.add(brief);
                }
            }
            json.add("cities", served);
            companyList.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("cities", cityList);
        data.add("companies", companyList);
        data.add("config", config);
        return data;
    }

    private JsonObject cityJson(City city) {
        JsonObject json = new JsonObject();
        json.addProperty("id", city.id);
        json.addProperty("name", city.name);
        json.addProperty("preferred", city.preferred);
        json.addProperty("phone", city.phone);
        json.addProperty("entrance_required", city.entranceRequired);
        json.addProperty("phone_mask", "+1 (###) ###-####");
        json.addProperty("email", city.email);
        json.add("border", square(city, city.halfSize));
        JsonObject zone = new JsonObject();
        zone.addProperty("active", city.zoneActive);
        zone.add("points", square(city, 2 * city.halfSize));
        json.add("zone", zone);
        List<Company> serving = companiesOf(city);
        if (serving.size() == 1) {
            json.add("company", companyJson(serving.get(0)));
        }
        return json;
    }

    private JsonObject companyJson(Company company) {
        JsonObject json = new JsonObject();
        json.addProperty("id", company.id);
        json.addProperty("name", company.name);
        json.addProperty("phone", company.phone);
        json.addProperty("logo_url", "");
        json.addProperty("tariffs_url", "https://taxi" + company.id + ".example/tariffs");
        json.addProperty("vtm_key", "tm" + company.id);
        return json;
    }

    public City city(int id) {
        for (City city : cities) {
            if (city.id == id) {
                return city;
            }
        }
        return null;
    }

    /**
     * The city's time model: its minutes ahead of UTC, one hour each 15 degrees east.
     */
    JsonObject timeZone(City city) {
        JsonObject data = new JsonObject();
        data.addProperty("utc_offset", 60 * Math.round(city.longitude / 15));
        return data;
    }

    public List<Company> companiesOf(City city) {
        List<Company> serving = new ArrayList<>();
        for (Company company : companies) {
            if (company.cityIds.contains(city.id)) {
                serving.add(company);
            }
        }
        return serving;
    }

    private static JsonArray square(City city, double half) {
        JsonArray points = new JsonArray();
        double[][] corners = {{-half, -half}, {-half, half}, {half, half}, {half, -half}};
        for (double[] corner : corners) {
            JsonArray point = new JsonArray();
            point.add(city.latitude + corner[0]);
            point.add(city.longitude + corner[1]);
            points.add(point);
        }
        return points;
    }
}
