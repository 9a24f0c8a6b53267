package routing;

import java.util.ArrayList;
import java.util.List;

import address.AddressInfo;
import orders.OrderManager;
import routes.RouteResult;
import session.SessionCache;

/**
 * Builds the route of the draft: the points of its addresses in order.
 */
public class RouteBuilder {

    public static RouteBuilder getInstance() {
        return SessionCache.getInstance().get(RouteBuilder.class, RouteBuilder::new);
    }

    /**
     * The route from the pickup through the destinations that have points; null without a
     * pickup point, or with no destination when one is required.
     */
    public RouteResult buildRoute(AddressInfo departure, boolean withDestinations) {
        if (departure == null || departure.getLatitude() == null) {
            return null;
        }
        List<double[]> points = new ArrayList<>();
        points.add(new double[] {departure.getLatitude(), departure.getLongitude()});
        for (AddressInfo stop : OrderManager.getInstance().getOrderForm().getAddresses()) {
            if (stop != null && stop.getLatitude() != null) {
                points.add(new double[] {stop.getLatitude(), stop.getLongitude()});
            }
        }
        return withDestinations && points.size() < 2 ? null : new RouteResult(points);
    }
}
