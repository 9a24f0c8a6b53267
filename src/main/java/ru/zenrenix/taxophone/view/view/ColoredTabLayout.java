package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;

/**
 * Tabs with an icon and a title each, tinted with the accent while active.
 */
public class ColoredTabLayout extends TabLayout {

    public ColoredTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the tabs; each gets its title, tag and icon.
     */
    public void setTabs(String[] titles, String[] tags, Drawable[] icons) {
        removeAllTabs();
        for (int i = 0; i < titles.length; i++) {
            Tab tab = newTab().setText(titles[i]).setTag(tags[i]).setIcon(icons[i].mutate());
            addTab(tab, false);
            setTabActive(tab, false);
        }
    }

    public void setTabActive(Tab tab, boolean active) {
        if (tab != null && tab.getIcon() != null) {
            tab.getIcon().setTint(ContextCompat.getColor(getContext(), active ? R.color.accent : R.color.secondary_text_color));
        }
    }
}
