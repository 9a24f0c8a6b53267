package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in server (see TaxiServer): what the information screens load. The app's
 * languages, each city's tariffs (those of Tariffs, as text or a web page), news and discounts,
 * the images of the guide and the discounts (each drawn here as a plain PNG of one colour), and
 * the users' referral codes with their statistics.
 */
public class Info {

    /**
     * A news item or a discount, for one city or (city 0) for all.
     */
    public static class News {
        public final int id;
        public final int cityId;
        public final boolean discount;
        public final String title;
        public final String text;
        public final String date;

        public News(int id, int cityId, boolean discount, String title, String text, String date) {
            this.id = id;
            this.cityId = cityId;
            this.discount = discount;
            this.title = title;
            this.text = text;
            this.date = date;
        }
    }

    /**
     * What a user's referral code brought: the friends who joined with it and their rides.
     */
    public static class Referral {
        public int friends;
        public int rides;
    }

    public String defaultLanguage = "en";
    public final List<String> languages = new ArrayList<>(List.of("en", "de"));
    public boolean languageTypeColors;

    /** The tariffs of the order form (World.tariffs). */
    private final Tariffs m_tariffs;
    /** Cities whose tariffs come as a web page. */
    public final Set<Integer> tariffPages = new HashSet<>(Set.of(2));

    public final List<News> news = new ArrayList<>(List.of(
            new News(1, 0, false, "Pay by card", "Cards can now pay for rides in the app.", "01.12.2026"),
            new News(2, 2, false, "Airport rides", "Rides to Lakeside airport take the ring road.", "05.12.2026"),
            new News(3, 2, true, "Night rides", "20% off rides between midnight and 6 am.", "06.12.2026"),
            new News(4, 2, true, "Second ride", "Your second ride this week is half price.", "07.12.2026")));

    /** The images by name, each one colour; those named guide_N are the guide's pages. */
    public final Map<String, Integer> images = new TreeMap<>(Map.of(
            "guide_1", 0xFFC107, "guide_2", 0x4CAF50, "guide_3", 0x2196F3, "guide_background", 0x37474F,
            "discount_page", 0xE91E63, "discount_background", 0x263238));
    /** How often each image was fetched, by name. */
    public final Map<String, Integer> imageRequests = new HashMap<>();

    public double bonusPerRide = 1.5;
    /** By the user's phone. */
    public final Map<String, Referral> referrals = new HashMap<>();

    Info(Tariffs tariffs) {
        m_tariffs = tariffs;
    }

    JsonObject languages() {
        JsonObject data = new JsonObject();
        data.addProperty("default", defaultLanguage);
        JsonArray codes = new JsonArray();
        languages.forEach(codes::add);
        data.add("languages", codes);
        data.addProperty("type_colors", languageTypeColors);
        return TaxiServer.ok(data);
    }

    /**
     * The city's tariffs: a line of text each, or an HTML table when the city gives a page.
     */
    JsonObject tariffs(TaxiServer.Request request) {
        int cityId = Integer.parseInt(request.params.getOrDefault("city_id", "0"));
        StringBuilder text = new StringBuilder();
        StringBuilder html = new StringBuilder("<html><body><table>");
        for (Tariffs.Tariff tariff : m_tariffs.tariffs) {
            if (tariff.cityId == cityId && !tariff.isGroup()) {
                text.append(String.format(Locale.US, "%s: %.2f to start, %.2f a km%n", tariff.name, tariff.boarding, tariff.perKm));
                html.append(String.format(Locale.US, "<tr><td>%s</td><td>%.2f</td><td>%.2f / km</td></tr>",
                        tariff.name, tariff.boarding, tariff.perKm));
            }
        }
        if (text.length() == 0) {
            return TaxiServer.error(TaxiServer.NOT_FOUND, "No tariffs for this city");
        }
        boolean page = tariffPages.contains(cityId);
        JsonObject data = new JsonObject();
        data.addProperty("text", page ? "" : text.toString().trim());
        data.addProperty("html", page ? html.append("</table></body></html>").toString() : "");
        return TaxiServer.ok(data);
    }

    JsonObject news(TaxiServer.Request request) {
        int cityId = Integer.parseInt(request.params.getOrDefault("city_id", "0"));
        JsonArray newsList = new JsonArray();
        JsonArray discounts = new JsonArray();
        for (News item : news) {
            if (item.cityId == 0 || item.cityId == cityId) {
                JsonObject json = new JsonObject();
                json.addProperty("id", item.id);
                json.addProperty("title", item.title);
                json.addProperty("text", item.text);
                json.addProperty("date", item.date);
                (item.discount ? discounts : newsList).add(json);
            }
        }
        JsonObject data = new JsonObject();
        data.add("news", newsList);
        data.add("discounts", discounts);
        return TaxiServer.ok(data);
    }

    /**
     * The images' addresses on this server, as the request reached it.
     */
    JsonObject images(TaxiServer.Request request) {
        String base = "http://" + request.host + "/images/";
        JsonArray guides = new JsonArray();
        for (String name : images.keySet()) {
            if (name.matches("guide_\\d+")) {
                guides.add(base + name + ".png");
            }
        }
        JsonObject data = new JsonObject();
        data.add("guides", guides);
        data.addProperty("guide_background", base + "guide_background.png");
        data.addProperty("discount_page", base + "discount_page.png");
        data.addProperty("discount_background", base + "discount_background.png");
        return TaxiServer.ok(data);
    }

    /**
     * The PNG at the path /images/NAME.png; null when there is no such image.
     */
    byte[] image(String path) {
        String name = path.substring("/images/".length()).replaceFirst("\\.png$", "");
        Integer colour = images.get(name);
        if (colour == null) {
            return null;
        }
        imageRequests.merge(name, 1, Integer::sum);
        return png(colour);
    }

    /**
     * A 64-pixel square PNG of the colour.
     */
    static byte[] png(int colour) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * The user's referral code, made from the name and the phone's last digits, and what it
     * brought.
     */
    JsonObject sharing(Accounts.User user) {
        if (user == null) {
            return TaxiServer.error(Accounts.UNAUTHORIZED, "Not signed in");
        }
        Referral referral = referrals.computeIfAbsent(user.phone, phone -> new Referral());
        String letters = user.name.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
        String code = (letters.isEmpty() ? "TAXI" : letters.substring(0, Math.min(4, letters.length())))
                + user.phone.substring(user.phone.length() - 4);
        JsonArray lines = new JsonArray();
        lines.add(line(String.valueOf(referral.friends), "Friends joined with your code"));
        lines.add(line(String.valueOf(referral.rides), "Rides of your friends"));
        lines.add(line(String.format(Locale.US, "%.2f", bonusPerRide), "Bonus for each of their rides"));
        lines.add(line(String.format(Locale.US, "%.2f", referral.rides * bonusPerRide), "Bonus earned"));
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        data.add("lines", lines);
        data.addProperty("terms", String.format(Locale.US,
                "A friend who signs up with your code brings you %.2f for each ride.", bonusPerRide));
        return TaxiServer.ok(data);
    }

    private static JsonObject line(String value, String label) {
        JsonObject json = new JsonObject();
        json.addProperty("value", value);
        json.addProperty("label", label);
        return json;
    }
}
