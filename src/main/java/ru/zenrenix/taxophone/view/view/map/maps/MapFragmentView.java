package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import address.AddressInfo;
import address.HistoryAddress;
import crew.Crew;
import crew.TrackPoint;
import history.OrdersHistoryManager;
import ordermap.MarkerInfo;
import panel.OrderPanelCallback;
import orders.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import standin.map.PlainMapView;
import xh.CrewTab;
import xh.OrderItem;
import xh.OrderPanelAnimator;

/**
 * The app's map: holds the map engine's view (here the plain stand-in) and the app's layers: the
 * markers of what it shows (markers displaying type) and the camera over them.
 */
public class MapFragmentView extends FrameLayout {
    private static final int DEPARTURE = Color.rgb(46, 125, 50);
    private static final int STOP = Color.rgb(255, 160, 0);
    private static final int ARRIVAL = Color.rgb(198, 40, 40);
    private static final int DRIVER = Color.rgb(33, 33, 33);
    private static final int FREE_CREW = Color.rgb(0, 137, 123);
    /** The zoom around a single point, pixels per degree. */
    private static final double CLOSE_ZOOM = 40000;

    private final PlainMapView m_map;
    private Listener m_listener;
    private OrderPanelAnimator m_markersType;
    private boolean m_coordinatesCorrection;
    private boolean m_geocodeFromCurrentPosition = true;
    private boolean m_geocodeFromMapPosition = true;
    private boolean m_crewsVisible;
    private boolean m_mapVisible = true;
    private CrewTab m_selectedTab = CrewTab.NEAREST;
    private OrderPanelCallback m_addressType;
    private ActiveOrder m_orderWorkCopy;
    private boolean m_userInteracted;
    /** Where the crew's mark stands as it moves along the crew's track; null before it shows. */
    private double[] m_crewAt;
    private ValueAnimator m_crewMove;

    /**
     * Told of what the user does on the map.
     */
    public interface Listener {
        void onCrewSelectionChanged(MarkerInfo selection);

        void onLocationReceived(OrderItem item);

        void onGeocodeFinished();

        void onDelayedRefresh();

        void onMapRefreshRequested();

        void onMapRestored();

        void onDisplayModeChanged(OrderPanelAnimator displayMode);

        void showMainMap();

        void hideMapControls(Runnable runnable);

        void applyDriverLocationMode();
    }

    public MapFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_map = new PlainMapView(context);
        addView(m_map, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * Keeps the markers above the height that a panel covers at the map's foot.
     */
    public void setBottomPadding(int bottomPadding) {
        m_map.setPadding(0, 0, 0, bottomPadding);
    }

    /**
     * Crews' positions are moved onto the roads.
     */
    public void setShouldUseCoordinatesCorrection(boolean correction) {
        m_coordinatesCorrection = correction;
    }

    /**
     * The device's position names the pickup.
     */
    public void setCanGeocodeFromCurrentPosition(boolean canGeocode) {
        m_geocodeFromCurrentPosition = canGeocode;
    }

    /**
     * The map's centre names the address being chosen.
     */
    public void setCanGeocodeFromMapPosition(boolean canGeocode) {
        m_geocodeFromMapPosition = canGeocode;
    }

    public void setMarkersDisplayingType(OrderPanelAnimator markersType) {
        m_markersType = markersType;
    }

    public void setMapInitialPosition(OrderItem position) {
        moveToPosition(position, false);
    }

    /**
     * Looks at the point; the plain map does not animate.
     */
    public void moveToPosition(OrderItem position, boolean animate) {
        if (position != null) {
            m_map.setCamera(position.getLatitude(), position.getLongitude(), m_map.getZoom());
        }
    }

    /**
     * Shows the markers of the displaying type, the camera over them.
     */
    public void refresh() {
        m_map.clear();
        OrdersHistoryItem item = OrdersHistoryManager.getInstance().getPendingItem();
        if (item == null) {
            showCurrentOrder();
            return;
        }
        if (m_markersType == null) {
            return;
        }
        List<double[]> points = new ArrayList<>();
        if (m_markersType == OrderPanelAnimator.DRIVER_LOCATION) {
            if (item.getDriverLocation() != null) {
                addMarker(points, item.getDriverLocation().getLatitude(), item.getDriverLocation().getLongitude(), DRIVER);
            }
        } else {
            List<double[]> route = new ArrayList<>();
            if (item.getOrderTrack() != null) {
                for (OrderItem node : item.getOrderTrack()) {
                    route.add(new double[] {node.getLatitude(), node.getLongitude()});
                }
            }
            m_map.setRoute(route);
            points.addAll(route);
            addMarker(points, item.getDepartureAddress(), DEPARTURE);
            for (HistoryAddress stop : item.getStops()) {
                addMarker(points, stop, STOP);
            }
            addMarker(points, item.getArrivalAddress(), ARRIVAL);
        }
        fit(points);
    }

    /**
     * The ride screen's map: the current order's addresses and its crew where its track has it;
     * with no current order, the order form's addresses; and the free crews near the pickup while
     * they show.
     */
    private void showCurrentOrder() {
        List<double[]> points = new ArrayList<>();
        Order order = OrderManager.getInstance().getCurrentOrder();
        List<AddressInfo> addresses = order != null ? order.getAddresses() : OrderManager.getInstance().getOrderForm().getStops();
        if (m_mapVisible) {
            for (int index = 0; index < addresses.size(); index++) {
                AddressInfo address = addresses.get(index);
                if (address != null && address.getLatitude() != null && address.getLongitude() != null) {
                    addMarker(points, address.getLatitude(), address.getLongitude(),
                            index == 0 ? DEPARTURE : index == addresses.size() - 1 ? ARRIVAL : STOP);
                }
            }
            if (order != null && order.getCrew() != null) {
                double[] crew = crewPosition(order.getCrew());
                addMarker(points, crew[0], crew[1], DRIVER);
            }
        }
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        if (m_crewsVisible && m_mapVisible && info != null && info.getCrews() != null) {
            for (Crew crew : info.getCrews()) {
                if (m_selectedTab == CrewTab.FAVOURITE && !crew.isFavorite()) {
                    continue;
                }
                addMarker(points, crew.getLatitude(), crew.getLongitude(), FREE_CREW);
            }
        }
        fit(points);
    }

    /**
     * Where the crew's mark stands: it moves through the points of the crew's track, to each in
     * the point's duration, and stands at the crew once the track is run.
     */
    private double[] crewPosition(Crew crew) {
        boolean moving = m_crewMove != null && m_crewMove.isRunning();
        TrackPoint next = moving ? null : crew.getTrackPoints().poll();
        if (next != null) {
            double[] from = m_crewAt != null ? m_crewAt : new double[] {next.getLatitude(), next.getLongitude()};
            m_crewAt = from;
            m_crewMove = ValueAnimator.ofFloat(0, 1).setDuration(next.getDuration());
            m_crewMove.addUpdateListener(animation -> {
                float part = animation.getAnimatedFraction();
                m_crewAt = new double[] {from[0] + (next.getLatitude() - from[0]) * part, from[1] + (next.getLongitude() - from[1]) * part};
                if (part > 0) {
                    refresh();
                }
            });
            m_crewMove.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    post(MapFragmentView.this::refresh);
                }
            });
            m_crewMove.start();
        } else if (!moving) {
            m_crewAt = new double[] {crew.getLatitude(), crew.getLongitude()};
        }
        return m_crewAt;
    }

    /**
     * The address of the order being edited that the map's centre names while it moves; null for none.
     */
    public void setAddressTypeToSelectByMoving(OrderPanelCallback addressType) {
        m_addressType = addressType;
    }

    public void setUpdatedOrderWorkCopy(ActiveOrder orderWorkCopy) {
        m_orderWorkCopy = orderWorkCopy;
    }

    /** The user moved the map since it was set. */
    public void setUserInteracted(boolean userInteracted) {
        m_userInteracted = userInteracted;
    }

    public void setCrewsVisible(boolean visible) {
        m_crewsVisible = visible;
    }

    public void setMapVisible(boolean visible) {
        m_mapVisible = visible;
        m_map.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * The crew list whose crews the map marks.
     */
    public void setSelectedListTab(CrewTab tab) {
        m_selectedTab = tab;
    }

    public OrderPanelAnimator getMarkersDisplayingType() {
        return m_markersType;
    }

    public float getCurrentZoom() {
        return (float) m_map.getZoom();
    }

    public void setZoom(float zoom) {
        m_map.setCamera(m_map.getLatitude(), m_map.getLongitude(), zoom);
    }

    /**
     * The point of the map under the view's pixel.
     */
    public OrderItem getPointAt(float x, float y) {
        double zoom = m_map.getZoom();
        return new OrderItem(m_map.getLatitude() - (y - m_map.getHeight() / 2.0) / zoom,
                m_map.getLongitude() + (x - m_map.getWidth() / 2.0) / zoom);
    }

    private void addMarker(List<double[]> points, HistoryAddress address, int color) {
        if (address != null && address.hasCoordinates()) {
            addMarker(points, address.getLatitude(), address.getLongitude(), color);
        }
    }

    private void addMarker(List<double[]> points, double latitude, double longitude, int color) {
        m_map.addMarker(new PlainMapView.Marker(latitude, longitude, color));
        points.add(new double[] {latitude, longitude});
    }

    /**
     * Centres the camera on the points, zoomed to hold them all above the bottom padding.
     */
    private void fit(List<double[]> points) {
        if (points.isEmpty()) {
            return;
        }
        double south = 90, north = -90, west = 180, east = -180;
        for (double[] point : points) {
            south = Math.min(south, point[0]);
            north = Math.max(north, point[0]);
            west = Math.min(west, point[1]);
            east = Math.max(east, point[1]);
        }
        double zoom = CLOSE_ZOOM;
        int width = m_map.getWidth();
        int height = m_map.getHeight() - m_map.getPaddingBottom();
        if (width > 0 && height > 0 && (north > south || east > west)) {
            zoom = Math.min(CLOSE_ZOOM, 0.8 * Math.min(width / Math.max(east - west, 1e-6), height / Math.max(north - south, 1e-6)));
        }
        m_map.setCamera((south + north) / 2, (west + east) / 2, zoom);
    }

    /**
     * Stops following the device and the crews; the plain map moves only when refreshed.
     */
    public void stopUpdates() {
    }

    public void pause() {
    }

    /**
     * Removes the markers and the route.
     */
    public void clearMap() {
        m_map.clear();
    }

    /**
     * Lets the map go: the crew mark's movement, its markers, and the listener.
     */
    public void release() {
        if (m_crewMove != null) {
            m_crewMove.removeAllListeners();
            m_crewMove.removeAllUpdateListeners();
            m_crewMove.cancel();
            m_crewMove = null;
        }
        clearMap();
        m_listener = null;
    }

    public void destroyMap() {
        removeView(m_map);
    }

    /**
     * Takes the map off the screen that held it.
     */
    public void detach() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
