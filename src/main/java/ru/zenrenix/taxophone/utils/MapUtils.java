/*
 * Picks a starting map point from LocationService's last fix, or else from the border of
 * SettingsHolder's current city.
 */
package ru.zenrenix.taxophone.utils;

import android.location.Location;

import java.util.List;

import location.LocationService;
import model.City;
import settings.SettingsHolder;
import xh.OrderItem;

/**
 * Points of the map.
 */
public class MapUtils {

    /**
     * Where a map looks first: the device's last position, else the current city's middle.
     */
    public static OrderItem getDefaultPosition() {
        Location location = LocationService.getInstance().getLastLocation();
        if (location != null) {
            return new OrderItem(location.getLatitude(), location.getLongitude());
        }
        City city = SettingsHolder.getInstance().getCurrentCity();
        // With no fix and no usable border, the result is the no-argument OrderItem.
        if (city == null || city.getBorder() == null || city.getBorder().isEmpty()) {
            return new OrderItem();
        }
        List<double[]> border = city.getBorder();
        double latitude = 0;
        double longitude = 0;
        for (double[] point : border) {
            // Each point adds its share of the mean, so the result is the plain average of the
            // border points. For example, (10, 20) and (12, 24) give 5 + 6 = 11 and 10 + 12 = 22.
            latitude += point[0] / border.size();
            longitude += point[1] / border.size();
        }
        return new OrderItem(latitude, longitude);
    }
}
