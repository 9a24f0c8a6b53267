package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.widget.TextView;

/**
 * A panel of the order form's main container with a title; back closes it and its listener hears
 * of it.
 */
public abstract class BasePanelView extends BaseView {

    /** Hears that the panel is closed, or asks to be hidden. */
    public interface Listener {
        void onClose();

        void onHideRequested();
    }

    private final TextView m_title;
    private Listener m_panelListener;

    public BasePanelView(Context context, int titleId) {
        super(context);
        m_title = new TextView(context);
        m_title.setText(titleId);
        m_title.setPadding(32, 32, 32, 32);
        addView(m_title);
    }

    protected void setPanelListener(Listener listener) {
        m_panelListener = listener;
    }

    protected TextView getTitleView() {
        return m_title;
    }

    /**
     * Closes the panel while it is shown; true when it took the press.
     */
    public boolean handleBackPress() {
        if (!isShown() || m_panelListener == null) {
            return false;
        }
        m_panelListener.onClose();
        return true;
    }

    /**
     * A tap outside the panel closes it as back does.
     */
    public void onOutsideClick() {
        handleBackPress();
    }

    /**
     * Confirms what the panel shows, closing it.
     */
    public void confirmSelection() {
        handleBackPress();
    }

    @Override
    public void refresh() {
    }
}
