/*
 * Lists order-history entries from OrdersHistoryManager in a RecyclerView, filtered on two axes.
 * Tabs choose finished or aborted orders. When the family feature is on, chips also choose all
 * orders, normal orders, or family orders. Every change to a tab, a chip, or a resume rebuilds the
 * list through filterOrders, replaces the adapter items, and tells the ListFragmentListener to
 * show either the list or an empty state. Tapping an item raises a translucent overlay that blocks
 * further taps until setOverlayVisible(true), which onResume calls.
 */
package app.orderfeedback;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;

import clients.ClientManager;

import orders.OrderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import history.OrdersHistoryManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.ui.family.views.CustomChips;
import ru.zenrenix.taxophone.view.adapters.OrdersHistoryAddressAdapter;
import ru.zenrenix.taxophone.view.adapters.RecyclerDecorations;
import ru.zenrenix.taxophone.view.view.CustomTabLayout;

import base.BaseFragment;

public class OrderHistoryListFragment extends BaseFragment implements CustomTabLayout.TabListener {

    /**
     * Mirrors the overlay: it is true while the overlay is hidden, and item clicks are ignored
     * while it is false.
     */
    private boolean contentShown = true;
    private View transparentBackground;

    private CustomTabLayout filterTabs;
    private CustomChips filterChips;
    private RecyclerView recyclerView;

    private OrdersHistoryAddressAdapter adapter;
    private ListFragmentListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only recyclerView is cleared. The adapter survives, and a new view gets it attached
        // again in setupRecycler.
        recyclerView = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        boolean isFamilyEnabled = ClientManager.getInstance().isFamilyEnabled();

        // setupChips reads listener.getTabIndex() when family is enabled, so setListener has to
        // run before the view is created in that case.
        setChipsVisible(isFamilyEnabled);
        setupTabs();
        setupRecycler();
        setupChips(isFamilyEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listener != null) {
            listener.onListResumed();
            // Lowers the overlay raised by onOrderClicked, which re-enables item clicks after
            // returning from an opened order.
            setOverlayVisible(true);

            // The tab is restored from the listener before refreshOrders, because isFinishedTab
            // reads the selected tab index.
            filterTabs.setSelectedTabIndex(listener.getSelectedTab());
            filterTabs.refresh();

            refreshOrders();
        }
    }

    private void bindViews(View rootView) {
        filterTabs = rootView.findViewById(R.id.history_filter_tab);
        filterChips = rootView.findViewById(R.id.history_filter_chips);
        recyclerView = rootView.findViewById(R.id.history_recycler);
        // Build.VERSION_CODES.R is API 30, so overscroll is forced only on API 31 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && recyclerView != null) {
            recyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }
        transparentBackground = rootView.findViewById(R.id.transparent_white_background);
        // Starts hidden, matching contentShown's initial true.
        transparentBackground.setVisibility(View.GONE);
    }

    private void setupTabs() {
        filterTabs.setListener(this);

        // Index 0 is the finished tab and index 1 the canceled tab; isFinishedTab and the
        // analytics check in onTabSelected depend on this order.
        String[] tabNames = {getString(R.string.layout_custom_rounded_tab_finished), getString(R.string.layout_custom_rounded_tab_canceled)};
        filterTabs.setTabTitles(tabNames);
        filterTabs.refresh();
    }

    @Override
    public void onTabSelected(int position) {
        if (listener != null) {
            listener.onTabFilterChanged(position);

            // Combines the current chip with the new tab. The whole refresh is skipped when no
            // listener is set.
            List<OrdersHistoryItem> filtered = filterOrders(filterChips.getSelectedChip(), isFinishedTab());
            adapter.setItems(filtered);
            adapter.notifyDataSetChanged();

            if (filtered.isEmpty()) {
                if (listener != null) {
                    listener.showEmptyState();
                }
            } else {
                if (listener != null) {
                    listener.showList();
                }
            }

            // Second tab lists aborted orders
            if (position == 1) {
                sendAbortedEvent();
            }
        }
    }

    private void setupChips(boolean isFamilyEnabled) {
        if (isFamilyEnabled) {

            // The listener's tab index only seeds which chip starts selected.
            int tabIndex = listener.getTabIndex();
            int selectedFilter = mapTabToFilter(tabIndex);

            filterChips.setList(buildFilterChips(selectedFilter));
            filterChips.setListener(this::onFilterSelected);
            filterChips.refresh();
        }
    }

    /**
     * Values 1 and 2 pass through, and anything else becomes 0, so the result always names one of
     * the three chips; tabIndex 5 gives 0.
     */
    private int mapTabToFilter(int tabIndex) {
        if (tabIndex == 1) {
            return 1;
        }
        if (tabIndex == 2) {
            return 2;
        }
        return 0;
    }

    private void setChipsVisible(boolean visible) {
        filterChips.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private List<CustomChips.Chip> buildFilterChips(int selectedFilter) {
        // Chip ids 0, 1 and 2 match the cases in filterOrders. For selectedFilter in that range,
        // exactly one chip is marked selected. The double-brace block builds an anonymous
        // ArrayList subclass, which is then wrapped read-only.
        return Collections.unmodifiableList(new ArrayList<CustomChips.Chip>() {{
            add(new CustomChips.Chip(getResources().getString(R.string.family_filter_all), 0, selectedFilter == 0));
            add(new CustomChips.Chip(getResources().getString(R.string.family_filter_owners), 1, selectedFilter == 1));
            add(new CustomChips.Chip(getResources().getString(R.string.family_filter_members), 2, selectedFilter == 2));
        }});
    }

    private void onFilterSelected(int position) {
        // Only the three chip positions 0 to 2 are accepted.
        if (position < 0 || position > 2) {
            return;
        }
        // The filter is applied 100 ms later through a Handler on the calling thread's looper, not
        // right away in the chip callback.
        new Handler().postDelayed(() -> applyFilter(position), 100);
    }

    private void setupRecycler() {
        // The adapter may already exist from setListener. Each new RecyclerView gets the same
        // adapter, a fresh layout manager, and spacing.
        ensureAdapter();
        adapter.setOnItemClickListener(this::onOrderClicked);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        if (getContext() != null) {
            // octa_1_margin is used for both values passed to SpaceDecoration.
            int margin = (int) getResources().getDimension(R.dimen.octa_1_margin);
            RecyclerDecorations.SpaceDecoration decoration = new RecyclerDecorations.SpaceDecoration(margin, margin);
            recyclerView.addItemDecoration(decoration);
        }
    }

    private void applyFilter(int filterType) {
        // The chips are rebuilt with the new selection, and the listener is set again on the
        // refreshed chips.
        filterChips.setList(buildFilterChips(filterType));
        filterChips.setListener(position -> onFilterSelected(position));
        filterChips.refresh();

        List<OrdersHistoryItem> filtered = filterOrders(filterType, isFinishedTab());
        adapter.setItems(filtered);
        adapter.notifyDataSetChanged();

        if (filtered.isEmpty()) {
            if (listener != null) {
                listener.showEmptyState();
            }
        } else {
            if (listener != null) {
                listener.showList();
            }
        }

        if (listener != null) {
            // The host hears about the chip change last, after the list and the empty state are
            // already updated.
            listener.onChipsFilterChanged(filterType);
        }
    }

    private void refreshOrders() {
        if (adapter != null) {
            // Before the chips are bound, filter 0 (all) is used. isFinishedTab likewise treats
            // missing tabs as the finished tab.
            int filter = filterChips != null ? filterChips.getSelectedChip() : 0;
            List<OrdersHistoryItem> filtered = filterOrders(filter, isFinishedTab());
            adapter.setItems(filtered);
            adapter.notifyDataSetChanged();

            if (filtered.isEmpty()) {
                if (listener != null) {
                    listener.showEmptyState();
                }
            } else {
                if (listener != null) {
                    listener.showList();
                }
            }
        }
    }

    /**
     * Reads the manager's current items on every call and returns a new list. For example, filter
     * 1 on the finished tab keeps items with both isNormalOrder and isFinished. Any filterType
     * outside 0 to 2 yields an empty list.
     */
    private List<OrdersHistoryItem> filterOrders(int filterType, boolean isFinished) {
        List<OrdersHistoryItem> allOrders = OrdersHistoryManager.getInstance().getItems();
        List<OrdersHistoryItem> filtered = new ArrayList<>();

        switch (filterType) {
            case 0:
                for (OrdersHistoryItem item : allOrders) {
                    // The finished tab keeps isFinished items and the other tab keeps isAborted
                    // items; an item that is neither shows on no tab.
                    boolean shouldInclude = isFinished ? item.isFinished() : item.isAborted();
                    if (shouldInclude) {
                        filtered.add(item);
                    }
                }
                break;
            case 1:
                for (OrdersHistoryItem item : allOrders) {
                    boolean shouldInclude = isFinished ? item.isFinished() : item.isAborted();
                    if (item.isNormalOrder() && shouldInclude) {
                        filtered.add(item);
                    }
                }
                break;
            case 2:
                for (OrdersHistoryItem item : allOrders) {
                    // Filter 2 merges owner and member family orders into one chip.
                    boolean isFamilyOrder = item.isFamilyOwnerOrder() || item.isFamilyMemberOrder();
                    boolean shouldInclude = isFinished ? item.isFinished() : item.isAborted();
                    if (isFamilyOrder && shouldInclude) {
                        filtered.add(item);
                    }
                }
                break;
        }

        return filtered;
    }

    private boolean isFinishedTab() {
        // With no tabs bound yet, the finished tab is assumed, which is what the first refresh
        // from ensureAdapter uses.
        return filterTabs == null || filterTabs.getSelectedTabIndex() == 0;
    }

    /**
     * The adapter is created once and filled at once. When this runs from setListener before the
     * view exists, that fill is "all" orders on the finished tab.
     */
    private void ensureAdapter() {
        if (adapter == null) {
            adapter = new OrdersHistoryAddressAdapter();
            refreshOrders();
        }
    }

    private void onOrderClicked(int position) {
        // Ignored while the overlay is up or when the position is outside the adapter's current
        // range.
        if (!contentShown || position < 0 || position >= adapter.getItemCount()) {
            return;
        }

        // The overlay goes up before the order is opened, blocking repeat taps, and the
        // preliminary order info is cleared.
        setOverlayVisible(false);
        OrderManager.getInstance().setPreliminaryInfo(null);

        List<OrdersHistoryItem> items = adapter.getItems();
        if (items == null || items.isEmpty()) {
            return;
        }

        OrdersHistoryItem item = items.get(position);
        if (item != null && listener != null) {
            // onAddressOpened is not declared in ListFragmentListener itself, so it comes from
            // OrderHistoryDetailFragment.ActionListener.
            listener.onAddressOpened(item);
        }
    }

    /**
     * Updates both the click gate and the overlay view; transparentBackground must already be
     * bound.
     */
    public void setOverlayVisible(boolean visible) {
        contentShown = visible;
        transparentBackground.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void sendAbortedEvent() {
        Analytics.getInstance().logEvent("on_aborted_orders_selected", new Bundle());
    }

    public OrdersHistoryAddressAdapter getAdapter() {
        return adapter;
    }

    public void setListener(OrderHistoryListFragment.ListFragmentListener listener) {
        // Also creates the adapter, so calling this before the view exists lets setupRecycler
        // reuse an adapter that is already filled.
        this.listener = listener;
        ensureAdapter();
    }

    public interface ListFragmentListener extends OrderHistoryDetailFragment.ActionListener {

        void showList();

        void showEmptyState();

        /**
         * getTabIndex only seeds the initial chip selection, while getSelectedTab restores the
         * finished or canceled tab on resume.
         */
        int getTabIndex();

        void onListResumed();

        void onTabFilterChanged(int position);

        void onChipsFilterChanged(int filterType);

        int getSelectedTab();
    }
}
