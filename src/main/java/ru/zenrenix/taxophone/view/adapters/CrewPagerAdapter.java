/*
 * Supplies the pages of a crew-selection pager, each a CrewListFragment whose list kind comes from
 * the page position and the current feature settings. getItem creates fragments lazily and caches
 * them by position. The same cache is walked to report an item count and to refresh or reload
 * every page created so far.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.Collection;
import java.util.HashMap;

import app.orderfeedback.CrewListFragment;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;
import settings.AppSettings;

public class CrewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Number of pages. titles must hold at least this many entries, since getPageTitle indexes it
     * directly.
     */
    private final int count;
    private final String[] titles;

    private final CrewListFragment.Listener callback;

    /**
     * Fragments by page position, filled only by getItem. A cached fragment keeps the type it was
     * created with even if the settings later change.
     */
    private final HashMap<Integer, CrewListFragment> fragments = new HashMap<>();

    public CrewPagerAdapter(FragmentManager fm, String titles[], CrewListFragment.Listener callback, int count) {
        // 1: only the current fragment is resumed
        super(fm, 1);

        this.count = count;
        this.callback = callback;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        CrewListFragment frag = fragments.get(position);
        if (frag == null) {
            frag = CrewListFragment.create(getFragmentType(position), callback);
            fragments.put(position, frag);
        }
        return frag;
    }

    public SelectCrewPagerView.FragmentType getFragmentType(int pagerPosition) {
        // Position 0, and any position beyond 2, stays NEAREST.
        SelectCrewPagerView.FragmentType currentType = SelectCrewPagerView.FragmentType.NEAREST;
        final boolean isFeaturesEnabled = AppSettings.getInstance().isMostRatedCrewsEnabled();
        final boolean isFavoritesEnabled = AppSettings.getInstance().isFavouritesEnabled();

        switch (pagerPosition) {
            case 0:
                break;
            case 1:
                // Featured wins whenever most-rated crews are enabled. Otherwise favourites take
                // the second page if enabled, and with both settings off it stays NEAREST.
                // Example: most-rated off and favourites on gives FAVORITE at position 1.
                if ((isFeaturesEnabled && isFavoritesEnabled) || isFeaturesEnabled) {
                    currentType = SelectCrewPagerView.FragmentType.FEATURED;
                    break;
                }
                if (isFavoritesEnabled) {
                    currentType = SelectCrewPagerView.FragmentType.FAVORITE;
                    break;
                }
                break;
            case 2:
                // The third page is favourites regardless of the settings.
                currentType = SelectCrewPagerView.FragmentType.FAVORITE;
                break;
        }

        return currentType;
    }

    /**
     * Возвращает количество элементов в первом попавшемся фрагменте, у которого список не пустой
     */
    public int getFirstItemCount() {
        // HashMap order is not page order, so "first" means first in map iteration, not the lowest
        // position. Zero is returned when no cached fragment has items.
        if (!this.fragments.isEmpty()) {
            final Collection<CrewListFragment> crewListFragments = this.fragments.values();
            if (!crewListFragments.isEmpty()) {
                for (CrewListFragment fragment : crewListFragments) {
                    if (fragment != null && fragment.getItemCount() != 0) {
                        return fragment.getItemCount();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Calls refreshAdapter on every fragment created so far; pages never requested through getItem
     * are skipped.
     */
    public void pauseFragments() {
        if (!this.fragments.isEmpty()) {
            final Collection<CrewListFragment> crewListFragments = this.fragments.values();
            if (!crewListFragments.isEmpty()) {
                for (CrewListFragment fragment : crewListFragments) {
                    if (fragment != null) {
                        fragment.refreshAdapter();
                    }
                }
            }
        }
    }

    /**
     * Calls reload on every cached fragment, the counterpart of pauseFragments.
     */
    public void resumeFragments() {
        if (!this.fragments.isEmpty()) {
            final Collection<CrewListFragment> crewListFragments = this.fragments.values();
            if (!crewListFragments.isEmpty()) {
                for (CrewListFragment fragment : crewListFragments) {
                    if (fragment != null) {
                        fragment.reload();
                    }
                }
            }
        }
    }

}
