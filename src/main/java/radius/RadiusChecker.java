package radius;

import address.AddressInfo;
import geo.GeoUtils;
import model.City;
import orders.OrderManager;
import session.SessionCache;
import settings.SettingsHolder;

/**
 * Whether the order's pickup lies where the city's taxis go: inside its border, or also inside
 * its service zone while that is active.
 */
public class RadiusChecker {

    public static RadiusChecker getInstance() {
        return SessionCache.getInstance().get(RadiusChecker.class, RadiusChecker::new);
    }

    /**
     * True without a pickup point yet; withZone lets the city's active zone count too.
     */
    public boolean isInRadius(boolean withZone) {
        AddressInfo pickup = OrderManager.getInstance().getPreviousOrderNode();
        City city = SettingsHolder.getInstance().getCurrentCity();
        if (pickup == null || !pickup.isValid() || city == null) {
            return true;
        }
        return GeoUtils.containsPoint(pickup.getLatitude(), pickup.getLongitude(), city.getBorder(),
                withZone ? city.getZone() : null);
    }
}
