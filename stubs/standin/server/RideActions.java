package standin.server;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the taxi service's server (not to be had here): what the user does with a live
 * order of {@link Rides} on the ride screen. Its chat's messages are read; it may be cancelled (with a reason) until it ends;
 * its driver told that the client is coming (once at the pickup) or inside, and asked to call
 * back once a crew has it; it may be accelerated while waiting for a crew, and its route, tariff,
 * options, time, comment, other passenger's phone and flight number changed while no crew is on
 * its way. Cancelling costs nothing while no crew is on its way, the tariff's boarding price once a
 * crew is, and its minimum cost once the crew waits at the pickup.
 */
class RideActions {
    private static final DateTimeFormatter CITY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final World m_world;

    RideActions(World world) {
        m_world = world;
    }

    JsonObject answer(TaxiServer.Request request) {
        Accounts.User user = m_world.accounts.user(request.params.get("token"));
        if (user == null) {
            return TaxiServer.error(Accounts.UNAUTHORIZED, "Not signed in");
        }
        String id = request.body != null && request.body.has("order_id") ? request.body.get("order_id").getAsString()
                : request.params.get("order_id");
        for (Rides.Ride ride : m_world.rides.rides) {
            if (ride.phone.equals(user.phone) && String.valueOf(ride.id).equals(id)) {
                JsonObject data = new JsonObject();
                String state = m_world.rides.state(ride);
                if (request.path.equals("/orders/cancel")) {
                    if (state.equals("finished") || state.equals("aborted")) {
                        return TaxiServer.error(TaxiServer.BAD_REQUEST, "The order has ended");
                    }
                    ride.cancelReason = request.params.get("reason");
                    m_world.rides.cancel(ride);
                } else if (request.path.equals("/orders/notify")) {
                    String event = request.params.get("event");
                    boolean fits = "client_coming".equals(event) ? state.equals("crew_at_place")
                            : "client_inside".equals(event) && (state.equals("crew_at_place") || state.equals("client_inside"));
                    if (!fits) {
                        return TaxiServer.error(TaxiServer.BAD_REQUEST, "Not now");
                    }
                    ride.clientNote = event;
                } else if (request.path.equals("/orders/chat")) {
                    return TaxiServer.ok(History.chat(ride.chat));
                } else if (request.path.equals("/orders/update")) {
                    return update(ride, state, request.body);
                } else if (request.path.equals("/orders/callback")) {
                    if (ride.crew == null || Rides.isWaiting(state) || state.equals("finished") || state.equals("aborted")) {
                        return TaxiServer.error(TaxiServer.BAD_REQUEST, "No crew to call back");
                    }
                    ride.callbackRequested = true;
                } else {
                    data.addProperty("cost", cancelCost(ride, state));
                }
                return TaxiServer.ok(data);
            }
        }
        return TaxiServer.error(History.NOT_FOUND, "No such order");
    }

    /**
     * Accelerating raises the price while no crew has the order; its route, tariff, options, time,
     * comment, the other passenger's phone and the flight number change while no crew is on its
     * way, as the app sends them. A new price asks for the user's yes (status 1), which the details
     * tell: the changed route, tariff and options wait for the answer ("confirmed"), which applies
     * them or drops them.
     */
    private JsonObject update(Rides.Ride ride, String state, JsonObject changes) {
        boolean waiting = Rides.isWaiting(state);
        if (!waiting && !state.equals("crew_assigned")) {
            return TaxiServer.error(TaxiServer.BAD_REQUEST, "The order can no longer change");
        }
        if (changes.has("confirmed")) {
            if (changes.get("confirmed").getAsBoolean() && ride.pendingChanges != null) {
                change(ride, ride.pendingChanges);
            }
            ride.pendingChanges = null;
            return TaxiServer.ok(new JsonObject());
        }
        double before = m_world.rides.cost(ride);
        Tariffs.Tariff tariff = ride.tariff;
        List<History.Point> route = ride.route;
        JsonObject kept = ride.options.deepCopy();
        double acceleration = changes.has("acceleration") ? changes.get("acceleration").getAsDouble() : 0;
        if (acceleration > 0) {
            if (!waiting) {
                return TaxiServer.error(TaxiServer.BAD_REQUEST, "A crew has the order already");
            }
            ride.acceleration += acceleration;
        }
        String refused = change(ride, changes);
        double after = m_world.rides.cost(ride);
        boolean repriced = refused == null && after != before && acceleration == 0;
        if (refused != null || repriced) {
            ride.tariff = tariff;
            ride.route = route;
            setOptions(ride, kept);
        }
        if (refused != null) {
            return TaxiServer.error(TaxiServer.BAD_REQUEST, refused);
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", repriced ? 1 : 0);
        if (repriced) {
            ride.pendingChanges = changes;
            data.addProperty("details", String.format(java.util.Locale.US, "The new price is %.2f", after));
        }
        return TaxiServer.ok(data);
    }

    /**
     * Applies what the changes give: null when done, else why a part is refused (the tariff or a
     * point outside the city's zone, or a time that can't be booked).
     */
    private String change(Rides.Ride ride, JsonObject changes) {
        World.City city = m_world.city(ride.tariff.cityId);
        if (changes.has("crew_type_id")) {
            Tariffs.Tariff tariff = m_world.rides.tariff(city, changes);
            if (tariff == null) {
                return "The tariff doesn't serve this city";
            }
            ride.tariff = tariff;
        }
        if (changes.has("addresses")) {
            List<History.Point> route = Rides.route(city, changes.getAsJsonArray("addresses"));
            if (route.isEmpty() || route.size() < changes.getAsJsonArray("addresses").size()) {
                return "The taxi doesn't go there";
            }
            ride.route = route;
        }
        if (changes.has("order_time_text") && !changes.get("order_time_text").isJsonNull()) {
            // The time as the city's clock shows it; the server keeps UTC
            LocalDateTime time = LocalDateTime.parse(changes.get("order_time_text").getAsString(), CITY_TIME)
                    .minusMinutes(m_world.timeZone(city).get("utc_offset").getAsInt());
            if (!m_world.rides.bookable(time)) {
                return "The taxi can't come at this time";
            }
            ride.preOrderTime = time;
        }
        if (changes.has("attribute_values") && changes.get("attribute_values").isJsonObject()) {
            setOptions(ride, changes.getAsJsonObject("attribute_values"));
        }
        ride.comment = changes.has("comment") ? Rides.text(changes, "comment") : ride.comment;
        ride.otherPhone = changes.has("other_phone") ? Rides.text(changes, "other_phone") : ride.otherPhone;
        ride.flightNumber = changes.has("flight_number") ? Rides.text(changes, "flight_number") : ride.flightNumber;
        return null;
    }

    /** The ride's options become those of the values that are set. */
    private static void setOptions(Rides.Ride ride, JsonObject values) {
        new ArrayList<>(ride.options.keySet()).forEach(ride.options::remove);
        values.keySet().stream().filter(key -> !values.get(key).isJsonNull()).forEach(key -> ride.options.add(key, values.get(key)));
    }

    private static double cancelCost(Rides.Ride ride, String state) {
        switch (state) {
            case "crew_assigned":
            case "moving_to_source_address":
                return ride.tariff.boarding;
            case "crew_at_place":
                return ride.tariff.minCost;
            default:
                return 0;
        }
    }
}
