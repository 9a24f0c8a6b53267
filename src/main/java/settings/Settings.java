package settings;

/**
 * A taxi company (a TM) that serves a city.
 */
public class Settings {
}
