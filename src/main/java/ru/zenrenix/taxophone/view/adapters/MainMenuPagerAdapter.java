/*
 * Serves as the base ViewPager adapter for the main menu pages, which subclasses build through
 * createPages and refresh through updatePages. updatePageIndexes derives the current page, the
 * secondary page and the visible page count from the payment, crew-requirements and cash flags of
 * their singleton managers. The hide and show methods then pass the page lifecycle callbacks to
 * whichever entry sits at currentPageIndex, and only if it is a MainMenuPageView. The pager treats
 * each page View as its own key object.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import lf.CrewRepository;
import orders.OrderManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuItemView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuPageView;

public abstract class MainMenuPagerAdapter extends PagerAdapter {
    /**
     * Filled by subclasses; getPages hands out this same list instance, so changes made through it
     * change what the pager counts.
     */
    protected List<MainMenuItemView> pages = new ArrayList<>();

    /**
     * Read by the hide and show methods as an index into pages; it is public, and
     * updatePageIndexes also overwrites it.
     */
    public int currentPageIndex;
    public int visiblePageCount;
    public int secondaryPageIndex;

    public abstract void createPages();

    public abstract void updatePages();

    public List<MainMenuItemView> getPages() {
        return pages;
    }

    public void hideCurrentPage() {
        if (pages == null || pages.size() <= currentPageIndex) return;

        // An index past the end, as with a protected driver and no payment page, does nothing.
        // Only MainMenuPageView entries get the hidden callback.
        BaseView pageView = pages.get(currentPageIndex);
        if (pageView instanceof MainMenuPageView) {
            MainMenuPageView view = (MainMenuPageView) pageView;
            view.onPageHidden();
        }
    }

    public void showCurrentPageIfExists() {
        // An index past the end does nothing instead of throwing.
        if (pages != null && pages.size() > currentPageIndex) {
            BaseView pageView = pages.get(currentPageIndex);
            if (pageView instanceof MainMenuPageView) {
                MainMenuPageView view = (MainMenuPageView) pageView;
                view.onPageShown();
            }
        }
    }

    public void showCurrentPageIfEnabled() {
        // Unlike showCurrentPageIfExists, this runs the shown callback only while payment is
        // enabled.
        if (pages == null || pages.isEmpty()) return;
        if (!PaymentManager.getInstance().isPaymentEnabled()) return;

        BaseView pageView = pages.get(currentPageIndex);
        if (pageView instanceof MainMenuPageView) {
            MainMenuPageView view = (MainMenuPageView) pageView;
            view.onPageShown();
        }
    }

    public void bindAllPages() {
        if (pages == null || pages.isEmpty()) return;

        // Null entries are skipped, so one missing page does not stop the rest from binding.
        for (MainMenuItemView view : pages) {
            if (view != null) view.bindData();
        }
    }

    // Recomputes the current and secondary page indexes and the visible page count.
    void updatePageIndexes() {
        boolean isPeripheralsEnabled = PaymentManager.getInstance().isPaymentEnabled();
        boolean isProtectedDriver = CrewRepository.getInstance().hasRequirements();
        int currentIndex;
        int secondaryIndex;
        int visibleCount;

        // With cash enabled, a protected driver starts on page 1 and others on page 0, while the
        // secondary index stays 0; for example cash on, protected, peripherals on gives current 1,
        // secondary 0, visible 2.
        if (OrderManager.getInstance().isCashEnabled()) {
            currentIndex = isProtectedDriver ? 1 : 0;
            secondaryIndex = 0;
           if (isPeripheralsEnabled) {
                visibleCount = isProtectedDriver ? 2 : 1;
            } else {
                visibleCount = isProtectedDriver ? 1 : 0;
            }
        } else {
            // Without cash the current page is always 0 and the secondary page is 1 only when
            // payment is enabled; for example peripherals on and not protected gives current 0,
            // secondary 1, visible 1.
            currentIndex = 0;
            secondaryIndex = isPeripheralsEnabled ? 1 : 0;
            if (isPeripheralsEnabled) {
                visibleCount = isProtectedDriver ? 2 : 1;
            } else {
                visibleCount = isProtectedDriver ? 1 : 0;
            }
        }
        // The three fields are set together at the end, so all of them come from the same reading
        // of the flags.
        currentPageIndex = currentIndex;
        secondaryPageIndex = secondaryIndex;
        visiblePageCount = visibleCount;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager shows nothing.
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity match: the object the pager tracks for a position must be the page View itself.
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast relies on that same rule, because the tracked object is removed as a View.
        container.removeView((View) object);
    }
}
