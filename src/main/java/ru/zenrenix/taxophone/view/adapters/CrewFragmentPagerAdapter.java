/*
 * Supplies a fragment pager with one CrewFragment per Crew from setItems. Each fragment is built
 * on demand in getItem and recorded by crew id, so that clearAll and releaseFragments can later
 * call release on it. Every fragment receives the CompositeDisposable given to the constructor.
 * setItems only swaps the list and does not notify the pager.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

import crew.Crew;

import app.orderfeedback.CrewFragment;

public class CrewFragmentPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Keyed by crew id, so a second getItem for the same crew replaces the earlier entry and only
     * the newest fragment for that id gets released.
     */
    private final HashMap<String, CrewFragment> fragments = new HashMap<>();
    private final CompositeDisposable listener;
    private List<Crew> items;

    public CrewFragmentPagerAdapter(FragmentManager fm, CompositeDisposable listener) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    @Override
    public Fragment getItem(int i) {
        Crew crew = items.get(i);

        final CrewFragment fragment = CrewFragment.newInstance(crew, listener);
        fragments.put(crew.getCrewId(), fragment);

        return fragment;
    }

    public void clearAll() {
        // Releases first, while the map still holds the fragments; clearing first would leave
        // nothing to release.
        releaseFragments();
        fragments.clear();
    }

    public void releaseFragments() {
        if (fragments.isEmpty()) {
            return;
        }

        Collection<CrewFragment> values = fragments.values();
        if (values.isEmpty()) {
            return;
        }

        for (CrewFragment fragment : values) {
            if (fragment == null) {
                continue;
            }

            fragment.release();
        }
    }

    public void setItems(List<Crew> crews) {
        this.items = crews;
    }

}
