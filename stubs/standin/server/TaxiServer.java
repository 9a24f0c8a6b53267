package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the taxi service's server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that keeps its own state and computes each answer from it and the request, in the
 * API's envelope {"code": int, "data": {...}} (code 0 on success). One runs per JVM; start()
 * points the app's API client at it through the taxophone.api.url system property.
 */
public class TaxiServer {
    public static final int OK = 0;
    public static final int BAD_REQUEST = 400;
    public static final int NOT_FOUND = 404;

    private static TaxiServer s_server;

    private final HttpServer m_http;
    private World m_world = new World();

    /**
     * A request: its path, query and form parameters, and JSON body when it has one.
     */
    public static class Request {
        public final String method;
        public final String path;
        public final String host;
        public final Map<String, String> params = new HashMap<>();
        public JsonObject body = new JsonObject();

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            host = exchange.getRequestHeaders().getFirst("Host");
            parseParams(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (type != null && type.startsWith("application/json") && !text.isEmpty()) {
                body = JsonParser.parseString(text).getAsJsonObject();
            } else {
                parseParams(text);
            }
        }

        private void parseParams(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Starts the server once for this JVM, or gives it a fresh world when it runs already. The app
     * is pointed at it each time: a test of another graphics mode runs in a sandbox of its own,
     * with a server of its own.
     */
    public static synchronized TaxiServer start() throws IOException {
        if (s_server == null) {
            s_server = new TaxiServer();
        }
        System.setProperty("taxophone.api.url", "http://127.0.0.1:" + s_server.m_http.getAddress().getPort() + "/");
        s_server.m_world = new World();
        // The last run's background work (polls, debounced answers) ends with its world, so that
        // none of it lands on that run's screens in this one.
        Schedulers.shutdown();
        Schedulers.start();
        return s_server;
    }

    private TaxiServer() throws IOException {
        m_http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_http.createContext("/", this::handle);
        m_http.start();
    }

    public World getWorld() {
        return m_world;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/images/")) {
            byte[] png;
            synchronized (m_world) {
                png = m_world.info.image(exchange.getRequestURI().getPath());
            }
            if (png == null) {
                send(exchange, NOT_FOUND, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "image/png", png);
            }
            return;
        }
        JsonObject answer;
        try {
            answer = route(new Request(exchange));
        } catch (RuntimeException e) {
            answer = error(500, String.valueOf(e));
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(Request request) {
        synchronized (m_world) {
            switch (request.path) {
                case "/cities":
                    return ok(m_world.citiesAndCompanies());
                case "/auth/code":
                    return m_world.accounts.requestCode(request);
                case "/auth/login":
                    return m_world.accounts.signIn(request);
                case "/profile":
                    return m_world.accounts.getProfile(request);
                case "/profile/update":
                    return m_world.accounts.updateProfile(request);
                case "/profile/confirm_email":
                    return m_world.accounts.confirmEmail(request);
                case "/privacy":
                    return m_world.accounts.privacyPolicy();
                case "/addresses/search":
                    return ok(m_world.places.search(Integer.parseInt(request.params.get("city_id")),
                            request.params.get("query"), request.params.get("street_id"), request.params.get("house")));
                case "/crew_types":
                case "/time_zone": {
                    World.City city = m_world.city(Integer.parseInt(request.params.getOrDefault("city_id", "0")));
                    if (city == null) {
                        return error(NOT_FOUND, "no such city");
                    }
                    return ok(request.path.equals("/time_zone") ? m_world.timeZone(city) : m_world.tariffs.crewTypes(city.id));
                }
                case "/calculate_cost":
                    if (m_world.city(request.body.get("city_id").getAsInt()) == null) {
                        return error(NOT_FOUND, "no such city");
                    }
                    JsonObject estimate = m_world.tariffs.estimate(request.body);
                    JsonArray route = request.body.getAsJsonArray("addresses");
                    m_world.estimatedRoutes.add(route);
                    estimate.add("crews", m_world.rides.freeCrewsJson(m_world.accounts.userBySession(request.params.get("session_id")),
                            route != null && route.size() > 0 ? route.get(0).getAsJsonObject() : null));
                    return ok(estimate);
                case "/orders/create":
                    return m_world.rides.create(request, m_world.accounts.user(request.params.get("token")));
                case "/profile/notifications":
                    return m_world.accounts.setNotifications(request);
                case "/languages":
                    return m_world.info.languages();
                case "/tariffs":
                    return m_world.info.tariffs(request);
                case "/news":
                    return m_world.info.news(request);
                case "/images":
                    return m_world.info.images(request);
                case "/sharing":
                    return m_world.info.sharing(m_world.accounts.user(request.params.get("token")));
                case "/auth/logout":
                    return m_world.accounts.signOut(request);
                case "/profile/delete":
                    return m_world.accounts.deleteAccount(request);
                case "/cards":
                    return m_world.payments.cards(request);
                case "/payments/card":
                case "/payments/gpay":
                    return m_world.payments.pay(request);
                case "/orders/history":
                case "/orders/state":
                case "/orders/track":
                case "/orders/details":
                case "/orders/delete":
                case "/orders/rating":
                case "/orders/photo":
                case "/crews/info":
                case "/crews/photos":
                    return m_world.history.answer(request, m_world.accounts.user(request.params.get("token")));
                case "/orders/cancel_cost":
                case "/orders/callback":
                case "/orders/cancel":
                case "/orders/notify":
                case "/orders/update":
                    return m_world.rideActions.answer(request);
                case "/orders/chat": {
                    JsonObject live = m_world.rideActions.answer(request);
                    return live.get("code").getAsInt() != History.NOT_FOUND ? live
                            : m_world.history.answer(request, m_world.accounts.user(request.params.get("token")));
                }
                case "/orders/live_state":
                case "/orders/states":
                case "/special/bundles":
                    return m_world.rides.answer(request);
                case "/cards/add":
                case "/cards/delete":
                case "/clients":
                case "/promo_codes":
                case "/payments/auth":
                case "/payments/check":
                case "/payments/tips":
                case "/orders/payment":
                case "/orders/payment/hold":
                case "/orders/payment/distribute":
                case "/orders/payment/confirm":
                case "/orders/payment/start":
                case "/orders/payment/check":
                case "/orders/payment/promo":
                    return m_world.payments.answer(request);
                default:
                    return error(NOT_FOUND, "no such call: " + request.path);
            }
        }
    }

    static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", OK);
        answer.add("data", data);
        return answer;
    }

    static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }
}
