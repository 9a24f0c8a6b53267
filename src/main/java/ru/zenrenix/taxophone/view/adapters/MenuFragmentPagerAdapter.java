/*
 * Feeds a pager one ImageFragment per URL in ImageUrlCache, each built from its page index.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.orderfeedback.ImageFragment;

import images.ImageUrlCache;

public class MenuFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private int pageCount;

    public MenuFragmentPagerAdapter(FragmentManager fm) {
        super(fm);

        // Counted once here, so URLs cached later add no pages to this adapter.
        pageCount = ImageUrlCache.getInstance().getUrls().size();
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int index) {
        return ImageFragment.newInstance(index);
    }
}
