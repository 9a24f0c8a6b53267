package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The detail of a tariff (crew type) of the form: its name and description; confirming chooses it.
 */
public class CrewGroupDetailInfoPagerView extends BaseView {
    private final TextView m_text;
    private CrewTypeSelectView.CrewTypeSelectListener m_listener;
    private TabLayout m_indicator;
    private CrewType m_crewType;

    public CrewGroupDetailInfoPagerView(Context context) {
        super(context);
        m_text = new TextView(context);
        m_text.setPadding(32, 32, 32, 32);
        addView(m_text);
    }

    public void setListener(CrewTypeSelectView.CrewTypeSelectListener listener) {
        m_listener = listener;
    }

    public void setIndicator(TabLayout indicator) {
        m_indicator = indicator;
    }

    public void setSelectedCrewType(CrewType crewType) {
        m_crewType = crewType;
        refresh();
    }

    /**
     * Chooses the tariff shown and closes the detail.
     */
    public void confirmSelection() {
        if (m_crewType != null) {
            CrewTypeManager.getInstance().setSelectedCrewType(m_crewType);
            m_listener.onCrewTypeChanged();
        }
        m_listener.onDismissRequested();
    }

    public boolean handleBackPress() {
        if (!isShown()) {
            return false;
        }
        m_listener.onDismissRequested();
        return true;
    }

    public void reset() {
        m_crewType = null;
    }

    public void resetDetails() {
        reset();
    }

    public void resetPager() {
        reset();
        refresh();
    }

    @Override
    public void refresh() {
        CrewType crewType = m_crewType != null ? m_crewType : CrewTypeManager.getInstance().getSelectedType();
        m_text.setText(crewType == null ? "" : crewType.getName());
    }
}
