package search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading the typed text of an address search.
 */
public class SearchTextUtils {
    private static final Pattern HOUSE = Pattern.compile("(\\d+\\w*)\\s*$");

    /**
     * Trims the text and folds runs of spaces and commas into one space.
     */
    public static String normalize(String text) {
        return text == null ? "" : text.replaceAll("[\\s,]+", " ").trim();
    }

    /**
     * The house number that ends the text, or null.
     */
    public static String extractHouse(String text) {
        Matcher matcher = HOUSE.matcher(normalize(text));
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The street's id from a subtitle that ends with "#id", else an empty text.
     */
    public static String extractId(String subtitle) {
        int mark = subtitle != null ? subtitle.lastIndexOf('#') : -1;
        return mark < 0 ? "" : subtitle.substring(mark + 1).trim();
    }
}
