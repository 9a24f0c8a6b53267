package standin.server;

import com.google.gson.JsonObject;

/**
 * Stand-in for the taxi service's server (not to be had here): what the user does with a live
 * order of {@link Rides} on the ride screen. Its driver may be asked to call back once a crew has
 * it. Cancelling costs nothing while no crew is on its way, the tariff's boarding price once a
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
        for (Rides.Ride ride : m_world.rides.rides) {
            if (ride.phone.equals(user.phone) && String.valueOf(ride.id).equals(request.params.get("order_id"))) {
                JsonObject data = new JsonObject();
                String state = m_world.rides.state(ride);
                if (request.path.equals("/orders/callback")) {
                    if (ride.crew == null || state.equals("in_queue") || state.equals("finished") || state.equals("aborted")) {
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
