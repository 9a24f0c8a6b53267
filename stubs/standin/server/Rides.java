package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see TaxiServer): the users' live orders, moved through their
 * states by the server's clock, which tests may drive on: new for a minute while a free crew is
 * to take it (in queue for good while no crew is free), crew assigned for half a minute, moving to the pickup at 30 km/h from a
 * kilometre away (a point of its track each 10 seconds), crew at place for two minutes, client
 * inside for the route's time at 30 km/h, then finished, which leaves the ride in History as a
 * finished one; cancelled, an order is aborted. An order naming a free crew has it assigned at
 * once. Also the users' works of special transport
 * (bundles), each carried out by such an order, the finished ones also listed as their history.
 * Times are UTC, "2026-05-01T10:00:00".
 */
public class Rides {
    public static final int SERVICE_UNAVAILABLE = 503;
    static final int QUEUE_SECONDS = 60;
    static final int ASSIGNED_SECONDS = 30;
    static final int POINT_SECONDS = 10;
    static final int WAIT_SECONDS = 120;
    private static final double SPEED = 30;
    /** A crew sets out this many degrees north of the pickup, about 1.1 km. */
    private static final double CREW_DISTANCE = 0.01;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * A live order; its state comes from its times.
     */
    public static class Ride {
        public final long id;
        public final String phone;
        public Tariffs.Tariff tariff;
        public List<History.Point> route;
        public final History.Crew crew;
        /** When the order was made, the server's clock. */
        public LocalDateTime created;
        public final String vtmKey;
        public boolean visible = true;
        /** How long it waits in queue for a crew. */
        int queueSeconds = QUEUE_SECONDS;
        /** Made by the dispatcher, not in the app. */
        public boolean remote;
        /** "cash", "card" or "gpay". */
        public String paymentMethod = "cash";
        /** The account that pays (1: the user's own), and the bonuses that the ride takes. */
        public int clientId = 1;
        public double bonus;
        public String comment;
        /** The pickup's entrance and comment as the app sends them; null for none. */
        public String entrance;
        public String pickupComment;
        /** A pre-order's time, the server's clock; null for an order at once. */
        public LocalDateTime preOrderTime;
        /** The other passenger's phone and a pre-order's flight number as the app sends them; null for none. */
        public String otherPhone;
        public String flightNumber;
        /** The values of the tariff's options (requirements) by their ids. */
        public final JsonObject options = new JsonObject();
        public LocalDateTime cancelled;
        /** The user asked the driver to call back. */
        public boolean callbackRequested;
        /** Changes of its tariff, route or options whose new price waits for the user's yes; null with none. */
        public JsonObject pendingChanges;
        /** What the user added to the price to find a crew sooner. */
        public double acceleration;
        /** "client_coming" or "client_inside", as the user told the driver; null before. */
        public String clientNote;
        public String cancelReason;
        /** The phone of the family member whom the maker shares the ride with; null with none. */
        public String sharedWith;
        /** The messages of its chat with the driver. */
        public final List<History.Message> chat = new ArrayList<>();
        boolean recorded;

        Ride(long id, String phone, Tariffs.Tariff tariff, List<History.Point> route, History.Crew crew,
                LocalDateTime created, String vtmKey) {
            this.id = id;
            this.phone = phone;
            this.tariff = tariff;
            this.route = route;
            this.crew = crew;
            this.created = created;
            this.vtmKey = vtmKey;
        }

        History.Point pickup() {
            return route.get(0);
        }
    }

    /**
     * A work of special transport: its number among the user's, its vehicle and minutes, and the
     * order that carries it out.
     */
    public static class Bundle {
        public final int number;
        public final long transportId;
        public final int minutes;
        public final Ride ride;

        Bundle(int number, long transportId, int minutes, Ride ride) {
            this.number = number;
            this.transportId = transportId;
            this.minutes = minutes;
            this.ride = ride;
        }
    }

    public final List<Ride> rides = new ArrayList<>();
    public final List<Bundle> bundles = new ArrayList<>();
    /** While true the service fails every call about live orders (code 503). */
    public boolean unavailable;
    private final World m_world;
    private Duration m_shift = Duration.ZERO;
    private long m_lastId = 5000;

    Rides(World world) {
        m_world = world;
    }

    /**
     * The server's clock.
     */
    public LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC).withNano(0).plus(m_shift);
    }

    /**
     * Moves the server's clock on.
     */
    public void advance(Duration duration) {
        m_shift = m_shift.plus(duration);
    }

    /**
     * A new order of the user, made now with the company's key, by the tariff along the route; the
     * first crew not busy with another order is to take it.
     */
    public Ride order(String phone, int crewTypeId, String vtmKey, History.Point... route) {
        return order(phone, crewTypeId, vtmKey, null, route);
    }

    private Ride order(String phone, int crewTypeId, String vtmKey, History.Crew chosen, History.Point... route) {
        Tariffs.Tariff tariff = null;
        for (Tariffs.Tariff each : m_world.tariffs.tariffs) {
            tariff = each.id == crewTypeId ? each : tariff;
        }
        Ride ride = new Ride(++m_lastId, Accounts.normalize(phone), tariff, Arrays.asList(route), chosen != null ? chosen
                : freeCrews().stream().findFirst().orElse(null), now(), vtmKey);
        if (chosen != null) {
            ride.queueSeconds = 0;
        }
        rides.add(ride);
        return ride;
    }

    public void cancel(Ride ride) {
        ride.cancelled = now();
    }

    /**
     * A new work of special transport for the user, its order made now.
     */
    public Bundle bundle(String phone, long transportId, int minutes, String vtmKey, History.Point... route) {
        Bundle bundle = new Bundle(bundles.size() + 1, transportId, minutes, order(phone, 1, vtmKey, route));
        bundles.add(bundle);
        return bundle;
    }

    /**
     * The order's cost by its tariff along its route, with its options.
     */
    double cost(Ride ride) {
        JsonObject request = new JsonObject();
        request.addProperty("city_id", ride.tariff.cityId);
        request.addProperty("crew_type_id", ride.tariff.id);
        request.add("attribute_values", ride.options);
        request.add("addresses", History.addresses(ride.route.toArray(new History.Point[0])));
        for (JsonElement cost : m_world.tariffs.estimate(request).getAsJsonArray("costs")) {
            if (cost.getAsJsonObject().get("crew_type_id").getAsInt() == ride.tariff.id) {
                return cost.getAsJsonObject().get("cost").getAsDouble() + ride.acceleration;
            }
        }
        return ride.tariff.minCost + ride.acceleration;
    }

    private List<History.Crew> freeCrews() {
        List<History.Crew> free = new ArrayList<>(m_world.history.crews);
        for (Ride ride : rides) {
            if (!isFinal(state(ride))) {
                free.remove(ride.crew);
            }
        }
        return free;
    }

    /** Waiting for a crew: "new" while a free crew is to take it, "in_queue" while none is free. */
    static boolean isWaiting(String state) {
        return state.equals("new") || state.equals("in_queue");
    }

    private static boolean isFinal(String state) {
        return state.equals("finished") || state.equals("aborted");
    }

    private static int driveSeconds() {
        return (int) Math.round(CREW_DISTANCE * 111.2 / SPEED * 3600);
    }

    private static int rideSeconds(Ride ride) {
        return (int) Math.round(Tariffs.routeKm(History.addresses(ride.route.toArray(new History.Point[0]))) / SPEED * 3600);
    }

    private static LocalDateTime setOut(Ride ride) {
        return ride.created.plusSeconds(ride.queueSeconds + ASSIGNED_SECONDS);
    }

    /**
     * The order's state at the server's clock; a ride that has come to its end is left in History
     * then.
     */
    String state(Ride ride) {
        if (ride.cancelled != null) {
            return "aborted";
        }
        long seconds = Duration.between(ride.created, now()).getSeconds();
        long queue = ride.queueSeconds;
        long[] ends = {queue, queue + ASSIGNED_SECONDS, queue + ASSIGNED_SECONDS + driveSeconds(),
                queue + ASSIGNED_SECONDS + driveSeconds() + WAIT_SECONDS,
                queue + ASSIGNED_SECONDS + driveSeconds() + WAIT_SECONDS + rideSeconds(ride)};
        String[] states = {ride.crew != null ? "new" : "in_queue", "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside"};
        for (int i = 0; i < ends.length; i++) {
            if (seconds < ends[i] || (i == 0 && ride.crew == null)) {
                return states[i];
            }
        }
        if (!ride.recorded) {
            ride.recorded = true;
            // Its payment is made then: a ride on a company's or family's account is paid from it
            m_world.payments.order(m_world.history.finishRide(ride, ride.created.plusSeconds(ends[ends.length - 1])));
        }
        return "finished";
    }

    /**
     * The crew's track from where it set out to the pickup, a point each 10 seconds, up to now and
     * after the time given (null for all).
     */
    private JsonArray track(Ride ride, LocalDateTime after) {
        JsonArray points = new JsonArray();
        int drive = driveSeconds();
        History.Point pickup = ride.pickup();
        for (int second = 0; second <= drive; second = second < drive ? Math.min(drive, second + POINT_SECONDS) : drive + 1) {
            LocalDateTime time = setOut(ride).plusSeconds(second);
            if (time.isAfter(now())) {
                break;
            }
            if (after == null || time.isAfter(after)) {
                JsonObject point = new JsonObject();
                point.addProperty("lat", pickup.latitude + CREW_DISTANCE * (drive - second) / drive);
                point.addProperty("lon", pickup.longitude);
                point.addProperty("time", time.format(TIME));
                point.addProperty("duration", POINT_SECONDS * 1000);
                points.add(point);
            }
        }
        return points;
    }

    private static JsonObject address(History.Point point) {
        JsonObject json = new JsonObject();
        json.addProperty("title", point.title);
        json.addProperty("lat", point.latitude);
        json.addProperty("lon", point.longitude);
        return json;
    }

    private JsonObject crewJson(History.Crew crew, Ride ride, Accounts.User user, double latitude) {
        JsonObject json = m_world.history.crewJson(crew, user);
        json.addProperty("crew_type_id", ride.tariff.id);
        json.addProperty("lat", latitude);
        json.addProperty("lon", ride.pickup().longitude);
        return json;
    }

    /**
     * The order as the app keeps it: its state, crew, route, payment and cost, with its crew's
     * track after the time given when routes are asked for.
     */
    private JsonObject orderJson(Ride ride, Accounts.User user, boolean withTrack, LocalDateTime after) {
        String state = state(ride);
        boolean assigned = ride.crew != null && !isWaiting(state) && !state.equals("aborted");
        JsonArray track = withTrack && assigned ? track(ride, after) : new JsonArray();
        JsonObject json = new JsonObject();
        json.addProperty("id", ride.id);
        json.addProperty("state", state);
        json.addProperty("shared", !ride.phone.equals(user.phone));
        if (assigned) {
            JsonArray way = track(ride, null);
            JsonObject crew = crewJson(ride.crew, ride, user, way.size() > 0 ? way.get(way.size() - 1).getAsJsonObject().get("lat").getAsDouble()
                    : ride.pickup().latitude + CREW_DISTANCE);
            boolean coming = state.equals("crew_assigned") || state.equals("moving_to_source_address");
            crew.addProperty("track_available", coming);
            json.add("crew", crew);
            if (coming) {
                // The minutes left until the crew is at the pickup
                long left = Duration.between(now(), setOut(ride).plusSeconds(driveSeconds())).getSeconds();
                json.addProperty("time_to_arrive", Math.max(1, (left + 59) / 60) + " min");
            }
        }
        // The time that the order is for: a pre-order's, else when it was made
        json.addProperty("order_time", (ride.preOrderTime != null ? ride.preOrderTime : ride.created).format(TIME));
        json.addProperty("pre_order", ride.preOrderTime != null);
        json.addProperty("pre_order_accepted", ride.preOrderTime != null);
        json.addProperty("cancelable", !isFinal(state) && !state.equals("client_inside"));
        json.addProperty("editable", !isFinal(state));
        json.addProperty("crew_type_id", ride.tariff.id);
        json.addProperty("comment", ride.comment);
        json.addProperty("other_phone", ride.otherPhone);
        json.addProperty("flight_number", ride.flightNumber);
        JsonArray addresses = new JsonArray();
        ride.route.forEach(point -> addresses.add(address(point)));
        json.add("addresses", addresses);
        json.addProperty("payment_method", ride.paymentMethod);
        JsonArray values = new JsonArray();
        for (String id : ride.options.keySet()) {
            JsonPrimitive option = ride.options.get(id).getAsJsonPrimitive();
            JsonObject value = new JsonObject();
            value.addProperty("id", Long.parseLong(id));
            if (option.isString()) {
                value.addProperty("text", option.getAsString());
            } else {
                value.addProperty("value", option.isBoolean() ? (option.getAsBoolean() ? 1 : 0) : option.getAsDouble());
            }
            values.add(value);
        }
        json.add("requirement_values", values);
        double cost = cost(ride);
        JsonObject payment = new JsonObject();
        payment.addProperty(ride.paymentMethod.equals("cash") ? "cash" : "card", cost);
        json.add("payment", payment);
        json.addProperty("cost", cost);
        JsonObject trackJson = new JsonObject();
        trackJson.add("points", track);
        json.add("track", trackJson);
        JsonArray free = new JsonArray();
        if (isWaiting(state)) {
            List<History.Crew> crews = freeCrews();
            for (int i = 0; i < crews.size(); i++) {
                free.add(crewJson(crews.get(i), ride, user, ride.pickup().latitude + CREW_DISTANCE * (i + 1)));
            }
        }
        json.add("free_crews", free);
        return json;
    }

    /**
     * The order's state as the polling of the user's orders gives it.
     */
    private JsonObject stateJson(Ride ride, Accounts.User user, boolean withTrack, LocalDateTime after) {
        JsonObject order = orderJson(ride, user, withTrack, after);
        JsonObject json = new JsonObject();
        json.addProperty("order_id", ride.id);
        json.add("state", order.get("state"));
        json.addProperty("crew_id", order.has("crew") ? Long.parseLong(ride.crew.id) : 0);
        json.add("crew_info", order.get("crew"));
        json.add("source_address", address(ride.pickup()));
        json.add("destination_address", address(ride.route.get(ride.route.size() - 1)));
        json.addProperty("date", ride.created.format(TIME));
        JsonObject cost = new JsonObject();
        cost.add("cost", order.get("cost"));
        json.add("cost_info", cost);
        json.addProperty("visible", ride.visible);
        json.addProperty("vtm_key", ride.vtmKey);
        json.add("order", order);
        return json;
    }

    /**
     * The call's answer: a live order's state (by the session of the sign-in), the user's live
     * orders but the aborted, or the user's works of special transport with the finished ones as
     * their history (each from when its vehicle came).
     */
    JsonObject answer(TaxiServer.Request request) {
        if (unavailable) {
            return TaxiServer.error(SERVICE_UNAVAILABLE, "The service is unavailable");
        }
        boolean ownOnly = Boolean.parseBoolean(request.params.get("own_only"));
        if (request.path.equals("/orders/live_state")) {
            Accounts.User user = m_world.accounts.userBySession(request.params.get("session_id"));
            if (user == null) {
                return TaxiServer.error(Accounts.UNAUTHORIZED, "Not signed in");
            }
            List<String> excluded = Arrays.asList(request.params.getOrDefault("excluded", "").replace(" ", "").split(","));
            String date = request.params.get("schedule_date");
            for (Ride ride : rides) {
                if (ride.phone.equals(user.phone) && String.valueOf(ride.id).equals(request.params.get("order_id"))
                        && !excluded.contains(String.valueOf(ride.id)) && !(ownOnly && ride.remote)) {
                    return TaxiServer.ok(stateJson(ride, user, Boolean.parseBoolean(request.params.get("need_route")),
                            date != null ? LocalDateTime.parse(date) : null));
                }
            }
            return TaxiServer.error(History.NOT_FOUND, "No such order");
        }
        Accounts.User user = m_world.accounts.user(request.params.get("token"));
        if (user == null) {
            return TaxiServer.error(Accounts.UNAUTHORIZED, "Not signed in");
        }
        JsonObject data = new JsonObject();
        if (request.path.equals("/orders/states")) {
            JsonArray orders = new JsonArray();
            for (Ride ride : rides) {
                if ((ride.phone.equals(user.phone) || user.phone.equals(ride.sharedWith)) && !(ownOnly && ride.remote)
                        && ride.cancelled == null) {
                    orders.add(stateJson(ride, user, false, null));
                }
            }
            data.add("orders", orders);
            return TaxiServer.ok(data);
        }
        JsonArray list = new JsonArray();
        JsonArray orders = new JsonArray();
        JsonArray history = new JsonArray();
        for (Bundle bundle : bundles) {
            if (bundle.ride.phone.equals(user.phone)) {
                JsonObject order = orderJson(bundle.ride, user, false, null);
                String state = order.get("state").getAsString();
                JsonObject json = new JsonObject();
                json.addProperty("number", bundle.number);
                json.addProperty("state", state.equals("in_queue") ? "new" : state.equals("moving_to_source_address") ? "crew_assigned" : state);
                json.addProperty("start_date", bundle.ride.created.format(TIME));
                json.add("time_offset", m_world.timeZone(m_world.city(bundle.ride.tariff.cityId)).get("utc_offset"));
                json.addProperty("transport_id", bundle.transportId);
                json.addProperty("duration", bundle.minutes);
                JsonArray bundleOrders = new JsonArray();
                bundleOrders.add(order);
                json.add("orders", bundleOrders);
                list.add(json);
                JsonObject special = new JsonObject();
                special.addProperty("order_id", bundle.ride.id);
                special.addProperty("source_time_iso8601", bundle.ride.created.format(TIME));
                special.addProperty("state", state);
                special.add("crew_info", order.get("crew"));
                special.addProperty("duration_minutes", bundle.minutes);
                orders.add(special);
                if (state.equals("finished")) {
                    JsonObject done = new JsonObject();
                    done.addProperty("id", bundle.ride.id);
                    done.addProperty("date", bundle.ride.created.format(TIME));
                    done.addProperty("work_time", setOut(bundle.ride).plusSeconds(driveSeconds()).format(TIME));
                    done.addProperty("duration", bundle.minutes);
                    done.addProperty("transport_id", bundle.transportId);
                    done.add("order", order);
                    history.add(done);
                }
            }
        }
        data.add("bundles", list);
        data.add("orders", orders);
        data.add("history", history);
        return TaxiServer.ok(data);
    }

    /**
     * The free crews, each by its id, with its rating and the list that the user keeps it in, and
     * standing the next half kilometre north of the pickup given (none: no place).
     */
    JsonArray freeCrewsJson(Accounts.User user, JsonObject pickup) {
        JsonArray crews = new JsonArray();
        for (History.Crew crew : freeCrews()) {
            JsonObject json = new JsonObject();
            json.addProperty("id", crew.id);
            if (pickup != null && pickup.has("lat")) {
                json.addProperty("lat", pickup.get("lat").getAsDouble() + CREW_DISTANCE * (crews.size() + 1) / 2);
                json.addProperty("lon", pickup.get("lon").getAsDouble());
            }
            json.addProperty("crew_number", crew.id);
            json.addProperty("rating", crew.rating);
            if (user != null) {
                json.addProperty("list_type", m_world.history.lists.getOrDefault(user.phone, Map.of()).getOrDefault(crew.id, "usual"));
            }
            crews.add(json);
        }
        return crews;
    }

    /**
     * A new order from the app: refused, naming the part of the order at fault, when its tariff
     * isn't the city's, an option isn't the tariff's, the pickup or a destination has no point or
     * lies outside the city's zone, the pre-order's time has passed or is too far off, or the
     * account or card to pay with isn't the user's or has no money; else a live order, which the
     * crew it names takes when that crew is free.
     */
    JsonObject create(TaxiServer.Request request, Accounts.User user) {
        if (user == null) {
            return TaxiServer.error(Accounts.UNAUTHORIZED, "Not signed in");
        }
        JsonObject order = request.body;
        World.City city = m_world.city(order.get("city_id").getAsInt());
        Tariffs.Tariff tariff = tariff(city, order);
        if (tariff == null) {
            return refusal("crew_group", "The tariff doesn't serve this city");
        }
        JsonObject values = order.has("attribute_values") ? order.getAsJsonObject("attribute_values") : new JsonObject();
        for (String id : values.keySet()) {
            if (tariff.options.stream().noneMatch(option -> String.valueOf(option.id).equals(id))) {
                return refusal("attributes", "The tariff has no such option");
            }
        }
        List<History.Point> route = route(city, order.getAsJsonArray("addresses"));
        if (route.size() < order.getAsJsonArray("addresses").size()) {
            return refusal(route.isEmpty() ? "source_address" : "destination_address",
                    route.isEmpty() ? "The taxi doesn't go to the pickup" : "The taxi doesn't go to the destination");
        }
        if (route.isEmpty()) {
            return refusal("source_address", "The order has no pickup");
        }
        LocalDateTime time = null;
        if (order.has("source_time")) {
            time = LocalDateTime.ofEpochSecond(order.get("source_time").getAsLong() / 1000, 0, ZoneOffset.UTC);
            if (!bookable(time)) {
                return refusal("source_time", "The taxi can't come at this time");
            }
        }
        JsonObject payment = order.getAsJsonObject("payment");
        String method = payment.has("method") && !payment.get("method").isJsonNull() ? payment.get("method").getAsString() : "cash";
        int clientId = payment.has("client_id") && !payment.get("client_id").isJsonNull() ? payment.get("client_id").getAsInt() : 1;
        double balance = user.balance;
        boolean client = clientId == 1;
        for (Accounts.Account account : user.accounts) {
            if (account.id == clientId) {
                client = true;
                balance = account.balance;
            }
        }
        boolean card = user.cards.stream().anyMatch(each -> each.id.equals(method));
        if (!client || method.equals("cashless") && balance <= 0
                || !card && !List.of("cash", "cashless", "qr", "gpay").contains(method)) {
            return refusal("client", "The order can't be paid this way");
        }
        String crewId = order.has("crew_id") && !order.get("crew_id").isJsonNull() ? order.get("crew_id").getAsString() : null;
        History.Crew chosen = freeCrews().stream().filter(crew -> crew.id.equals(crewId)).findFirst().orElse(null);
        Ride ride = order(user.phone, tariff.id, order.get("vtm_key").getAsString(), chosen, route.toArray(new History.Point[0]));
        ride.paymentMethod = card ? "card" : method;
        ride.clientId = clientId;
        if (payment.has("use_bonus") && payment.get("use_bonus").getAsBoolean()) {
            double sum = payment.get("bonus_sum").getAsDouble();
            double most = Math.min(user.bonuses, user.bonusPaymentLimit);
            ride.bonus = sum > 0 ? Math.min(sum, most) : most;
        }
        ride.comment = text(order, "comment");
        JsonObject pickup = order.getAsJsonArray("addresses").get(0).getAsJsonObject();
        ride.entrance = text(pickup, "entrance");
        ride.pickupComment = text(pickup, "comment");
        ride.preOrderTime = time;
        ride.otherPhone = text(order, "other_phone");
        ride.flightNumber = text(order, "flight_number");
        for (String id : values.keySet()) {
            if (!values.get(id).isJsonNull()) {
                ride.options.add(id, values.get(id));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("order_id", ride.id);
        data.addProperty("can_create_order", true);
        return TaxiServer.ok(data);
    }

    /**
     * The city's tariff (not a group of tariffs) that the order names; null for none.
     */
    Tariffs.Tariff tariff(World.City city, JsonObject order) {
        Tariffs.Tariff tariff = null;
        for (Tariffs.Tariff each : m_world.tariffs.tariffs) {
            if (city != null && each.cityId == city.id && !each.isGroup() && order.has("crew_type_id")
                    && !order.get("crew_type_id").isJsonNull() && each.id == order.get("crew_type_id").getAsInt()) {
                tariff = each;
            }
        }
        return tariff;
    }

    /**
     * The points of the addresses, up to the first that has none or lies outside the city's zone.
     */
    static List<History.Point> route(World.City city, JsonArray addresses) {
        List<History.Point> route = new ArrayList<>();
        for (JsonElement element : addresses) {
            JsonObject address = element.getAsJsonObject();
            if (!address.has("lat") || !address.has("lon") || !inZone(city, address.get("lat").getAsDouble(), address.get("lon").getAsDouble())) {
                break;
            }
            route.add(new History.Point(address.has("title") ? address.get("title").getAsString() : "",
                    address.get("lat").getAsDouble(), address.get("lon").getAsDouble()));
        }
        return route;
    }

    /**
     * A pre-order may be for the time: not past, and within the config's days ahead.
     */
    boolean bookable(LocalDateTime time) {
        return !time.isBefore(now()) && !time.isAfter(now().plusDays(m_world.config.get("pre_order_days").getAsInt() + 1));
    }

    /**
     * The member's text; null when it is missing or null.
     */
    static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private static boolean inZone(World.City city, double latitude, double longitude) {
        double half = city.zoneActive ? 2 * city.halfSize : city.halfSize;
        return Math.abs(latitude - city.latitude) <= half && Math.abs(longitude - city.longitude) <= half;
    }

    private static JsonObject refusal(String source, String message) {
        JsonObject answer = TaxiServer.error(TaxiServer.BAD_REQUEST, message);
        JsonObject data = new JsonObject();
        data.addProperty("can_create_order", false);
        data.addProperty("error_source", source);
        answer.add("data", data);
        return answer;
    }
}
