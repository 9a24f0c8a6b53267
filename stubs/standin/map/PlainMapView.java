package standin.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map engine (a renderer that can't be had here): draws a plain map, a light
 * ground crossed by a street grid, with the markers, the route and the camera that it is given.
 */
public class PlainMapView extends View {
    private static final int GROUND = Color.rgb(236, 232, 222);
    private static final int STREET = Color.WHITE;
    private static final int ROUTE = Color.rgb(33, 150, 243);
    private static final int BLOCK = 96;
    /** The zoom at first: pixels per degree. */
    private static final double ZOOM = 20000;

    /**
     * A marker: a dot of its colour at its point.
     */
    public static class Marker {
        public final double latitude;
        public final double longitude;
        public final int color;

        public Marker(double latitude, double longitude, int color) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.color = color;
        }
    }

    private final Paint m_street = new Paint();
    private final Paint m_route = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_marker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Marker> m_markers = new ArrayList<>();
    private final List<double[]> m_routePoints = new ArrayList<>();
    private double m_latitude;
    private double m_longitude;
    private double m_zoom = ZOOM;

    public PlainMapView(Context context) {
        super(context);
        m_street.setColor(STREET);
        m_street.setStrokeWidth(8);
        m_route.setColor(ROUTE);
        m_route.setStrokeWidth(10);
        m_route.setStyle(Paint.Style.STROKE);
    }

    /**
     * Looks at the point, at the zoom in pixels per degree.
     */
    public void setCamera(double latitude, double longitude, double zoom) {
        m_latitude = latitude;
        m_longitude = longitude;
        m_zoom = zoom;
        invalidate();
    }

    public double getLatitude() {
        return m_latitude;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public double getZoom() {
        return m_zoom;
    }

    public void addMarker(Marker marker) {
        m_markers.add(marker);
        invalidate();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(m_markers);
    }

    /**
     * The route as points, latitude and longitude each.
     */
    public void setRoute(List<double[]> points) {
        m_routePoints.clear();
        m_routePoints.addAll(points);
        invalidate();
    }

    public List<double[]> getRoute() {
        return new ArrayList<>(m_routePoints);
    }

    /**
     * Removes the markers and the route.
     */
    public void clear() {
        m_markers.clear();
        m_routePoints.clear();
        invalidate();
    }

    private float x(double longitude) {
        return (float) ((longitude - m_longitude) * m_zoom + getWidth() / 2.0);
    }

    private float y(double latitude) {
        return (float) ((m_latitude - latitude) * m_zoom + (getHeight() - getPaddingBottom()) / 2.0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(GROUND);
        for (int x = BLOCK / 2; x < getWidth(); x += BLOCK) {
            canvas.drawLine(x, 0, x, getHeight(), m_street);
        }
        for (int y = BLOCK / 2; y < getHeight(); y += BLOCK) {
            canvas.drawLine(0, y, getWidth(), y, m_street);
        }
        if (m_routePoints.size() > 1) {
            Path path = new Path();
            path.moveTo(x(m_routePoints.get(0)[1]), y(m_routePoints.get(0)[0]));
            for (double[] point : m_routePoints) {
                path.lineTo(x(point[1]), y(point[0]));
            }
            canvas.drawPath(path, m_route);
        }
        for (Marker marker : m_markers) {
            m_marker.setColor(marker.color);
            canvas.drawCircle(x(marker.longitude), y(marker.latitude), 18, m_marker);
        }
    }
}
