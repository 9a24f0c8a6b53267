/*
 * Pages through the city's tariffs, one fragment page each, so the user chooses the order's tariff
 * by paging to it. refresh reloads the tariff list into the adapter, which it attaches on first
 * use, and turns to an override tariff or else the manager's selected one. confirmSelection writes
 * the shown page's tariff to CrewTypeManager. In ORDER_EDIT mode, getUpdatedOrder writes that
 * tariff into the live order's draft instead. Page scrolling and dismiss requests go to the
 * listener.
 */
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
 * The tariffs' details, a page each, to choose the order's tariff by paging to it; confirming
 * chooses the tariff shown. In ORDER_EDIT mode for a live order's draft.
 */
public class CrewGroupDetailInfoPagerView extends BaseDetailInfoView {

    public enum WorkMode {
        ORDER_EDIT
    }

    private final ViewPager m_pager;
    private final CrewTypeFragmentPagerAdapter m_adapter;
    private List<CrewType> m_crewTypes;
    private CrewType m_crewType;
    private CrewTypeSelectView.CrewTypeSelectListener m_selectListener;
    private ActiveOrder m_updatedOrder;
    private WorkMode m_workMode;

    public CrewGroupDetailInfoPagerView(Context context) {
        this(context, null);
    }

    public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_pager = new ViewPager(context);
        // The ViewPager gets a generated id, which its fragment adapter needs to place its pages.
        m_pager.setId(generateViewId());
        // The context has to be an AppCompatActivity; the cast throws for any other context.
        m_adapter = new CrewTypeFragmentPagerAdapter(((AppCompatActivity) context).getSupportFragmentManager());
        m_adapter.setListener((down, up) -> {
            // Scroll events before setListener are dropped.
            if (m_listener != null) {
                m_listener.onScrolled(down, up);
            }
        });
        addView(m_pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * The form's listener also hears the tariff chosen and the details dismissed.
     */
    public void setListener(CrewTypeSelectView.CrewTypeSelectListener listener) {
        super.setListener(listener);
        m_selectListener = listener;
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
        // Only in ORDER_EDIT with a draft set and a valid page does the draft take the shown
        // tariff; otherwise it comes back unchanged, possibly null.
        if (m_workMode == WorkMode.ORDER_EDIT && m_updatedOrder != null && getShownCrewType() != null) {
            m_updatedOrder.setCrewType(getShownCrewType());
        }
        return m_updatedOrder;
    }

    private CrewType getShownCrewType() {
        int page = m_pager.getCurrentItem();
        // Null until prepareGroups has filled the list, or when the current page lies past its
        // end.
        return m_crewTypes != null && page < m_crewTypes.size() ? m_crewTypes.get(page) : null;
    }

    /**
     * Pages to the tariff; null to the selected one.
     */
    public void setSelectedCrewType(CrewType crewType) {
        m_crewType = crewType;
        refresh();
    }

    /**
     * Chooses the tariff shown and closes the details.
     */
    public void confirmSelection() {
        CrewType crewType = getShownCrewType();
        if (crewType != null) {
            CrewTypeManager.getInstance().setSelectedCrewType(crewType);
            // The listener hears of a change only when a page was shown; the details close in both
            // cases.
            m_selectListener.onCrewTypeChanged();
        }
        m_selectListener.onDismissRequested();
    }

    public boolean handleBackPress() {
        // Back is consumed only while the pager is on screen; otherwise it passes on.
        if (!isShown()) {
            return false;
        }
        m_selectListener.onDismissRequested();
        return true;
    }

    public void reset() {
        // Drops the override without repaging; resetPager also refreshes, turning to the manager's
        // selected tariff.
        m_crewType = null;
    }

    public void resetDetails() {
        reset();
    }

    public void resetPager() {
        reset();
        refresh();
    }

    public void scrollToTop() {
        scrollTo(0, 0);
    }

    @Override
    public void refresh() {
        prepareGroups();
        // The adapter is attached once; later refreshes only notify it of the new list.
        if (m_pager.getAdapter() == null) {
            m_pager.setAdapter(m_adapter);
        }
        m_adapter.notifyDataSetChanged();
        CrewType crewType = m_crewType != null ? m_crewType : CrewTypeManager.getInstance().getSelectedType();
        if (m_crewTypes.contains(crewType)) {
            // With tariffs [A, B, C] and no override, a selected B turns to page 1. A tariff not
            // in the list leaves the page where it was.
            m_pager.setCurrentItem(m_crewTypes.indexOf(crewType));
        }
    }
}
