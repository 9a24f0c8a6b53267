/*
 * Shows the track of a history order on a map in the same layout as OrderTrackFragment, but with
 * zero bottom padding and ORDERS_HISTORY markers. onViewCreated binds the touch layer and the
 * container, then creates and attaches a map view. showTrack, called from outside, needs a map
 * view and a pending history item. For most map types it positions the map at the default position
 * and posts a refresh; for DOUBLE_GIS_VECTOR it only refreshes after 250 ms. The map is paused and
 * released on pause, then detached and cut loose from its listener when the view is destroyed.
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
import xh.OrderItem;

import maps.MapViewFactory;

import history.OrdersHistoryManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.MapUtils;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapFragmentView;

import base.BaseFragment;

import settings.MapSettings;

public class OrderTrackMapFragment extends BaseFragment implements MapViewTouchableLayer.Listener {

    private FrameLayout mapContainer;
    private MapFragmentView mapView;

    @Override
    public void onTouchMove(MotionEvent event) {
        // bindViews assigns mapContainer before registering this fragment with the touch layer, so
        // move events only arrive once it is set.
        mapContainer.dispatchTouchEvent(event);
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        // no action needed
    }

    @Override
    public void onTouchDown(MotionEvent event) {
        // no action needed
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history_track, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        setupMap();
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            // Detached and its listener cleared before the reference is dropped; by this point
            // onPause has already paused and released it.
            mapView.detach();
            mapView.setListener(null);
        }
        mapView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            // Pause comes before release, the same order as in OrderTrackFragment.
            mapView.pause();
            mapView.release();
        }
        super.onPause();
    }

    private void bindViews(View rootView) {
        mapContainer = rootView.findViewById(R.id.map_view_container);

        MapViewTouchableLayer touchableLayer = rootView.findViewById(R.id.map_touchable_layer);
        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);
        touchableLayer.setLongPressable(false);
    }

    private void setupMap() {
        MapViewFactory factory = new MapViewFactory();
        mapView = factory.create(getContext(), null);
        if (mapView != null) {
            // Unlike OrderTrackFragment, there is no bottom padding and no coordinate correction
            // here.
            mapView.setBottomPadding(0);
            mapView.setShouldUseCoordinatesCorrection(false);
        }

        if (mapContainer != null && mapView != null) {
            reattachView(mapContainer, mapView);
        }
    }

    private void reattachView(ViewGroup container, View view) {
        container.removeView(view);
        container.addView(view);
        container.requestLayout();
    }

    public void showTrack() {
        if (mapView != null && OrdersHistoryManager.getInstance().getPendingItem() != null) {
            // Only map types other than DOUBLE_GIS_VECTOR get the markers mode, the initial
            // position and the move; DOUBLE_GIS_VECTOR only gets the delayed refresh.
            if (MapSettings.getInstance().getMapType() != MapSettings.MapType.DOUBLE_GIS_VECTOR) {
                // MapUtils.getDefaultPosition() serves both as the initial position and as the
                // move target.
                OrderItem position = MapUtils.getDefaultPosition();
                mapView.setMarkersDisplayingType(OrderPanelAnimator.ORDERS_HISTORY);
                mapView.setMapInitialPosition(position);
                mapView.moveToPosition(position, false);
                mapView.post(() -> refreshMap());
            } else {
                // The 250 ms delay can outlast the view, which is why refreshMapDelayed checks
                // mapView again.
                mapView.postDelayed(() -> refreshMapDelayed(), 250L);
            }
        }
    }

    /**
     * Both refresh methods run from posted callbacks. onDestroyView may have set mapView to null
     * before they run, so each one checks first.
     */
    private void refreshMap() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private void refreshMapDelayed() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

}
