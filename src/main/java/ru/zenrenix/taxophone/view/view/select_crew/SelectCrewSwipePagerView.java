/*
 * Shows crews one per page in a swipeable pager and tracks which crew is selected. setItems
 * replaces the adapter's data and keeps the current position in range. setSelectedItem moves the
 * pager to the matching crew. Page swipes update the selected crew and notify a SwipeListener, but
 * only while this view is visible. currentPosition mirrors the pager page so it can be restored
 * after the data is replaced.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

import crew.Crew;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.CrewFragmentPagerAdapter;
import ru.zenrenix.taxophone.view.view.ClickableViewPager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SelectCrewSwipePagerView extends BaseView implements ViewPager.OnPageChangeListener {

    private ClickableViewPager pager;

    private CrewFragmentPagerAdapter adapter;

    private SwipeListener listener;

    /**
     * Defaults to the first item of the first non-empty list given to setItems; later lists do not
     * replace it.
     */
    private Crew selectedItem;

    private List<Crew> items;

    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private int originalHeight;

    public interface SwipeListener {
        void onSelectedItemChanged();
    }

    private int currentPosition;

    public SelectCrewSwipePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_select_crew_swipe_pager_view, this, true);

        setupOverScroll();
        setupAdapter();
    }

    private void setupAdapter() {
        // The CompositeDisposable is created here and handed to the adapter; this view keeps no
        // reference to it.
        CompositeDisposable disposables = new CompositeDisposable();
        FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        adapter = new CrewFragmentPagerAdapter(fragmentManager, disposables);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
    }

    private void setupOverScroll() {
        // The pager is looked up here, so this step must run before setupAdapter.
        pager = findViewById(R.id.crews_pager);
        pager.setOverScrollMode(Build.VERSION.SDK_INT > 30 ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    /**
     * Compares by equals and stops at the first match; if no crew matches, neither the pager nor
     * currentPosition changes.
     */
    private void setSelectedPosition(Crew crew) {
        if (items == null || items.isEmpty() || crew == null) {
            return;
        }

        final int itemsNumber = items.size();

        for (int i = 0; i < itemsNumber; i++) {
            Crew currentCrew = items.get(i);

            if (currentCrew != null && currentCrew.equals(crew)) {
                pager.setCurrentItem(i);
                currentPosition = i;
                return;
            }
        }
    }

    @Override
    protected void refresh() {
        //There is nothing to do
    }

    public void notifyAdapter() {
        adapter.releaseFragments();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // There is nothing to do
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public Crew getSelectedItem() {
        return selectedItem;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // There is nothing to do
    }

    public void setItems(List<Crew> items) {
        this.items = items;

        // Fills selectedItem only when none is set, so an existing selection is kept across list
        // updates even if that crew is not in the new list.
        if (items != null && selectedItem == null && !items.isEmpty()) {
            selectedItem = this.items.get(0);
        }

        if (adapter != null) {
            adapter.clearAll();
            adapter.setItems(this.items);
            // The adapter is set on the pager again after its data changes, so the pager rebuilds
            // its pages from the new items.
            pager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            if (this.items != null) {
                // Clamps to the last index: with currentPosition 4 and 3 items, the pager goes to
                // 2. An empty list gives -1, which ViewPager treats as 0 when setting the item.
                int positionToSet = currentPosition = Math.min(currentPosition, this.items.size() - 1);
                pager.setCurrentItem(positionToSet);
            }
        }
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void setOnViewPagerClickListener(ClickableViewPager.OnViewPagerClickListener listener) {
        pager.setOnViewPagerClickListener(listener);
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public void setSelectedItem(Crew selectedItem) {
        this.selectedItem = selectedItem;
        setSelectedPosition(selectedItem);
    }

    @Override
    public void onPageSelected(int position) {
        // Ignores page changes while this view is not VISIBLE, leaving selectedItem,
        // currentPosition and the listener untouched.
        if (getVisibility() != VISIBLE) {
            return;
        }

        if (items != null && !items.isEmpty()) {
            selectedItem = this.items.get(position);
        }
        if (listener != null) {
            listener.onSelectedItemChanged();
        }

        currentPosition = position;
    }
}
