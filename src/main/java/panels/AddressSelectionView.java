/*
 * Panel titled with the special transport's attributes, which keeps a display mode and tells its
 * listener when its suggestions are cleared.
 */
package panels;

import android.content.Context;

import addresses.AddressSelectorType;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.AdapterDisplay;
import ru.zenrenix.taxophone.view.view.base.BasePanelView;

/**
 * The special transport's attributes panel, in the display mode given.
 */
public class AddressSelectionView extends BasePanelView {

    /** Hears the panel's changes. */
    public interface Listener extends BasePanelView.Listener {
        void onAddressSelectorTypeChanged(AddressSelectorType type);

        void onAddressesUpdated();
    }

    private Listener m_listener;
    private AdapterDisplay.Mode m_mode;

    public AddressSelectionView(Context context) {
        super(context, R.string.menu_special_transport_attributes);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
        setPanelListener(listener);
    }

    /**
     * Only stores the mode; this method does not redraw the panel.
     */
    public void setDisplayMode(AdapterDisplay.Mode mode) {
        m_mode = mode;
    }

    /**
     * Clearing does no work here of its own: it only tells the listener that the addresses
     * changed, so setListener must come first.
     */
    public void clearSuggestions() {
        m_listener.onAddressesUpdated();
    }
}
