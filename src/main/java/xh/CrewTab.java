package xh;

/**
 * The ride screen's lists of crews: the nearest, the most rated (featured) and the favourites.
 */
public enum CrewTab {
    NEAREST, MOST_RATED, FAVOURITE
}
