/*
 * Builds the main menu pages for an order: an optional payment page followed by the order page,
 * and drives the order page's lifecycle calls. The page list and its indexes come from
 * MainMenuPagerAdapter, and this constructor fills the list only when it is empty. createPages and
 * updatePages look for the order page at index 1 of a two-page list or index 0 of a one-page list.
 * In any other layout they do nothing.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.ViewGroup;

import payment.PaymentManager;

import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuItemView;
import ru.zenrenix.taxophone.view.view.main_menu.OrderMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentMenuView;

public class MainMenuPagerAdapter2 extends MainMenuPagerAdapter {

    public MainMenuPagerAdapter2(
            Context context,
            PaymentMenuView.Listener paymentListener,
            OrderMenuView.Listener orderMenuListener
    ) {
        if (pages.isEmpty()) {
            // Indexes are set before any insert because secondaryPageIndex decides where the order
            // page goes below.
            updatePageIndexes();
            boolean isPaymentEnabled = PaymentManager.getInstance().isPaymentEnabled();

            if (isPaymentEnabled) {
                PaymentMenuView paymentView = new PaymentMenuView(context);
                paymentView.setListener(paymentListener);
                // Payment goes first, so with payment enabled the list becomes [payment, order].
                pages.add(0, paymentView);
            }

            OrderMenuView orderView = new OrderMenuView(context);
            orderView.setListener(orderMenuListener);

            pages.add(
                    secondaryPageIndex,
                    orderView
            );
        }
    }

    @Override
    public void createPages() {
        if (!pages.isEmpty()) {
            MainMenuItemView page = null;
            // Matches the two layouts the constructor builds: [payment, order] or [order] alone.
            if (pages.size() == 2 && pages.get(1) instanceof OrderMenuView) {
                page = pages.get(1);
            } else if (pages.size() == 1 && pages.get(0) instanceof OrderMenuView) {
                page = pages.get(0);
            }

            if (page != null) {
                ((OrderMenuView) page).onCreatePage();
            }
        }
    }

    @Override
    public void updatePages() {
        if (!pages.isEmpty()) {
            MainMenuItemView page = null;
            if (pages.size() == 2 && pages.get(1) instanceof OrderMenuView) {
                page = pages.get(1);
            } else if (pages.size() == 1 && pages.get(0) instanceof OrderMenuView) {
                page = pages.get(0);
            }

            if (page != null) {
                ((OrderMenuView) page).onUpdatePage();
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseView view;

        // Any position other than the two known indexes uses the page at that position.
        if (position == currentPageIndex) {
            view = (BaseView) pages.get(currentPageIndex);
        } else if (position == secondaryPageIndex) {
            view = (BaseView) pages.get(secondaryPageIndex);
        } else {
            view = (BaseView) pages.get(position);
        }

        // The page is added to the pager's container and returned as the key object for that
        // position.
        container.addView(view);

        return view;
    }
}
