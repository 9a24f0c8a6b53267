/*
 * Hosts the crew-selection tabs: a TabLayout tied to a ViewPager whose pages come from
 * CrewPagerAdapter. There is one page for nearest crews, plus one more each when AppSettings
 * enables most-rated or favourite lists. Fragment events (crew chosen, loading started or
 * finished, scroll state) and page selections are forwarded to one optional PagerListener and
 * dropped when none is set. Construction inflates the layout, finds the views and builds the
 * adapter before it adjusts the tab strip, because the tab steps need the tabs that
 * setupWithViewPager creates.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.orderfeedback.CrewListFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.CrewPagerAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import settings.AppSettings;

public class SelectCrewPagerView extends BaseView implements CrewListFragment.Listener, ViewPager.OnPageChangeListener {

    private TabLayout tabLayout;

    private ViewPager pager;

    private CrewPagerAdapter adapter;

    private PagerListener listener;

    @Keep
    public enum FragmentType {
        NEAREST,
        FEATURED,
        FAVORITE
    }

    /**
     * onTabSelected receives OrderContentView tab constants, not raw pager positions; see
     * onPageSelected.
     */
    public interface PagerListener {
        void onScrolled(boolean isDragged, boolean isSettling);
        void onCrewChosen();
        void onLoadingChanged(boolean showLoader);
        void onTabSelected(Integer position);
    }

    public SelectCrewPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    /**
     * Replaces the long-click handler of every touchable tab child with one that reports the event
     * as handled, so nothing further runs on a long press.
     */
    private void consumeLongClicks() {
        for(View child : tabLayout.getTouchables()) {
            child.setOnLongClickListener(SelectCrewPagerView::alwaysConsume);
        }
    }

    private static boolean alwaysConsume(View v) {
        return true;
    }

    private void initLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_select_crew_pager_view, this, true);

        findViews();
        setupPager();
        consumeLongClicks();
        tintTabRipples();
        // Overscroll effects are shown only when SDK_INT exceeds 30, that is API 31 and later;
        // older releases get none.
        pager.setOverScrollMode(Build.VERSION.SDK_INT > 30 ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    private void setupPager() {
        int pagesCount = getTotalPagerPagesCount();
        String[] titles = buildTabTitles(pagesCount);
        // The context is cast to AppCompatActivity, so inflating this view with any other kind of
        // context throws ClassCastException.
        FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        adapter = new CrewPagerAdapter(fragmentManager, titles, this, pagesCount);
        pager.setAdapter(adapter);
        // setupWithViewPager builds the tabs from the adapter's page titles; tintTabRipples and
        // consumeLongClicks rely on those tabs existing.
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(this);
    }

    private void findViews() {
        tabLayout = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
    }

    private void tintTabRipples() {
        int tabItemsNumber = tabLayout.getTabCount();
        int transportDotsColor = ContextCompat.getColor(getContext(), R.color.st_transport_indicator_dots_color);

        for (int i = 0; i < tabItemsNumber; i++) {
            // TabLayout's first child holds the tab views, so the loop reads child 0 and then its
            // i-th child; only backgrounds that are RippleDrawable are recolored.
            View tabView = tabLayout.getChildAt(0);

            if (tabView instanceof ViewGroup) {
                ViewGroup tabViewGroup = (ViewGroup) tabView;
                View actualTabView = tabViewGroup.getChildAt(i);
                if (actualTabView != null) {
                    if (actualTabView.getBackground() instanceof RippleDrawable) {
                        RippleDrawable rippleDrawable = (RippleDrawable) actualTabView.getBackground();

                        rippleDrawable.setColor(ColorStateList.valueOf(transportDotsColor));
                    }
                }
            }
        }
    }

    private void refreshAdapter() {
        if (adapter != null) {
            adapter.resumeFragments();
        }
    }

    /**
     * Example: with most-rated on and favourites off the count is 2; with both on it is 3.
     */
    private int getTotalPagerPagesCount() {
        int crewsList = 1;

        if (AppSettings.getInstance().isMostRatedCrewsEnabled()) {
            crewsList++;
        }

        if (AppSettings.getInstance().isFavouritesEnabled()) {
            crewsList ++;
        }

        return crewsList;
    }

    /**
     * Titles are placed by the OrderContentView tab constants. When most-rated is off, the
     * favourites title goes into the MOST_RATED_TAB slot instead of FAVOURITE_TAB. With only the
     * nearest page, size is 1 and only NEAREST_TAB is written.
     */
    private String[] buildTabTitles(int size) {
        String[] titles = new String[size];

        titles[OrderContentView.NEAREST_TAB] = getContext().getString(R.string.select_crew_view_tab_nearest);

        if (AppSettings.getInstance().isMostRatedCrewsEnabled()) {
            titles[OrderContentView.MOST_RATED_TAB] = getContext().getString(R.string.select_crew_view_tab_most_rated);
        }
        if (AppSettings.getInstance().isFavouritesEnabled()) {
            if (AppSettings.getInstance().isMostRatedCrewsEnabled()) {
                titles[OrderContentView.FAVOURITE_TAB] = getContext().getString(R.string.select_crew_view_tab_favorite);
            }
            else {
                titles[OrderContentView.MOST_RATED_TAB] = getContext().getString(R.string.select_crew_view_tab_favorite);
            }
        }

        return titles;
    }

    @Override
    public void onCrewChosen() {
        if (listener != null) {
            listener.onCrewChosen();
        }
    }

    @Override
    public void onLoadStarted() {
        if (listener != null) {
            listener.onLoadingChanged(true);
        }
    }

    @Override
    public void onLoadFinished() {
        if (listener != null) {
            listener.onLoadingChanged(false);
        }
    }

    @Override
    protected void refresh() {
        refreshAdapter();
    }

    @Override
    public void onScrollStateChanged(boolean isDragged, boolean isSettling) {
        if (listener != null) {
            listener.onScrolled(isDragged, isSettling);
        }
    }

    /**
     * Pauses the adapter's fragments, the opposite of refresh, which resumes them through
     * refreshAdapter.
     */
    public void refreshPages() {
        adapter.pauseFragments();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // There is nothing to do
    }

    /**
     * Returns the adapter's first-item count unchanged; no pixel conversion happens here.
     */
    public int getItemHeight() {
        return adapter.getFirstItemCount();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // There is nothing to do
    }

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }

    /**
     * Maps the page's fragment type back to an OrderContentView tab constant, so a FAVORITE page
     * reports FAVOURITE_TAB even when buildTabTitles put its title in the MOST_RATED_TAB slot; a
     * null type ends the call without notifying.
     */
    @Override
    public void onPageSelected(int position) {
        FragmentType type = adapter.getFragmentType(position);

        if (type == null) {
            return;
        }

        if (listener != null) {
            switch (type) {
                case FEATURED: {
                    listener.onTabSelected(OrderContentView.MOST_RATED_TAB);
                    break;
                }
                case FAVORITE: {
                    listener.onTabSelected(OrderContentView.FAVOURITE_TAB);
                    break;
                }
                case NEAREST: {
                    listener.onTabSelected(OrderContentView.NEAREST_TAB);
                    break;
                }
                default: {
                    listener.onTabSelected(OrderContentView.NEAREST_TAB);
                    break;
                }
            }
        }
    }
}
