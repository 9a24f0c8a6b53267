/*
 * Runs the order history screen. It loads past orders and swaps the list, detail, chat, track,
 * comment and feedback fragments in one container. It can also turn a chosen order back into a new
 * order form and close. Network work runs in RxJava chains on the io scheduler, results come back
 * on the main thread, and every subscription goes into one CompositeDisposable that onStop clears.
 * Detail actions on an order whose details are not loaded first run loadOrderDetails, which stores
 * the merged item and then calls the same action again. Feedback goes out as text first and then
 * photo by photo, with feedbackSending, photoIndex and the list of sent paths letting a retry send
 * only what is still missing.
 */
package ru.zenrenix.taxophone.view.activities;

import address.AddressInfo;
import address.HistoryAddress;

import addresses.SavedAddress;

import analytics.Analytics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import config.AppConfig;

import crew.Crew;

import dialogs.FeedbackErrorDialog;

import errors.ErrorHandlers;

import app.orderfeedback.OrderChatFragment;
import app.orderfeedback.OrderCommentFragment;
import app.orderfeedback.OrderFeedbackFragment;
import app.orderfeedback.OrderHistoryDetailFragment;
import app.orderfeedback.OrderHistoryListFragment;
import app.orderfeedback.OrderTrackFragment;
import app.orderfeedback.OrderTrackMapFragment;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import history.OrdersHistoryManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import models.AddressSelectionMode;
import style.BackgroundType;
import xh.OrderItem;
import xh.OrderPanelAnimator;
import panel.OrderPanelCallback;

import orders.OrderManager;

import choices.OrderChoice;

import photos.FeedbackPhotoStore;

import popups.DialogHelper;

import org.reactivestreams.Publisher;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.OrdersHistoryAddressAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

import screens.ScreenName;

import settings.AppSettings;

import helpers.NumberUtils;

/**
 * Acts as listener for the list, detail and feedback fragments, which call back into the public
 * overridden methods below.
 */
public class OrdersHistoryActivity extends BaseActivity
        implements OrderHistoryDetailFragment.DetailListener,
        OrderHistoryListFragment.ListFragmentListener,
        OrderFeedbackFragment.FeedbackListener {
    /**
     * Static so the callback given to launch is still there when the new instance closes. A later
     * launch replaces it, and it is set to null after it runs, so it fires at most once per
     * launch.
     */
    private static OnFinishCallback pendingFinishCallback;

    /**
     * Holds every Rx subscription of this screen. onStop clears it, which disposes pending work
     * but leaves the container usable for subscriptions made after a restart.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Paths that uploadPhoto has sent in the current feedback round. A retry sends only photos
     * not in this list. It is cleared on success, when the list screen shows, and at the start of
     * submitFeedback.
     */
    private final List<String> feedbackPhotoPaths = new ArrayList<>();

    /**
     * True when the START_MODE extra is set. Then a pending item opens straight into a read-only
     * detail screen, and closing the screen keeps the manager's items.
     */
    private boolean startMode;
    /**
     * photoIndex is the number sent with the next photo upload. It starts at 1, rises after each
     * accepted photo and goes back to 1 in onDetailsDisplayed. stepIndex and displayMode only
     * store filter values that the list fragment reports and reads back.
     */
    private int photoIndex = 1, stepIndex = 0, displayMode;
    /**
     * Set once the rating and comment part has been accepted and photo sending begins. From then
     * on, submit and retry go straight to uploadRemainingPhotos so the text part is not sent
     * again, until the detail screen shows again.
     */
    private boolean feedbackSending;

    private TopBarView topBarView;
    private TextView emptyView;
    private ProgressDialog loadingDialog;
    private OrderHistoryListFragment ordersListFragment;
    private OrderHistoryDetailFragment detailFragment;
    private OrderTrackMapFragment trackFragment;
    private OrderChatFragment chatFragment;
    private OrderTrackFragment mediaFragment;
    private OrderFeedbackFragment feedbackFragment;
    private OrderCommentFragment commentFragment;
    private ProgressBar feedbackProgress;
    private TextView feedbackTitleView;
    private TextView feedbackMessageView;
    private View feedbackOverlay;


    /**
     * Names the handler that handleDetailsAction calls again once loadOrderDetails has filled in
     * an item's details.
     */
    private enum DetailsAction {
        INSERT_DEPARTURE,
        INSERT_ARRIVAL,
        REPEAT_ORDER,
        REVERSE_AND_REPEAT_ORDER,
        SHOW_ORDER_INFO
    }

    /**
     * Tells updateOrderList whether the item left the list after a delete or changed after a
     * refresh.
     */
    private enum OrderListAction {
        REMOVING,
        UPDATING
    }

    /**
     * Extends Runnable so one callback can serve as the finish hook of launch and wherever a
     * Runnable is expected; run just calls onFinish.
     */
    public interface OnFinishCallback extends Runnable {
        void onFinish();

        @Override
        default void run() {
            onFinish();
        }
    }

    /**
     * The callback is stored after startActivity returns. The new activity is created later, so
     * the field is set before its onCreate or onBackPressed can read it.
     */
    public static void launch(final Context context,
                              final boolean startMode,
                              final OnFinishCallback callback) {
        Intent intent = new Intent(context, OrdersHistoryActivity.class);
        intent.putExtra("START_MODE", startMode);
        context.startActivity(intent);
        pendingFinishCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first, because the branch below chooses between the pending item and the full
        // history.
        startMode = readStartMode(getIntent());

        setContentView(ru.zenrenix.taxophone.R.layout.activity_orders_history);

        findEmptyView();
        setupTopBar();

        // In start mode, an item waiting in the manager opens directly in the detail screen
        // without loading the list. With no such item, or outside start mode, the whole history
        // loads.
        if (startMode) {
            OrdersHistoryItem last = OrdersHistoryManager.getInstance()
                    .getPendingItem();
            if (last != null) {
                onAddressOpened(last);
            } else {
                loadOrdersHistory();
            }
        } else {
            loadOrdersHistory();
        }

        // The feedback overlay views are looked up last; none of the start branches above touch
        // them.
        findFeedbackViews();
    }

    @Override
    protected void onDestroy() {
        // Drops the preliminary order info, lets the history manager release its data, and frees
        // Glide's memory cache for the images shown here.
        OrderManager.getInstance()
                .setPreliminaryInfo(null);
        OrdersHistoryManager.getInstance()
                .release();
        com.bumptech.glide.Glide.get(this)
                .clearMemory();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state listener is registered here and removed in onPause, so it exists only while
        // the screen is in front.
        registerStateListener();

        logScreenView();
    }

    @Override
    protected void onPause() {
        unregisterStateListener();
        super.onPause();
    }

    @Override
    protected void onStateLost() {
        // The current warning state is checked first so that repeated state changes do not show or
        // hide the warning twice.
        if (!isWarningShown()) {
            showWarning();
        }
    }

    @Override
    protected void onStateRestored() {
        if (isWarningShown()) {
            hideWarning();
        }
    }

    @Override
    public void onBackPressed() {
        // Two back stacks are checked. The platform fragment manager is popped while it holds more
        // than one entry. When the support manager is down to one entry the screen closes and runs
        // the finish callback. Any other case goes to the default back handling.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStackImmediate();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            // Outside start mode the manager's cached items are cleared on exit; in start mode
            // they are kept.
            if (!startMode) {
                OrdersHistoryManager.getInstance()
                        .clearItems();
            }
            if (pendingFinishCallback != null) {
                pendingFinishCallback.onFinish();
                pendingFinishCallback = null;
            }
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStop() {
        // clear is used rather than dispose, so new subscriptions can still be added later. The
        // selected item is reset so that no selection outlives the visible screen.
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        OrdersHistoryManager.getInstance()
                .setSelectedItem(null);
        super.onStop();
    }

    /**
     * Sends a screen-view event with an empty Bundle on every resume.
     */
    private void logScreenView() {
        Bundle params = new Bundle();
        Analytics.getInstance()
                .logScreen(this, ScreenName.ORDERS_HISTORY, getClass(), params);
    }

    /**
     * Returns false when the Intent or its extras are missing, as happens when the screen is
     * started without launch.
     */
    private boolean readStartMode(final Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                return bundle.getBoolean("START_MODE");
            }
        }
        return false;
    }

    private void findEmptyView() {
        emptyView = findViewById(ru.zenrenix.taxophone.R.id.history_empty);
        emptyView.setText(ru.zenrenix.taxophone.R.string.activity_address_history_empty_msg);
    }

    private void setupTopBar() {
        topBarView = findViewById(ru.zenrenix.taxophone.R.id.top_bar_view);
        if (topBarView != null) {
            topBarView.setTitle(getString(ru.zenrenix.taxophone.R.string.activity_orders_history_title_list_view));
            topBarView.applyLargeTitleStyle();
            // Clicks on the bar go to onBackPressed, so the bar steps back the same way the system
            // back key does.
            topBarView.setClickListener(this::onTopBarClick);
            topBarView.setBackButtonState(true,
                    false);
            topBarView.setShouldShowTitle(true);
            topBarView.setBackgroundType(BackgroundType.WHITE);
            topBarView.setBackBackgroundType(BackgroundType.WHITE);
            topBarView.refresh();
        }
    }

    private void findFeedbackViews() {
        feedbackProgress = findViewById(ru.zenrenix.taxophone.R.id.statistics_feedback_send_progress);
        feedbackTitleView = findViewById(ru.zenrenix.taxophone.R.id.statistics_feedback_send_title);
        feedbackMessageView = findViewById(ru.zenrenix.taxophone.R.id.statistics_feedback_send_msg);
        feedbackOverlay = findViewById(ru.zenrenix.taxophone.R.id.statistics_feedback_send_background);
    }

    private void onTopBarClick(View view) {
        onBackPressed();
    }

    /**
     * The list fragment reports its tab and chip choices here and reads them back through
     * getSelectedTab and getTabIndex, so the values live in the activity rather than in the
     * fragment.
     */
    @Override
    public void onTabFilterChanged(int tabIndex) {
        displayMode = tabIndex;
    }

    @Override
    public void onChipsFilterChanged(int chipsIndex) {
        stepIndex = chipsIndex;
    }

    @Override
    public int getSelectedTab() {
        return displayMode;
    }

    @Override
    public int getTabIndex() {
        return stepIndex;
    }

    private void loadOrdersHistory() {
        // The progress view stays visible until one of the two callbacks below hides it.
        setProgressVisible(true);
        Disposable disposable = OrdersHistoryManager.getInstance()
                .loadItems()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrdersLoaded, this::onOrdersLoadError);
        disposables.add(disposable);
    }

    private void onOrdersLoaded(List<OrdersHistoryItem> data) {
        setProgressVisible(false);
        // A null or empty result shows the empty message instead of the list fragment.
        if (data == null || data.isEmpty()) {
            showEmptyView();
        } else {
            showOrdersList();
        }
    }

    /**
     * A load error is shown as an empty history after the error has been passed to the shared
     * handler.
     */
    private void onOrdersLoadError(Throwable t) {
        setProgressVisible(false);
        showEmptyView();
        ErrorHandlers.getInstance()
                .handle(t);
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    private void showOrdersList() {
        // The list fragment is created once and reused on later calls.
        if (ordersListFragment == null) {
            ordersListFragment = new OrderHistoryListFragment();
            ordersListFragment.setListener(this);
        }
        showFragment(ru.zenrenix.taxophone.R.id.fragments_container,
                ordersListFragment,
                true);
    }

    /**
     * Called by the list fragment; hides the empty message that onOrdersLoaded or a load error may
     * have shown.
     */
    @Override
    public void showList() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Looks up the progress view on each call instead of caching it.
     */
    public void setProgressVisible(final boolean show) {
        View progressView = findViewById(ru.zenrenix.taxophone.R.id.download_progress);
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showEmptyState() {
        showEmptyView();
    }

    /**
     * Returning to the list ends any feedback round. The draft order, the stored photos and the
     * sent-photo list are cleared, and the list title comes back.
     */
    @Override
    public void onListResumed() {
        OrderManager.getInstance()
                .clearDraft();
        FeedbackPhotoStore.getInstance()
                .clear();
        feedbackPhotoPaths.clear();
        topBarView.setTitles(getString(ru.zenrenix.taxophone.R.string.activity_orders_history_title_list_view),
                null);
        topBarView.refresh();
    }

    @Override
    public void onRefreshRequested(OrdersHistoryItem item) {
        // The detail spinner starts before the request; both the success callback and the error
        // callback stop it.
        if (detailFragment != null) {
            detailFragment.startRefreshing();
        }

        OrdersHistoryManager hm = OrdersHistoryManager.getInstance();
        // The chain syncs the item and its crew, then asks for the order state and merges any crew
        // into the manager. It loads the order by id when no crew is set, then reloads the state
        // with the track forced. Finally it merges the details into the item, replaces the stored
        // item, and makes sure the crew and its details are cached. Only the final crew reaches
        // the main thread.
        Disposable d = hm.syncItem(item)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(b1 -> fetchCrewForFavorite(hm, item, b1))
                .flatMap(a -> hm.requestOrderState(item))
                .flatMap(this::rememberOrderState)
                .flatMap(f -> resolveOrderTrackState(item, f))
                .flatMap(response -> fetchOrderResponse(response, item))
                .flatMap(order -> fetchOrderData(hm, item, order))
                .doOnSuccess(order -> refreshStoredItem(hm, item, order))
                .flatMap(this::ensureAssignedCrew)
                .flatMap(this::ensureCrewAssigned)
                .doOnSuccess(hm::putCrew)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crew -> onOrderUpdated(item, crew), this::onOrderUpdateError);
        disposables.add(d);
    }

    /**
     * Applies the refreshed item to the list and the detail screen; the crew argument is not used.
     */
    private void onOrderUpdated(OrdersHistoryItem item,
                                Crew crew) {
        updateOrderList(item,
                OrderListAction.UPDATING);
        if (detailFragment != null) {
            detailFragment.stopRefreshing();
        }
    }

    /**
     * On failure the detail view is redrawn from whatever the item holds, and then the shared
     * error toast is shown.
     */
    private void onOrderUpdateError(Throwable t) {
        if (detailFragment != null) {
            detailFragment.updateView();
            detailFragment.stopRefreshing();
        }
        showCancelError(t);
    }

    @Override
    public void onCancelRequested(OrdersHistoryItem item) {
        // The removal event is logged before the request, so it counts attempts whether or not the
        // delete succeeds.
        logOrdersHistoryRemove();
        OrdersHistoryManager m = OrdersHistoryManager.getInstance();

        // Once the delete completes, the item and its crew are synced. Only after that is the row
        // removed from the adapter and the manager, on the main thread.
        Disposable d = m.deleteItem(item)
                .subscribeOn(Schedulers.io())
                .andThen(m.syncItem(item))
                .flatMap(f -> fetchCrewForFavorite(m, item, f))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crew -> onOrderRemoved(item, crew), this::showCancelError);
        disposables.add(d);
    }

    /**
     * The Boolean from the crew sync is ignored.
     */
    private void onOrderRemoved(OrdersHistoryItem item,
                                Boolean ignore) {
        updateOrderList(item,
                OrderListAction.REMOVING);
    }

    /**
     * Discards the previous step's result and syncs the item's assigned crew, so this can follow
     * any Boolean step in a flatMap chain.
     */
    private static SingleSource<Boolean> fetchCrewForFavorite(OrdersHistoryManager m,
                                                     OrdersHistoryItem item,
                                                     Boolean ignored) {
        return m.syncCrew(item.getAssignedCrew());
    }

    /**
     * Shared error path for refresh, delete and detail loading: hides progress, passes the error
     * on and shows a short toast.
     */
    private void showCancelError(final Throwable t) {
        setProgressVisible(false);
        ErrorHandlers.getInstance()
                .handle(t);
        Toast.makeText(this,
                R.string.dialog_about_unable_to_cancel_order_title,
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Entering the detail screen starts a fresh feedback round. The draft, the stored photos, the
     * sending flag and photoIndex are reset, and the feedback and comment fragments, if they
     * exist, lose earlier input. The subtitle comes from formatOrderTitle.
     */
    @Override
    public void onDetailsDisplayed(final OrdersHistoryItem item) {
        topBarView.setTitles(getString(ru.zenrenix.taxophone.R.string.activity_orders_history_title_detail_view),
                formatOrderTitle(item));

        OrderManager.getInstance()
                .clearDraft();
        FeedbackPhotoStore.getInstance()
                .clear();
        feedbackSending = false;
        photoIndex = 1;
        topBarView.refresh();

        if (feedbackFragment != null) {
            feedbackFragment.reset();
        }
        if (commentFragment != null) {
            commentFragment.clearComment();
        }
    }

    /**
     * Refills the order form from the history item with keepDirection false, so extras are not
     * restored, and starts departure selection. A false isBelowOrdersLimit only shows the order
     * limit warning. Missing details are loaded first, and then this method runs again.
     */
    @Override
    public void onRateRequested(OrdersHistoryItem item) {
        if (item != null) {
            if (item.isDetailsLoaded()) {
                if (OrderManager.getInstance()
                        .isBelowOrdersLimit()) {
                    // resetCurrentOrder must run before the form is refilled. Its result decides
                    // whether finishWithCallback also opens the main screen.
                    boolean hadCurrentOrder = resetCurrentOrder();
                    fillOrderFromHistory(item, false);
                    SavedAddressesProvider.getInstance()
                            .setMode(OrderPanelCallback.DEPARTURE);
                    // The address mode is set before the background reload of recent addresses,
                    // and the selection mode after it.
                    refreshAddresses();
                    SavedAddressesProvider.getInstance()
                            .setSelectionMode(AddressSelectionMode.SELECTING_DEPARTURE_ADDRESS);

                    finishWithCallback(hadCurrentOrder);

                    logOrdersHistoryReverse();
                } else {
                    Toast.makeText(this,
                            R.string.orders_max_limit_warning,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                loadOrderDetails(item,
                        DetailsAction.REVERSE_AND_REPEAT_ORDER);
            }
        }
    }

    /**
     * Uses the order's arrival address as the arrival of a new order and switches address
     * selection to arrival.
     */
    @Override
    public void onStatisticsOpened(final OrdersHistoryItem item) {
        if (item != null) {
            if (item.isDetailsLoaded()) {
                if (OrderManager.getInstance()
                        .isBelowOrdersLimit()) {
                    boolean hadCurrentOrder = resetCurrentOrder();
                    HistoryAddress addressSource = item.getArrivalAddress();
                    if (addressSource != null) {
                        // An unrecognized arrival is accepted only when the manager allows it;
                        // otherwise a toast names the address kind and the form is left alone.
                        if (OrdersHistoryManager.getInstance()
                                .allowsUnrecognizedArrival() || addressSource.isRecognized()) {
                            AddressInfo address = new AddressInfo(addressSource, "history");
                            OrderManager.getInstance()
                                    .setPreliminaryInfo(null);
                            OrderManager.getInstance()
                                    .getOrderForm()
                                    .setArrival(address);

                            SavedAddressesProvider.getInstance()
                                    .setMode(OrderPanelCallback.ARRIVAL);


                            OrderManager.getInstance()
                                    .setDestinationAddress(null);
                            SavedAddressesProvider.getInstance()
                                    .setSelectionMode(AddressSelectionMode.SELECTING_ARRIVAL_ADDRESS);

                            logArrivalAdded();
                            finishWithCallback(hadCurrentOrder);
                        } else {
                            Toast.makeText(this,
                                    formatUnrecognizedAddress(ru.zenrenix.taxophone.R.string.arrival_address),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.orders_max_limit_warning,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                loadOrderDetails(item,
                        DetailsAction.INSERT_ARRIVAL);
            }
        }
    }

    /**
     * Uses the order's departure address, with entrance, floor and apartment where allowed, as the
     * departure of a new order and switches address selection to departure.
     */
    @Override
    public void onCrewInfoOpened(final OrdersHistoryItem item) {
        if (item != null) {
            if (item.isDetailsLoaded()) {
                if (OrderManager.getInstance()
                        .isBelowOrdersLimit()) {
                    boolean hadCurrentOrder = resetCurrentOrder();
                    HistoryAddress addressSource = item.getDepartureAddress();
                    if (addressSource != null) {
                        String street = addressSource.getTitle();
                        // Cuts the title at the first '*', so "Street 5*note" becomes "Street 5".
                        // The shortened title is written back into the history address object
                        // itself.
                        if (street.contains("*") && street.indexOf("*") != -1) {
                            addressSource.setTitle(street.substring(0,
                                    street.indexOf("*")));
                        }
                        if (OrdersHistoryManager.getInstance()
                                .allowsUnrecognizedDeparture() || addressSource.isRecognized()) {
                            AddressInfo address = new AddressInfo(addressSource, "history");
                            if (addressSource.getDetails() != null && !addressSource.getDetails()
                                    .isEmpty()) {
                                // The manager splits the details string. Only a result of exactly
                                // three parts, read as entrance, floor and apartment, is used;
                                // anything else leaves those fields unset.
                                String[] params = OrdersHistoryManager.getInstance()
                                        .splitAddressDetails(addressSource.getDetails());
                                if (params != null && params.length == 3) {
                                    String porch = params[0];
                                    String floor = params[1];
                                    String apartment = params[2];

                                    // The entrance needs a numeric value and a created order. The
                                    // floor needs a numeric value and an active order. The
                                    // apartment needs non-empty text and either state. For
                                    // example, parts "2", "x" and "15" with only a created order
                                    // give entrance 2 and apartment 15 but no floor.
                                    if (NumberUtils.isNumber(porch) && OrderManager.getInstance()
                                            .isOrderCreated()) {
                                        address.setEntrance(porch);
                                    }

                                    if (NumberUtils.isNumber(floor) && OrderManager.getInstance()
                                            .isOrderActive()) {
                                        address.setFloor(floor);
                                    }

                                    if (apartment != null && !apartment.isEmpty() && (OrderManager.getInstance()
                                            .isOrderCreated() || OrderManager.getInstance()
                                            .isOrderActive())) {
                                        address.setApartment(apartment);
                                    }
                                }
                            }
                            // The current address and the source address both receive this same
                            // AddressInfo instance.
                            OrderManager.getInstance()
                                    .setPreliminaryInfo(null);
                            OrderManager.getInstance()
                                    .setCurrentAddress(address);
                            OrderManager.getInstance()
                                    .setSourceAddress(address);
                            SavedAddressesProvider.getInstance()
                                    .setMode(OrderPanelCallback.DEPARTURE);
                            OrderManager.getInstance()
                                    .setDestinationAddress(null);
                            refreshAddresses();
                            SavedAddressesProvider.getInstance()
                                    .setSelectionMode(AddressSelectionMode.SELECTING_DEPARTURE_ADDRESS);
                            logDepartureAdded();
                            finishWithCallback(hadCurrentOrder);
                        } else {
                            Toast.makeText(this,
                                    formatUnrecognizedAddress(ru.zenrenix.taxophone.R.string.departure_address),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.orders_max_limit_warning,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                loadOrderDetails(item,
                        DetailsAction.INSERT_DEPARTURE);
            }
        }
    }

    /**
     * Shows the detail screen for a loaded item and selects it in the manager; in start mode the
     * detail is read-only. An unloaded item shows the spinner and loads first.
     */
    @Override
    public void onAddressOpened(final OrdersHistoryItem item) {
        if (item != null) {
            if (item.isDetailsLoaded()) {
                OrdersHistoryManager.getInstance()
                        .setSelectedItem(item);
                // Created once and reused. The item and the read-only flag are set on every call,
                // so the same fragment shows whichever order was opened last.
                if (detailFragment == null) {
                    detailFragment = new OrderHistoryDetailFragment();
                    detailFragment.setListener(this);
                    detailFragment.setCrewCallback(disposables);
                }
                detailFragment.setReadOnly(startMode);
                detailFragment.setItem(item);
                setProgressVisible(false);
                showFragment(ru.zenrenix.taxophone.R.id.fragments_container,
                        detailFragment,
                        true);

                logOrderDetail();
            } else {
                setProgressVisible(true);
                loadOrderDetails(item,
                        DetailsAction.SHOW_ORDER_INFO);
            }
        }
    }

    /**
     * Same flow as onRateRequested, but with keepDirection true, so extras are restored as well,
     * and no analytics event is sent.
     */
    @Override
    public void onRepeatOrder(final OrdersHistoryItem item) {
        if (item != null) {
            if (item.isDetailsLoaded()) {
                if (OrderManager.getInstance()
                        .isBelowOrdersLimit()) {
                    boolean hadCurrentOrder = resetCurrentOrder();
                    fillOrderFromHistory(item, true);

                    SavedAddressesProvider.getInstance()
                            .setMode(OrderPanelCallback.DEPARTURE);
                    refreshAddresses();
                    SavedAddressesProvider.getInstance()
                            .setSelectionMode(AddressSelectionMode.SELECTING_DEPARTURE_ADDRESS);

                    finishWithCallback(hadCurrentOrder);
                } else {
                    Toast.makeText(this,
                            R.string.orders_max_limit_warning,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                loadOrderDetails(item,
                        DetailsAction.REPEAT_ORDER);
            }
        }
    }

    @Override
    public void onCommentRequested(OrdersHistoryItem item) {
        if (item != null) {
            // Created once and kept, so typed text survives going back to the feedback screen
            // until onDetailsDisplayed clears it.
            if (commentFragment == null) {
                commentFragment = new OrderCommentFragment();
            }
            showFragment(ru.zenrenix.taxophone.R.id.fragments_container,
                    commentFragment,
                    true);

            topBarView.setTitles(getString(ru.zenrenix.taxophone.R.string.order_comment_title),
                    null);
            topBarView.refresh();
        }
    }

    /**
     * Sets the draft order id and hands the item to the feedback fragment. When the order has a
     * crew, the crew's current list type becomes the fragment's starting choice.
     */
    @Override
    public void onFeedbackRequested(OrdersHistoryItem item) {
        if (item != null) {
            if (feedbackFragment == null) {
                feedbackFragment = new OrderFeedbackFragment();
            }
            OrderManager.getInstance()
                    .setDraftOrderId(item.getOrderId());
            feedbackFragment.setOrderItem(item);
            feedbackFragment.setFeedbackListener(this);
            if (item.getAssignedCrew() != null) {
                feedbackFragment.setListType(item.getAssignedCrew()
                        .getListType());
            }

            showFragment(ru.zenrenix.taxophone.R.id.fragments_container,
                    feedbackFragment,
                    true);

            topBarView.setTitles(getString(ru.zenrenix.taxophone.R.string.orders_history_add_feedback),
                    null);
            topBarView.refresh();
        }
    }

    /**
     * Called when the feedback screen shows again; copies the comment fragment's text into the
     * feedback screen's comment title.
     */
    @Override
    public void onScreenResumed() {
        topBarView.setTitles(getString(ru.zenrenix.taxophone.R.string.orders_history_add_feedback),
                null);
        topBarView.refresh();
        if (commentFragment != null) {
            feedbackFragment.setCommentTitle(commentFragment.getComment());
        }
    }

    @Override
    public void onPhotoAction(final String photoPath,
                              final boolean edit) {
        // The viewer works on a copy of the stored paths. In edit mode the callback it receives
        // writes that copy back to the feedback fragment.
        List<String> photos = FeedbackPhotoStore.getInstance()
                .getPhotoPaths();
        List<String> copy;
        if (photos != null) {
            copy = new ArrayList<>(photos);
        } else {
            copy = new ArrayList<>();
        }
        MediaViewerActivity.start(this,
                edit ? createPhotoViewerCallback(copy) : null,
                photoPath);
    }

    /**
     * Opens chat for the order as held in the manager's list. The listener maps loading start and
     * end to the progress view, and opens the driver-location fragment on a coordinates click.
     */
    @Override
    public void onTipsOpened(OrdersHistoryItem item) {
        if (chatFragment == null) {
            chatFragment = new OrderChatFragment();
        }
        updateTopBarChat();
        // The item is looked up again by id so the fragment gets the manager's instance. The
        // result is null when the id is not positive or not in the list.
        OrdersHistoryItem current = findOrderById(item.getOrderId());
        chatFragment.setHistoryItem(current);
        chatFragment.setListener(new ChatView.ChatListener() {
            @Override
            public void onChatOpened() {
                // no op
            }

            @Override
            public void onLoadingStarted() {
                setProgressVisible(true);
            }

            @Override
            public void onLoadingFinished() {
                setProgressVisible(false);
            }

            @Override
            public void onChatUpdated() {
                // no op
            }

            @Override
            public void onCoordsClick(OrderPanelAnimator animator) {
                // The coordinates fragment is created once. The order is selected in the manager
                // before the fragment is shown, and showDriverLocation runs right after
                // showFragment.
                if (mediaFragment == null) {
                    mediaFragment = new OrderTrackFragment();
                }
                OrdersHistoryItem current = findOrderById(item.getOrderId());
                OrdersHistoryManager.getInstance()
                        .setSelectedItem(current);
                showFragment(ru.zenrenix.taxophone.R.id.fragments_container,
                        mediaFragment,
                        true);
                mediaFragment.showDriverLocation();
                updateTopBarCoords();
            }

            @Override
            public boolean onError(Throwable t) {
                return false;
            }

            @Override
            public void onChatClosed() {
                // no op
            }
        });

        // This spinner is hidden through the listener's onLoadingFinished.
        setProgressVisible(true);
        showFragment(ru.zenrenix.taxophone.R.id.fragments_container,
                chatFragment,
                true);
    }

    public void updateTopBarChat() {
        topBarView.setTitles(getString(R.string.order_history_view_chat),
                null);
        topBarView.refresh();
    }

    /**
     * The map fragment is shown first. A track already stored on the item is drawn at once;
     * otherwise loadOrderTrack fetches it and onTrackReady draws it and hides the spinner. The
     * view is counted in analytics either way.
     */
    @Override
    public void onMapOpened(OrdersHistoryItem item) {
        if (trackFragment == null) {
            trackFragment = new OrderTrackMapFragment();
        }
        updateTopBarTrack();
        setProgressVisible(true);
        showFragment(ru.zenrenix.taxophone.R.id.fragments_container,
                trackFragment,
                true);
        OrdersHistoryItem current = findOrderById(item.getOrderId());
        if (current != null && current.getOrderTrack() != null && !current.getOrderTrack()
                .isEmpty()) {
            setProgressVisible(false);
            OrdersHistoryManager.getInstance()
                    .setSelectedItem(current);
            trackFragment.showTrack();
        } else {
            loadOrderTrack(item.getOrderId(),
                    this::onTrackReady);
        }

        Analytics.getInstance()
                .onTrackViewed();
    }

    /**
     * Runs after onOrderTrackLoaded has saved the track and selected the order.
     */
    private void onTrackReady() {
        trackFragment.showTrack();
        setProgressVisible(false);
    }

    /**
     * Indexes start at 1, and an index of zero or less does nothing. A photo already saved for
     * this order and index opens directly. Otherwise its encoded data is fetched and passed to
     * onPhotoReady, with a non-cancelable loading dialog shown meanwhile.
     */
    @Override
    public void onPhotoOpened(OrdersHistoryItem item,
                              int index) {
        if (item != null && index > 0) {
            String path = OrdersHistoryManager.getInstance()
                    .getPhotoPath(item,
                            index);
            if (path == null || path.isEmpty()) {
                showLoadingDialog();

                Disposable d = OrderManager.getInstance()
                        .loadStatusText(item.getOrderId(),
                                index)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> showFeedbackPhoto(item,
                                        index,
                                        result),
                                this::onPhotoLoadError);
                disposables.add(d);
            } else {
                MediaViewerActivity.start(this,
                        null,
                        path);
            }
        }
    }

    public void updateTopBarCoords() {
        topBarView.setTitles(getString(ru.zenrenix.taxophone.R.string.chat_msg_driver_coords_header),
                null);
        topBarView.refresh();
    }

    public void updateTopBarTrack() {
        topBarView.setTitles(getString(ru.zenrenix.taxophone.R.string.order_history_view_track),
                null);
        topBarView.refresh();
    }

    /**
     * Handles the feedback submit action. With nothing to send, the screen just goes back. In a
     * round that is already sending, only photos not yet accepted are sent; when none are left,
     * the round closes as a success. Otherwise a driver who is already a favourite leads to a
     * keep-in-favourites question before sending.
     */
    @Override
    public void onReferralCheckRequested() {
        if (!hasFeedbackData()) {
            onBackPressed();
            return;
        }

        if (feedbackFragment == null) {
            return;
        }

        if (feedbackSending) {
            if (hasNewPhotos()) {
                uploadRemainingPhotos();
                return;
            }
            feedbackPhotoPaths.clear();
            hideFeedbackViews();
            onRefreshRequested(feedbackFragment.getOrderItem());
            onBackPressed();
            return;
        }

        // A missing crew counts as "usual", so the question appears only when favourites are
        // enabled and the crew was already a favourite.
        String listType = feedbackFragment.getCrew() != null ? feedbackFragment.getCrew()
                .getListType() : "usual";
        if (AppSettings.getInstance()
                .isFavouritesEnabled() && listType.equals("favourite")) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(ru.zenrenix.taxophone.R.string.finish_order_rating_keep_in_favorites_dialog_title)
                    .setMessage(ru.zenrenix.taxophone.R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                    .setPositiveButton(ru.zenrenix.taxophone.R.string.app_yes, this::onKeepInFavoritesConfirmed)
                    .setNegativeButton(ru.zenrenix.taxophone.R.string.app_no, this::onKeepInFavoritesDeclined)
                    .create()
                    .show();
        } else {
            proceedAfterFeedback();
        }
    }

    /**
     * Keeping the driver sets the choice back to favourite, overriding what the user picked.
     */
    private void onKeepInFavoritesConfirmed(DialogInterface dialog,
                                            int which) {
        feedbackFragment.setListType("favourite");
        dialog.dismiss();
        proceedAfterFeedback();
    }

    /**
     * Declining turns the choice into "usual" unless the user picked "black", which is kept.
     */
    private void onKeepInFavoritesDeclined(DialogInterface dialog,
                                           int which) {
        if (!"black".equals(feedbackFragment.getListType())) {
            feedbackFragment.setListType("usual");
        }
        dialog.dismiss();
        proceedAfterFeedback();
    }

    /**
     * The checkout setting picks the send path. With it, the raw comment goes with the feedback
     * requirements. Without it, the requirements are null and the selected choices are folded into
     * the comment by buildFeedbackMessage.
     */
    private void proceedAfterFeedback() {
        if (OrderManager.getInstance()
                .isCheckoutEnabled()) {
            submitFeedback();
        } else {
            submitFeedbackWithoutPhotos();
        }
    }

    /**
     * The crew takes the chosen list type first, and analytics events fire for the list type,
     * rating, choices and comment. The sent list is emptied before the overlay shows. A false
     * result from the check becomes a "feedback_error" failure, so photos go out only after the
     * text part is accepted.
     */
    private void submitFeedback() {
        if (feedbackFragment == null) {
            return;
        }

        String comment = commentFragment != null ? commentFragment.getComment() : "";
        if (feedbackFragment.getCrew() != null) {
            feedbackFragment.getCrew()
                    .setListType(feedbackFragment.getListType());
        }

        if (feedbackFragment.getListType()
                .equals("black")) {
            Analytics.getInstance()
                    .onDriverBlacklisted();
            logAddToBlackList();
        }
        if (feedbackFragment.getListType()
                .equals("favourite")) {
            Analytics.getInstance()
                    .onDriverFavorited();
            logAddToFavorite();
        }

        logRatingChange();
        logFeedbackChange();
        logFeedbackComment();

        Analytics.getInstance()
                .onRatingSet(feedbackFragment.getRating());

        FeedbackPhotoStore store = FeedbackPhotoStore.getInstance();
        feedbackPhotoPaths.clear();
        showFeedbackProgress();

        // checkRequirementsAsync yields the check result, and uploadFeedbackPhotos turns it into
        // the photo sends. The subscriber sees either one list of paths or one error.
        Disposable d = OrderManager.getInstance()
                .checkRequirementsAsync(OrderManager.getInstance()
                                .getFeedbackRequirements(true),
                        feedbackFragment.getRating(),
                        comment,
                        getFeedbackOrderId(),
                        feedbackFragment.getListType())
                .flatMapPublisher(ok -> uploadFeedbackPhotos(store,
                        ok))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSubmitSuccess,
                        this::onSubmitError);
        disposables.add(d);
    }

    /**
     * Same steps as submitFeedback, with three differences: a round already sending goes straight
     * to uploadRemainingPhotos, the requirements are null with the choices written into the
     * message, and the sent list is not emptied first. Photos still follow through
     * uploadPhotosIfAny.
     */
    private void submitFeedbackWithoutPhotos() {
        if (feedbackFragment == null) {
            return;
        }

        if (feedbackSending) {
            uploadRemainingPhotos();
            return;
        }

        String comment = commentFragment != null ? commentFragment.getComment() : "";
        if (feedbackFragment.getCrew() != null) {
            feedbackFragment.getCrew()
                    .setListType(feedbackFragment.getListType());
        }

        if (feedbackFragment.getListType()
                .equals("black")) {
            Analytics.getInstance()
                    .onDriverBlacklisted();
            logAddToBlackList();
        }
        if (feedbackFragment.getListType()
                .equals("favourite")) {
            Analytics.getInstance()
                    .onDriverFavorited();
            logAddToFavorite();
        }

        logRatingChange();
        logFeedbackChange();
        logFeedbackComment();

        Analytics.getInstance()
                .onRatingSet(feedbackFragment.getRating());

        showFeedbackProgress();

        Disposable d = OrderManager.getInstance()
                .checkRequirementsAsync(null,
                        feedbackFragment.getRating(),
                        buildFeedbackMessage(comment),
                        getFeedbackOrderId(),
                        feedbackFragment.getListType())
                .flatMapPublisher(this::uploadPhotosIfAny)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFeedbackSent,
                        this::onFeedbackError);
        disposables.add(d);
    }

    private Publisher<List<String>> uploadFeedbackPhotos(final FeedbackPhotoStore store,
                                                      final Boolean checked) throws Exception {
        // The round is marked as sending before any photo goes out, so a retry skips the text
        // part. Paths are sent one at a time in store order. The first failing photo ends the flow
        // with its error, and later photos are not tried.
        if (checked) {
            feedbackSending = true;
            feedbackFragment.setPhotosUploading(true);
            return Flowable.fromIterable(store.getPhotoPaths())
                    .subscribeOn(Schedulers.io())
                    .map(this::uploadPhoto)
                    .toList()
                    .toFlowable();
        } else {
            return Flowable.error(new Exception("feedback_error"));
        }
    }

    /**
     * Same as uploadFeedbackPhotos, except that it reads the photo store itself instead of taking
     * it as an argument.
     */
    private Publisher<List<String>> uploadPhotosIfAny(final Boolean checked) throws Exception {
        if (checked) {
            feedbackSending = true;
            feedbackFragment.setPhotosUploading(true);
            return Flowable.fromIterable(FeedbackPhotoStore.getInstance()
                            .getPhotoPaths())
                    .subscribeOn(Schedulers.io())
                    .map(this::uploadPhoto)
                    .toList()
                    .toFlowable();
        } else {
            return Flowable.error(new Exception("feedback_error"));
        }
    }

    // Scales the photo down when it exceeds the size limit, then sends it with the feedback.
    private String uploadPhoto(final String path) throws IOException {
        FeedbackPhotoStore feedbackPhotoStore = FeedbackPhotoStore.getInstance();
        final double maxSize = feedbackPhotoStore.getMaxSize();
        final double bitmapSize = feedbackPhotoStore.getSize(path);
        Bitmap bitmap = null;
        // A file below the store's size limit loads as it is; at or above the limit, the scaled
        // loader is used.
        if (bitmapSize < maxSize) {
            bitmap = feedbackPhotoStore.loadBitmap(path);
        } else {
            bitmap = feedbackPhotoStore.loadScaledBitmap(path);
        }
        String bitmapStringData = null;
        if (bitmap != null) {
            bitmapStringData = FeedbackPhotoStore.getInstance()
                    .encode(bitmap);
            // The bitmap is recycled right after encoding, since only the encoded string is sent.
            bitmap.recycle();
        }
        if (bitmapStringData != null && !bitmapStringData.isEmpty()) {
            // photoIndex numbers the photo for the server and advances only when the photo is
            // accepted. A refusal throws, which stops the Rx chain and leaves the index on the
            // refused photo. Example: with A, B and C where B is refused, A goes as 1 and B fails
            // as 2; the retry then sends B as 2 and C as 3.
            if (OrderManager.getInstance()
                    .checkOrderStatus(photoIndex,
                            bitmapStringData,
                            getFeedbackOrderId())) {
                photoIndex++;
            } else {
                throw new IOException("feedback_photo_error");
            }
        }
        // The path is recorded once after the send step. hasNewPhotos and collectNewPhotos skip
        // recorded paths, and error handlers pass this list to the fragment.
        if (!feedbackPhotoPaths.contains(path)) {
            feedbackPhotoPaths.add(path);
        }
        return path;
    }

    /**
     * Ends the round: empties the sent list, hides the overlay, refreshes the order from the
     * server and steps back. The returned paths are not used.
     */
    private void onSubmitSuccess(List<String> paths) throws Exception {
        feedbackPhotoPaths.clear();
        hideFeedbackViews();
        onRefreshRequested(feedbackFragment.getOrderItem());
        onBackPressed();
    }

    /**
     * On failure the overlay hides, a non-cancelable retry dialog appears, and the fragment is
     * told which photos already went through.
     */
    private void onSubmitError(Throwable t) throws Exception {
        hideFeedbackViews();
        ErrorHandlers.getInstance()
                .handle(t);
        showFeedbackErrorDialog();
        if (feedbackFragment != null) {
            feedbackFragment.setUploadedPhotos(feedbackPhotoPaths);
        }
    }

    /**
     * Shows the overlay with its spinner, title and message; hideFeedbackViews reverses it.
     */
    private void showFeedbackProgress() {
        feedbackOverlay.setVisibility(View.VISIBLE);
        feedbackTitleView.setText(R.string.feedback_send_title);
        feedbackMessageView.setText(R.string.feedback_send_msg);
        feedbackProgress.setVisibility(View.VISIBLE);
        feedbackTitleView.setVisibility(View.VISIBLE);
        feedbackMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Same end of round as onSubmitSuccess, for the path used without checkout.
     */
    private void onFeedbackSent(List<String> paths) throws Exception {
        feedbackPhotoPaths.clear();
        hideFeedbackViews();
        onRefreshRequested(feedbackFragment.getOrderItem());
        onBackPressed();
    }

    /**
     * Same failure handling as onSubmitError, for the path used without checkout.
     */
    private void onFeedbackError(Throwable t) throws Exception {
        hideFeedbackViews();
        ErrorHandlers.getInstance()
                .handle(t);
        showFeedbackErrorDialog();
        if (feedbackFragment != null) {
            feedbackFragment.setUploadedPhotos(feedbackPhotoPaths);
        }
    }

    /**
     * Retry resumes at the right step. With the sending flag set, only unsent photos go out;
     * otherwise the whole text-and-photos path runs again. Both buttons dismiss every dialog in
     * the support fragment manager.
     */
    private void showFeedbackErrorDialog() {
        FeedbackErrorDialog dialog = new FeedbackErrorDialog();
        dialog.setCancelable(false);
        dialog.setListener(new FeedbackErrorDialog.Listener() {
            @Override
            public void onRetry() {
                if (feedbackSending) {
                    uploadRemainingPhotos();
                } else {
                    proceedAfterFeedback();
                }
                DialogHelper.dismissAll(getSupportFragmentManager());
            }

            @Override
            public void onClose() {
                DialogHelper.dismissAll(getSupportFragmentManager());
            }
        });
        dialog.show(getSupportFragmentManager(), "FEEDBACK_ERROR_DIALOG_TAG");
    }

    private void hideFeedbackViews() {
        feedbackOverlay.setVisibility(View.GONE);
        feedbackProgress.setVisibility(View.GONE);
        feedbackTitleView.setVisibility(View.GONE);
        feedbackMessageView.setVisibility(View.GONE);
    }

    /**
     * Sends only photos not recorded as sent, through the same uploadPhoto as the first pass, so
     * photoIndex continues from where it stopped. With nothing left, the round closes as a success
     * without any request.
     */
    public void uploadRemainingPhotos() {
        List<String> toUpload = collectNewPhotos();
        if (!toUpload.isEmpty()) {
            showFeedbackProgress();
            Disposable d = Flowable.fromIterable(toUpload)
                    .subscribeOn(Schedulers.io())
                    .map(this::uploadPhoto)
                    .toList()
                    .toFlowable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onPhotosUploaded,
                            this::onPhotosUploadError);
            disposables.add(d);
        } else {
            feedbackPhotoPaths.clear();
            hideFeedbackViews();

            onRefreshRequested(feedbackFragment.getOrderItem());
            onBackPressed();
        }
    }

    /**
     * Same end of round as onSubmitSuccess, after a retry of the remaining photos.
     */
    private void onPhotosUploaded(List<String> paths) throws Exception {
        feedbackPhotoPaths.clear();
        hideFeedbackViews();
        onRefreshRequested(feedbackFragment.getOrderItem());
        onBackPressed();
    }

    /**
     * Same failure handling as onSubmitError; the sent list now also holds the photos accepted
     * during this retry.
     */
    private void onPhotosUploadError(Throwable t) throws Exception {
        hideFeedbackViews();
        ErrorHandlers.getInstance()
                .handle(t);
        showFeedbackErrorDialog();
        if (feedbackFragment != null) {
            feedbackFragment.setUploadedPhotos(feedbackPhotoPaths);
        }
    }

    /**
     * Closes the loading dialog opened by onPhotoOpened and shows a short load-error toast.
     */
    private void onPhotoLoadError(Throwable t) {
        ErrorHandlers.getInstance()
                .handle(t);
        dismissLoadingDialog();
        Toast.makeText(this,
                R.string.orders_history_feedback_photo_load_error,
                Toast.LENGTH_SHORT)
                .show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Reorders the Rx consumer's arguments for onPhotoReady.
     */
    private void showFeedbackPhoto(OrdersHistoryItem item,
                                   int index,
                                   String result) throws Exception {
        onPhotoReady(result,
                item,
                index);
    }

    /**
     * Decodes the fetched data, saves it through the manager under the order and index, and opens
     * the saved file. A decode or save that yields nothing opens nothing, while empty data shows
     * the error toast.
     */
    private void onPhotoReady(String bitmapData,
                              OrdersHistoryItem item,
                              int index) {
        dismissLoadingDialog();
        if (bitmapData != null && !bitmapData.isEmpty()) {
            Bitmap bitmap = FeedbackPhotoStore.getInstance()
                    .decode(bitmapData);
            if (bitmap != null) {
                String path = OrdersHistoryManager.getInstance()
                        .savePhoto(bitmap,
                                item,
                                index);
                if (path != null && !path.isEmpty()) {
                    MediaViewerActivity.start(this,
                            null,
                            path);
                }
            }
        } else {
            Toast.makeText(this,
                    R.string.orders_history_feedback_photo_load_error,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * One dialog instance is created lazily and reused. It cannot be cancelled, so it stays until
     * a result or an error dismisses it.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.orders_history_file_load_msg));
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    // Keeps the list adapter and the detail screen in sync with a removed or updated order.
    private void updateOrderList(OrdersHistoryItem target,
                                 OrderListAction action) {
        OrdersHistoryManager hm = OrdersHistoryManager.getInstance();
        List<OrdersHistoryItem> history = hm.getItems();
        if (history != null) {
            if (ordersListFragment != null) {
                OrdersHistoryAddressAdapter adapter = ordersListFragment.getAdapter();
                // For removal, the row index is found by order id and the adapter is notified
                // before the item leaves the list, so the index still points at the removed row.
                // An open detail screen is then closed, and the item and its crew are dropped from
                // the manager. When the id is not found and the list is empty, the manager gets a
                // fresh empty list and the adapter redraws.
                if (action == OrderListAction.REMOVING) {
                    if (adapter != null) {
                        final int index = indexOfOrder(target);
                        if (index != -1) {
                            adapter.notifyItemRemoved(index);
                            history.remove(target);

                            if (detailFragment != null && detailFragment.isVisible()) {
                                onBackPressed();
                            }

                            hm.removeCrew(target.getAssignedCrew());
                            hm.removeItem(target);
                        } else {
                            if (history.isEmpty()) {
                                hm.setItems(new ArrayList<>());
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    // Removal ends here; the detail update below applies only to updates.
                    return;
                }
                if (adapter != null) {
                    if (action == OrderListAction.UPDATING) {
                        // An updated item missing from the list is appended and saved; the
                        // manager's list is replaced only when it then holds more than one item.
                        // The adapter is redrawn only while the detail screen is visible.
                        if (!history.contains(target)) {
                            history.add(target);
                            if (history.size() > 1) {
                                hm.setItems(history);
                            }
                            hm.saveItems(history);
                        }
                        if (detailFragment != null && detailFragment.isVisible()) {
                            adapter.setItems(history);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                // Whether or not the list changed, the detail screen is pointed at the updated
                // item and redrawn.
                if (detailFragment != null) {
                    detailFragment.setItem(target);
                    detailFragment.updateButtons();
                    detailFragment.updateView();
                }
            } else {
                // Without a list fragment, only updates reach the detail screen; removals do
                // nothing.
                if (action == OrderListAction.UPDATING) {
                    if (detailFragment != null) {
                        detailFragment.setItem(target);
                        detailFragment.updateButtons();
                        detailFragment.updateView();
                    }
                }
            }
        }
    }

    /**
     * Loads what an item lacks: the order state, the order by id when no crew is set, the track
     * when neither the response nor the item has one, the merged details, and the crew. The merged
     * item is stored without removing an old copy, and handleDetailsAction then retries the
     * original action on the main thread. Errors go to showCancelError.
     */
    private void loadOrderDetails(OrdersHistoryItem item,
                                  final DetailsAction action) {
        OrdersHistoryManager hm = OrdersHistoryManager.getInstance();

        Disposable d = hm.requestOrderState(item)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(this::rememberOrderState)
                .flatMap(order -> resolveStateForDetails(item, order))
                .flatMap(f -> resolveOrderTrack(item, f))
                .flatMap(order -> fetchOrderData(hm, item, order))
                .doOnSuccess(order -> storeOrderItem(hm, item, order))
                .flatMap(this::ensureAssignedCrew)
                .flatMap(this::ensureCrewAssigned)
                .doOnSuccess(hm::putCrew)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crew -> handleDetailsAction(item, action, crew), this::showCancelError);
        disposables.add(d);
    }

    /**
     * Acts only when the merge marked the item as loaded, so a load that still leaves details
     * missing stops here instead of loading again. Inserting the arrival also requires an editable
     * order.
     */
    private void handleDetailsAction(OrdersHistoryItem item,
                                     DetailsAction action,
                                     Crew ignored) throws Exception {
        if (item.isDetailsLoaded()) {
            switch (action) {
                case REPEAT_ORDER:
                    onRepeatOrder(item);
                    break;
                case REVERSE_AND_REPEAT_ORDER:
                    onRateRequested(item);
                    break;
                case SHOW_ORDER_INFO:
                    OrdersHistoryManager.getInstance()
                            .setSelectedItem(item);
                    onAddressOpened(item);
                    break;
                case INSERT_ARRIVAL:
                    if (OrderManager.getInstance()
                            .isOrderEditable()) {
                        onStatisticsOpened(item);
                    }
                    break;
                case INSERT_DEPARTURE:
                    onCrewInfoOpened(item);
                    break;
            }
        }
    }

    /**
     * Fetches the order's route points. onOrderTrackLoaded stores them and then runs the callback
     * on the main thread; errors go to onCancelError.
     */
    public void loadOrderTrack(long orderId,
                               final OnFinishCallback callback) {
        Disposable disposable = OrderManager.getInstance()
                .loadOrderNodes(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> onOrderTrackLoaded(orderId,
                                callback,
                                items),
                        this::onCancelError);
        disposables.add(disposable);
    }

    /**
     * Hides progress, passes the error on and shows the short error toast; here it serves as the
     * error path of track loading.
     */
    public void onCancelError(Throwable throwable) {
        setProgressVisible(false);
        ErrorHandlers.getInstance()
                .handle(throwable);
        Toast.makeText(this,
                R.string.dialog_about_unable_to_cancel_order_title,
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * The matching order receives the track and becomes the selected item. When no order matches,
     * the selection is set to null and the callback still runs.
     */
    private void onOrderTrackLoaded(long orderId,
                                    OnFinishCallback callback,
                                    ArrayList<OrderItem> track) throws Exception {
        OrdersHistoryItem current = findAndUpdateOrder(track,
                orderId);
        OrdersHistoryManager.getInstance()
                .setSelectedItem(current);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Returns the first order with this id after setting its track. An id of zero or less, or an
     * empty list, gives null.
     */
    private OrdersHistoryItem findAndUpdateOrder(ArrayList<OrderItem> track,
                                                 long orderId) {
        if (orderId > 0) {
            List<OrdersHistoryItem> orders = OrdersHistoryManager.getInstance()
                    .getItems();
            if (orders != null && !orders.isEmpty()) {
                for (OrdersHistoryItem order : orders) {
                    if (order != null && order.getOrderId() == orderId) {
                        order.setOrderTrack(track);
                        return order;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs and clears the static callback, opens the main screen only when a current order was
     * reset, then closes this screen.
     */
    private void finishWithCallback(boolean needNavigation) {
        if (pendingFinishCallback != null) {
            pendingFinishCallback.onFinish();
            pendingFinishCallback = null;
        }
        if (needNavigation) {
            MainActivity.start(this);
        }
        finish();
    }


    /**
     * Resets the order manager only when a current order exists, and reports whether it did.
     */
    private boolean resetCurrentOrder() {
        boolean result = false;
        if (OrderManager.getInstance()
                .getCurrentOrder() != null) {
            OrderManager.getInstance()
                    .reset();
            result = true;
        }
        return result;
    }

    /**
     * Turns editing mode off, then restores route, payment, requirements, tariff, comment and crew
     * from the item in that order. keepDirection is passed to restoreRoute, and extras are
     * restored only when it is true.
     */
    private void fillOrderFromHistory(OrdersHistoryItem item,
                                      boolean keepDirection) {
        AppConfig.getInstance()
                .setOrderEditing(false);
        OrdersHistoryManager manager = OrdersHistoryManager.getInstance();
        manager.restoreRoute(item, keepDirection);
        manager.restorePayment(item);
        manager.restoreRequirements(item);
        manager.restoreTariff(item);
        manager.restoreComment(item);
        manager.restoreCrew(item);
        if (keepDirection) {
            manager.restoreExtras(item);
        }
    }

    /**
     * Builds a crew from the state response and uses it as it is when the manager already holds
     * it. Otherwise the crew is loaded through settings, starting from a new copy of the same
     * info.
     */
    private Single<Crew> ensureAssignedCrew(final OrderForStateResponse order) {
        Crew response = new Crew(order.getCrewInfo());
        return !OrdersHistoryManager.getInstance()
                .containsCrew(response) ? AppSettings.getInstance()
                .loadCrew(new Crew(order.getCrewInfo())) : Single.just(response);
    }

    /**
     * Second crew step: a crew the manager does not hold gets its details loaded, and a known crew
     * passes through. The chains then store the result with putCrew.
     */
    private Single<Crew> ensureCrewAssigned(final Crew crew) {
        return !OrdersHistoryManager.getInstance()
                .containsCrew(crew) ? AppSettings.getInstance()
                .loadCrewDetails(crew) : Single.just(crew);
    }

    /**
     * Merges the server details into the history item; the resulting response continues down the
     * chain.
     */
    private SingleSource<OrderForStateResponse> fetchOrderData(OrdersHistoryManager manager,
                                                      OrdersHistoryItem item,
                                                      OrderForStateResponse order) {
        return manager.mergeOrderDetails(order,
                item);
    }

    /**
     * Used after a refresh: the item and its old crew leave the manager, and the updated item is
     * stored again. The response is not used.
     */
    private void refreshStoredItem(OrdersHistoryManager manager,
                                   OrdersHistoryItem item,
                                   OrderForStateResponse ignore) {
        manager.removeCrew(item.getAssignedCrew());
        manager.removeItem(item);
        manager.storeItem(item);
    }

    /**
     * Used after a first detail load: stores the item without removing anything first.
     */
    private static void storeOrderItem(OrdersHistoryManager manager,
                                       OrdersHistoryItem item,
                                       OrderForStateResponse response) throws Exception {
        manager.storeItem(item);
    }

    /**
     * Lets the chain in loadOrderDetails pass the item along; it behaves the same as
     * resolveOrderTrackState.
     */
    private Single<OrderForStateResponse> resolveStateForDetails(OrdersHistoryItem item,
                                                              OrderForStateResponse response) throws Exception {
        return resolveOrderState(response,
                item);
    }

    /**
     * For a response with a non-zero crew id, the crew is merged with the cached one and put back.
     * The response itself passes through unchanged.
     */
    private Single<OrderForStateResponse> rememberOrderState(final OrderForStateResponse response) {
        OrdersHistoryManager manager = OrdersHistoryManager.getInstance();
        if (response.getCrewId() != 0) {
            Crew crew = new Crew(response.getCrewInfo());
            Crew finalCrew = manager.mergeCrew(crew);
            manager.putCrew(finalCrew);
        }
        return Single.just(response);
    }

    /**
     * Track step of loadOrderDetails: it reloads only when no track is known.
     */
    private Single<OrderForStateResponse> resolveOrderTrack(OrdersHistoryItem item,
                                                         OrderForStateResponse response) throws Exception {
        return resolveTrackedOrder(response,
                item,
                false);
    }


    private Single<OrderForStateResponse> resolveOrderTrackState(OrdersHistoryItem item,
                                                              OrderForStateResponse response) throws Exception {
        return resolveOrderState(response,
                item);
    }

    /**
     * With a crew id of 0 the order is fetched again by its id written as text, so id 5012 becomes
     * the token "5012"; otherwise the response is kept.
     */
    private Single<OrderForStateResponse> resolveOrderState(OrderForStateResponse response,
                                                         OrdersHistoryItem item) {
        if (response.getCrewId() == 0L) {
            String orderToken = String.valueOf(item.getOrderId());
            return OrderManager.getInstance()
                    .loadOrderByToken(orderToken);
        }
        return Single.just(response);
    }

    // Reloads the order when no track is known or a reload is forced, else reuses the cached track.
    private Single<OrderForStateResponse> resolveTrackedOrder(OrderForStateResponse response,
                                                           OrdersHistoryItem item,
                                                           boolean forceReload) {
        // A null response or item yields an empty response rather than an error, so the chain goes
        // on.
        if (response == null || item == null) {
            return Single.just(new OrderForStateResponse());
        }

        ArrayList<OrderItem> responseNodes = response.getTrack();
        ArrayList<OrderItem> itemTrack = item.getOrderTrack();

        // Example: with forceReload false, an empty response track and an item track of three
        // points, routeMissing is false, and the item's track is copied into the response. If both
        // tracks were empty, the state would be reloaded.
        boolean routeMissing = (responseNodes == null || responseNodes.isEmpty()) &&
                (itemTrack == null || itemTrack.isEmpty());

        if (routeMissing || forceReload) {
            return OrderManager.getInstance()
                    .loadOrderState(response);
        }

        if (responseNodes != null && !responseNodes.isEmpty()) {
            return Single.just(response);
        }

        if (itemTrack != null && !itemTrack.isEmpty()) {
            response.setTrack(itemTrack);
            return Single.just(response);
        }

        return Single.just(new OrderForStateResponse());
    }



    /**
     * Track step of onRefreshRequested: forceReload is true, so the state is reloaded whenever
     * both the response and the item are present.
     */
    private Single<OrderForStateResponse> fetchOrderResponse(OrderForStateResponse response,
                                                          OrdersHistoryItem item) throws Exception {
        return resolveTrackedOrder(response,
                item,
                true);
    }

    /**
     * Reloads recent saved addresses in the background. consumeResult ignores the list, so only
     * the provider call's side effects matter, and errors go to the shared handler.
     */
    private void refreshAddresses() {
        Disposable d = SavedAddressesProvider.getInstance()
                .getRecentAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(OrdersHistoryActivity::consumeResult, ErrorHandlers.getInstance()::handle);
        disposables.add(d);
    }

    /**
     * Example with "\n" as separator: the comment "Late" and the selected choices "Dirty car" and
     * "Rude\ndriver" give "Late\n\nDirty car\nRude driver". A blank comment leaves only the choice
     * lines, and no choices leave the comment followed by its blank line.
     */
    private String buildFeedbackMessage(String feedback) {
        String newLine = System.getProperty("line.separator");
        String result = "";
        if (feedback != null && !feedback.isEmpty()) {
            result += feedback;
            if (newLine != null && !newLine.isEmpty()) {
                result += newLine;
                result += newLine;
            }
        }

        List<OrderChoice> selectedOptions = OrderManager.getInstance()
                .getFeedbackChoices(true);
        List<String> requirements = new ArrayList<>();
        if (selectedOptions != null && !selectedOptions.isEmpty()) {
            for (OrderChoice option : selectedOptions) {
                if (option != null && option.isSelected()) {
                    requirements.add(getString(option.getTitle()).replaceAll("\\n",
                            " "));
                }
            }
        }
        if (!requirements.isEmpty()) {
            result +=
                    TextUtils.join(newLine != null ? newLine : "\n",
                            requirements);
        }
        return result;
    }

    /**
     * True as soon as any feedback requirement is selected; a null or empty list gives false.
     */
    private boolean hasSelectedFeedback() {
        List<Requirement> feedbackItems = OrderManager.getInstance()
                .getFeedbackRequirements(true);
        if (feedbackItems != null && !feedbackItems.isEmpty()) {
            for (Requirement requirement : feedbackItems) {
                if (requirement != null && requirement.isSelectedFeedback()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 when no feedback fragment or order is set. This id is sent with the text and with
     * every photo.
     */
    private long getFeedbackOrderId() {
        if (feedbackFragment != null && feedbackFragment.getOrderItem() != null) {
            return feedbackFragment.getOrderItem()
                    .getOrderId();
        }
        return 0L;
    }

    /**
     * Feedback is worth sending when there is a rating above 0, a non-empty comment, a list-type
     * change that must be sent, or a selected requirement. Without a feedback fragment there is
     * nothing to send.
     */
    private boolean hasFeedbackData() {
        if (feedbackFragment == null) {
            return false;
        }
        String comment = commentFragment != null ? commentFragment.getComment() : "";
        return feedbackFragment.getRating() > 0 ||
                (comment != null && !comment.isEmpty()) ||
                isFeedbackRequired() ||
                hasSelectedFeedback();
    }

    /**
     * True when any stored non-null path is missing from the sent list; collectNewPhotos uses the
     * same test but also skips empty paths.
     */
    private boolean hasNewPhotos() {
        List<String> photos = FeedbackPhotoStore.getInstance()
                .getPhotoPaths();
        if (photos != null && !photos.isEmpty()) {
            for (String path : photos) {
                if (path != null && !feedbackPhotoPaths.contains(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<String> collectNewPhotos() {
        List<String> all = FeedbackPhotoStore.getInstance()
                .getPhotoPaths();
        List<String> result = new ArrayList<>();
        if (all != null && !all.isEmpty()) {
            for (String path : all) {
                if (path != null && !path.isEmpty() && !feedbackPhotoPaths.contains(path)) {
                    result.add(path);
                }
            }
        }
        return result;
    }

    /**
     * Matches by order id rather than by identity, so a refreshed copy of an order still finds its
     * row.
     */
    private int indexOfOrder(OrdersHistoryItem item) {
        if (item == null) {
            return -1;
        }
        List<OrdersHistoryItem> items = OrdersHistoryManager.getInstance()
                .getItems();
        if (items != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (items.get(i)
                        .getOrderId() == item.getOrderId()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Ids of zero or less return null without searching.
     */
    private OrdersHistoryItem findOrderById(long orderId) {
        if (orderId <= 0L) {
            return null;
        }
        List<OrdersHistoryItem> items = OrdersHistoryManager.getInstance()
                .getItems();
        if (items != null && !items.isEmpty()) {
            for (OrdersHistoryItem item : items) {
                if (item != null && item.getOrderId() == orderId) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Applies only when favourites are enabled. It is true when the crew moves between favourite
     * and usual in either direction, or is marked black. A missing crew counts as usual, so
     * choosing favourite then counts as a change.
     */
    private boolean isFeedbackRequired() {
        if (feedbackFragment == null) {
            return false;
        }
        boolean result = false;
        if (AppSettings.getInstance()
                .isFavouritesEnabled()) {
            String prevListType = feedbackFragment.getCrew() != null ? feedbackFragment.getCrew()
                    .getListType() : "usual";
            if (prevListType.equals("favourite") && feedbackFragment.getListType()
                    .equals("usual") ||
                    prevListType.equals("usual") && feedbackFragment.getListType()
                            .equals("favourite") ||
                    feedbackFragment.getListType()
                            .equals("black")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Each of these analytics events is sent with an empty Bundle.
     */
    private void logOrdersHistoryReverse() {
        Bundle params = new Bundle();
        Analytics.getInstance()
                .logEvent("on_orders_history_reverse",
                        params);
    }

    private void logOrdersHistoryRemove() {
        Bundle params = new Bundle();
        Analytics.getInstance()
                .logEvent("on_orders_history_remove",
                        params);
    }

    private void logOrderDetail() {
        Bundle params = new Bundle();
        Analytics.getInstance()
                .logEvent("on_orders_history_detail",
                        params);
    }

    private void logArrivalAdded() {
        Bundle params = new Bundle();
        Analytics.getInstance()
                .logEvent("on_orders_history_arrival",
                        params);
    }

    private void logDepartureAdded() {
        Bundle params = new Bundle();
        Analytics.getInstance()
                .logEvent("on_orders_history_departure",
                        params);
    }

    /**
     * Logs only when the current order has choices.
     */
    private void logFeedbackChange() {
        Order currentOrder = OrderManager.getInstance()
                .getCurrentOrder();
        if (currentOrder != null) {
            List<OrderChoice> choices = currentOrder.getChoices();
            if (choices != null && !choices.isEmpty()) {
                Bundle params = new Bundle();
                Analytics.getInstance()
                        .logEvent("on_feedback_change",
                                params);
            }
        }
    }

    /**
     * Logs only when the comment fragment holds non-empty text.
     */
    private void logFeedbackComment() {
        if (commentFragment != null && commentFragment.getComment() != null && !commentFragment.getComment()
                .isEmpty()) {
            Bundle params = new Bundle();
            Analytics.getInstance()
                    .logEvent("on_feedback_comment",
                            params);
        }
    }

    private void logAddToBlackList() {
        Bundle params = new Bundle();
        Analytics.getInstance()
                .logEvent("on_add_driver_to_black_list",
                        params);
    }

    private void logAddToFavorite() {
        Bundle params = new Bundle();
        Analytics.getInstance()
                .logEvent("on_add_driver_to_favorite",
                        params);
    }

    /**
     * Logs only when a rating above 0 is set.
     */
    private void logRatingChange() {
        if (feedbackFragment != null && feedbackFragment.getRating() > 0) {
            Bundle params = new Bundle();
            Analytics.getInstance()
                    .logEvent("on_rating_change",
                            params);
        }
    }

    /**
     * With crew titles on, returns "crewTitle time", or null when either part is missing. With
     * them off, returns just the formatted creation time.
     */
    private String formatOrderTitle(OrdersHistoryItem item) {
        if (item != null) {
            OrdersHistoryManager manager = OrdersHistoryManager.getInstance();
            String formatted = manager.formatTime(manager.parseTime(item.getCreateTime()));
            if (OrdersHistoryManager.getInstance()
                    .isCrewTitleShown()) {
                String crewTitle = manager.getCrewTitle(item);
                if (formatted != null && crewTitle != null) {
                    return String.format("%1$s %2$s",
                            crewTitle,
                            formatted);
                }
            } else {
                return formatted;
            }
        }
        return null;
    }

    /**
     * The label's line breaks become spaces and it is lowercased before it goes into the
     * unrecognized-address message; for example "Departure\naddress" becomes "departure address".
     */
    private String formatUnrecognizedAddress(int titleRes) {
        String title = getResources().getString(titleRes)
                .replaceAll("\\n",
                        " ")
                .toLowerCase();
        return String.format(getResources().getString(ru.zenrenix.taxophone.R.string.unrecognized_address),
                title);
    }

    /**
     * The lambda passes the given list to addPhotosToViewer when the viewer invokes the callback.
     */
    private OnFinishCallback createPhotoViewerCallback(final List<String> photos) {
        return () -> addPhotosToViewer(photos);
    }

    /**
     * Replaces the feedback fragment's photos with the given list.
     */
    private void addPhotosToViewer(List<String> photos) {
        feedbackFragment.setPhotos(photos);
    }

    /**
     * Success consumer for refreshAddresses; it discards the list.
     */
    private static void consumeResult(List<SavedAddress> result) throws Exception {
    }
}
