/*
 * Supplies a fragment pager with one CrewGroupDetailFragment per crew type. Before creating a
 * fragment it reuses an earlier one whose type has the same id. New fragments get the scroll
 * listener that is current at creation, so setListener does not reach fragments already made.
 * setCrewTypes only swaps the list and does not notify the pager.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.ScrollableView;

import app.orderfeedback.CrewGroupDetailFragment;

public class CrewTypeFragmentPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Grows with each created fragment; nothing in this class removes entries.
     */
    private final List<CrewGroupDetailFragment> fragments = new ArrayList<>();
    private List<CrewType> crewTypes;
    private ScrollableView.OnScrollStateListener listener;

    public CrewTypeFragmentPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    private CrewGroupDetailFragment findFragment(CrewType type) {
        if (type == null) {
            return null;
        }

        for (CrewGroupDetailFragment fragment : fragments) {
            if (fragment == null) {
                continue;
            }

            CrewType fragmentType = fragment.getCrewType();
            if (fragmentType == null) {
                continue;
            }

            // Matches on id alone, so a type whose name or other fields changed still reuses the
            // fragment built for the earlier object with that id.
            if (fragmentType.getId().equals(type.getId())) {
                return fragment;
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        return crewTypes != null ? crewTypes.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        CrewType type = crewTypes.get(position);

        // getItem relies on crewTypes being set; getCount returns 0 while it is null.
        CrewGroupDetailFragment fragment = findFragment(type);
        if (fragment != null) {
            return fragment;
        }

        fragment = CrewGroupDetailFragment.create(type);
        fragment.setOnScrollStateListener(listener);

        fragments.add(fragment);

        return fragment;
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
    }

    public void setListener(ScrollableView.OnScrollStateListener listener) {
        this.listener = listener;
    }
}
