package standin.server;

import com.google.gson.JsonObject;

/**
 * Stand-in for the taxi service's server (not to be had here): what the user does with a live
 * order of {@link Rides} on the ride screen. Its chat's messages are read; it may be cancelled (with a reason) until it ends;
 * its driver told that the client is coming (once at the pickup) or inside, and asked to call
 * back once a crew has it; it may be accelerated while waiting for a crew, and its options changed
 * while no crew is on its way. Cancelling costs nothing while no crew is on its way, the tariff's boarding price once a
 * crew is, and its minimum cost once the crew waits at the pickup.
 */
class RideActions {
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
     * Accelerating raises the price while no crew has the order; the options change while no crew
     * is on its way. A new price asks for the user's yes (status 1), which the details tell: the
     * changed options wait for the answer ("confirmed"), which applies them or drops them.
     */
    private JsonObject update(Rides.Ride ride, String state, JsonObject changes) {
        boolean waiting = Rides.isWaiting(state);
        if (!waiting && !state.equals("crew_assigned")) {
            return TaxiServer.error(TaxiServer.BAD_REQUEST, "The order can no longer change");
        }
        if (changes.has("confirmed")) {
            if (changes.get("confirmed").getAsBoolean() && ride.pendingOptions != null) {
                ride.pendingOptions.keySet().forEach(key -> ride.options.add(key, ride.pendingOptions.get(key)));
            }
            ride.pendingOptions = null;
            return TaxiServer.ok(new JsonObject());
        }
        double before = m_world.rides.cost(ride);
        JsonObject kept = ride.options.deepCopy();
        double acceleration = changes.has("acceleration") ? changes.get("acceleration").getAsDouble() : 0;
        if (acceleration > 0) {
            if (!waiting) {
                return TaxiServer.error(TaxiServer.BAD_REQUEST, "A crew has the order already");
            }
            ride.acceleration += acceleration;
        }
        if (changes.has("attribute_values") && changes.get("attribute_values").isJsonObject()) {
            for (String key : changes.getAsJsonObject("attribute_values").keySet()) {
                ride.options.add(key, changes.getAsJsonObject("attribute_values").get(key));
            }
        }
        double after = m_world.rides.cost(ride);
        JsonObject data = new JsonObject();
        boolean repriced = after != before && acceleration == 0;
        data.addProperty("status", repriced ? 1 : 0);
        if (repriced) {
            ride.pendingOptions = ride.options.deepCopy();
            new java.util.ArrayList<>(ride.options.keySet()).forEach(ride.options::remove);
            kept.keySet().forEach(key -> ride.options.add(key, kept.get(key)));
            data.addProperty("details", String.format(java.util.Locale.US, "The new price is %.2f", after));
        }
        return TaxiServer.ok(data);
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
