package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server's tariffs: each city's crew types with their prices and options
 * (requirements), and the price estimate that it computes from a route, the tariffs and the
 * options chosen.
 */
public class Tariffs {

    /**
     * An option of a tariff: its value's type and limits as JSON, and the price that each unit of
     * its value (or a yes) adds to the ride.
     */
    public static class Option {
        public final long id;
        public final String name;
        public final double price;
        public final JsonObject value;

        Option(long id, String name, double price, String type, Object... limits) {
            this.id = id;
            this.name = name;
            this.price = price;
            value = new JsonObject();
            value.addProperty("type", type);
            for (int i = 0; i < limits.length; i += 2) {
                value.add((String) limits[i], new Gson().toJsonTree(limits[i + 1]));
            }
        }
    }

    /**
     * A tariff: a ride costs the boarding plus the price per km, times the surge, and never less
     * than the minimal cost. A group has no fare of its own; its tariffs name it as their parent.
     */
    public static class Tariff {
        public final int id;
        public final int cityId;
        public final String name;
        public final String parent;
        public final double minCost;
        public final double boarding;
        public final double perKm;
        public final double surge;
        public final String description;
        public final List<Option> options;

        Tariff(int id, int cityId, String name, String parent, double minCost, double boarding, double perKm,
                double surge, String description, Option... options) {
            this.id = id;
            this.cityId = cityId;
            this.name = name;
            this.parent = parent;
            this.minCost = minCost;
            this.boarding = boarding;
            this.perKm = perKm;
            this.surge = surge;
            this.description = description;
            this.options = List.of(options);
        }

        boolean isGroup() {
            return boarding == 0;
        }
    }

    /** A ride's feedback of one or two stars offers it as an answer (the seat was missing). */
    private static final Option CHILD_SEAT = new Option(101, "Child seat", 50, "bool", "default", false, "ratings", List.of(1, 2));

    public final List<Tariff> tariffs = new ArrayList<>(List.of(
            new Tariff(1, 2, "Economy", null, 100, 60, 18, 1, "Everyday rides in a compact car.",
                    CHILD_SEAT,
                    new Option(102, "Luggage pieces", 20, "num", "min", 0, "max", 5, "default", 0),
                    new Option(103, "Cargo, m³", 0, "num_list", "decimal", true, "items", List.of("0.5", "1", "1.5"), "default", 0.5),
                    new Option(104, "Note to the driver", 0, "str", "str_max_len", 40, "default", ""),
                    new Option(105, "Payment", 0, "enum", "items", List.of("Cash", "Card"), "default", "Cash"),
                    new Option(106, "Return date", 0, "date", "default", 0),
                    new Option(107, "Meet at", 0, "date_time", "default", 0)),
            new Tariff(2, 2, "Comfort", null, 150, 90, 24, 1.2, "Roomier cars, air conditioning.", CHILD_SEAT),
            new Tariff(3, 2, "Business", null, 250, 0, 0, 1, "Business class cars."),
            new Tariff(4, 2, "Business Standard", "Business", 250, 150, 35, 1, "Sedans of the business class."),
            new Tariff(5, 2, "Premium", "Business", 400, 250, 50, 0.9, "The best cars, with a water bottle."),
            new Tariff(6, 1, "Standard", null, 90, 50, 16, 1, "Everyday rides."),
            new Tariff(7, 1, "Van", null, 200, 120, 25, 1, "Up to seven passengers.")));

    JsonObject crewTypes(int cityId) {
        JsonArray list = new JsonArray();
        for (Tariff tariff : tariffs) {
            if (tariff.cityId == cityId) {
                JsonObject json = new JsonObject();
                json.addProperty("id", tariff.id);
                json.addProperty("name", tariff.name);
                json.addProperty("group_name", tariff.name);
                json.addProperty("parent_group_name", tariff.parent);
                json.addProperty("linked", tariff.parent != null);
                json.addProperty("group", tariff.isGroup());
                json.addProperty("group_properties", tariff.isGroup() ? "super_group" : "normal");
                json.addProperty("min_cost", tariff.minCost);
                json.addProperty("description", tariff.description);
                json.addProperty("tariff_cars", tariff.name + " class cars");
                json.addProperty("icon_id", tariff.isGroup() || tariff.parent != null ? 1 : 0);
                json.addProperty("image_url", "");
                JsonArray options = new JsonArray();
                for (Option option : tariff.options) {
                    JsonObject optionJson = new JsonObject();
                    optionJson.addProperty("id", option.id);
                    optionJson.addProperty("name", option.name);
                    optionJson.add("value", option.value);
                    options.add(optionJson);
                }
                json.add("requirements", options);
                list.add(json);
            }
        }
        JsonObject data = new JsonObject();
        data.add("crew_types", list);
        return data;
    }

    /**
     * The estimate for each tariff of the request's city along its route, the options of the
     * request's tariff added to its cost.
     */
    JsonObject estimate(JsonObject request) {
        int cityId = request.get("city_id").getAsInt();
        int crewTypeId = request.has("crew_type_id") ? request.get("crew_type_id").getAsInt() : -1;
        JsonObject values = request.has("attribute_values") ? request.getAsJsonObject("attribute_values") : new JsonObject();
        double km = routeKm(request.getAsJsonArray("addresses"));
        JsonArray costs = new JsonArray();
        for (Tariff tariff : tariffs) {
            if (tariff.cityId == cityId && !tariff.isGroup()) {
                double cost = Math.max(tariff.minCost, (tariff.boarding + tariff.perKm * km) * tariff.surge);
                JsonObject json = new JsonObject();
                json.addProperty("crew_type_id", tariff.id);
                json.addProperty("cost", Math.round(cost + (tariff.id == crewTypeId ? optionsCost(tariff, values) : 0)));
                json.addProperty("tariff_kind", tariff.surge > 1 ? "increased" : tariff.surge < 1 ? "reduced" : "normal");
                json.addProperty("tariff_comment", tariff.surge != 1 ? "Prices times " + tariff.surge + " at the moment" : null);
                costs.add(json);
            }
        }
        JsonObject data = new JsonObject();
        data.add("costs", costs);
        return data;
    }

    private static double optionsCost(Tariff tariff, JsonObject values) {
        double cost = 0;
        for (Option option : tariff.options) {
            JsonElement value = values.get(String.valueOf(option.id));
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                cost += value.getAsBoolean() ? option.price : 0;
            } else if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                cost += option.price * value.getAsDouble();
            }
        }
        return cost;
    }

    /**
     * The route's length along straight lines between its points, in km.
     */
    static double routeKm(JsonArray addresses) {
        double km = 0;
        for (int i = 1; addresses != null && i < addresses.size(); i++) {
            JsonObject from = addresses.get(i - 1).getAsJsonObject();
            JsonObject to = addresses.get(i).getAsJsonObject();
            double lat1 = Math.toRadians(from.get("lat").getAsDouble());
            double lat2 = Math.toRadians(to.get("lat").getAsDouble());
            double dLon = Math.toRadians(to.get("lon").getAsDouble() - from.get("lon").getAsDouble());
            double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            km += 2 * 6371 * Math.asin(Math.sqrt(a));
        }
        return km;
    }
}
