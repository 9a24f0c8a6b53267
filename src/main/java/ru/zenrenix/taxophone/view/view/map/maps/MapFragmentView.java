package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import standin.map.PlainMapView;

/**
 * The app's map: holds the map engine's view (here the plain stand-in) and the app's layers.
 */
public class MapFragmentView extends FrameLayout {
    private final PlainMapView m_map;

    public MapFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_map = new PlainMapView(context);
        addView(m_map, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
