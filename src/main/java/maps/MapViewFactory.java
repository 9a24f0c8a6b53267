package maps;

import android.content.Context;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.map.maps.MapFragmentView;

/**
 * Makes the app's map for a screen.
 */
public class MapViewFactory {

    /**
     * A map that fills its container and tells the listener, when given, of what the user does.
     */
    public MapFragmentView create(Context context, MapFragmentView.Listener listener) {
        MapFragmentView mapView = new MapFragmentView(context, null);
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.setListener(listener);
        return mapView;
    }
}
