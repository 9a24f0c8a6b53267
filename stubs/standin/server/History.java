package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in server (see TaxiServer): the service's crews, and each user's finished and
 * cancelled orders with their route, track, crew, cost, chat and feedback, as a ride that ends
 * leaves them (finishRide, cancelRide). It takes the ratings, texts and photos of the feedback,
 * and keeps the list that each user puts a driver in ("usual", "favourite" or "black"). Times
 * are UTC, "2026-05-01T10:00:00".
 */
public class History {
    public static final int BAD_REQUEST = 400;
    public static final int NOT_FOUND = 404;
    public static final int CONFLICT = 409;
    /** The km a crew drives in an hour, for a ride's time. */
    private static final double SPEED = 30;
    private static final int MAX_PHOTOS = 5;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * An address of a route; an unrecognised one has its text only.
     */
    public static class Point {
        public final String title;
        public final double latitude;
        public final double longitude;
        public String details;
        public boolean recognized = true;

        public Point(String title, double latitude, double longitude) {
            this.title = title;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * A crew: its car's registration mark, its driver, and the colours of its photos (0 for
     * none).
     */
    public static class Crew {
        public final String id;
        public final String mark;
        public final String driver;
        public final String car;
        public final String phone;
        public final double rating;
        public final int seats;
        public int carColour;
        public int driverColour;

        Crew(String id, String mark, String driver, String car, String phone, double rating, int seats, int carColour,
                int driverColour) {
            this.id = id;
            this.mark = mark;
            this.driver = driver;
            this.car = car;
            this.phone = phone;
            this.rating = rating;
            this.seats = seats;
            this.carColour = carColour;
            this.driverColour = driverColour;
        }
    }

    /**
     * A message of an order's chat; one that sent the driver's location has its point.
     */
    public static class Message {
        public final String from;
        public final String text;
        public final LocalDateTime time;
        public Double latitude;
        public Double longitude;

        public Message(String from, String text, LocalDateTime time) {
            this.from = from;
            this.text = text;
            this.time = time;
        }
    }

    /**
     * An order that has ended, "finished" or "aborted", with its feedback once given.
     */
    public static class Order {
        public long id;
        public final String phone;
        public final String state;
        public final Tariffs.Tariff tariff;
        public final List<Point> route;
        public final Crew crew;
        public final JsonObject options;
        public String clientType = "normal";
        public String payment = "cash";
        /** The account that pays (1: the user's own), and the bonuses that the order takes. */
        public int clientId = 1;
        public double bonus;
        public String comment;
        /** The other passenger's phone; null for none. */
        public String otherPhone;
        public String cancelReason;
        public LocalDateTime createTime;
        public LocalDateTime finishTime;
        public double km;
        public int minutes;
        public double cost;
        public final List<double[]> track = new ArrayList<>();
        public final List<Message> chat = new ArrayList<>();
        public Integer rating;
        public String text;
        public final List<Long> answers = new ArrayList<>();
        public final Map<Integer, String> photos = new TreeMap<>();
        /** What Payments took for a finished ride: all, by bonuses, and the tips. */
        public boolean paid;
        public double paidAmount;
        public double bonusAmount;
        public double tips;

        Order(long id, String phone, String state, Tariffs.Tariff tariff, List<Point> route, Crew crew, JsonObject options) {
            this.id = id;
            this.phone = phone;
            this.state = state;
            this.tariff = tariff;
            this.route = route;
            this.crew = crew;
            this.options = options;
        }
    }

    public final List<Crew> crews = new ArrayList<>(List.of(
            new Crew("17", "A 123 BC", "Bob Stone", "White Skoda Octavia", "+15550117", 4.8, 4, 0xEEEEEE, 0x8D6E63),
            new Crew("23", "K 456 OP", "Carl Wood", "Grey Kia Rio", "+15550123", 3.9, 4, 0, 0)));
    public final List<Order> orders = new ArrayList<>();
    /** By the user's phone, the list that the user keeps each crew in. */
    public final Map<String, Map<String, String>> lists = new HashMap<>();
    private final Tariffs m_tariffs;
    private final Accounts m_accounts;
    /** The config's "feedback_minutes": after a ride's end that its feedback is taken, 0 for no limit. */
    private final JsonObject m_config;
    private long m_lastId = 1000;

    History(Tariffs tariffs, Accounts accounts, JsonObject config) {
        m_tariffs = tariffs;
        m_accounts = accounts;
        m_config = config;
    }

    public Crew crew(String id) {
        for (Crew crew : crews) {
            if (crew.id.equals(id)) {
                return crew;
            }
        }
        return null;
    }

    /**
     * What a ride that has just ended leaves: its length along the route, its cost by the
     * tariff and the options chosen, its time at 30 km/h, a track along the route, and a trip
     * more for the user.
     */
    public Order finishRide(String phone, int crewTypeId, Crew crew, JsonObject options, Point... route) {
        Order order = addOrder(phone, "finished", crewTypeId, crew, options, route);
        JsonObject request = new JsonObject();
        request.addProperty("city_id", order.tariff.cityId);
        request.addProperty("crew_type_id", crewTypeId);
        request.add("attribute_values", order.options);
        request.add("addresses", addresses(route));
        for (JsonElement cost : m_tariffs.estimate(request).getAsJsonArray("costs")) {
            if (cost.getAsJsonObject().get("crew_type_id").getAsInt() == crewTypeId) {
                order.cost = cost.getAsJsonObject().get("cost").getAsDouble();
            }
        }
        order.km = Tariffs.routeKm(addresses(route));
        order.minutes = Math.max(1, (int) Math.round(order.km / SPEED * 60));
        order.createTime = order.finishTime.minusMinutes(order.minutes + 5);
        for (int i = 1; i < route.length; i++) {
            for (int step = i == 1 ? 0 : 1; step <= 4; step++) {
                order.track.add(new double[] {route[i - 1].latitude + (route[i].latitude - route[i - 1].latitude) * step / 4,
                        route[i - 1].longitude + (route[i].longitude - route[i - 1].longitude) * step / 4});
            }
        }
        m_accounts.users.get(Accounts.normalize(phone)).trips++;
        return order;
    }

    /**
     * What a live order of Rides leaves at its end, on the server's clock: its id, times, way of
     * paying, account, bonuses, comment and chat stay.
     */
    Order finishRide(Rides.Ride ride, LocalDateTime end) {
        Order order = finishRide(ride.phone, ride.tariff.id, ride.crew, ride.options, ride.route.toArray(new Point[0]));
        order.id = ride.id;
        order.createTime = ride.created;
        order.finishTime = end;
        order.payment = ride.paymentMethod;
        order.clientId = ride.clientId;
        order.bonus = ride.bonus;
        order.comment = ride.comment;
        order.otherPhone = ride.otherPhone;
        order.chat.addAll(ride.chat);
        return order;
    }

    /**
     * What an order cancelled before the ride leaves; crew is null when none had taken it.
     */
    public Order cancelRide(String phone, int crewTypeId, Crew crew, String reason, Point... route) {
        Order order = addOrder(phone, "aborted", crewTypeId, crew, new JsonObject(), route);
        order.cancelReason = reason;
        order.createTime = order.finishTime.minusMinutes(10);
        return order;
    }

    private Order addOrder(String phone, String state, int crewTypeId, Crew crew, JsonObject options, Point... route) {
        Tariffs.Tariff tariff = null;
        for (Tariffs.Tariff each : m_tariffs.tariffs) {
            tariff = each.id == crewTypeId ? each : tariff;
        }
        Order order = new Order(++m_lastId, Accounts.normalize(phone), state, tariff, List.of(route), crew, options);
        order.finishTime = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
        orders.add(order);
        return order;
    }

    static JsonArray addresses(Point... route) {
        JsonArray addresses = new JsonArray();
        for (Point point : route) {
            JsonObject json = new JsonObject();
            json.addProperty("lat", point.latitude);
            json.addProperty("lon", point.longitude);
            addresses.add(json);
        }
        return addresses;
    }

    /**
     * The call's answer, for the user signed in with the request's token.
     */
    JsonObject answer(TaxiServer.Request request, Accounts.User user) {
        if (user == null) {
            return TaxiServer.error(Accounts.UNAUTHORIZED, "Not signed in");
        }
        JsonObject json = request.body.size() > 0 ? request.body : null;
        switch (request.path) {
            case "/orders/history":
                return history(user);
            case "/crews/info":
            case "/crews/photos": {
                Crew crew = crew(request.params.get("crew_id"));
                if (crew == null) {
                    return TaxiServer.error(NOT_FOUND, "No such crew");
                }
                return TaxiServer.ok(request.path.equals("/crews/info") ? crewJson(crew, user) : photos(crew));
            }
            default:
                break;
        }
        String id = json != null && json.has("order_id") ? json.get("order_id").getAsString()
                : request.params.getOrDefault("order_id", request.params.get("order_token"));
        Order order = null;
        for (Order each : orders) {
            order = each.phone.equals(user.phone) && String.valueOf(each.id).equals(id) ? each : order;
        }
        if (order == null) {
            return TaxiServer.error(NOT_FOUND, "No such order");
        }
        switch (request.path) {
            case "/orders/state":
                return TaxiServer.ok(state(order, user));
            case "/orders/track":
                return TaxiServer.ok(track(order));
            case "/orders/details":
                return TaxiServer.ok(details(order));
            case "/orders/chat":
                return TaxiServer.ok(chat(order.chat));
            case "/orders/delete":
                orders.remove(order);
                return TaxiServer.ok(new JsonObject());
            case "/orders/rating":
                return rate(order, request.body);
            default:
                return request.method.equals("POST") ? addPhoto(order, request.body) : photo(order, request.params.get("number"));
        }
    }

    private JsonObject history(Accounts.User user) {
        JsonArray list = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order order = orders.get(i);
            if (order.phone.equals(user.phone)) {
                JsonObject json = new JsonObject();
                json.addProperty("order_id", order.id);
                json.addProperty("state", order.state);
                json.addProperty("client_type", order.clientType);
                json.addProperty("create_time", order.createTime.format(TIME));
                json.addProperty("finish_time", order.finishTime.format(TIME));
                json.add("source", point(order.route.get(0)));
                JsonArray stops = new JsonArray();
                for (Point stop : order.route.subList(1, Math.max(1, order.route.size() - 1))) {
                    stops.add(point(stop));
                }
                json.add("stops", stops);
                if (order.route.size() > 1) {
                    json.add("destination", point(order.route.get(order.route.size() - 1)));
                }
                json.addProperty("crew_type_id", order.tariff.id);
                json.addProperty("cost", order.cost);
                json.addProperty("distance", Math.round(order.km * 10) / 10.0);
                json.addProperty("duration", order.minutes);
                json.addProperty("payment", order.payment);
                list.add(json);
            }
        }
        JsonObject data = new JsonObject();
        data.add("orders", list);
        return TaxiServer.ok(data);
    }

    private static JsonObject point(Point point) {
        JsonObject json = new JsonObject();
        json.addProperty("title", point.title);
        if (point.recognized) {
            json.addProperty("lat", point.latitude);
            json.addProperty("lon", point.longitude);
        }
        json.addProperty("details", point.details);
        json.addProperty("recognized", point.recognized);
        return json;
    }

    private JsonObject state(Order order, Accounts.User user) {
        JsonObject json = new JsonObject();
        json.addProperty("order_id", order.id);
        // A finished ride waits for its payment with its cost counted.
        json.addProperty("state", order.state.equals("finished") && !order.paid ? "calc_completed" : order.state);
        json.addProperty("payment_method", order.payment);
        json.addProperty("client_id", order.clientId);
        json.addProperty("bonus_payment", order.bonus > 0);
        json.addProperty("comment", order.comment);
        json.addProperty("crew_type_id", order.tariff.id);
        json.addProperty("paid_amount", order.paidAmount);
        json.addProperty("bonus_amount", order.bonusAmount);
        json.addProperty("tips_amount", order.tips);
        json.add("requirement_values", details(order).get("requirement_values"));
        json.addProperty("crew_id", order.crew != null ? Long.parseLong(order.crew.id) : 0);
        json.add("crew_info", order.crew != null ? crewJson(order.crew, user) : null);
        if (order.crew != null) {
            json.getAsJsonObject("crew_info").addProperty("crew_type_id", order.tariff.id);
        }
        return json;
    }

    JsonObject crewJson(Crew crew, Accounts.User user) {
        String[] mark = crew.mark.split(" ");
        JsonObject json = new JsonObject();
        json.addProperty("id", crew.id);
        json.addProperty("code", "C-" + crew.id);
        json.addProperty("mark_prefix", mark[0]);
        json.addProperty("mark_number", mark[1]);
        json.addProperty("mark_suffix", mark[2]);
        json.addProperty("crew_number", crew.id);
        JsonArray lines = new JsonArray();
        lines.add(crew.driver);
        lines.add(crew.car);
        json.add("info_lines", lines);
        json.addProperty("driver_phone", crew.phone);
        json.addProperty("rating", crew.rating);
        json.addProperty("seats", crew.seats);
        json.addProperty("list_type", lists.getOrDefault(user.phone, Map.of()).getOrDefault(crew.id, "usual"));
        return json;
    }

    private static JsonObject photos(Crew crew) {
        JsonObject json = new JsonObject();
        json.addProperty("crew_photo", crew.carColour != 0 ? Base64.getEncoder().encodeToString(Info.png(crew.carColour)) : "No photo");
        json.addProperty("driver_photo", crew.driverColour != 0 ? Base64.getEncoder().encodeToString(Info.png(crew.driverColour)) : "No photo");
        return json;
    }

    private static JsonObject track(Order order) {
        JsonArray track = new JsonArray();
        for (double[] point : order.track) {
            JsonObject json = new JsonObject();
            json.addProperty("lat", point[0]);
            json.addProperty("lon", point[1]);
            track.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("track", track);
        return data;
    }

    private static JsonObject details(Order order) {
        JsonObject json = new JsonObject();
        json.addProperty("cancel_reason", order.cancelReason);
        json.addProperty("crew_type_id", order.tariff.id);
        json.addProperty("crew_type_name", order.tariff.name);
        json.addProperty("comment", order.comment);
        json.addProperty("other_phone", order.otherPhone);
        JsonArray names = new JsonArray();
        JsonArray values = new JsonArray();
        for (Tariffs.Option option : order.tariff.options) {
            JsonElement value = order.options.get(String.valueOf(option.id));
            // Text values (a comment, a way to pay) are no requirement's value.
            if (value != null && value.isJsonPrimitive() && !value.getAsJsonPrimitive().isString()
                    && !(value.getAsJsonPrimitive().isNumber() ? value.getAsDouble() == 0 : value.getAsString().equals("false"))) {
                names.add(option.name + (value.getAsJsonPrimitive().isNumber() ? ": " + value.getAsString() : ""));
                JsonObject pair = new JsonObject();
                pair.addProperty("id", option.id);
                pair.addProperty("value", value.getAsJsonPrimitive().isBoolean() ? 1 : value.getAsDouble());
                values.add(pair);
            }
        }
        json.add("requirements_list", names);
        json.add("requirement_values", values);
        if (order.rating != null) {
            JsonObject feedback = new JsonObject();
            feedback.addProperty("rating", order.rating);
            feedback.addProperty("comment", order.text);
            JsonArray answers = new JsonArray();
            for (long answer : order.answers) {
                JsonObject id = new JsonObject();
                id.addProperty("id", answer);
                answers.add(id);
            }
            feedback.add("attributes", answers);
            JsonArray photos = new JsonArray();
            for (int number : order.photos.keySet()) {
                JsonObject photo = new JsonObject();
                photo.addProperty("number", number);
                photo.addProperty("available", true);
                photos.add(photo);
            }
            feedback.add("photos", photos);
            json.add("feedback", feedback);
        }
        return json;
    }

    static JsonObject chat(List<Message> chat) {
        JsonArray messages = new JsonArray();
        for (Message message : chat) {
            JsonObject json = new JsonObject();
            json.addProperty("from", message.from);
            json.addProperty("text", message.text);
            json.addProperty("time", message.time.format(TIME));
            json.addProperty("lat", message.latitude);
            json.addProperty("lon", message.longitude);
            messages.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("messages", messages);
        return data;
    }

    /**
     * Takes the feedback of a finished ride, once, within the minutes after its end: its stars
     * (0 to 5), text, the tariff's requirements answered, and the list to keep the driver in.
     */
    private JsonObject rate(Order order, JsonObject body) {
        if (!order.state.equals("finished")) {
            return TaxiServer.error(BAD_REQUEST, "Only a finished ride takes feedback");
        }
        if (order.rating != null) {
            return TaxiServer.error(CONFLICT, "The ride has its feedback already");
        }
        int minutes = m_config.has("feedback_minutes") ? m_config.get("feedback_minutes").getAsInt() : 0;
        if (minutes > 0 && LocalDateTime.now(ZoneOffset.UTC).isAfter(order.finishTime.plusMinutes(minutes))) {
            return TaxiServer.error(BAD_REQUEST, "The ride ended too long ago for feedback");
        }
        int rating = body.get("rating").getAsInt();
        String kind = body.has("favourite_kind") ? body.get("favourite_kind").getAsString() : "usual";
        if (rating < 0 || rating > 5 || !List.of("usual", "favourite", "black").contains(kind)) {
            return TaxiServer.error(BAD_REQUEST, "Invalid rating");
        }
        List<Long> answers = new ArrayList<>();
        JsonElement values = body.get("attribute_values");
        for (JsonElement value : values != null && values.isJsonArray() ? values.getAsJsonArray() : new JsonArray()) {
            long id = value.getAsJsonObject().get("id").getAsLong();
            if (order.tariff.options.stream().noneMatch(option -> option.id == id)) {
                return TaxiServer.error(BAD_REQUEST, "No such requirement: " + id);
            }
            answers.add(id);
        }
        order.text = body.has("text") && !body.get("text").isJsonNull() ? body.get("text").getAsString() : "";
        order.answers.addAll(answers);
        if (order.crew != null) {
            lists.computeIfAbsent(order.phone, phone -> new HashMap<>()).put(order.crew.id, kind);
        }
        // The rating, set last, tells that all of the feedback is kept
        order.rating = rating;
        return TaxiServer.ok(new JsonObject());
    }

    /**
     * Takes a photo of a rated ride's feedback, Base64 of an image, numbered from 1 to 5.
     */
    private static JsonObject addPhoto(Order order, JsonObject body) {
        if (order.rating == null) {
            return TaxiServer.error(BAD_REQUEST, "Rate the ride first");
        }
        int number = body.get("number").getAsInt();
        String photo = body.has("photo") ? body.get("photo").getAsString() : "";
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(photo);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (number < 1 || number > MAX_PHOTOS || bytes.length == 0) {
            return TaxiServer.error(BAD_REQUEST, "Invalid photo");
        }
        order.photos.put(number, photo);
        return TaxiServer.ok(new JsonObject());
    }

    private static JsonObject photo(Order order, String number) {
        String photo = number != null ? order.photos.get(Integer.parseInt(number)) : null;
        if (photo == null) {
            return TaxiServer.error(NOT_FOUND, "No such photo");
        }
        JsonObject data = new JsonObject();
        data.addProperty("photo", photo);
        return TaxiServer.ok(data);
    }
}
