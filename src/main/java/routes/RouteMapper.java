package routes;

import model.City;

/**
 * Maps the order's route onto the cities that the service works in.
 */
public class RouteMapper {

    /**
     * True for a city that the service has companies in, where a route can be ordered.
     */
    public static boolean select(City city) {
        return city != null && !settings.SettingsHolder.getInstance().getCompanies(city).isEmpty();
    }
}
