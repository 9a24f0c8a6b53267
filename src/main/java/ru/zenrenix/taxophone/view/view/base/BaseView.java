package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the app's compound views: ready once attached to a window, and refreshed then.
 */
public abstract class BaseView extends FrameLayout {
    private boolean m_viewReady;

    public BaseView(Context context) {
        this(context, null);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isViewReady() {
        return m_viewReady;
    }

    /**
     * Brings the child views up to the view's state.
     */
    protected abstract void refresh();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        m_viewReady = true;
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        m_viewReady = false;
        super.onDetachedFromWindow();
    }
}
