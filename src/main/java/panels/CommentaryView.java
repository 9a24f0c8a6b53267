/*
 * Partner panel whose title shows the name of the chosen crew type, or the default partner title;
 * choosing a type tells the listener to update the commentary, while the title changes only when
 * update is called.
 */
package panels;

import android.content.Context;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.BasePanelView;

/**
 * The partner's panel: the tariff of a partner group, with its description.
 */
public class CommentaryView extends BasePanelView {

    /** Hears the panel's changes. */
    public interface Listener extends BasePanelView.Listener {
        void updateCommentary();
    }

    private Listener m_listener;
    private CrewType m_crewType;

    public CommentaryView(Context context) {
        super(context, R.string.menu_partner);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
        setPanelListener(listener);
    }

    /**
     * Stores the type before calling the listener, so an update made from that callback already
     * sees the new type.
     */
    public void setCrewType(CrewType crewType) {
        m_crewType = crewType;
        m_listener.updateCommentary();
    }

    /**
     * With no crew type set, the title falls back to the default string.
     */
    public void update() {
        getTitleView().setText(m_crewType == null ? getContext().getString(R.string.menu_partner) : m_crewType.getName());
    }
}
