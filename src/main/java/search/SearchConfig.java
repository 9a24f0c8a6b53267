package search;

/**
 * Limits of the address search.
 */
public class SearchConfig {
    private static final int MIN_QUERY_LENGTH = 2;

    public static int getMinQueryLength() {
        return MIN_QUERY_LENGTH;
    }
}
