/*
 * Shows a map for a history order, used to display the driver's location. onViewCreated wires a
 * touch layer that forwards move events into the map container. It then builds a map view with
 * MapViewFactory and attaches it to that container. showDriverLocation, called from outside,
 * switches the map to DRIVER_LOCATION markers with geocoding off, but only when a pending history
 * item exists. onPause pauses and releases the map, and onDestroyView drops the reference.
 */
package app.orderfeedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xh.OrderPanelAnimator;

import maps.MapViewFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapFragmentView;

import history.OrdersHistoryManager;

import base.BaseFragment;

public class OrderTrackFragment extends BaseFragment implements MapViewTouchableLayer.Listener {

    private FrameLayout mapContainer;
    private MapFragmentView mapView;

    @Override
    public void onTouchMove(MotionEvent event) {
        if (mapContainer != null) {
            mapContainer.dispatchTouchEvent(event);
        }
    }

    @Override
    public void onTouchUp(MotionEvent event) {

    }

    @Override
    public void onTouchDown(MotionEvent event) {

    }

    public void showDriverLocation() {
        // Does nothing until setupMap has produced a map view and OrdersHistoryManager has a
        // pending item.
        if (mapView != null && OrdersHistoryManager.getInstance().getPendingItem() != null) {
            // This turns off the coordinate correction that setupMap enabled, and blocks geocoding
            // from both the current position and the map position.
            mapView.setShouldUseCoordinatesCorrection(false);
            mapView.setMarkersDisplayingType(OrderPanelAnimator.DRIVER_LOCATION);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            // The refresh is posted to the map view's message queue, so it runs after the settings
            // above, on the UI thread.
            mapView.post(() -> refreshMap());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history_track, container, false);
    }

    @Override
    public void onDestroyView() {
        // The reference is cleared before super, so later showDriverLocation calls find null and
        // return.
        mapView = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupTouchLayer(view);
        setupMap();
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            // Paused first, then released, on every pause.
            mapView.pause();
            mapView.release();
        }
        super.onPause();
    }

    private void setupTouchLayer(View rootView) {
        mapContainer = rootView.findViewById(R.id.map_view_container);

        MapViewTouchableLayer touchableLayer = rootView.findViewById(R.id.map_touchable_layer);
        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);
        touchableLayer.setLongPressable(false);
    }

    private void setupMap() {
        MapViewFactory factory = new MapViewFactory();
        // The factory may return null; every later use of mapView checks for that.
        mapView = factory.create(getContext(), null);
        if (mapView != null) {
            // The padding is read through the application's resources rather than the fragment's.
            int bottomPadding = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.standard_map_padding);
            mapView.setBottomPadding(bottomPadding);
            mapView.setShouldUseCoordinatesCorrection(true);
        }

        if (mapContainer != null && mapView != null) {
            reattachView(mapContainer, mapView);
        }
    }

    private void reattachView(ViewGroup container, View view) {
        // Removing first means the view is never added to this container twice, and requestLayout
        // makes the container lay it out again.
        container.removeView(view);
        container.addView(view);
        container.requestLayout();
    }

    private void refreshMap() {
        mapView.refresh();
    }
}
