/*
 * Panel titled with the special transport available to choose; once setListener has given it a
 * listener, a click outside it tells that listener the choice closed.
 */
package panels;

import android.content.Context;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.view.view.base.BasePanelView;

/**
 * The panel of the special transport available to choose.
 */
public class AddressSearchView extends BasePanelView {

    /** Hears the panel's changes. */
    public interface Listener extends BasePanelView.Listener {
        void onTransportSelected(SpecialTransport transport);

        void onSelectionClosed();
    }

    private Listener m_listener;

    public AddressSearchView(Context context) {
        super(context, R.string.menu_special_transport_available);
    }

    /**
     * Keeps the listener for this panel's own callbacks and also hands it to the base panel; it
     * must be set before any outside click, since that click reads m_listener.
     */
    public void setListener(Listener listener) {
        m_listener = listener;
        setPanelListener(listener);
    }

    @Override
    public void onOutsideClick() {
        m_listener.onSelectionClosed();
    }
}
