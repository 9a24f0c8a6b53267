package xh;

/**
 * The crew lists' tabs: the nearest crews, the most rated (featured) and the favourites.
 */
public enum CrewTab {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
