package routes;

import java.util.List;

/**
 * A route through the order's addresses, as [latitude, longitude] points.
 */
public class RouteResult {
    private final List<double[]> m_points;

    public RouteResult(List<double[]> points) {
        m_points = points;
    }

    public List<double[]> getPoints() {
        return m_points;
    }
}
