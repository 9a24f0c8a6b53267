package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Base of the panels that show details in scrolling pages, and tell their host which ways the
 * shown page can scroll.
 */
public abstract class BaseDetailInfoView extends BaseView {

    public interface Listener {
        void onScrolled(boolean canScrollDown, boolean canScrollUp);
    }

    protected Listener m_listener;

    public BaseDetailInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }
}
