/*
 * Builds one tappable text row per crew of the tariff selected in CrewTypeManager. Tapping a row
 * sends its crew to the listener while selection is allowed. The rows are rebuilt from the
 * repository on every refresh.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import crew.Crew;
import crewtypes.CrewTypeManager;
import lf.CrewRepository;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The free crews to choose for the order, one row each; a row chosen puts its crew on the order.
 */
public class CrewGroupsView extends BaseView {

    /** Hears the crew chosen. */
    public interface Listener {
        void onSuggestionSelected(Crew crew);

        void onCrewTypesDismissed();
    }

    private final LinearLayout m_rows;
    private Listener m_listener;
    private boolean m_selectable = true;

    public CrewGroupsView(Context context) {
        super(context);
        m_rows = new LinearLayout(context);
        m_rows.setOrientation(LinearLayout.VERTICAL);
        addView(m_rows);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void setSelectable(boolean selectable) {
        m_selectable = selectable;
    }

    public void reload() {
        refreshGroups();
    }

    public void refreshGroups() {
        // Rows are cleared and remade each time, so no row survives a change of tariff.
        m_rows.removeAllViews();
        List<Crew> crews = CrewRepository.getInstance().getCrewsByType(CrewTypeManager.getInstance().getSelectedType());
        for (Crew crew : crews) {
            TextView row = new TextView(getContext());
            row.setText(crew.getCrewNumber());
            // Padding is in raw pixels, not density units.
            row.setPadding(32, 24, 32, 24);
            row.setOnClickListener(v -> {
                // Read at tap time, so setSelectable takes effect on existing rows without a
                // rebuild.
                if (m_selectable) {
                    m_listener.onSuggestionSelected(crew);
                }
            });
            m_rows.addView(row);
        }
    }

    public void confirmSelection() {
        m_listener.onCrewTypesDismissed();
    }

    public boolean handleBackPress() {
        // Consumes back only while on screen, closing the list through the listener.
        if (!isShown()) {
            return false;
        }
        m_listener.onCrewTypesDismissed();
        return true;
    }

    @Override
    public void refresh() {
        refreshGroups();
    }
}
