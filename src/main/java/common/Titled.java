package common;

/**
 * Something shown in a list by its title.
 */
public interface Titled {
    String getTitle();
}
