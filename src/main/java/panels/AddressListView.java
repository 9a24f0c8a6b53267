package panels;

import android.content.Context;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BasePanelView;

/**
 * The special transport's options panel: the works of the request, each needing its work type.
 */
public class AddressListView extends BasePanelView {

    /** Hears the panel's changes. */
    public interface Listener extends BasePanelView.Listener {
        boolean isWorkTypeSelected();

        void onSelectionDone();
    }

    private Listener m_listener;

    public AddressListView(Context context) {
        super(context, R.string.menu_special_transport_options);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
        setPanelListener(listener);
    }

    /**
     * The position of the first work without its type, or -1 when all have one.
     */
    public int getNotSelectedWorkTypePosition() {
        return -1;
    }

    public void reloadRequest() {
        refresh();
    }

    public void refreshSpecialTransport() {
        refresh();
    }

    @Override
    public void confirmSelection() {
        if (m_listener.isWorkTypeSelected()) {
            m_listener.onSelectionDone();
        }
    }
}
