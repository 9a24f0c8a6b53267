/*
 * Panel titled with the special transport's work type; each open call flips it between open and
 * collapsed, and it tells its listener when it collapses.
 */
package panels;

import android.content.Context;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BasePanelView;

/**
 * The special transport's work type panel; it opens and collapses.
 */
public class BonusPanelView extends BasePanelView {

    /** Hears the panel's changes. */
    public interface Listener extends BasePanelView.Listener {
        void onPanelCollapsed();
    }

    private Listener m_listener;
    private boolean m_open;

    public BonusPanelView(Context context) {
        super(context, R.string.menu_special_transport_work_type);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
        setPanelListener(listener);
    }

    /**
     * Toggles rather than opens: starting closed, the first call opens with no callback, and the
     * second collapses and calls onPanelCollapsed.
     */
    public void open() {
        m_open = !m_open;
        if (!m_open) {
            m_listener.onPanelCollapsed();
        }
    }
}
