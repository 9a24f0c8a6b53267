package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.view.adapters.CrewTypeFragmentPagerAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseDetailInfoView;

/**
 * The tariffs' details, a page each, to choose the order's tariff by paging to it; in ORDER_EDIT
 * mode for a live order's draft.
 */
public class CrewGroupDetailInfoPagerView extends BaseDetailInfoView {

    public enum WorkMode {
        ORDER_EDIT
    }

    private final ViewPager m_pager;
    private final CrewTypeFragmentPagerAdapter m_adapter;
    private List<CrewType> m_crewTypes;
    private ActiveOrder m_updatedOrder;
    private WorkMode m_workMode;

    public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_pager = new ViewPager(context);
        m_pager.setId(generateViewId());
        m_adapter = new CrewTypeFragmentPagerAdapter(((AppCompatActivity) context).getSupportFragmentManager());
        m_adapter.setListener((down, up) -> {
            if (m_listener != null) {
                m_listener.onScrolled(down, up);
            }
        });
        addView(m_pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setWorkMode(WorkMode workMode) {
        m_workMode = workMode;
    }

    /**
     * The tabs over the pages, a tariff's name each.
     */
    public void setIndicator(TabLayout tabLayout) {
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(m_pager);
        }
    }

    /**
     * Takes the city's tariffs as the pages.
     */
    public void prepareGroups() {
        m_crewTypes = CrewTypeManager.getInstance().getFilteredCrewTypes(true, false);
        m_adapter.setCrewTypes(m_crewTypes);
    }

    public void setUpdatedOrder(ActiveOrder updatedOrder) {
        m_updatedOrder = updatedOrder;
    }

    /**
     * The draft with the tariff of the page shown.
     */
    public ActiveOrder getUpdatedOrder() {
        if (m_workMode == WorkMode.ORDER_EDIT && m_updatedOrder != null && m_crewTypes != null
                && m_pager.getCurrentItem() < m_crewTypes.size()) {
            m_updatedOrder.setCrewType(m_crewTypes.get(m_pager.getCurrentItem()));
        }
        return m_updatedOrder;
    }

    public void setSelectedCrewType(CrewType crewType) {
        if (m_crewTypes != null && m_crewTypes.contains(crewType)) {
            m_pager.setCurrentItem(m_crewTypes.indexOf(crewType));
        }
    }

    public void scrollToTop() {
        scrollTo(0, 0);
    }

    @Override
    public void refresh() {
        if (m_pager.getAdapter() == null && m_crewTypes != null) {
            m_pager.setAdapter(m_adapter);
        }
        m_adapter.notifyDataSetChanged();
    }
}
