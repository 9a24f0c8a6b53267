/*
 * Panel for adding special transport; it holds a page indicator, hides itself on request and
 * passes a click outside it on to its listener.
 */
package panels;

import android.content.Context;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BasePanelView;

/**
 * The panel that adds special transport, with the form's page indicator.
 */
public class SecondaryAddressView extends BasePanelView {

    private Listener m_listener;
    private TabLayout m_indicator;

    public SecondaryAddressView(Context context) {
        super(context, R.string.menu_special_transport_add);
    }

    /**
     * The listener goes both to this panel's field and to the base panel; an outside click reads
     * the field, so it must be set first.
     */
    public void setListener(Listener listener) {
        m_listener = listener;
        setPanelListener(listener);
    }

    public void setIndicator(TabLayout indicator) {
        m_indicator = indicator;
    }

    /**
     * Hides the panel.
     */
    public void onHideRequested() {
        // GONE rather than INVISIBLE, so the hidden panel also takes no room in the layout.
        setVisibility(GONE);
    }

    @Override
    public void onOutsideClick() {
        m_listener.onHideRequested();
    }
}
