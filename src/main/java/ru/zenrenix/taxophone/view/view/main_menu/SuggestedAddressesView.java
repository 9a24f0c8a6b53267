/*
 * Lets the user choose a departure, arrival or stop address from recent results, saved favorites
 * or the map, with a search editor for typed input. init inflates the layout, binds the child
 * views and tabs, and subscribes to the editor's title, entrance-change and entrance-submit
 * streams. Typed titles are debounced and searched through AddressSearchManager, and the results
 * are shown in the adapter. A click, a submit or a tryShowSuggestions call then writes the chosen
 * address into OrderManager's order form, or into updatedOrder in ORDER_EDIT mode, and reports it
 * to the SelectionListener. The methods share the addresses list, the display, selection and work
 * modes, and several flags, so callers set those modes and the listener before calling refresh.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import address.Address;
import addresses.SearchRequest;
import address.AddressInfo;
import addresses.AddressDisplayType;
import panel.OrderPanelCallback;
import search.AddressFilter;
import search.SearchConfig;
import search.AddressSourceType;
import search.SearchTextUtils;
import analytics.Analytics;
import errors.ErrorHandlers;
import orders.OrderManager;
import addresses.SavedAddress;
import search.AddressSearchManager;
import features.FeatureFlags;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.ViewFadeAnimator;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.adapters.SuggestedAddressAdapter;
import ru.zenrenix.taxophone.view.view.ColoredTabLayout;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Also acts as its own tab listener; tab selections are dispatched by tag in handleTabTag, and
 * setSelectedTab detaches it while switching programmatically.
 */
public class SuggestedAddressesView extends BaseView implements TabLayout.OnTabSelectedListener {

    /**
     * USUAL writes choices into OrderManager's shared order form; ORDER_EDIT writes them into
     * updatedOrder instead and skips the write when that is null.
     */
    public enum WorkMode {
        USUAL,
        ORDER_EDIT
    }

    /**
     * RECENT shows the editor with search or recent results, FAVORITES hides the editor and lists
     * saved favorites, and NEW_FAVORITE hides the tabs and saves a clicked non-street address as a
     * favorite.
     */
    public enum DisplayType {
        RECENT,
        FAVORITES,
        NEW_FAVORITE
    }

    /**
     * When set, onClearRequested replaces the recent-address reload that runs after the input is
     * cleared, and onFavoriteAdded follows a save made by a click in NEW_FAVORITE mode.
     */
    public interface FavoriteAddressEditListener {
        void onClearRequested();

        void onFavoriteAdded(AddressInfo favorite);
    }


    /**
     * onTextChanged receives trimmed input for non-departure fields while no search runs;
     * onSelectionChanged gets reset true from the map tab and false after a commit; onReset
     * follows item clicks.
     */
    public interface SelectionListener {
        void onTextChanged(OrderPanelCallback type, @NonNull String query);

        void onSelectionChanged(OrderPanelCallback type, boolean reset);

        void onReset();
    }

    /**
     * Holds every Rx subscription this view makes; resubscribe clears it.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    private ActiveOrder updatedOrder;
    /**
     * addresses is indexed by adapter click positions, so it must keep the adapter's order; the
     * adapter gets separate Address copies. cachedAddresses keeps the last search result for
     * restoreCachedList.
     */
    private ArrayList<Address> addresses, cachedAddresses;
    private RecyclerView recyclerView;
    private SuggestedAddressAdapter adapter;
    private DisplayType displayType;
    private OrderPanelCallback selectionType;
    private ColoredTabLayout tabLayout;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Kept separately so each refresh replaces the previous submit subscription instead of
     * stacking another one.
     */
    private Disposable submitSubscription;

    /**
     * editable gates saveTypedEntrance. streetPicked and pickedStreet are set when a street from a
     * supported provider is clicked, and they switch the next search to houses on that street.
     */
    private boolean editable, streetPicked;
    private Address pickedStreet;
    /**
     * Street request built by the previous street-mode search; searchAddresses drops it once the
     * query no longer contains its id.
     */
    private SearchRequest searchParams;

    private WorkMode workMode = WorkMode.USUAL;

    private EditAddressView addressView;
    private TextView noAddressesText;
    /**
     * Set by item clicks so tryShowSuggestions does not overwrite the picked address with typed
     * text; every exit of tryShowSuggestions resets it to false.
     */
    private boolean suppressUpdate;
    private FooterButtonView addFavoriteButton;

    /**
     * emptyInputFlag makes showAdapterList attach the list loaded after clearing the input.
     * itemClicked stops a NEW_FAVORITE refresh from loading recents over a click's result.
     */
    private boolean emptyInputFlag, itemClicked;

    /**
     * False while a debounced search is in flight; tryShowSuggestions refuses to commit until
     * results or an error arrive.
     */
    private boolean suggestionsReady = true;

    /**
     * Wall-clock millis of the last submit that passed isDebounceElapsed.
     */
    private long lastClickTime;


    /**
     * Empties both lists in place, so any other holder of the same list instances also sees them
     * emptied.
     */
    private void clearLists() {
        if (cachedAddresses != null && !cachedAddresses.isEmpty()) cachedAddresses.clear();
        if (addresses != null && !addresses.isEmpty()) addresses.clear();
    }


    private FavoriteAddressEditListener favoriteEditListener;
    private SelectionListener listener;

    public SuggestedAddressesView(Context context) {
        super(context);
        init();
    }

    /**
     * Rebuilds the shown list from the last search result. addresses gets a fresh copy of the
     * cache for click lookups, and the adapter gets a second list built with the Address copy
     * constructor. The RecyclerView is hidden while the adapter data is replaced. Does nothing
     * when there is no cache.
     */
    private void restoreCachedList() {
        if (cachedAddresses != null && !cachedAddresses.isEmpty()) {
            addresses = new ArrayList<>(cachedAddresses);

            ArrayList<Address> items = new ArrayList<>();

            for (Address address : cachedAddresses)
                items.add(new Address(address));

            updateEditorForSelection();


            recyclerView.setVisibility(GONE);

            if (adapter != null) {
                adapter.setAddresses(items);
                adapter.notifyDataSetChanged();
            }

            recyclerView.setVisibility(VISIBLE);

            // restoreCachedList reuses the current adapter, but the click listener is set again as
            // on every list update.
            bindItemClick();
        }
    }

    /**
     * The adapter is replaced by showAdapterList and initEmptyAdapter, so this must run after
     * every new adapter or clicks go unhandled.
     */
    private void bindItemClick() {

        adapter.setOnItemClickListener(this::onItemClicked);
    }


    /**
     * Commits the raw editor title as the chosen address. Departure needs address entry enabled.
     * Arrival needs address entry in search mode or arrival entry outside it, and in both cases
     * builds a search-sourced AddressInfo from the trimmed title.
     */
    private void submitTypedAddress() {
        if (selectionType == OrderPanelCallback.DEPARTURE) {
            if (!TextUtils.isEmpty(addressView.getAddressTitle()) && FeatureFlags.isAddressEntryEnabled()) {
                setDepartureFromAddress(new Address(addressView.getAddressTitle().trim()));
            }
        } else if (selectionType == OrderPanelCallback.ARRIVAL) {
            if (OrderManager.getInstance().isSearchModeEnabled() && FeatureFlags.isAddressEntryEnabled() && !TextUtils.isEmpty(addressView.getAddressTitle())) {
                AddressInfo addressInfo = new AddressInfo();
                addressInfo.setSource("search");
                addressInfo.setTitle(addressView.getAddressTitle().trim());
                setArrivalFromInfo(addressInfo);
            } else if (!OrderManager.getInstance().isSearchModeEnabled() && FeatureFlags.isArrivalEntryEnabled() && !TextUtils.isEmpty(addressView.getAddressTitle())) {
                AddressInfo addressInfo = new AddressInfo();
                addressInfo.setSource("search");
                addressInfo.setTitle(addressView.getAddressTitle().trim());
                setArrivalFromInfo(addressInfo);
            }
        }
    }

    /**
     * Removing the old disposable from the composite also disposes it. The chain lets through at
     * most one submit per second, drops addresses that fail the direction check, normalises empty
     * titles and then applies the choice.
     */
    private void subscribeAddressSubmit() {
        if (submitSubscription != null) subscriptions.remove(submitSubscription);

        Disposable disposable = addressView.getAddressSubmitObservable()
                .filter(this::isDebounceElapsed)
                .filter(this::isAddressAllowed)
                .map(SuggestedAddressesView::replaceEmptyTitle)
                .subscribe(this::handleAddressSelected, SuggestedAddressesView::handleSubmitError);

        submitSubscription = disposable;
        subscriptions.add(disposable);
    }

    /**
     * Runs for every keystroke, before the debounce. Empty input turns on empty mode, clears
     * results, and loads recents (or asks the favorite listener to clear). It also hides the
     * progress bar and flag icon. The listener hears about the text only for non-departure fields
     * and only while no search is running.
     */
    private void onAddressTextChanged(String text) {

        AddressSearchManager manager = AddressSearchManager.getInstance();

        if (TextUtils.isEmpty(text)) {
            manager.setEmptyMode(true);
            manager.clearResults();

            emptyInputFlag = true;

            if (this.favoriteEditListener != null) this.favoriteEditListener.onClearRequested();
            else this.loadRecent();

            addressView.setProgressBarAndFlagIconVisibility(false);
        } else {
            manager.setEmptyMode(false);

            emptyInputFlag = false;
        }

        if (this.listener != null && selectionType != OrderPanelCallback.DEPARTURE && !manager.isSearching())
            this.listener.onTextChanged(selectionType, text);
    }

    /**
     * Example: typing "Len" and then "Lena" within 500 ms searches only "Lena", and a repeat of
     * the same trimmed text is dropped. switchMapSingle discards a slower earlier search once a
     * newer query arrives. If an error reaches onErrorReturn, the chain emits an empty list and
     * completes, so later typing is not searched until this method runs again, as resetSearch
     * does.
     */
    private void subscribeTitleChanges() {
        Disposable disposable = addressView.getAddressTitleObservable()
                .hide()
                .map(String::trim)
                .doOnNext(this::onAddressTextChanged)
                .debounce(500, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .filter(SuggestedAddressesView::isLongEnough)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onTitleChanging)
                .doOnNext(this::onSearchStarted)
                .switchMapSingle(this::searchAddresses)
                .onErrorReturn(SuggestedAddressesView::emptyResultOnError)
                .doOnNext(this::filterStreetCandidates)
                .doOnNext(this::hideProgress)
                .subscribe(this::onSuggestionsLoaded, this::onSuggestionsError);

        subscriptions.add(disposable);
    }

    /**
     * The warning names the entrance field, plus the entrance comment field when OrderManager also
     * requires that comment.
     */
    private void showEntranceRequiredWarning() {
        String entrance = getContext().getString(R.string.address_editable_entrance);
        String message = OrderManager.getInstance().isEntranceCommentRequired()
                ? entrance + ", " + getContext().getString(R.string.address_editable_entrance_comment)
                : entrance;
        showToast(getContext().getString(R.string.entrance_required_warning, message));
    }

    /**
     * distinctUntilChanged saves each differing entrance value once; saves happen on the main
     * thread.
     */
    private void subscribeEntranceChanges() {
        Disposable disposable = addressView.getEntranceChangeObservable()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::saveTypedEntrance, SuggestedAddressesView::handleEntranceError);

        subscriptions.add(disposable);
    }


    /**
     * Attaches a fresh adapter with an empty list; used by a RECENT refresh when the editor has
     * text but nothing is cached, and the caller binds the click listener afterwards.
     */
    private void initEmptyAdapter() {
        adapter = new SuggestedAddressAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.setAddresses(new ArrayList<>());
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(VISIBLE);
    }


    /**
     * On entrance submit, onAddressSubmitted may first set the departure from the typed title,
     * then onEntranceSubmitted decides whether to commit.
     */
    private void subscribeEntranceSubmit() {
        Disposable disposable = addressView.getEntranceSubmitObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onAddressSubmitted)
                .subscribe(this::onEntranceSubmitted, ErrorHandlers.getInstance()::handle);

        subscriptions.add(disposable);
    }


    /**
     * Tab order is recent, favorite, map. handleTabTag matches the tags and setSelectedTab and
     * highlightTab use the indices 0 to 2, so the three arrays must stay aligned.
     */
    private void setupTabs() {
        String[] tabTitles = new String[]{
                getContext().getResources().getString(R.string.addresses_tabs_title_search),
                getContext().getResources().getString(R.string.select_crew_view_tab_favorite),
                getContext().getResources().getString(R.string.select_address_from_map_label)
        };

        String[] tabTags = new String[]{"recent", "favorite", "map"};
        Drawable[] tabIcons = new Drawable[]{
                ContextCompat.getDrawable(getContext(), R.drawable.ic_history),
                ContextCompat.getDrawable(getContext(), R.drawable.icon_favorites),
                ContextCompat.getDrawable(getContext(), R.drawable.ic_nearest)
        };

        tabLayout.setTabs(tabTitles, tabTags, tabIcons);
        tabLayout.addOnTabSelectedListener(this);
    }


    private void showDepartureUnrecognized() {
        // Newlines are stripped from the label so it fits inline in the formatted message.
        String value = getContext().getString(R.string.departure_address).replace("\n", "").trim();

        showToast(String.format(getContext().getString(R.string.unrecognized_address), value));
    }


    /**
     * Keeps only saved addresses that pass the full filter for the current direction; arrival in
     * search mode counts as departure here, as isDepartureMode decides.
     */
    private List<SavedAddress> filterByAvailability(List<SavedAddress> addresses) {
        boolean am_departure = isDepartureMode();

        ArrayList<SavedAddress> result = new ArrayList<>();

        for (SavedAddress address : addresses) {
            if (AddressFilter.isFullyAllowed(new Address(address), am_departure, false))
                result.add(address);
        }

        return result;
    }

    private void showArrivalUnrecognized() {
        String value = getContext().getString(R.string.arrival_address).replace("\n", "").trim();

        showToast(String.format(getContext().getString(R.string.unrecognized_address), value));
    }

    /**
     * Used as a filter in loadSavedAddresses, so the recent fallback runs only when no usable
     * favorite remains.
     */
    private boolean isEmptyList(List<SavedAddress> addresses) {
        return addresses == null || addresses.isEmpty();
    }

    /**
     * An empty address is dropped unless typed addresses are allowed. The departure is written
     * only when it differs from the current departure node, so an unchanged value is not set
     * again.
     */
    private void setDepartureFromAddress(Address address) {
        AddressInfo addressInfo = new AddressInfo(address, "search");

        if (!FeatureFlags.isTypedAddressAllowed() && addressInfo.isEmpty()) return;

        AddressInfo preferNode = OrderManager.getInstance().getPreviousOrderNode();
        boolean same = preferNode != null && preferNode.equals(addressInfo);
        if (!same) OrderManager.getInstance().setCurrentAddress(addressInfo);
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * In search mode an empty address is dropped unless typed addresses are allowed. Otherwise it
     * is stored at the selected stop index of the order form or, in ORDER_EDIT, of updatedOrder.
     */
    private void setArrivalFromInfo(AddressInfo addressInfo) {
        if (OrderManager.getInstance().isSearchModeEnabled() && !FeatureFlags.isTypedAddressAllowed() && addressInfo.isEmpty()) {
            return;
        }

        if (workMode == WorkMode.USUAL) {
            int index = OrderManager.getInstance().getSelectedIndex();

            OrderManager.getInstance().getOrderForm().setStopAt(addressInfo, index);
        } else if (workMode == WorkMode.ORDER_EDIT) {
            if (updatedOrder != null) {
                int index = updatedOrder.getSelectedIndex();
                updatedOrder.setStopAt(addressInfo, index);
            }
        }
    }


    /**
     * Order matters: bindViews must run before setupTabs and the subscriptions, which dereference
     * tabLayout and addressView. addresses starts empty so early clicks and size checks have a
     * list.
     */
    private void init() {
        addresses = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_suggested_addresses_view, this, true);

        bindViews(view);
        setupTabs();

        subscribeTitleChanges();
        subscribeEntranceChanges();
        subscribeEntranceSubmit();
        setupAddFavoriteButton();
    }

    /**
     * Builds two parallel lists of copies from the saved addresses, one kept for click lookups and
     * one handed to the adapter. Null or empty input yields empty lists. The editor is refreshed
     * for the current field before the list is shown.
     */
    private void updateAddresses(List<SavedAddress> suggestions) {
        ArrayList<Address> viewings = new ArrayList<>();
        ArrayList<Address> result = new ArrayList<>();

        if (suggestions != null && !suggestions.isEmpty()) {
            for (SavedAddress suggestion : suggestions) {
                viewings.add(new Address(suggestion));
                result.add(new Address(suggestion));
            }
        }

        addresses = result;

        updateEditorForSelection();
        showAdapterList(viewings);
        bindItemClick();
    }

    /**
     * A new adapter is always created, but it is attached only when there are no pending
     * suggestions, the input was just cleared, or favorites are shown. Otherwise the RecyclerView
     * keeps its previous adapter.
     */
    private void showAdapterList(ArrayList<Address> addressViews) {
        adapter = new SuggestedAddressAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        recyclerView.setVisibility(GONE);

        if (isSuggestionsEmpty() || emptyInputFlag || displayType == DisplayType.FAVORITES) {
            adapter.setAddresses(addressViews);
            adapter.notifyDataSetChanged();
            recyclerView.setAdapter(adapter);
        }

        recyclerView.setVisibility(VISIBLE);

        // Only one scroll listener stays registered; dragging the list hides the keyboard.
        if (scrollListener != null) recyclerView.removeOnScrollListener(scrollListener);

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    hideKeyboard(addressView);

                super.onScrollStateChanged(recyclerView, newState);
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        // The cleared-input flag applies to a single list update only.
        emptyInputFlag = false;
    }

    /**
     * Loads favorites, filters them and shows them through onFavoritesLoaded, which also picks the
     * tab. The empty-list filter turns the Single into a Maybe, so recent addresses are fetched,
     * filtered and shown only when no favorite remains. The terminal consumer does nothing because
     * the work happens in the doOnSuccess steps.
     */
    private void loadSavedAddresses() {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();

        Disposable disposable = provider.getFavoriteAddresses()
                .map(this::filterByAvailability)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::onFavoritesLoaded)
                .subscribeOn(Schedulers.io())
                .filter(this::isEmptyList)
                .flatMap(favorites -> ignoreResult(provider, favorites))
                .map(this::filterByAvailability)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::updateAddresses)
                .subscribe(SuggestedAddressesView::ignoreSuccess, ErrorHandlers.getInstance()::handle);

        subscriptions.add(disposable);
    }

    /**
     * No favorites selects the recent tab (0) and RECENT; otherwise it selects the favorites tab
     * (1) and FAVORITES.
     */
    private void selectTabForList(List<SavedAddress> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            displayType = DisplayType.RECENT;

            setSelectedTab(0);
        } else {
            displayType = DisplayType.FAVORITES;

            setSelectedTab(1);
        }
    }

    /**
     * Fills the editor with the field's current stored value and display style. Does nothing while
     * selectionType is null. Editor visibility follows the tab: hidden for FAVORITES, shown for
     * RECENT, and left unchanged for NEW_FAVORITE.
     */
    private void updateEditorForSelection() {
        if (this.selectionType != null) {
            OrderManager manager = OrderManager.getInstance();

            switch (this.selectionType) {
                case DEPARTURE:
                    // The departure is styled as a favorite while the favorites tab is shown.
                    AddressDisplayType type = this.displayType == DisplayType.FAVORITES ? AddressDisplayType.FAVORITE : AddressDisplayType.DEPARTURE;

                    if (workMode == WorkMode.USUAL) {
                        addressView.setPlace(manager.getPreviousOrderNode(), type);
                    } else if (workMode == WorkMode.ORDER_EDIT) {
                        if (updatedOrder != null) {
                            addressView.setPlace(updatedOrder.getDeparture(), type);
                        }
                    }

                    addressView.setEntranceFocusNeeded(true);
                    addressView.setEntranceExpanded(false);

                    break;
                case ARRIVAL:

                    if (workMode == WorkMode.USUAL) {
                        int index = manager.getSelectedIndex();
                        addressView.setPlace(
                                manager.getOrderForm().getStopAt(index),
                                !hasNextStop() ? AddressDisplayType.ARRIVAL : AddressDisplayType.STOP
                        );
                    } else if (workMode == WorkMode.ORDER_EDIT) {
                        if (updatedOrder != null) {
                            int index = updatedOrder.getSelectedIndex();
                            addressView.setPlace(
                                    updatedOrder.getStopAt(index),
                                    !hasNextStop() ? AddressDisplayType.ARRIVAL : AddressDisplayType.STOP
                            );
                        }
                    }

                    addressView.setEntranceFocusNeeded(true);
                    addressView.setEntranceExpanded(false);

                    break;
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                    addressView.setPlace(manager.getPreviousOrderNode(), AddressDisplayType.DEPARTURE);
                    addressView.setEntranceExpanded(true);

                    break;
            }

            if (this.displayType == DisplayType.FAVORITES) {
                this.addressView.setVisibility(View.GONE);
            } else if (this.displayType == DisplayType.RECENT) {
                this.addressView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * The fetch and the filter run on the io scheduler because subscribeOn applies upstream; the
     * list is applied on the main thread.
     */
    private void loadFavorites() {
        Disposable disposable = SavedAddressesProvider.getInstance()
                .getFavoriteAddresses()
                .map(this::filterByAvailability)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateAddresses, ErrorHandlers.getInstance()::handle);

        subscriptions.add(disposable);
    }

    private void setupAddFavoriteButton() {
        // The button is shown only on the favorites tab in USUAL mode (see handleTabTag and
        // refresh).
        addFavoriteButton.setText(R.string.favorite_addr_activity_new_addr_add);
        addFavoriteButton.setClickListener(this::onAddFavoriteClicked);
    }

    /**
     * Same pipeline as loadFavorites, but for recent addresses; also used after the input is
     * cleared.
     */
    private void loadRecent() {
        Disposable disposable = SavedAddressesProvider.getInstance()
                .getRecentAddresses()
                .map(this::filterByAvailability)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateAddresses, ErrorHandlers.getInstance()::handle);

        subscriptions.add(disposable);
    }


    private void bindViews(View view) {
        tabLayout = view.findViewById(R.id.address_tabs);
        addressView = view.findViewById(R.id.edit_address_view);
        recyclerView = view.findViewById(R.id.suggested_addresses_recycler_view);
        noAddressesText = view.findViewById(R.id.text_view_no_addresses);
        addFavoriteButton = view.findViewById(R.id.add_favor_addr_button);

        // Hidden until the favorites tab is shown in USUAL mode.
        addFavoriteButton.setVisibility(GONE);
    }

    /**
     * True for DEPARTURE, and for ARRIVAL when search mode is on; false for null selection and for
     * DEPARTURE_ENTRANCE_IN_FOCUS.
     */
    private boolean isDepartureMode() {
        if (selectionType != null) {
            switch (selectionType) {
                case ARRIVAL:
                    if (OrderManager.getInstance().isSearchModeEnabled()) return true;

                    break;
                case DEPARTURE:
                    return true;
            }
        }

        return false;
    }

    /**
     * Example: with 3 stops, selected index 2 gives false (ARRIVAL style) and index 1 gives true
     * (STOP style). ORDER_EDIT with no updatedOrder gives false.
     */
    private boolean hasNextStop() {
        OrderManager manager = OrderManager.getInstance();

        if (workMode == WorkMode.USUAL) {
            return manager.getSelectedIndex() != manager.getOrderForm().getStopCount() - 1;
        } else if (workMode == WorkMode.ORDER_EDIT) {
            if (updatedOrder != null) {
                return updatedOrder.getSelectedIndex() != updatedOrder.getStopCount() - 1;
            }
        }

        return false;
    }

    /**
     * Handles a tap on a listed address. A street only fills the editor so the user can add a
     * house number. Any other address is written to the target field, the entrance is requested
     * when it is still missing, and the click is logged and committed.
     */
    private void onItemClicked(int position) {

        AddressSearchManager.getInstance().setLoading(false);
        if (listener != null && workMode != WorkMode.ORDER_EDIT) {
            listener.onReset();
        }

        // Set before the bounds check, so even an out-of-range tap stops the next commit from
        // resubmitting typed text.
        suppressUpdate = true;

        // The position comes from the adapter's list, which can hold more entries than addresses;
        // such taps are ignored.
        if (position >= addresses.size()) return;

        itemClicked = true;
        Address address = addresses.get(position);

        if (address.getKind() != null && address.getKind().equals(Address.Kind.STREET)) {
            // Only these three providers enable street mode; a street from any other provider
            // clears it, and the next search stays a plain text search.
            if (address.getProviderType().equals(AddressSourceType.ProviderType.TAXI_MASTER) ||
                    address.getProviderType().equals(AddressSourceType.ProviderType.LOCAL) ||
                    address.getProviderType().equals(AddressSourceType.ProviderType.GOOGLE)) {
                pickedStreet = address;
                streetPicked = true;
            } else {
                pickedStreet = null;
                streetPicked = false;
            }

            AddressDisplayType addressDisplayType = AddressDisplayType.DEPARTURE;
            // ARRIVAL uses arrival styling; departure fields use favorite styling only in
            // NEW_FAVORITE mode and departure styling otherwise.
            switch (selectionType) {
                case DEPARTURE:
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                    if (displayType == DisplayType.NEW_FAVORITE) {
                        addressDisplayType = AddressDisplayType.FAVORITE;
                    }
                    break;
                case ARRIVAL:
                    addressDisplayType = AddressDisplayType.ARRIVAL;
                    break;
            }

            address.setSelected(true);
            addressView.setAddress(address, addressDisplayType);
            addressView.refresh();
        } else {
            // Departure picks keep the entrance already entered on the current departure node.
            AddressInfo addressInfo = new AddressInfo(address, "search");

            if (OrderManager.getInstance().getPreviousOrderNode() != null && selectionType == OrderPanelCallback.DEPARTURE)
                addressInfo.setEntrance(OrderManager.getInstance().getPreviousOrderNode().getEntrance());

            switch (selectionType) {
                case DEPARTURE:
                    AddressDisplayType addressDisplayType = AddressDisplayType.DEPARTURE;

                    if (displayType == DisplayType.NEW_FAVORITE) {
                        // In NEW_FAVORITE the address is saved as a favorite instead of entering
                        // the order, and the list is emptied.
                        SavedAddressesProvider.getInstance().saveAddress(addressInfo);

                        if (favoriteEditListener != null)
                            favoriteEditListener.onFavoriteAdded(addressInfo);

                        addressDisplayType = AddressDisplayType.FAVORITE;

                        adapter.setAddresses(new ArrayList<>());
                        adapter.notifyDataSetChanged();
                    } else if (workMode == WorkMode.ORDER_EDIT) {
                        if (updatedOrder != null) {
                            updatedOrder.setDeparture(addressInfo);

                            if (listener != null && workMode == WorkMode.ORDER_EDIT) {
                                listener.onReset();
                            }
                        }
                    } else {
                        OrderManager.getInstance().setCurrentAddress(addressInfo);
                    }

                    addressView.setAddress(address, addressDisplayType);
                    addressView.setEntranceFocusNeeded(false);
                    addressView.setEntranceExpanded(false);
                    addressView.refresh();

                    // When an entrance is required but missing, the entrance field is expanded and
                    // the method returns before analytics and commit; the commit then waits for
                    // the entrance submit stream.
                    if (OrderManager.getInstance().isEntranceRequired()
                            && OrderManager.getInstance().isEntranceEmpty()
                            && !addressView.isEntranceFocused()) {
                        addressView.setEntranceExpanded(true);
                        addressView.refresh();
                        return;
                    }

                    break;
                case ARRIVAL:
                    setArrivalFromInfo(addressInfo);

                    addressView.setAddress(address, AddressDisplayType.ARRIVAL);
                    addressView.setEntranceFocusNeeded(false);
                    addressView.setEntranceExpanded(false);
                    addressView.refresh();

                    if (listener != null && workMode == WorkMode.ORDER_EDIT) listener.onReset();

                    break;
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                    OrderManager.getInstance().setCurrentAddress(addressInfo);
                    addressView.setAddress(address, AddressDisplayType.DEPARTURE);
                    addressView.setEntranceFocusNeeded(false);
                    addressView.setEntranceExpanded(false);
                    addressView.refresh();

                    break;
            }

            // A non-empty comment marks a saved favorite, and that selects the favorite analytics
            // event instead of the suggested one.
            if (addressInfo.isNewFavorite()) {
                Analytics.getInstance().logNewFavorite();
            }

            if (addressInfo.getComment() != null && !addressInfo.getComment().isEmpty()) {
                Analytics.getInstance().logEvent("on_favorite_address_select", new Bundle());
            } else {
                Analytics.getInstance().logEvent("on_suggested_address_select", new Bundle());
            }

            tryShowSuggestions();
        }
    }

    // Lets through at most one submit per second
    private boolean isDebounceElapsed(Address address) throws Exception {
        // Example: submits at 0, 600 and 1200 ms pass, fail and pass; a rejected submit does not
        // move lastClickTime.
        long time = new Date().getTime();

        if (time - lastClickTime > 1000L) {
            lastClickTime = time;

            return true;
        }

        return false;
    }

    /**
     * Fails when the basic check for the direction fails. An empty title then passes, so the field
     * can be cleared, while a non-empty title must also pass the full check.
     */
    private boolean isAddressAllowed(Address address) throws Exception {
        if (AddressFilter.isAllowed(address, isDepartureMode())) {
            return address.getTitle().isEmpty() || AddressFilter.isFullyAllowed(address, isDepartureMode(), false);
        } else {
            return false;
        }
    }

    /**
     * An empty-title address is replaced by a new Address built from an empty string.
     */
    private static Address replaceEmptyTitle(Address address) throws Exception {
        return address.getTitle().isEmpty() ? new Address("") : address;
    }

    /**
     * Applies a submitted address to the field. A departure with a required but empty entrance
     * expands that field and returns without committing, as an item click does.
     */
    private void handleAddressSelected(Address address) throws Exception {
        switch (selectionType) {
            case DEPARTURE:
                setDepartureFromAddress(address);

                if (OrderManager.getInstance().isEntranceRequired()
                        && OrderManager.getInstance().isEntranceEmpty()
                        && !addressView.isEntranceFocused()) {
                    addressView.setEntranceExpanded(true);
                    return;
                }
                break;
            case ARRIVAL:
                setArrivalFromInfo(new AddressInfo(address, "search"));
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                setDepartureFromAddress(address);
                break;
        }

        tryShowSuggestions();
    }

    /**
     * Forwards submit-stream errors to the shared error handler.
     */
    private static void handleSubmitError(Throwable error) throws Exception {
        ErrorHandlers.getInstance().handle(error);
    }

    // Drops the picked street itself when the rest of the results are its houses
    private void filterStreetCandidates(ArrayList addresses) throws Exception {
        // Skipped while the search manager is loading. The list stays unchanged unless street mode
        // is on and every result has a kind and is either a house or titled like the picked
        // street. Example: picked "Main St" with results [Main St, Main St 1, Main St 2] as
        // street, house, house removes "Main St". The removal mutates the list passed on to
        // onSuggestionsLoaded.
        if (addresses != null && !AddressSearchManager.getInstance().isLoading()) {
            boolean same = true;

            List<Address> candidates = (ArrayList<Address>) addresses;

            for (Address candidate : candidates) {
                if (candidate.getKind() == null ||
                        !streetPicked ||
                        (!candidate.getKind().equals(Address.Kind.HOUSE) && pickedStreet != null &&
                                !candidate.getTitle().equals(pickedStreet.getTitle()))
                ) {
                    same = false;

                    break;
                }
            }

            if (same) {
                Address duplicate = null;

                for (Address candidate : candidates) {
                    if (pickedStreet != null && candidate.getTitle().equals(pickedStreet.getTitle())) {
                        duplicate = candidate;
                    }
                }

                if (duplicate != null) {
                    candidates.remove(duplicate);
                }
            }
        }
    }

    /**
     * Called for every result, including the empty lists produced from errors, so the progress bar
     * does not stay visible.
     */
    private void hideProgress(ArrayList addresses) throws Exception {
        addressView.setProgressVisible(false, true);
    }

    /**
     * Keeps the received list as addresses and a copy as the cache. addresses is replaced in every
     * display type, but the adapter and the empty-state text are updated only for RECENT and
     * NEW_FAVORITE. A null list only marks the search as finished.
     */
    private void onSuggestionsLoaded(ArrayList addresses) throws Exception {
        suggestionsReady = true;

        if (addresses == null) return;

        this.addresses = addresses;

        cachedAddresses = new ArrayList<>(addresses);

        ArrayList<Address> viewings = new ArrayList<>();
        for (Address address : (ArrayList<Address>) addresses)
            viewings.add(new Address(address));

        if (displayType == DisplayType.RECENT || displayType == DisplayType.NEW_FAVORITE) {
            adapter.setAddresses(viewings);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if (viewings.size() == 0) {
                recyclerView.setVisibility(GONE);
                noAddressesText.setVisibility(VISIBLE);
            } else {
                recyclerView.setVisibility(VISIBLE);
                noAddressesText.setVisibility(GONE);
            }
        }
    }

    /**
     * Marks the search finished so commits are not blocked, hides the progress bar and reports the
     * error; the title stream has ended at this point.
     */
    private void onSuggestionsError(Throwable error) throws Exception {
        suggestionsReady = true;

        addressView.setProgressVisible(false, true);

        ErrorHandlers.getInstance().handle(error);
    }

    /**
     * Example: if SearchConfig returned 3, "Le" would be dropped and "Len" searched.
     */
    private static boolean isLongEnough(String query) throws Exception {
        return query.length() >= SearchConfig.getMinQueryLength();
    }

    /**
     * Marks a search as pending. Then compares the query with the field's stored title (the
     * departure node, or the stop at the selected index) and clears the subtitle when they differ,
     * since the subtitle belongs to the stored address. Requires selectionType to be set.
     */
    private void onTitleChanging(String query) throws Exception {
        suggestionsReady = false;

        AddressSearchManager.getInstance().setLoading(false);

        AddressInfo node;

        if (selectionType.equals(OrderPanelCallback.DEPARTURE)) {
            node = OrderManager.getInstance().getPreviousOrderNode();
        } else {
            int index = OrderManager.getInstance().getSelectedIndex();
            node = OrderManager.getInstance().getOrderForm().getStopAt(index);
        }

        boolean canClear = node != null &&
                node.getTitle() != null &&
                !node.getTitle().equals(query);

        if (canClear) {
            addressView.setSubtitle("");
        }
    }

    /**
     * Shows the progress bar until hideProgress or onSuggestionsError hides it.
     */
    private void onSearchStarted(String query) throws Exception {
        addressView.setProgressVisible(true, false);
    }

    /**
     * Each fallback returns a new list, so later mutation such as filterStreetCandidates' removal
     * never touches a shared instance.
     */
    private static ArrayList<Address> emptyResultOnError(Throwable error) throws Exception {
        return new ArrayList();
    }

    private static ArrayList<Address> emptyResultOnFallback(Throwable error) throws Exception {
        return new ArrayList();
    }

    /**
     * In street mode it searches houses on the picked street, with the house parsed from the
     * query; otherwise it searches the normalised text. Street mode ends when the previous street
     * id is no longer in the query, for example after the street part was erased. The street id
     * falls back to one extracted from the street's subtitle and is shown as the editor subtitle.
     */
    private SingleSource<ArrayList<Address>> searchAddresses(String query) throws Exception {
        query = SearchTextUtils.normalize(query);

        if (searchParams != null && !query.contains(searchParams.getId())) {
            streetPicked = false;
            searchParams = null;
        }

        if (pickedStreet != null && streetPicked) {
            String street = pickedStreet.getId();
            if (TextUtils.isEmpty(street)) {
                street = SearchTextUtils.extractId(pickedStreet.getSubtitle());
            }

            searchParams = new SearchRequest();
            searchParams.setId(street);
            searchParams.setTitle(pickedStreet.getTitle());

            String house = SearchTextUtils.extractHouse(query);
            if (house != null && !house.isEmpty()) {
                searchParams.setHouse(house);
            }

            addressView.setSubtitle(street);

            // Each inner search runs on io, delivers on the main thread and turns its own error
            // into an empty list, so one failed request does not end the outer title stream.
            return AddressSearchManager.getInstance()
                    .search(null, searchParams, selectionType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(SuggestedAddressesView::emptyResultOnErrorList);
        } else {
            return AddressSearchManager.getInstance()
                    .search(query, null, selectionType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(SuggestedAddressesView::emptyResultOnFallback);
        }
    }

    /**
     * Fallback for failed street-mode searches; returns a new empty list.
     */
    private static ArrayList<Address> emptyResultOnErrorList(Throwable error) throws Exception {
        return new ArrayList();
    }

    /**
     * Ignored for arrivals or when not editable. The entrance goes onto the new-favorite draft or
     * the current departure node. If that node is missing, a blank search-sourced node is created
     * and, except for new favorites, registered as the current address. In ORDER_EDIT it is also
     * copied into updatedOrder's departure and written back.
     */
    private void saveTypedEntrance(String entrance) throws Exception {
        if (selectionType == OrderPanelCallback.ARRIVAL || !editable) return;

        AddressInfo preferNode;

        if (displayType == DisplayType.NEW_FAVORITE) {
            preferNode = SavedAddressesProvider.getInstance().getNewFavorite();
        } else {
            preferNode = OrderManager.getInstance().getPreviousOrderNode();
        }

        if (preferNode == null) {
            preferNode = new AddressInfo();
            preferNode.setSource("search");

            if (displayType != DisplayType.NEW_FAVORITE) OrderManager.getInstance().setCurrentAddress(preferNode);
        }

        preferNode.setEntrance(entrance);

        if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
            AddressInfo departure = updatedOrder.getDeparture();
            if (departure != null) {
                departure.setEntrance(entrance);
                updatedOrder.setDeparture(departure);
            }
        }
    }

    /**
     * Forwards entrance-stream errors to the shared error handler.
     */
    private static void handleEntranceError(Throwable error) throws Exception {
        ErrorHandlers.getInstance().handle(error);
    }

    /**
     * Runs on entrance submit before onEntranceSubmitted. It sets the departure from the typed
     * title only when no departure exists yet, address entry is enabled and the entrance rule is
     * met.
     */
    private void onAddressSubmitted(String entrance) throws Exception {
        if (FeatureFlags.isAddressEntryEnabled() && !TextUtils.isEmpty(addressView.getAddressTitle()) &&
                isEntranceEmptyAllowed() && OrderManager.getInstance().getPreviousOrderNode() == null) {
            setDepartureFromAddress(new Address(addressView.getAddressTitle().trim()));
        }
    }

    /**
     * Commits once an entrance was typed or when none is required.
     */
    private void onEntranceSubmitted(String input) throws Exception {
        if (!TextUtils.isEmpty(input) || !OrderManager.getInstance().isEntranceRequired())
            tryShowSuggestions();
    }

    /**
     * Picks the tab from the filtered favorites before showing them, so updateEditorForSelection
     * sees the matching display type.
     */
    private void onFavoritesLoaded(List<SavedAddress> favorites) throws Exception {
        selectTabForList(favorites);
        updateAddresses(favorites);
    }

    /**
     * The favorites argument is unused; this only supplies the recent addresses as a Maybe for the
     * fallback in loadSavedAddresses.
     */
    private static MaybeSource<List<SavedAddress>> ignoreResult(SavedAddressesProvider provider, List<SavedAddress> favorites) throws Exception {
        return provider.getRecentAddresses().toMaybe().subscribeOn(Schedulers.io());
    }

    /**
     * Terminal consumer that does nothing, because loadSavedAddresses applies results in its
     * doOnSuccess steps.
     */
    private static void ignoreSuccess(List<SavedAddress> e) throws Exception {
    }

    // The tab listener is detached while switching so the tab callbacks don't fire
    private void setSelectedTab(int index) {
        // Index 2 marks all three tabs inactive without selecting the map tab, so the map flow
        // does not start. Indices 1 and 2 clear the search manager's selected id. Any other index
        // only detaches and reattaches the listener.
        tabLayout.removeOnTabSelectedListener(this);

        TabLayout.Tab tab = tabLayout.getTabAt(index);

        if (index == 0) {
            if (tab != null) tab.select();

            tabLayout.setTabActive(tab, true);
            tabLayout.setTabActive(tabLayout.getTabAt(1), false);
            tabLayout.setTabActive(tabLayout.getTabAt(2), false);
        } else if (index == 1) {
            if (tab != null) tab.select();

            tabLayout.setTabActive(tab, true);
            tabLayout.setTabActive(tabLayout.getTabAt(0), false);
            tabLayout.setTabActive(tabLayout.getTabAt(2), false);

            AddressSearchManager.getInstance().setSelectedId(null);
        } else if (index == 2) {
            tabLayout.setTabActive(tabLayout.getTabAt(0), false);
            tabLayout.setTabActive(tabLayout.getTabAt(1), false);
            tabLayout.setTabActive(tabLayout.getTabAt(2), false);

            AddressSearchManager.getInstance().setSelectedId(null);
        }

        tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * Works only in USUAL mode. Copies the current departure, or the stop at the selected index
     * for arrivals, saves the copy as a favorite and opens FavoriteAddressActivity. The activity
     * opens even when there was nothing to copy.
     */
    private void onAddFavoriteClicked(View view) {
        if (workMode == WorkMode.USUAL) {
            AddressInfo addressInfo = null;

            OrderManager orderManager = OrderManager.getInstance();

            if (selectionType == OrderPanelCallback.DEPARTURE) {
                if (orderManager.getPreviousOrderNode() != null) {
                    addressInfo = new AddressInfo(orderManager.getPreviousOrderNode());
                    SavedAddressesProvider.getInstance().saveAddress(addressInfo);
                }
            } else if (selectionType == OrderPanelCallback.ARRIVAL) {
                int index = orderManager.getSelectedIndex();
                AddressInfo input = orderManager.getOrderForm().getStopAt(index);

                if (input != null) {
                    addressInfo = new AddressInfo(input);
                }
            }
            if (addressInfo != null) {
                SavedAddressesProvider.getInstance().saveAddress(addressInfo);
            }

            FavoriteAddressActivity.start(getContext());

            Analytics.getInstance().logEvent("on_favorite_address_add", new Bundle());
        }
    }

    /**
     * True when the title is unchanged and either the editor is empty or the field already has a
     * value. Example: departure, unchanged title, text "abc" and no departure set gives false;
     * once a departure exists it gives true. Other selection types check only the text.
     */
    private boolean isSuggestionsEmpty() {
        boolean isAddressTextEmpty = TextUtils.isEmpty(addressView.getEditAddressText());
        boolean titleChanged = addressView.isTitleChanged();
        OrderForm order = OrderManager.getInstance().getOrderForm();

        if (selectionType == OrderPanelCallback.DEPARTURE || selectionType == OrderPanelCallback.DEPARTURE_ENTRANCE_IN_FOCUS) {
            return !(titleChanged || (!isAddressTextEmpty && order.getDeparture() == null));
        } else if (selectionType == OrderPanelCallback.ARRIVAL) {
            return !(titleChanged || (!isAddressTextEmpty && order.getArrival() == null));
        } else {
            return !(titleChanged || !isAddressTextEmpty);
        }
    }

    /**
     * True unless an entrance is both required and still empty.
     */
    private boolean isEntranceEmptyAllowed() {
        OrderManager orderManager = OrderManager.getInstance();

        return !orderManager.isEntranceRequired() || !orderManager.isEntranceEmpty();
    }


    /**
     * Walks the TabLayout's child hierarchy (tab strip, tabs, TextViews) and bolds only the titles
     * of the given tab. The casts assume each of those children is a ViewGroup.
     */
    private void highlightTab(int index) {
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        int tabCount = tabStrip.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            ViewGroup tab = (ViewGroup) tabStrip.getChildAt(i);
            int childCount = tab.getChildCount();
            for (int j = 0; j < childCount; j++) {
                View child = tab.getChildAt(j);
                if (child instanceof TextView) {
                    ((TextView) child).setTypeface(null, (i == index) ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * Ignores null or empty tags. recent and favorite switch the display type, reload through
     * refresh and toggle the add-favorite button, which appears only in USUAL mode. map leaves the
     * display type unchanged and turns on map mode. It then notifies the listener with reset true.
     */
    private void handleTabTag(Object tag) {
        if (tag == null || TextUtils.isEmpty(tag.toString())) return;

        switch (tag.toString()) {
            case "recent":
                displayType = DisplayType.RECENT;
                refresh();
                hideKeyboard(addressView);
                highlightTab(0);
                ViewFadeAnimator.fade(addFavoriteButton, false, null);
                addressView.setVisibility(View.VISIBLE);
                Analytics.getInstance().logEvent("on_search_tab_select", new Bundle());
                break;
            case "favorite":
                displayType = DisplayType.FAVORITES;
                refresh();
                hideKeyboard(addressView);
                Analytics.getInstance().logFavoriteTab();
                highlightTab(1);
                if (workMode == WorkMode.USUAL) {
                    ViewFadeAnimator.fade(addFavoriteButton, true, null);
                }
                addressView.setVisibility(View.GONE);
                Analytics.getInstance().logEvent("on_favorite_tab_select", new Bundle());
                break;
            case "map":
                AddressSearchManager.getInstance().setMapMode(true);

                if (listener != null) listener.onSelectionChanged(selectionType, true);

                hideKeyboard(addressView);

                addFavoriteButton.setVisibility(GONE);

                Analytics.getInstance().logMapSearchTab();
                Analytics.getInstance().logEvent("on_map_search_tab_select", new Bundle());
                break;
        }
    }

    /**
     * Delegates to the editor to reset its text fields.
     */
    public void resetEditAddress() {
        addressView.resetTextFields();
    }

    public void showKeyboard() {
        addressView.requestTitleFocusLater();
    }

    /**
     * Clears the address currently shown in the editor.
     */
    public void hideFlag() {
        addressView.clearAddress();
    }

    /**
     * Expands the editor's entrance field.
     */
    public void showFlag() {
        addressView.setEntranceExpanded(true);
    }

    /**
     * Marks the tab active and routes by its tag; setSelectedTab detaches this listener, so
     * programmatic switches do not reach here.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        tabLayout.setTabActive(tab, true);
        handleTabTag(tab.getTag());
    }

    /**
     * Tapping the tab that is already active does nothing, so nothing is reloaded.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }


    /**
     * Clears the click flag, reloads recents and subscribes to title changes again.
     */
    public void resetSearch() {
        itemClicked = false;
        loadRecent();
        subscribeTitleChanges();
    }

    /**
     * Main entry point after the modes are set. RECENT refreshes the editor, then restores the
     * cached search results when text remains, or otherwise selects tab 0 and loads recents.
     * FAVORITES loads favorites. NEW_FAVORITE hides the tabs and loads recents only when no click
     * or draft exists yet. A null display type lets loadSavedAddresses choose the tab from the
     * favorites.
     */
    @Override
    public void refresh() {
        if (displayType != null) switch (displayType) {
            case RECENT:
                if (workMode == WorkMode.USUAL) resetEditAddress();

                updateEditorForSelection();

                if (!TextUtils.isEmpty(addressView.getEditAddressText())) {
                    if (cachedAddresses != null && !cachedAddresses.isEmpty()) {
                        restoreCachedList();
                    } else {
                        initEmptyAdapter();
                        bindItemClick();
                    }
                } else {
                    setSelectedTab(0);
                    highlightTab(0);
                    loadRecent();
                }

                addFavoriteButton.setVisibility(GONE);
                addressView.refresh();
                break;
            case FAVORITES:
                setSelectedTab(1);
                highlightTab(1);
                loadFavorites();

                if (workMode == WorkMode.USUAL) addFavoriteButton.setVisibility(VISIBLE);
                break;
            case NEW_FAVORITE:
                tabLayout.setVisibility(GONE);
                findViewById(R.id.tab_shadow).setVisibility(GONE);

                addressView.setPlace(SavedAddressesProvider.getInstance().getNewFavorite(), AddressDisplayType.FAVORITE);

                AddressInfo preferNode = SavedAddressesProvider.getInstance().getNewFavorite();
                if (!itemClicked && preferNode == null) {
                    loadRecent();
                }
                addressView.refresh();

                addFavoriteButton.setVisibility(GONE);
                break;
            default:
                loadSavedAddresses();
                break;
        } else loadSavedAddresses();

        // Replaces the submit subscription on every refresh so only one stays active.
        subscribeAddressSubmit();

        // A click counts only for the refresh that follows it.
        itemClicked = false;
    }


    public DisplayType getDisplayType() {
        return displayType;
    }


    public Observable<String> getEntranceChangeObservable() {
        return addressView.getEntranceChangeObservable();
    }

    public ActiveOrder getUpdatedOrder() {
        return updatedOrder;
    }


    /**
     * Removes the current scroll listener and hides the keyboard when the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        recyclerView.removeOnScrollListener(scrollListener);
        hideKeyboard(addressView);
        super.onDetachedFromWindow();
    }

    /**
     * When the view stops being visible, pending editor content is submitted; this only runs once
     * addressView is bound.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE) if (addressView != null) {
            addressView.submitBothEditors();
        }
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setFavoriteAddressEditListener(FavoriteAddressEditListener listener) {
        this.favoriteEditListener = listener;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setProgressBarVisibility(boolean visible) {
        addressView.setProgressBarAndFlagIconVisibility(visible);
    }

    /**
     * Focusing the departure entrance forces the RECENT display so the editor is shown.
     */
    public void setSelectionType(OrderPanelCallback selectionType) {
        this.selectionType = selectionType;

        if (selectionType == OrderPanelCallback.DEPARTURE_ENTRANCE_IN_FOCUS) {
            displayType = DisplayType.RECENT;
        }
    }

    public void setUpdatedOrder(ActiveOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setViewExpanded(boolean expanded) {
        addressView.setViewExpanded(expanded);
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }


    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        tabLayout.setTabActive(tab, false);
    }

    /**
     * Commits what the editor holds and reports it. Returns false, clearing the lists and
     * releasing suppressUpdate, when the view is not ready, no listener is set or a search is
     * pending. A missing required entrance or an unrecognised typed address shows a warning and
     * returns true without notifying. Otherwise typed text that differs from the stored title is
     * submitted, unless a click set suppressUpdate. The editors are submitted and the listener is
     * told the selection changed.
     */
    public boolean tryShowSuggestions() {
        if (!isViewReady() || listener == null || !suggestionsReady) {
            clearLists();
            suppressUpdate = false;
            hideKeyboard(addressView);

            return false;
        }

        OrderManager orderManager = OrderManager.getInstance();

        switch (selectionType) {
            case DEPARTURE:
            case DEPARTURE_ENTRANCE_IN_FOCUS: {

                // Typed title with a required but empty entrance: the warning is shown, the typed
                // title is kept in the editor and the entrance field is expanded.
                if (orderManager.isEntranceRequired() &&
                        orderManager.isEntranceEmpty() &&
                        !TextUtils.isEmpty(addressView.getAddressTitle())
                ) {
                    showEntranceRequiredWarning();

                    AddressInfo addressInfo = new AddressInfo();
                    addressInfo.setSource("search");
                    addressInfo.setTitle(addressView.getAddressTitle().trim());

                    addressView.setPlace(addressInfo, AddressDisplayType.DEPARTURE);
                    addressView.setEntranceExpanded(true);
                    addressView.refresh();

                    clearLists();
                    suppressUpdate = false;
                    return true;
                }

                AddressInfo preferNode = orderManager.getPreviousOrderNode();

                // Unrecognised: no pickup set, text typed, no stored departure title and no search
                // results. An empty title clears the departure instead.
                if (!orderManager.isOrderPickupSet() &&
                        !TextUtils.isEmpty(addressView.getAddressTitle()) &&
                        (preferNode == null || TextUtils.isEmpty(preferNode.getTitle())) &&
                        addresses.isEmpty()
                ) {
                    showDepartureUnrecognized();

                    clearLists();
                    suppressUpdate = false;
                    return true;
                } else if (TextUtils.isEmpty(addressView.getAddressTitle())) {
                    setDepartureFromAddress(new Address(""));
                    break;
                }

                if (!suppressUpdate &&
                        preferNode != null &&
                        preferNode.getTitle() != null &&
                        !preferNode.getTitle().equals(addressView.getAddressTitle())
                ) {
                    submitTypedAddress();
                }
                break;
            }
            case ARRIVAL: {
                int index = orderManager.getSelectedIndex();
                AddressInfo preferNode = orderManager.getOrderForm().getStopAt(index);

                // In editable search mode an unrecognised title warns. With no crew preset, an
                // empty title over a stored stop is reported without touching the form, and this
                // path returns false.
                if (orderManager.isOrderEditable() && orderManager.isSearchModeEnabled()) {
                    if (!orderManager.isOrderPickupSet() &&
                            !TextUtils.isEmpty(addressView.getAddressTitle()) &&
                            (preferNode == null || TextUtils.isEmpty(preferNode.getTitle())) &&
                            addresses.isEmpty()
                    ) {
                        showArrivalUnrecognized();

                        clearLists();
                        suppressUpdate = false;
                        return true;
                    } else if (!orderManager.isOrderCrewPreset() &&
                            TextUtils.isEmpty(addressView.getAddressTitle()) &&
                            preferNode != null &&
                            !TextUtils.isEmpty(preferNode.getTitle())) {
                        addressView.submitBothEditors();

                        if (listener != null) listener.onSelectionChanged(selectionType, false);

                        clearLists();
                        suppressUpdate = false;
                        return false;
                    }
                } else if (!orderManager.isHasRoute() &&
                        !TextUtils.isEmpty(addressView.getAddressTitle()) &&
                        (preferNode == null || TextUtils.isEmpty(preferNode.getTitle())) &&
                        addresses.isEmpty()
                ) {
                    showArrivalUnrecognized();

                    clearLists();
                    suppressUpdate = false;
                    return true;
                }

                // Unless a click set suppressUpdate, an emptied title removes the stop at the
                // selected index and reports empty text; otherwise a typed title differing from
                // the stored one is submitted once a pickup or route exists.
                if (!suppressUpdate) {
                    if (TextUtils.isEmpty(addressView.getAddressTitle())) {
                        orderManager.getOrderForm().removeAddress(index);

                        if (listener != null) {
                            listener.onTextChanged(selectionType, "");
                        }
                    } else if (orderManager.isSearchModeEnabled()) {
                        if (orderManager.isOrderPickupSet() &&
                                preferNode != null &&
                                preferNode.getTitle() != null &&
                                !preferNode.getTitle().equals(addressView.getAddressTitle())
                        ) {
                            submitTypedAddress();
                        }
                    } else if (orderManager.isHasRoute() &&
                            preferNode != null &&
                            preferNode.getTitle() != null &&
                            !preferNode.getTitle().equals(addressView.getAddressTitle())
                    ) {
                        submitTypedAddress();
                    }
                }
                break;
            }
        }

        addressView.submitBothEditors();

        if (listener != null) listener.onSelectionChanged(selectionType, false);

        clearLists();
        suppressUpdate = false;
        return true;
    }


    /**
     * Disposes every subscription held so far and leaves the composite open for new ones. Nothing
     * is subscribed again here: refresh re-adds the submit stream and resetSearch the title
     * stream.
     */
    public void resubscribe() {
        if (subscriptions.isDisposed()) return;
        subscriptions.clear();
    }
}
