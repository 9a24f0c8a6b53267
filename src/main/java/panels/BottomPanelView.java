/*
 * Panel for the work time of the special transport; its title shows the chosen transport's name,
 * or the default title when none is chosen, and each change asks the listener to refresh the
 * views.
 */
package panels;

import android.content.Context;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.view.view.base.BasePanelView;

/**
 * The special transport's work time panel, for the transport chosen.
 */
public class BottomPanelView extends BasePanelView {

    /** Hears the panel's changes. */
    public interface Listener extends BasePanelView.Listener {
        void onViewsRefreshRequested();
    }

    private Listener m_listener;
    private SpecialTransport m_transport;

    public BottomPanelView(Context context) {
        super(context, R.string.menu_special_transport_work_time);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
        setPanelListener(listener);
    }

    /**
     * A null transport resets the title to the default string; the listener is called on every
     * set, so setListener must come first.
     */
    public void setTransportItem(SpecialTransport transport) {
        m_transport = transport;
        getTitleView().setText(transport == null ? getContext().getString(R.string.menu_special_transport_work_time) : transport.getName());
        m_listener.onViewsRefreshRequested();
    }

    /**
     * Same as setting null: the default title comes back and a refresh is requested.
     */
    public void clearSelection() {
        setTransportItem(null);
    }
}
