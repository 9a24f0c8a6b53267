/*
 * Builds the pre-order menu pages and maps pager positions to them. The constructor fills the
 * inherited page list only when it is empty. It inserts up to three pages, depending on
 * CrewRepository, PaymentManager and OrderManager: requirements at index 0, payment at
 * currentPageIndex, and pre-order at visiblePageCount. createPages does nothing, and updatePages
 * calls checkSwitchDelayed on the first pre-order page it finds.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.ViewGroup;

import orders.OrderManager;

import lf.CrewRepository;

import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuItemView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentMenuView;

import payment.PaymentManager;

public class PreOrderPagerAdapter extends MainMenuPagerAdapter {

    public PreOrderPagerAdapter(
            Context context,
            PaymentMenuView.Listener paymentListener,
            MenuSelectRequirementsListView.Listener selectRequirementsListener,
            MenuSelectPreOrderView.PreOrderListener preOrderListener
    ) {
        if (pages.isEmpty()) {
            // Indexes are set first because the inserts below use currentPageIndex and
            // visiblePageCount.
            updatePageIndexes();

            boolean isPaymentEnabled = PaymentManager.getInstance().isPaymentEnabled();
            boolean isCrewsEnabled = CrewRepository.getInstance().hasRequirements();
            // The prepaid state decides whether the pre-order page is added.
            boolean isPrepaidEnabled = OrderManager.getInstance().isOrderPrepaid();

            if (isCrewsEnabled) {
                MenuSelectRequirementsListView requirementsView = new MenuSelectRequirementsListView(context);
                requirementsView.setListener(selectRequirementsListener);
                pages.add(0, requirementsView);
            }

            if (isPaymentEnabled) {
                PaymentMenuView paymentView = new PaymentMenuView(context);
                paymentView.setListener(paymentListener);
                // Inserts run in this order, so each index refers to the list as already grown by
                // the earlier pages.
                pages.add(currentPageIndex, paymentView);
            }

            if (isPrepaidEnabled) {
                MenuSelectPreOrderView preOrderView = new MenuSelectPreOrderView(context);
                preOrderView.setListener(preOrderListener);
                pages.add(visiblePageCount, preOrderView);
            }
        }
    }

    @Override
    public void createPages() {
    }

    @Override
    public void updatePages() {
        // Stops at the first pre-order page; the constructor adds at most one.
        if (pages != null && !pages.isEmpty()) {
            for (MainMenuItemView page: pages) {
                if (page instanceof MenuSelectPreOrderView) {
                    ((MenuSelectPreOrderView) page).checkSwitchDelayed();
                    break;
                }
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseView view;

        if (position == currentPageIndex) {
            view = (BaseView) pages.get(currentPageIndex);
        } else if (position == secondaryPageIndex) {
            view = (BaseView) pages.get(secondaryPageIndex);
        } else if (position == visiblePageCount) {
            view = (BaseView) pages.get(visiblePageCount);
        } else {
            // Any other position falls back to the page at currentPageIndex.
            view = (BaseView) pages.get(currentPageIndex);
        }

        container.addView(view);

        return view;
    }
}
