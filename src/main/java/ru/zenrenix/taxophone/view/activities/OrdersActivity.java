/*
 * Shows the user's orders and, when bundles are enabled, a second tab of bundles, in one
 * RecyclerView that switches between two adapters according to listMode. When bundles are enabled,
 * onCreate first waits for the AppConfig bundles observable. setupLists then picks the mode,
 * builds tabs, top bar, footer and spacing, and starts loading the current list. Each list loads
 * through an RxJava chain on the io scheduler that resubscribes on IOException and fills crew info
 * per item before delivering results on the main thread. Taps on orders, bundles or the footer
 * pass the actionAllowed guard and configure shared singletons such as OrderManager, AppConfig and
 * CrewTypeManager before they may open another screen and finish. onResume reloads the current
 * list and onPause disposes the list subscriptions.
 */
package ru.zenrenix.taxophone.view.activities;

import formatting.DateFormatter;

import analytics.Analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import orders.OrderManager;

import com.google.android.material.tabs.TabLayout;

import screens.ScreenName;

import session.OrderSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import org.reactivestreams.Publisher;

import address.AddressInfo;
import addresses.BundleAddress;

import lf.CrewRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleComparator;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.ui.family.views.CustomChips;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.OrderBundlesAdapter;
import ru.zenrenix.taxophone.view.adapters.OrdersAdapter;
import ru.zenrenix.taxophone.view.adapters.decorations.SpacingDecoration;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import clients.ClientManager;

import payment.PaymentManager;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import errors.ErrorHandlers;

import style.BackgroundType;

/**
 * Implements OnTabSelectedListener, but it is registered on the tab layout only when setupTabs
 * adds both tabs. Every tab handler therefore assumes a bundles tab at index 0 and an orders tab
 * at index 1.
 */
public class OrdersActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    /**
     * Which list the recycler shows. BUNDLES_ORDERS pairs with bundlesAdapter and
     * bundlesSubscription. ORDERS pairs with ordersAdapter and ordersSubscription. The field stays
     * null until setupLists runs.
     */
    private enum OrderListMode {
        BUNDLES_ORDERS, ORDERS
    }

    private TextView emptyView;
    private FooterButtonView footerButton;
    private ProgressBar progressBar;
    private TabLayout tabLayout;

    private OrdersAdapter ordersAdapter;
    private OrderBundlesAdapter bundlesAdapter;
    private RecyclerView recyclerView;
    private SpacingDecoration spacingDecoration;
    private OrderListMode listMode;

    private CustomChips filterChips;
    /**
     * Custom tab views in the order they were added, so index 0 is the bundles tab and index 1 the
     * orders tab. The list stays empty when the tab layout is hidden, and updateBundlesCounter
     * checks for that.
     */
    private final List<View> tabViews = new ArrayList<>();
    /**
     * Last sorted order load, with the draft appended when the screen was opened from
     * MainActivity. Filter changes re-filter this cache instead of reloading from the server.
     */
    private final List<OrderItem> orders = new ArrayList<>();
    /**
     * Sorted copy of the last bundle load, kept in the same order as the adapter so onBundleClick
     * can index it by adapter position.
     */
    private final List<OrderBundle> bundles = new ArrayList<>();
    /**
     * Guards against double taps. The three click handlers set it to false, and only unlockActions
     * sets it back to true.
     */
    private boolean actionAllowed = true;

    /**
     * A non-null, not-yet-disposed value makes loadOrdersList keep the running chain instead of
     * building a new one.
     */
    private Disposable ordersSubscription;
    /**
     * Same role as ordersSubscription for loadBundlesList. selectOrdersTab disposes it and sets it
     * to null.
     */
    private Disposable bundlesSubscription;
    /**
     * Shared by the startup wait in onCreate and the bundle fetch in onBundleClick, so the fetch
     * overwrites the earlier reference. onDestroy disposes whichever one is held.
     */
    private Disposable bundleDetailsSubscription;

    /**
     * Simple class name of the activity that called start(), read from the "class_name" extra. It
     * is null when the extra is missing. It drives the back navigation target and decides whether
     * the draft order is appended to the list.
     */
    private String className;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        // Must come before any list load, because onOrdersLoaded and onBackPressed read className.
        readClassNameExtra();
        findViews();
        // The tabs read how many works the user has: with works shown, these load first
        if (isBundlesEnabled()) {
            // Both the success and the error callbacks call setupLists, so the screen is still
            // built when bundle loading fails. observeOn keeps setupLists on the main thread,
            // where it touches views.
            bundleDetailsSubscription = AppConfig.getInstance().getBundlesObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(loaded -> setupLists(), throwable -> setupLists());
        } else {
            // Without bundles, there is nothing to wait for, so the lists are set up
            // synchronously.
            setupLists();
        }

        // Logged once per creation, before any list has loaded.
        trackListOpen();
    }

    /**
     * Order matters: listMode must be resolved before updateFooterButton and loadCurrentList read
     * it. initDecoration must run before loadCurrentList, because the setup*Recycler methods
     * remove and add spacingDecoration.
     */
    private void setupLists() {
        resolveListMode();
        setupTabs();
        setupTopBar();
        updateFooterButton();
        // Creates the decoration only on the first call, so repeated setupLists runs reuse it.
        initDecoration();
        loadCurrentList();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        // tabViews.get(0) and get(1) below rely on both tabs being present, which holds whenever
        // this listener has been registered.
        if (position <= tabViews.size()) {
            TextView bundleTabTitle = tabViews.get(0).findViewById(R.id.tab_title);
            TextView orderTabTitle = tabViews.get(1).findViewById(R.id.tab_title);

            if (position == 0) {
                selectBundlesTab(bundleTabTitle, orderTabTitle);
            } else if (position == 1) {
                selectOrdersTab(bundleTabTitle, orderTabTitle);
            }

            // select*Tab has disposed the other mode's chain, so switching back later builds that
            // chain again. This call starts or refreshes the chain for the newly chosen mode.
            loadCurrentList();
            // Decides the final footer text and visibility, replacing the text just set in
            // select*Tab.
            updateFooterButton();
        }
    }

    /**
     * Switches to the orders list. The bundles chain is disposed so its results cannot overwrite
     * the recycler once it shows orders.
     */
    private void selectOrdersTab(TextView bundleTabTitle, TextView orderTabTitle) {
        orderTabTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));
        bundleTabTitle.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));

        footerButton.setText(R.string.orders_list_new_order);

        // Setting the field to null lets loadBundlesList build a fresh chain when the bundles tab
        // is selected again.
        if (bundlesSubscription != null && !bundlesSubscription.isDisposed()) {
            bundlesSubscription.dispose();
            bundlesSubscription = null;
        }

        listMode = OrderListMode.ORDERS;
        // Hidden until the next load result decides whether the list is empty.
        emptyView.setVisibility(View.GONE);
    }

    private void selectBundlesTab(TextView bundleTabTitle, TextView orderTabTitle) {
        bundleTabTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));
        orderTabTitle.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));

        footerButton.setText(R.string.orders_list_new_bundle);

        if (ordersSubscription != null && !ordersSubscription.isDisposed()) {
            ordersSubscription.dispose();
            ordersSubscription = null;
        }

        listMode = OrderListMode.BUNDLES_ORDERS;
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * BaseActivity hook. showWarning is called here only when isWarningShown() returns true.
     */
    @Override
    protected void onStateLost() {
        if (isWarningShown()) {
            showWarning();
        }
    }

    /**
     * BaseActivity hook. When isWarningShown() is false, the warning is hidden and, in orders
     * mode, the orders list is reloaded. The bundles list is not reloaded here.
     */
    @Override
    protected void onStateRestored() {
        if (!isWarningShown()) {
            hideWarning();
            // If the orders chain is still live, loadOrdersList only rebinds the adapter and empty
            // text.
            if (listMode == OrderListMode.ORDERS) {
                loadOrdersList();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume. On the first resume after a bundles-enabled onCreate, the
        // startup wait may not have finished yet; listMode is then still null, and loadCurrentList
        // does nothing.
        startUpdates();
        trackScreenResume();
    }

    @Override
    protected void onPause() {
        // Disposes without setting the fields to null. isDisposed() then returns true, so the next
        // load rebuilds the chains.
        stopUpdates();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // All three subscriptions are disposed so no callback touches views after destruction.
        if (bundlesSubscription != null) {
            bundlesSubscription.dispose();
        }

        if (ordersSubscription != null) {
            ordersSubscription.dispose();
        }

        // Covers both the startup wait and a bundle fetch still in flight from onBundleClick.
        if (bundleDetailsSubscription != null) {
            bundleDetailsSubscription.dispose();
        }

        // Later callbacks check progressBar for null before using it.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar = null;
        }

        super.onDestroy();
    }

    private void setFilterVisible(boolean visible) {
        filterChips.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs the base flag and at least one crew type from getAvailableCrewTypes(true). A null or
     * empty list disables bundles. It is called often and asks CrewTypeManager again each time, so
     * the answer can change while the screen is open.
     */
    @Override
    protected boolean isBundlesEnabled() {
        List<CrewType> crewTypes = CrewTypeManager.getInstance().getAvailableCrewTypes(true);
        return super.isBundlesEnabled() && crewTypes != null && !crewTypes.isEmpty();
    }

    /**
     * Tolerates a missing intent or missing extras by leaving className null.
     */
    private void readClassNameExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                className = bundle.getString("class_name");
            }
        }
    }

    private void findViews() {
        filterChips = findViewById(R.id.filter_chips);
        progressBar = findViewById(R.id.progress);
        emptyView = findViewById(R.id.orders_list_empty);
        recyclerView = findViewById(R.id.orders_recycler);
        tabLayout = findViewById(R.id.header_tab);
        footerButton = findViewById(R.id.new_order_button);
    }

    private void resolveListMode() {
        // Example: a bundle count of 3 with bundles enabled gives BUNDLES_ORDERS. A count of 0
        // gives ORDERS, even with bundles enabled.
        listMode = (AppConfig.getInstance().getBundleCount() > 0 && isBundlesEnabled()) ? OrderListMode.BUNDLES_ORDERS : OrderListMode.ORDERS;
    }

    /**
     * Tab counters are read once here. updateBundlesCounter and updateTabCounter refresh them
     * after loads.
     */
    private void setupTabs() {
        int currentBundleCount = AppConfig.getInstance().getBundleCount();
        int currentOrderCount = OrderManager.getInstance().getOrderNodeCount();

        // With bundles enabled, hasCrewTypes also needs a non-empty getCrewTypes() list. Otherwise
        // neither tab is created.
        if (isBundlesEnabled() && hasCrewTypes()) {
            addBundlesTab(currentBundleCount);
            // Example: a bundle count of 0 makes the orders tab the selected one and locks the
            // tabs. A count of 2 leaves the bundles tab selected.
            boolean shouldSelectOrdersTab = currentBundleCount == 0;
            addOrdersTab(currentOrderCount, shouldSelectOrdersTab);
            // Added after both tabs are selected, so the initial selections do not reach
            // onTabSelected or trigger a load.
            tabLayout.addOnTabSelectedListener(this);
        } else {
            // tabViews stays empty in this case, so the counter updates must cope with having no
            // tabs.
            tabLayout.setVisibility(View.GONE);
        }
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarBack);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.applyLargeTitleStyle();
        // The title depends on whether bundles are enabled, not on the current listMode.
        topBarView.setTitle(getString(isBundlesEnabled() ? R.string.bundles_title : R.string.orders_activity_title));
        topBarView.refresh();
    }

    /**
     * Success path of the bundle fetch. It switches to bundle mode and clears the pending
     * selection flag before opening the bundle status screen. actionAllowed is not reset here,
     * because the activity finishes.
     */
    private void onBundleTaken(AppConfig appConfig, List<SpecialTransportOrder> spec) throws Exception {
        appConfig.setBundleMode(true);
        appConfig.setBundleSelectionPending(false);

        // Only the first special order is stored. An empty or null list leaves the stored special
        // order unchanged.
        if (spec != null && !spec.isEmpty()) {
            appConfig.setSpecialOrder(spec.get(0));
        }

        BundlesStatusActivity.openBundleStatus(this);
        // Finishing right after starting the status screen removes this list from the back stack.
        finish();
    }

    /**
     * Failure path of the bundle fetch. The toast is shown only while the activity is active, so
     * no toast appears after it has gone.
     */
    private void onBundleError(Throwable th) throws Exception {
        if (isActivityActive()) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }
        // Re-enables taps and hides the progress bar before the error is passed to the handlers.
        unlockActions();
        ErrorHandlers.getInstance().handle(th);
    }

    private void unlockActions() {
        actionAllowed = true;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The bounds are checked against bundles, which mirrors the adapter's order, so the position
     * maps to the tapped row.
     */
    private void onBundleClick(int position) {
        if (bundles.isEmpty() || position < 0 || position >= bundles.size()) {
            return;
        }

        // Set before any work so that repeated taps are ignored. It is set back to true when the
        // work cannot start or fails.
        if (!actionAllowed) {
            return;
        }

        actionAllowed = false;

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }

        // The bundle id and the bundle are stored in AppConfig before the address checks, so they
        // stay set even when the bundle has no addresses.
        AppConfig appConfig = AppConfig.getInstance();
        OrderBundle selectedBundle = bundles.get(position);

        appConfig.setBundleId(selectedBundle.getId());
        appConfig.setCurrentBundle(selectedBundle);

        List<BundleAddress> addresses = selectedBundle.getOrderList();
        // A bundle without addresses cannot be opened, so taps are unlocked and nothing is
        // fetched.
        if (addresses == null || addresses.isEmpty()) {
            unlockActions();
            return;
        }

        // The first address of the bundle becomes OrderManager's current address before the orders
        // of the bundle are fetched.
        BundleAddress bundleAddress = addresses.get(0);
        if (bundleAddress == null) {
            return;
        }

        OrderManager.getInstance().setCurrentAddress(new AddressInfo(bundleAddress));
        // Reuses the shared details field. onBundleTaken or onBundleError runs on the main thread
        // when the fetch ends.
        bundleDetailsSubscription = appConfig.fetchBundleOrders(selectedBundle.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(spec -> onBundleTaken(appConfig, spec), throwable -> onBundleError(throwable));
    }

    /**
     * Starts a new order or bundle from the footer. Each path finishes the activity, so
     * actionAllowed is not reset afterwards.
     */
    private void onNewOrderClick(View view) {
        if (!actionAllowed) {
            return;
        }

        actionAllowed = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }

        CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedType();
        // The crew selection is locked only when the currently selected type reports
        // isSelectable().
        if (selectedCrewType != null && selectedCrewType.isSelectable()) {
            CrewTypeManager.getInstance().setSelectionLocked(true);
        }

        // The running order session is stopped and the bundle selection is marked pending before
        // the mode is chosen below.
        OrderSession.getInstance().stop();
        AppConfig.getInstance().setBundleSelectionPending(true);

        // Orders mode with crew types starts a regular order: bundle mode is turned off, a single
        // crew type selection is reset, and the action is tracked. Any other case starts a bundle
        // with the crew selection cleared.
        if (listMode == OrderListMode.ORDERS && hasCrewTypes()) {
            AppConfig.getInstance().setBundleMode(false);
            if (selectedCrewType != null && selectedCrewType.isSingle()) {
                CrewTypeManager.getInstance().resetCrewSelection();
            }
            trackNewOrder();
        } else {
            CrewTypeManager.getInstance().clearSelection();
            AppConfig.getInstance().setBundleMode(true);
        }

        // Cached crew data is cleared so MainActivity starts from a clean state.
        CrewRepository.getInstance().clear();

        MainActivity.start(this);
        CrewTypeManager.getInstance().setActive(true);
        finish();
    }

    /**
     * Items come from the adapter, which holds the filtered list, so the position indexes what the
     * user sees, not the full orders cache.
     */
    private void onOrderClick(int position) {
        // Example: with the "owners" filter showing 2 of 5 orders, position 1 is the second
        // filtered item.
        List<OrderItem> items = ordersAdapter.getItems();

        if (position >= items.size()) {
            return;
        }

        if (!actionAllowed) {
            return;
        }

        OrderItem orderItem = items.get(position);

        // CREATED items are server-side orders and are refreshed by id. UNCREATED items are
        // restored from local storage. Other types are ignored.
        switch (orderItem.getType()) {
            case CREATED:
                actionAllowed = false;

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }

                // Reloads this order and its client, then drops the draft, the cost controller and
                // the chosen payment before the state checks below.
                OrderManager.getInstance().refreshOrderAndClient(orderItem.getId());
                OrderManager.getInstance().clearDraft();
                OrderManager.getInstance().resetCostController();
                PaymentManager.getInstance().clearSelectedPayment();
                CrewTypeManager.getInstance().setActive(true);
                CrewRepository.getInstance().clear();

                // A live order reopens crew selection from history. Otherwise an order with an
                // active timer opens the finish screen. Each of these two branches finishes the
                // activity.
                if (OrderManager.getInstance().hasLiveOrder()) {
                    AppConfig.getInstance().setBundleMode(false);
                    CrewTypeManager.getInstance().resetCrewSelection();
                    OrderManager.getInstance().setDraftCommitted(true);
                    SelectCrewActivity.startFromHistory(this, null);
                    finish();
                } else if (OrderManager.getInstance().hasActiveOrderTimer()) {
                    AppConfig.getInstance().setBundleMode(false);
                    CrewTypeManager.getInstance().resetCrewSelection();
                    PaymentManager.getInstance().resetPaymentFlags();
                    FinishOrderActivity.startNotReadyToProcess(this);
                    finish();
                }

                // Logged for every CREATED tap, whichever branch ran above.
                trackOrderOpen();
                break;
            // Restores the saved order state first, then clears the stored copy, so the state now
            // lives only in OrderManager.
            case UNCREATED:
                actionAllowed = false;

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }

                // restoreOrderState must run before getOrderForm is read below, because the branch
                // depends on the restored order type.
                OrderManager.getInstance().restoreOrderState();
                OrderManager.getInstance().clearOrderStorage();
                CrewTypeManager.getInstance().setActive(true);
                CrewRepository.getInstance().clear();
                OrderManager.getInstance().resetCostController();

                // A restored order of type "new" returns to the main screen. Any other type goes
                // to crew selection with the draft marked committed.
                if ("new".equals(OrderManager.getInstance().getOrderForm().getOrderType())) {
                    AppConfig.getInstance().setBundleMode(false);
                    CrewTypeManager.getInstance().resetCrewSelection();
                    MainActivity.start(this);
                } else {
                    AppConfig.getInstance().setBundleMode(false);
                    CrewTypeManager.getInstance().resetCrewSelection();
                    OrderManager.getInstance().setDraftCommitted(true);
                    SelectCrewActivity.startFromHistory(this, null);
                }
                // Both branches finish, so the order list is not left behind them.
                finish();
                break;
            default:
                break;
        }
    }

    private void onTopBarBack(View view) {
        onBackPressed();
    }

    /**
     * The adapter is created once and keeps its click listener. Later calls only rebind it to the
     * recycler.
     */
    private void setupBundlesRecycler() {
        if (bundlesAdapter == null) {
            bundlesAdapter = new OrderBundlesAdapter();
            bundlesAdapter.setOnItemClickListener(this::onBundleClick);
        }

        recyclerView.setAdapter(bundlesAdapter);
        // Removing before adding keeps repeated calls from stacking the spacing on the recycler.
        recyclerView.removeItemDecoration(spacingDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(spacingDecoration);
    }

    /**
     * Always true when bundles are disabled. Example: bundles on with an empty getCrewTypes() list
     * gives false, which sends orders mode to the bundles adapter and the bundle footer text.
     */
    private boolean hasCrewTypes() {
        List<CrewType> crewTypes = CrewTypeManager.getInstance().getCrewTypes();
        return !isBundlesEnabled() || (crewTypes != null && !crewTypes.isEmpty());
    }

    /**
     * The click listener is set on every call. Visibility is decided after the text.
     */
    private void updateFooterButton() {
        if (listMode == OrderListMode.ORDERS && hasCrewTypes()) {
            footerButton.setText(R.string.orders_list_new_order);
        } else {
            footerButton.setText(R.string.orders_list_new_bundle);
        }

        footerButton.setClickListener(this::onNewOrderClick);

        // Outside orders mode, or without crew types, the footer starts a bundle and is always
        // shown.
        if (listMode != OrderListMode.ORDERS || !hasCrewTypes()) {
            footerButton.setVisibility(View.VISIBLE);
            return;
        }

        int draftCount = OrderManager.getInstance().getOrderDraftCount();
        int maxRetryCount = OrderManager.getInstance().getMaxRetryCount();
        // When blocked, the button hides once the drafts reach the retry limit, for example 3
        // drafts with a limit of 3. With 2 drafts it stays shown. When not blocked, it shows only
        // with zero drafts.
        if (OrderManager.getInstance().isBlocked()) {
            footerButton.setVisibility(draftCount >= maxRetryCount ? View.GONE : View.VISIBLE);
        } else {
            footerButton.setVisibility(draftCount == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void setupOrdersRecycler() {
        if (ordersAdapter == null) {
            ordersAdapter = new OrdersAdapter();
            ordersAdapter.setOnItemClickListener(this::onOrderClick);
        }

        recyclerView.setAdapter(ordersAdapter);
        recyclerView.removeItemDecoration(spacingDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(spacingDecoration);
    }

    /**
     * Picks the empty-state text and binds the matching adapter for listMode. If no branch
     * matches, the recycler keeps its current adapter.
     */
    private void updateEmptyState() {
        if (listMode == OrderListMode.ORDERS) {
            if (hasCrewTypes()) {
                emptyView.setText(R.string.orders_activity_empty_list);
                setupOrdersRecycler();
            } else if (isBundlesEnabled()) {
                emptyView.setText(R.string.orders_activity_empty_bundles_list);
                setupBundlesRecycler();
            }
        } else if (listMode == OrderListMode.BUNDLES_ORDERS && isBundlesEnabled()) {
            emptyView.setText(R.string.orders_activity_empty_bundles_list);
            setupBundlesRecycler();
        }
    }

    /**
     * Inflated with no parent, because TabLayout attaches the view as the tab's custom view.
     */
    private void addBundlesTab(int bundleCount) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View bundleTabView = inflater.inflate(R.layout.layout_cutsom_tab_with_counter, null);
        TextView tabTitle = bundleTabView.findViewById(R.id.tab_title);

        tabTitle.setText(R.string.orders_list_bundles_title);
        if (bundleCount > 0) {
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));
        }

        TextView bundleCounter = bundleTabView.findViewById(R.id.order_counter);
        bundleCounter.setText(String.valueOf(bundleCount));

        TabLayout.Tab bundleTab = tabLayout.newTab();
        bundleTab.setCustomView(bundleTabView);
        tabLayout.addTab(bundleTab);
        // Always selected when added. addOrdersTab may then move the selection to the orders tab.
        bundleTab.select();
        tabViews.add(bundleTabView);
    }

    /**
     * When isSelected is true, the orders tab is highlighted and selected, and the whole tab
     * layout swallows touches so the user cannot switch back to the empty bundles tab.
     */
    private void addOrdersTab(int orderCount, boolean isSelected) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View orderTabView = inflater.inflate(R.layout.layout_cutsom_tab_with_counter, null);
        TextView tabTitle = orderTabView.findViewById(R.id.tab_title);

        tabTitle.setText(R.string.orders_list_orders_title);
        TextView orderCounter = orderTabView.findViewById(R.id.order_counter);
        orderCounter.setText(String.valueOf(orderCount));

        TabLayout.Tab orderTab = tabLayout.newTab();
        orderTab.setCustomView(orderTabView);
        tabLayout.addTab(orderTab);
        tabViews.add(orderTabView);

        if (isSelected) {
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.accent));
            // Attached to the TabLayout itself, so touches on either tab are swallowed.
            tabLayout.setOnTouchListener((view, motionEvent) -> consumeTouch(view, motionEvent));
            orderTab.select();
        }
    }

    /**
     * Chip ids 0, 1 and 2 match the cases in filterOrders. Only the chip whose id equals
     * selectedFilter is marked selected. Example: selectedFilter 1 selects only the owners chip.
     */
    private List<CustomChips.Chip> createFilterChips(int selectedFilter) {
        return Collections.unmodifiableList(new ArrayList<CustomChips.Chip>() {{
            add(new CustomChips.Chip(
                    getResources().getString(R.string.family_filter_all), 0,
                    selectedFilter == 0));
            add(new CustomChips.Chip(
                    getResources().getString(R.string.family_filter_owners),
                    1, selectedFilter == 1));
            add(new CustomChips.Chip(
                    getResources().getString(R.string.family_filter_members),
                    2, selectedFilter == 2));
        }});
    }

    // Swallows every touch so the tabs cannot be switched by the user.
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Rebuilds the chips with the new selection, then re-filters the cached orders. No network
     * load happens.
     */
    private void refreshOrders(int filterTabId) {
        filterChips.setList(createFilterChips(filterTabId));
        filterChips.setListener(this::onFilterChanged);
        filterChips.refresh();
        List<OrderItem> orderItems = filterOrders(filterTabId, orders);
        ordersAdapter.setItems(orderItems);
        ordersAdapter.notifyDataSetChanged();
    }

    /**
     * Always returns a new list, so later changes to the adapter's items do not alter the orders
     * cache.
     */
    private List<OrderItem> filterOrders(int filterId, List<OrderItem> rawOrders) {
        List<OrderItem> filteredOrders = new ArrayList<>();

        switch (filterId) {
            case 0:
                filteredOrders.addAll(rawOrders);
                break;
            // Owners filter: keeps owned Order items and every ActiveOrder, such as an appended
            // draft.
            case 1:
                for (OrderItem orderItem : rawOrders) {
                    if (orderItem instanceof Order) {
                        if (((Order) orderItem).isOwned()) {
                            filteredOrders.add(orderItem);
                        }
                    } else if (orderItem instanceof ActiveOrder) {
                        filteredOrders.add(orderItem);
                    }
                }
                break;
            // Members filter: keeps shared or invited Order items only. ActiveOrder items are
            // dropped.
            case 2:
                for (OrderItem orderItem : rawOrders) {
                    if (orderItem instanceof Order) {
                        Order order = (Order) orderItem;
                        if (order.isShared() || order.isInvited()) {
                            filteredOrders.add(orderItem);
                        }
                    }
                }
                break;
            // Unknown ids produce an empty list.
            default:
                break;
        }

        return filteredOrders;
    }

    /**
     * Rebuilds the chips with the currently selected id, so a reload keeps the user's filter.
     */
    private void setupFilterChips(boolean isFilterAvailable) {
        if (isFilterAvailable) {
            filterChips.setList(createFilterChips(filterChips.getSelectedChip()));
            filterChips.setListener(this::onFilterChanged);
            filterChips.refresh();
        }
    }

    /**
     * Example: if normal_margin resolves to 15 px, the decoration gets 11 (15 × 0.75 = 11.25,
     * truncated by the cast) and 15.
     */
    private void initDecoration() {
        if (spacingDecoration == null) {
            int space = (int) getResources().getDimension(R.dimen.normal_margin);
            spacingDecoration = new SpacingDecoration((int) (space * 0.75), space);
        }
    }

    /**
     * A null listMode, as before setupLists has run, matches neither branch and loads nothing.
     */
    private void loadCurrentList() {
        if (listMode == OrderListMode.ORDERS) {
            loadOrdersList();
        } else if (listMode == OrderListMode.BUNDLES_ORDERS) {
            loadBundlesList();
        }
    }

    /**
     * Returns early when bundles are disabled, so no bundles chain runs without them.
     */
    private void loadBundlesList() {
        if (!isBundlesEnabled()) {
            return;
        }

        // Runs before the live-chain check so the right adapter and empty text are bound even when
        // the chain is reused.
        updateEmptyState();
        if (bundlesSubscription != null && !bundlesSubscription.isDisposed()) {
            return;
        }

        AppConfig appConfig = AppConfig.getInstance();
        // Each emission of the bundles observable triggers a fresh getBundles() fetch. An
        // IOException resubscribes the upstream, and any other error ends the chain in
        // onBundlesError. Crew info is then filled per bundle before delivery on the main thread.
        bundlesSubscription = appConfig.getBundlesObservable().toFlowable()
                .subscribeOn(Schedulers.io())
                .flatMap(bundles -> loadBundles(appConfig, bundles))
                .subscribeOn(Schedulers.io())
                .retry(throwable -> handleError(throwable))
                .flatMap(bundles -> loadBundlesDetails(bundles))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(withDetails -> onBundlesLoaded(withDetails),
                        throwable -> onBundlesError(throwable));
    }

    /**
     * Unlike loadBundlesList, this method has no bundles-enabled check, because orders are always
     * available.
     */
    private void loadOrdersList() {
        updateEmptyState();
        // A new chain is built only when none exists or isDisposed() returns true for it.
        // Otherwise only the adapter and empty text are refreshed.
        if (ordersSubscription != null && !ordersSubscription.isDisposed()) {
            return;
        }

        // Each orders emission is enriched with crew info on the io scheduler. An IOException
        // resubscribes the source, and any other error ends the chain in onOrdersError.
        ordersSubscription = OrderManager.getInstance().getOrdersObservable()
                .subscribeOn(Schedulers.io())
                .retry(throwable -> handleError(throwable))
                .flatMap(orders -> loadOrdersDetails(orders))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(withDetails -> onOrdersLoaded(withDetails),
                        throwable -> onOrdersError(throwable));
    }

    private static Publisher<List<OrderBundle>> loadBundles(AppConfig appConfig, List<OrderBundle> bundles) throws Exception {
        return appConfig.getBundles();
    }

    /**
     * Runs fillBundleCrew on each bundle and collects the results in their original order. An
     * empty input gives an empty list.
     */
    private Publisher<List<OrderBundle>> loadBundlesDetails(List<OrderBundle> bundles) throws Exception {
        return Flowable.fromIterable(bundles)
                .subscribeOn(Schedulers.io())
                .map(bundle -> fillBundleCrew(bundle))
                .toList()
                .toFlowable();
    }

    /**
     * The tab counter comes from AppConfig's bundle count, not from the size of the response.
     */
    private void onBundlesLoaded(List<OrderBundle> response) throws Exception {
        updateBundlesCounter();

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (response == null || response.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Sorted before being copied into bundles, so the click positions match the adapter's
            // rows.
            Collections.sort(response, new BundleComparator());
            bundles.clear();
            bundles.addAll(response);
            bundlesAdapter.setBundles(response);
            bundlesAdapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // The filter chips apply only to orders, so they are hidden in bundle mode.
        setFilterVisible(false);
    }

    /**
     * Fills the crew only when it is missing. The same object is mutated and returned.
     */
    private OrderBundle fillBundleCrew(OrderBundle orderBundle) {
        if (orderBundle.getCrew() == null) {
            orderBundle.setCrew(DateFormatter.getInstance().getBundleCrew(orderBundle));
        }
        return orderBundle;
    }

    /**
     * Reached for errors that retry does not resubscribe, and for errors in the later steps. The
     * empty bundles text is shown in place of the list.
     */
    private void onBundlesError(Throwable th) throws Exception {
        ErrorHandlers.getInstance().handle(th);
        recyclerView.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_bundles_list);
        emptyView.setVisibility(View.VISIBLE);
        setFilterVisible(false);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs fillOrderCrew on each order and collects the results in their original order, emitted
     * as a single list.
     */
    private Publisher<List<Order>> loadOrdersDetails(List<Order> orderItems) throws Exception {
        return Flowable.fromIterable(orderItems)
                .subscribeOn(Schedulers.io())
                .map(orderObj -> fillOrderCrew(orderObj))
                .toList()
                .toFlowable();
    }

    /**
     * Tab counters exist only with bundles enabled, so the update is skipped otherwise.
     */
    private void onOrdersLoaded(List<Order> orders) throws Exception {
        if (isBundlesEnabled()) {
            updateTabCounter();
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (orders.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Sorted by the orders' natural ordering. The draft is appended afterwards, so it
            // always comes last.
            Collections.sort(orders);
            this.orders.clear();
            this.orders.addAll(orders);

            // The draft is shown only when the caller was MainActivity, as recorded by start().
            ActiveOrder draftOrder = OrderManager.getInstance().getDraftOrder();
            if (draftOrder != null && "MainActivity".equals(this.className)) {
                this.orders.add(draftOrder);
            }

            if (ordersAdapter != null) {
                // Filtered by the currently selected chip, so a reload keeps the user's filter.
                List<OrderItem> filteredOrders = filterOrders(filterChips.getSelectedChip(), this.orders);
                ordersAdapter.setItems(filteredOrders);
                ordersAdapter.notifyDataSetChanged();
            }

            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // ClientManager decides whether the filter chips are shown for this client.
            boolean isFilterAvailable = ClientManager.getInstance().isFilterAvailable();
            setFilterVisible(isFilterAvailable);
            setupFilterChips(isFilterAvailable);
        }
    }

    /**
     * Sets crew info only when needsCrewInfo() reports it is needed. The same object is mutated
     * and returned.
     */
    private Order fillOrderCrew(Order order) {
        if (order.needsCrewInfo()) {
            order.setCrew(DateFormatter.getInstance().getOrderCrew(order));
        }
        return order;
    }

    /**
     * Like onBundlesError, reached for errors that retry does not resubscribe. The empty orders
     * text is shown.
     */
    private void onOrdersError(Throwable th) throws Exception {
        ErrorHandlers.getInstance().handle(th);
        recyclerView.setVisibility(View.GONE);
        emptyView.setText(R.string.orders_activity_empty_list);
        emptyView.setVisibility(View.VISIBLE);
        setFilterVisible(false);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Maps the caller's class name to a target. A name not listed keeps the initial value,
        // matches neither 0 nor 1, and goes to MainActivity.
        if (!TextUtils.isEmpty(className)) {
            // Example: "InitialActivity" gives 3, which leads to MainActivity.
            // "SelectCrewActivity" gives 0.
            char target = 65535;

            switch (className) {
                case "MainActivity":
                    target = 2;
                    break;
                case "InitialActivity":
                    target = 3;
                    break;
                case "SelectCrewActivity":
                    target = 0;
                    break;
                case "SpecialTransportBundleStatusActivity":
                    target = 1;
                    break;
                default:
                    // No target
                    break;
            }

            // Target 0 returns early, so super.onBackPressed is skipped on this path only.
            if (target == 0) {
                Order order = OrderManager.getInstance().getCurrentOrder();
                // A current order with a non-null status other than "finished" reopens crew
                // selection. A null order or status falls through to MainActivity.
                if (order != null && order.getStatus() != null && !order.getStatus().equals("finished")) {
                    AppConfig.getInstance().setBundleMode(false);
                    OrderManager.getInstance().setDraftCommitted(true);
                    SelectCrewActivity.startFromHistory(this, null);
                } else {
                    MainActivity.start(this);
                }
                finish();
                return;
            } else if (target != 1 || AppConfig.getInstance().getCurrentBundle() == null) {
                MainActivity.start(this);
                finish();
            } else {
                AppConfig.getInstance().setBundleMode(true);
                BundlesStatusActivity.openBundleStatus(this);
                finish();
            }
        } else {
            MainActivity.start(this);
        }
        // Reached by every path except target 0, and also when className is empty.
        super.onBackPressed();
    }

    /**
     * Entry point for other screens.
     */
    public static void start(Context context) {
        OrderManager.getInstance().setOrderFlagNone(false);
        Intent intent = new Intent(context, OrdersActivity.class);
        // Records the caller's simple name. onBackPressed and the draft display in onOrdersLoaded
        // depend on this value.
        intent.putExtra("class_name", context.getClass().getSimpleName());
        context.startActivity(intent);
    }

    /**
     * The bundles tab is always at index 0. The method does nothing when the tabs are hidden.
     */
    private void updateBundlesCounter() {
        if (tabViews == null || tabViews.isEmpty()) {
            return;
        }

        View bundleTabView = tabViews.get(0);
        TextView bundleCounter = bundleTabView.findViewById(R.id.order_counter);
        bundleCounter.setText(String.valueOf(AppConfig.getInstance().getBundleCount()));
    }

    /**
     * Chooses the order counter by the shape of tabViews and then writes OrderManager's node
     * count, not the size of the loaded list.
     */
    private void updateTabCounter() {
        TextView orderCounter = null;

        // In orders mode with bundles enabled, index 1 is used when both tabs exist and index 0
        // when only one does.
        if (listMode == OrderListMode.ORDERS) {
            if (isBundlesEnabled()) {
                if (tabViews.size() > 1) {
                    View orderTabView = tabViews.get(1);
                    orderCounter = orderTabView.findViewById(R.id.order_counter);
                } else if (tabViews.size() == 1) {
                    View orderTabView = tabViews.get(0);
                    orderCounter = orderTabView.findViewById(R.id.order_counter);
                }
            } else {
                View orderTabView = tabViews.get(0);
                orderCounter = orderTabView.findViewById(R.id.order_counter);
            }
        } else {
            // In bundle mode, index 1 is the orders tab, so it still receives the order count.
            View bundleTabView = tabViews.get(1);
            orderCounter = bundleTabView.findViewById(R.id.order_counter);
        }

        // A null counter view leaves the tab text unchanged.
        int orderCount = OrderManager.getInstance().getOrderNodeCount();
        if (orderCounter != null) {
            orderCounter.setText(String.valueOf(orderCount));
        }
    }

    /**
     * Only the ids 0 to 2 known to filterOrders are accepted. Others are ignored.
     */
    private void onFilterChanged(int filter) {
        if (filter >= 0 && filter <= 2) {
            final Handler handler = new Handler();
            // The refresh is posted 100 ms later to the calling thread's looper rather than run
            // inside the chip listener.
            handler.postDelayed(() -> refreshOrders(filter), 100);
        }
    }

    /**
     * Each analytics event is logged with an empty parameter bundle.
     */
    private void trackNewOrder() {
        Analytics.getInstance().logEvent("on_new_order_from_list",
                new Bundle());
    }

    private void trackOrderOpen() {
        Analytics.getInstance().logEvent("on_order_open_from_list",
                new Bundle());
    }

    private void trackListOpen() {
        Analytics.getInstance().logEvent("on_orders_list_open",
                new Bundle());
    }

    /**
     * Logged on every resume, unlike trackListOpen, which is logged only at creation.
     */
    private void trackScreenResume() {
        Analytics.getInstance().logScreen(this, ScreenName.ORDERS_LIST, getClass(),
                new Bundle());
    }

    private void startUpdates() {
        loadCurrentList();
    }

    /**
     * The fields are kept but disposed, so the live-chain checks in the loaders build new chains
     * on the next resume.
     */
    private void stopUpdates() {
        if (ordersSubscription != null) {
            ordersSubscription.dispose();
        }
        if (bundlesSubscription != null) {
            bundlesSubscription.dispose();
        }
    }

    /** A lost connection is tried again; any other error ends the loading. */
    private boolean handleError(Throwable throwable) {
        // Returning true makes retry resubscribe the upstream. Returning false lets the error
        // reach onOrdersError or onBundlesError.
        return throwable instanceof java.io.IOException;
    }
}
