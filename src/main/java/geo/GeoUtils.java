package geo;

import android.location.Location;

import java.util.List;

import model.City;

/**
 * Points against city borders and zones.
 */
public class GeoUtils {

    /**
     * True when the point lies inside the border, or inside the zone while it is active.
     */
    public static boolean containsPoint(double latitude, double longitude, List<double[]> border, City.Zone zone) {
        return inPolygon(latitude, longitude, border)
                || zone != null && zone.isActive() && inPolygon(latitude, longitude, zone.getPoints());
    }

    /**
     * With borderOnly the city's zone does not count.
     */
    public static boolean isLocationInCity(Location location, City city, boolean borderOnly) {
        return containsPoint(location.getLatitude(), location.getLongitude(), city.getBorder(),
                borderOnly ? null : city.getZone());
    }

    // Ray casting: a point is inside when a ray from it crosses the edges an odd number of times.
    private static boolean inPolygon(double latitude, double longitude, List<double[]> polygon) {
        if (polygon == null || polygon.size() < 3) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double[] a = polygon.get(i);
            double[] b = polygon.get(j);
            if ((a[1] > longitude) != (b[1] > longitude)
                    && latitude < (b[0] - a[0]) * (longitude - a[1]) / (b[1] - a[1]) + a[0]) {
                inside = !inside;
            }
        }
        return inside;
    }
}
