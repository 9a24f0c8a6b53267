/*
 * Shows a row of titled tabs and remembers the selected index. A listener added at construction
 * records the selected tab's position and passes it on; setSelectedTabIndex only stores an index,
 * and refresh then selects that tab, which runs the same listener.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

/**
 * Tabs of titles; the listener hears which one the user or refresh selects.
 */
public class CustomTabLayout extends TabLayout {
    private TabListener m_listener;
    private int m_selectedIndex;

    public interface TabListener {
        void onTabSelected(int position);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                // Stored before the listener is told, so a listener reading getSelectedTabIndex
                // sees the new index.
                m_selectedIndex = tab.getPosition();
                if (m_listener != null) {
                    m_listener.onTabSelected(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });
    }

    public void setListener(TabListener listener) {
        m_listener = listener;
    }

    public void setTabTitles(String[] titles) {
        removeAllTabs();
        for (String title : titles) {
            // Tabs are added unselected, so adding them tells the listener nothing.
            addTab(newTab().setText(title), false);
        }
    }

    public void setSelectedTabIndex(int index) {
        m_selectedIndex = index;
    }

    public int getSelectedTabIndex() {
        return m_selectedIndex;
    }

    /**
     * Selects the tab of the index.
     */
    public void refresh() {
        // An index out of range finds no tab and nothing happens; a tab already selected is not
        // selected again, so the listener is not told twice.
        Tab tab = getTabAt(m_selectedIndex);
        if (tab != null && !tab.isSelected()) {
            tab.select();
        }
    }
}
