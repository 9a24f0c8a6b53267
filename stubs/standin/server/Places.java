package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The stand-in server's address set: for each city a few streets with houses and a few points,
 * each at its own point near the city's centre. Searches are answered from it.
 */
public class Places {

    /**
     * A street; its name is its id within the city.
     */
    public static class Street {
        public final String id;
        public final int cityId;
        public final String name;
        public final List<String> houses;
        final double latitude;
        final double longitude;

        Street(String id, int cityId, String name, double latitude, double longitude, List<String> houses) {
            this.id = id;
            this.cityId = cityId;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.houses = houses;
        }
    }

    public static class Point {
        final int cityId;
        final String name;
        final String streetId;
        final String house;

        Point(int cityId, String name, String streetId, String house) {
            this.cityId = cityId;
            this.name = name;
            this.streetId = streetId;
            this.house = house;
        }
    }

    public final List<Street> streets = new ArrayList<>();
    public final List<Point> points = new ArrayList<>();
    private final World m_world;

    Places(World world) {
        m_world = world;
        String[] names = {"Harbor Street", "Pine Avenue", "Mill Road"};
        for (World.City city : world.cities) {
            for (int i = 0; i < names.length; i++) {
                streets.add(new Street(names[i], city.id, names[i],
                        city.latitude + 0.01 * (i + 1), city.longitude - 0.01 * (i + 1), List.of("1", "2", "3", "5", "12")));
            }
            points.add(new Point(city.id, "Central Station", names[0], "12"));
            points.add(new Point(city.id, "City Hospital", names[1], "5"));
        }
    }

    /**
     * Addresses of the city for a search: the houses of a street when one is given (those whose
     * number starts with the typed house), else the streets and points whose name holds the
     * text, and the houses when the text ends with a number after a street's name.
     */
    JsonObject search(int cityId, String query, String streetId, String house) {
        JsonArray found = new JsonArray();
        for (Street street : streets) {
            if (street.cityId != cityId) {
                continue;
            }
            if (streetId != null) {
                if (street.id.equals(streetId)) {
                    addHouses(found, street, house);
                }
                continue;
            }
            String text = query == null ? "" : query.toLowerCase(Locale.ROOT).trim();
            String name = street.name.toLowerCase(Locale.ROOT);
            if (text.startsWith(name + " ")) {
                addHouses(found, street, text.substring(name.length()).trim());
            } else if (!text.isEmpty() && name.contains(text)) {
                found.add(address(street.id, street.name, "street", street, null));
            }
        }
        for (Point point : points) {
            if (streetId == null && point.cityId == cityId && query != null && !query.trim().isEmpty()
                    && point.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT).trim())) {
                Street street = street(cityId, point.streetId);
                JsonObject json = address(point.name, point.name, "point", street, point.house);
                json.addProperty("subtitle", street.name + " " + point.house);
                found.add(json);
            }
        }
        JsonObject data = new JsonObject();
        data.add("addresses", found);
        return data;
    }

    private void addHouses(JsonArray found, Street street, String house) {
        for (String number : street.houses) {
            if (house == null || number.startsWith(house)) {
                found.add(address(street.name + " " + number, street.name + " " + number, "house", street, number));
            }
        }
    }

    private Street street(int cityId, String id) {
        for (Street street : streets) {
            if (street.cityId == cityId && street.id.equals(id)) {
                return street;
            }
        }
        throw new IllegalArgumentException("no street " + id);
    }

    private JsonObject address(String id, String title, String kind, Street street, String house) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("title", title);
        json.addProperty("subtitle", cityName(street.cityId));
        json.addProperty("kind", kind);
        json.addProperty("provider", "local");
        if (house != null) {
            // each house a little further along its street
            json.addProperty("house", house);
            json.addProperty("lat", street.latitude + 0.0005 * Integer.parseInt(house));
            json.addProperty("lon", street.longitude);
        }
        return json;
    }

    private String cityName(int cityId) {
        World.City city = m_world.city(cityId);
        return city != null ? city.name : "";
    }
}
