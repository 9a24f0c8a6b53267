/*
 * A compound Android view for entering a ride route. A single editable input (addressInputView) is
 * moved between a departure slot and an arrival slot according to displayType, and a read-only
 * secondaryAddressView shows the other end of the route. Typed text goes through an RxJava chain
 * that debounces it, searches through AddressSearchManager and fills a SuggestedAddressAdapter.
 * Taps on list rows and submit events write the chosen address either into the shared OrderManager
 * order form (USUAL mode) or into updatedOrder (ORDER_EDIT mode), and then notify the
 * AddressListener. All subscriptions live in one CompositeDisposable: they are created in
 * onAttachedToWindow and cleared in onDetachedFromWindow, and refresh() rebuilds the slots,
 * buttons and saved/recent list after displayType or workMode changes.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import search.AddressFilter;
import search.AddressSourceType;
import search.SearchConfig;
import search.SearchTextUtils;

import orders.OrderManager;

import auth.AuthManager;

import address.Address;
import addresses.SearchRequest;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimator;
import ru.zenrenix.taxophone.view.adapters.SuggestedAddressAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import address.AddressInfo;

import addresses.SavedAddress;

import panel.OrderPanelCallback;

import config.AppConfig;

import errors.ErrorHandlers;

import features.FeatureFlags;

import settings.SettingsHolder;

import analytics.Analytics;

import search.AddressSearchManager;

import routes.RouteResult;

import routing.RouteBuilder;

/**
 * Контрол для ввода маршрута и редактирования заказа
 */
public class MenuComboAddressesView extends BaseView {

    /**
     * Minimum gap, in milliseconds, between two accepted submit events. passesThrottle drops any
     * submit that comes 1000 ms or less after the last accepted one.
     */
    private static final int ADDRESS_SUBMIT_THROTTLE = 1000;

    @Keep
    public enum DisplayType {
        DEPARTURE,
        STOP,
        ARRIVAL
    }

    /**
     * USUAL writes choices into OrderManager's shared order form. ORDER_EDIT writes them into
     * updatedOrder, and it also lets refresh run while the view is hidden.
     */
    @Keep
    public enum WorkMode {
        USUAL,
        ORDER_EDIT
    }

    /**
     * The two slots that the input view and the secondary view are placed into.
     * updateAddressContainers empties both and refills them on every refresh, so child 0 of each
     * slot is whichever view was placed there last.
     */
    private FrameLayout departureContainer;
    private FrameLayout arrivalContainer;

    /**
     * Stays disabled (dimmed to 0.45 alpha by setButtonState) until an arrival exists or a
     * suggestion is tapped.
     */
    private ImageButton swapButton;
    private ImageView favoriteButton;
    private ImageButton addButton;

    /**
     * Its bottom margin is set to the measured keyboard height in updateBottomMargin, so the map
     * button sits above the keyboard.
     */
    private FrameLayout mapButtonContainer;
    private TextView mapButton;

    /**
     * Both views are created in code rather than read from the layout, and a refresh moves them
     * between the two slots. Each subscription method checks that addressInputView is an
     * AddressInputView before it subscribes.
     */
    private AddressPresentationView secondaryAddressView;
    private AddressPresentationView addressInputView;

    /**
     * Shows either the saved and recent addresses (updateItemList) or the latest search results
     * (onSuggestionsLoaded), and hides itself when it has nothing to show.
     */
    private RecyclerView addressList;
    private SuggestedAddressAdapter adapter;
    private View arrivalDivider;

    /**
     * One instance is created in initViews and then added and removed on attach and detach;
     * removal needs that same instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private AddressListener listener;

    private ViewAnimator animator;

    /**
     * Filled on an io thread by zipAddressLists. updateItemList shows savedAddresses first and
     * recentAddresses after them.
     */
    private List<Address> recentAddresses;
    private List<Address> savedAddresses;

    /**
     * Holds every Rx subscription. clear() on detach disposes them but keeps the container usable,
     * so the next attach can add new ones.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set to false by onSearchQueryReady while a query is pending. completeAddressInput refuses to
     * finish until a result, an error or a list rebuild sets it back to true.
     */
    private boolean addressesLoaded;

    private DisplayType displayType = DisplayType.DEPARTURE;
    private WorkMode workMode = WorkMode.USUAL;
    /**
     * When non-null, the display code reads departure and arrival from this order instead of the
     * shared form, and ORDER_EDIT writes go into it.
     */
    private ActiveOrder updatedOrder;

    /**
     * Full screen height supplied by setScreenHeight. The keyboard height is derived from it, so
     * it must be set before the keyboard opens.
     */
    private int screenHeight;

    /**
     * -1 means not yet measured, so the first layout pass always differs from it and applies a
     * margin.
     */
    private int keyboardHeight = -1;

    /**
     * In USUAL mode with a form flag, this lets completeAddressInput report onFinishedWithAddress
     * even when departure was being edited.
     */
    private boolean returnToTrack;

    // Последние найденные подсказки
    private ArrayList<Address> suggestions;

    /**
     * A STREET row tapped from the list. The next search uses it to build a street-scoped
     * SearchRequest.
     */
    private Address selectedSuggestion;

    /**
     * True only while selectedSuggestion is a street from one of the provider types accepted in
     * onSuggestionClick. It is reset when the typed text no longer contains the active request's
     * id.
     */
    private boolean suggestionSelected;

    // Признак того, что пользователь нажал на адрес в таблице подсказок
    private boolean suggestionsPicked;

    /**
     * When false, completeAddressInput still saves addresses but never calls onFinish or
     * onFinishedWithAddress.
     */
    private boolean canSendFinishViewEvent = true;

    /**
     * The street-scoped request built from selectedSuggestion. It stays set while the normalized
     * typed text still contains its id.
     */
    private SearchRequest searchRequest;

    /**
     * Millisecond time of the last accepted submit. It starts at 0, so the first submit always
     * passes.
     */
    private long lastSubmitTime;

    /**
     * Both constructors end in initViews, so inflation and wiring are the same whether the view is
     * built in code or from XML.
     */
    public MenuComboAddressesView(Context context) {
        super(context);
        initViews();
    }

    public MenuComboAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * findViews must run first, because the later steps use the buttons, the recycler and the
     * child views it assigns.
     */
    private void initViews() {
        // attachToRoot is true, so the layout's children become direct children of this view.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_combo_addresses_view, this, true);
        findViews();
        setButtonListeners();
        animator = new ViewAnimator();
        setupRecycler();
        layoutListener = getLayoutListener();
        setScrollListener();
        setSecondaryClickListener();
    }

    /**
     * Reports to the listener, on each scroll, whether the suggestion list can still move up or
     * down.
     */
    private void setScrollListener() {
        addressList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                // Example: a list that fits on screen gives down=false and up=false, so the
                // listener gets (true, false). A list scrolled to its end gives (false, true).
                if (listener != null) {
                    // Если список не прокручивается ни в одну сторону, сообщаем true
                    listener.onScrolled(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
                }
            }
        });
    }

    /**
     * Before returning, replaces updatedOrder's stops with the list from
     * OrderManager.filterVisibleNodes, so each call changes the stored order. Returns null when no
     * order was set.
     */
    public ActiveOrder getUpdatedOrder() {
        if (updatedOrder != null) {
            List<AddressInfo> orderNodes = updatedOrder.getStops();

            if (orderNodes != null && !orderNodes.isEmpty()) {
                List<AddressInfo> filteredNodes = OrderManager.getInstance().filterVisibleNodes(orderNodes);
                updatedOrder.setStops(filteredNodes);
            }
        }

        return updatedOrder;
    }

    /**
     * Swap button handler. swapAddresses chooses between a round trip and a plain swap.
     */
    private void onSwapClick(View view) {
        swapAddresses();
    }

    /**
     * Opens the map only through the listener; nothing happens without one.
     */
    private void onMapButtonClick(View view) {
        if (listener != null) {
            listener.onMapRequested();
        }
    }

    /**
     * The keyboard is hidden only when a listener exists, but the analytics event is sent in every
     * case.
     */
    private void onFavoriteClick(View view) {
        if(listener != null) {
            hideKeyboard(addressInputView);
            listener.onFavoriteRequested();
        }

        sendFavoriteEvent();
    }

    /**
     * Switches to STOP and rebuilds the view, then sets OrderManager's selected index to the
     * form's stop count, which saveArrivalAddress uses as the write position. The input is cleared
     * afterwards, so the new stop starts empty.
     */
    private void onStopAddClick(View view) {
        setDisplayType(DisplayType.STOP);
        refresh();
        saveStopCount();

        addressInputView.clearAddresses();
        addressInputView.refresh();
    }

    private void onDisplayToggleClick(View view) {
        toggleDisplayType();
    }

    /**
     * Returns early until the view is ready. It also returns early while the view is hidden,
     * except in ORDER_EDIT mode.
     */
    @Override
    public void refresh() {
        if ((!isViewReady()) || (!isShown() && workMode != WorkMode.ORDER_EDIT)) {
            return;
        }

        mapButton.setText(R.string.open_map_button_text);
        updateFavoriteVisibility();
        // The slots are rebuilt first, because the two setters below read child 0 of each slot.
        updateAddressContainers();
        setDepartureAddress(true);
        setArrivalAddress(true);
        updateAddAddressState();
        updateSwapState();
        // Replaces the list contents with the saved and recent addresses and ends any
        // search-result display.
        updateItemList();
        // Must stay last, because it overrides visibilities that updateAddressContainers just set.
        scheduleAddressRefresh();
    }

    /**
     * When search is available, it hides the swap button, the arrival slot and the add button. The
     * posted runnable runs on a later message, after the current refresh has finished.
     */
    private void scheduleAddressRefresh() {
        AppConfig appConfig = AppConfig.getInstance();

        if (appConfig.isSearchAvailable()) {
            arrivalContainer.post(this::hideActionButtons);
        }
    }

    /**
     * Passes the mode down to both child views but does not refresh; call refresh() afterwards to
     * rebuild the slots.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;

        if (secondaryAddressView != null) {
            secondaryAddressView.setWorkMode(workMode);
        }

        if (addressInputView != null) {
            addressInputView.setWorkMode(workMode);
        }
    }

    /**
     * Forwards focusability only to the input. super is not called, so this view's own
     * focusability does not change.
     */
    @Override
    public void setFocusable(boolean focusable) {
        if (addressInputView != null) {
            addressInputView.setFocusable(focusable);
        }
    }

    public void setUpdatedOrder(ActiveOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * Subscriptions are created on every attach, because onDetachedFromWindow clears them.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addLayoutListener();
        subscribeTextChanges();
        subscribeAddressSubmit();
        subscribeClearAddress();
        // The field opened: its saved and recent addresses, now that the refresh set their mode
        reloadAddresses(true);
    }

    /**
     * Clears all subscriptions and the layout listener, tells the listener that both scroll
     * directions are open, and drops the selected search id. This undoes the state that the view
     * set while it was on screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        removeLayoutListener();

        if (listener != null) {
            listener.onScrolled(true, true);
        }

        AddressSearchManager.getInstance().setSelectedId(null);
        super.onDetachedFromWindow();
    }

    /**
     * Reloads saved and recent addresses. With updateView true, the view is refreshed once both
     * lists arrive.
     */
    public void reloadAddresses(boolean updateView) {
        loadSavedAddresses(updateView);
    }

    /**
     * Submit events pass, in order, the throttle, the address filter and the empty-title
     * normalization, then go to onSuggestionSelected. An error goes to ErrorHandlers and ends the
     * subscription until the next attach.
     */
    private void subscribeAddressSubmit() {
        if (!(addressInputView instanceof AddressInputView)) {
            return;
        }

        Disposable disposable = ((AddressInputView) addressInputView).getAddressSubmitObservable()
                .filter(this::passesThrottle)
                .filter(this::filterSuggestion)
                .map(MenuComboAddressesView::fixEmptyTitle)
                .subscribe(this::onSuggestionSelected, MenuComboAddressesView::logError);
        disposables.add(disposable);
    }

    /**
     * Any address with an empty title becomes a fresh Address(""). Downstream,
     * saveDepartureAddress then treats it as an empty entry, which can drop the first route node.
     */
    private static Address fixEmptyTitle(Address address) throws Exception {
        return address.getTitle().isEmpty() ? new Address("") : address;
    }

    /**
     * Example: a submit accepted at t=5000 ms; one at 5800 gives 800, which is not above 1000, so
     * it is dropped. One at 6001 passes and moves lastSubmitTime to 6001. A gap of exactly 1000 ms
     * is also dropped.
     */
    private boolean passesThrottle(Address address) {
        long currentTime = new Date().getTime();

        if (currentTime - lastSubmitTime > ADDRESS_SUBMIT_THROTTLE) {
            lastSubmitTime = currentTime;
            return true;
        }

        return false;
    }

    /**
     * An address must first pass AddressFilter.isAllowed. An empty title is then accepted as a
     * clear request; any other title must also pass isFullyAllowed.
     */
    private boolean filterSuggestion(Address address) {
        if (AddressFilter.isAllowed(address, isDepartureEditable())) {
            if (address.getTitle().isEmpty()) {
                return true;
            }

            return AddressFilter.isFullyAllowed(address, isDepartureEditable(), false);
        }

        return false;
    }

    /**
     * A departure is saved as it is. Stops and arrivals are wrapped in an AddressInfo with source
     * "search". completeAddressInput then runs for every type.
     */
    private void onSuggestionSelected(Address address) {
        switch (displayType) {
            case DEPARTURE:
                saveDepartureAddress(address);
                break;
            case STOP:
            case ARRIVAL:
                AddressInfo addressInfo = new AddressInfo(address, "search");
                saveArrivalAddress(addressInfo);
                break;
            default:
                break;
        }

        completeAddressInput();
    }

    /**
     * Error sink for the submit stream; it hands the error to the shared ErrorHandlers.
     */
    private static void logError(Throwable throwable) {
        ErrorHandlers.getInstance().handle(throwable);
    }

    /**
     * Поиск подсказок по мере ввода текста
     */
    private void subscribeTextChanges() {
        // Only an AddressInputView exposes the content stream.
        if (!(addressInputView instanceof AddressInputView)) {
            return;
        }

        // Trimmed text reaches onSearchTextChanged on every keystroke, before the debounce. A
        // search starts only after 500 ms without new input, only when the text differs from the
        // last emitted value, and only when it meets the minimum length. For example, typing "Len"
        // and then "Lenin" within 500 ms searches only "Lenin". switchMapSingle drops an in-flight
        // search when a newer query arrives. observeOn moves work back to the main thread, because
        // debounce emits on a computation thread.
        Disposable disposable = ((AddressInputView) addressInputView)
                .getContentChangeObservable()
                .hide()
                .map(String::trim)
                .doOnNext(this::onSearchTextChanged)
                .debounce(500, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .filter(MenuComboAddressesView::isLongEnough)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onSearchQueryReady)
                .doOnNext(this::onSearchStart)
                .switchMapSingle(this::searchSuggestions)
                .onErrorReturn(MenuComboAddressesView::emptyListOnContentError)
                .doOnNext(this::removeDuplicateSuggestion)
                .doOnNext(this::onSearchComplete)
                .subscribe(this::onSuggestionsLoaded, this::onSuggestionsError);
        // Cleared on detach together with the other subscriptions.
        disposables.add(disposable);
    }

    /**
     * Clear events from the input are handled on the main thread by clearAddress.
     */
    private void subscribeClearAddress() {
        if (!(addressInputView instanceof AddressInputView)) {
            return;
        }

        Disposable disposable = ((AddressInputView) addressInputView).getAddressClearObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::clearAddress, ErrorHandlers.getInstance()::handle);
        disposables.add(disposable);
    }

    /**
     * Acts only when search mode is off or a crew is preset. In USUAL mode it always drops the
     * selected search id. For ARRIVAL it also clears the form's arrival and draft and disables the
     * add button. If an order is available, the swap button is made INVISIBLE (its space is kept);
     * otherwise it is disabled. In ORDER_EDIT mode it nulls updatedOrder's departure, or its stop
     * at the selected index when that index is 0 or more. The list is then rebuilt from saved and
     * recent addresses.
     */
    private void clearAddress(final Address address) throws Exception {
        boolean crewPreset = OrderManager.getInstance().isOrderCrewPreset();

        if (!OrderManager.getInstance().isSearchModeEnabled() || crewPreset) {
            if (workMode == WorkMode.USUAL) {
                AddressSearchManager.getInstance().setSelectedId(null);

                if (displayType == DisplayType.ARRIVAL) {
                    OrderForm orderForm = OrderManager.getInstance().getOrderForm();

                    if (orderForm != null) {
                        orderForm.setArrival(null);
                        OrderManager.getInstance().clearDraft();

                        // INVISIBLE keeps the button's space in the row, so the layout does not
                        // shift while the order is available.
                        if (OrderManager.getInstance().isOrderAvailable()) {
                            setAddEnabled(false);
                            swapButton.setVisibility(View.INVISIBLE);
                        } else {
                            setSwapEnabled(false);
                            setAddEnabled(false);
                        }
                    }
                }
            } else if (workMode == WorkMode.ORDER_EDIT) {

                if (updatedOrder != null) {
                    switch (displayType) {
                        case DEPARTURE:
                            updatedOrder.setDeparture(null);
                            break;
                        case ARRIVAL:
                        case STOP:
                            int currentIndex = updatedOrder.getSelectedIndex();

                            // A selected index of -1 is skipped, so no stop is touched.
                            if (currentIndex >= 0) {
                                updatedOrder.setStopAt(null, currentIndex);
                            }
                            break;
                    }
                }
            }

            updateItemList();
        }
    }

    private void setSwapEnabled(boolean enabled) {
        setButtonState(swapButton, enabled);
    }

    private void setAddEnabled(boolean enabled) {
        setButtonState(addButton, enabled);
    }

    /**
     * Disabled buttons are also made unclickable and unfocusable and dimmed to 0.45 alpha. A null
     * button is ignored.
     */
    private void setButtonState(ImageButton button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            button.setClickable(enabled);
            button.setFocusable(enabled);
            button.setAlpha(enabled ? 1f : 0.45f);
        }
    }

    /**
     * Reads the inflated layout's views and tints the swap and add icons. The two address views
     * are created here but are only placed into a slot by updateAddressContainers.
     */
    private void findViews() {
        departureContainer = (FrameLayout) findViewById(R.id.departure_address_container);
        arrivalContainer = (FrameLayout) findViewById(R.id.arrival_address_container);

        swapButton = (ImageButton) findViewById(R.id.addresses_swap_icon);
        swapButton.setImageDrawable(BitmapUtils.getTintedDrawable(
                R.drawable.ic_address_swap,
                R.color.order_history_text_color,
                R.color.settings_text_color));

        favoriteButton = (ImageView) findViewById(R.id.add_favorite_address_btn);

        addButton = (ImageButton) findViewById(R.id.addresses_add_icon);
        addButton.setImageDrawable(BitmapUtils.getTintedDrawable(
            R.drawable.icon_add,
            R.color.accent,
            R.color.accent_darken)
        );

        mapButtonContainer = (FrameLayout) findViewById(R.id.open_map_button_container);

        mapButton = (TextView) findViewById(R.id.open_map_button);
        mapButton.setCompoundDrawablesWithIntrinsicBounds(
                BitmapUtils.getDrawable(R.drawable.ic_address_from_map),
                null,
                null,
                null
        );

        // The secondary view uses COMBO_ADDR display mode and is made non-interactive. Its only
        // input is the click listener set in setSecondaryClickListener.
        secondaryAddressView = new CompoundSimpleTextView(getContext());
        ((CompoundSimpleTextView) secondaryAddressView).setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        secondaryAddressView.setInteractable(false);

        // Also non-interactive at first. The subscription methods cast it back to AddressInputView
        // for its streams.
        addressInputView = new AddressInputView(getContext());
        addressInputView.setInteractable(false);

        addressList = (RecyclerView) findViewById(R.id.address_recycler);

        // Shown only for authorised users, together with the favorite button.
        arrivalDivider = findViewById(R.id.add_arrival_address_divider);
    }

    private void setupRecycler() {
        // A vertical list bound to one adapter instance, which both saved addresses and search
        // results reuse.
        addressList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SuggestedAddressAdapter();
        addressList.setAdapter(adapter);

        // Эффект края списка включается только на API выше 30
        if (Build.VERSION.SDK_INT > 30) {
            addressList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            addressList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // A row tap passes the row position to onSuggestionClick, which uses it as an index into
        // suggestions.
        adapter.setOnItemClickListener(this::onSuggestionClick);
    }

    /**
     * True only in USUAL mode, with an order form whose stops list has exactly two entries, while
     * an order is available and the menu can be shown. In that case the swap button is rotated and
     * builds a round trip instead of swapping.
     */
    public boolean isComboEligible() {
        OrderForm order = OrderManager.getInstance().getOrderForm();

        if (order != null) {
            boolean orderAvailable = OrderManager.getInstance().isOrderAvailable();
            boolean menuShown = OrderManager.getInstance().canShowMenu();
            List<AddressInfo> stops = order.getStops();

            return orderAvailable && menuShown && workMode == WorkMode.USUAL
                    && stops != null && stops.size() == 2;
        }

        return false;
    }

    /**
     * Flips between DEPARTURE and ARRIVAL; STOP is left unchanged. It then rebuilds the view and
     * focuses the input in its new slot.
     */
    private void toggleDisplayType() {
        if (displayType == DisplayType.DEPARTURE) {
            displayType = DisplayType.ARRIVAL;
        } else if (displayType == DisplayType.ARRIVAL) {
            displayType = DisplayType.DEPARTURE;
        }

        refresh();
        ((AddressInputView) addressInputView).getFocus();
    }

    /**
     * The favorite button and its divider are shown only to authorised users.
     */
    private void updateFavoriteVisibility() {
        boolean isAuthorised = AuthManager.getInstance().isAuthorized();

        favoriteButton.setVisibility(isAuthorised ? VISIBLE : GONE);
        arrivalDivider.setVisibility(isAuthorised ? VISIBLE : GONE);
    }

    /**
     * Passed to AddressFilter as its boolean argument. DEPARTURE always gives true, ARRIVAL gives
     * true only in search mode, and STOP or null gives false.
     */
    private boolean isDepartureEditable() {
        if (displayType == null) {
            return false;
        }

        switch (displayType) {
            case DEPARTURE:
                return true;
            case ARRIVAL:
                boolean searchAvailable = OrderManager.getInstance().isSearchModeEnabled();

                if (searchAvailable) {
                    return true;
                }

                break;
        }

        return false;
    }

    /**
     * Any type other than DEPARTURE, STOP included, searches as ARRIVAL.
     */
    private OrderPanelCallback getAddressSource() {
        return displayType == DisplayType.DEPARTURE
                ? OrderPanelCallback.DEPARTURE
                : OrderPanelCallback.ARRIVAL;
    }

    /**
     * An empty address with more than one node removes the first node. For example, stops [A, B,
     * C] become the sublist [B, C], and the method returns. If typed addresses are not allowed, a
     * remaining empty address is ignored. Otherwise the address becomes current unless it equals
     * the previous order node.
     */
    private void saveDepartureAddress(Address address) {
        AddressInfo info = new AddressInfo(address, "search");
        List<AddressInfo> nodes;
        OrderForm orderForm = OrderManager.getInstance().getOrderForm();

        if (orderForm != null) {
            nodes = orderForm.getStops();
        } else {
            nodes = new ArrayList<>();
        }

        // Without an order form, nodes is a new empty list, so this branch is skipped and the
        // checks below decide.
        if (nodes != null && nodes.size() > 1 && info.isEmpty()) {
            List<AddressInfo> newStops = nodes.subList(1, nodes.size());

            if (orderForm != null) {
                orderForm.setStops(newStops);
                return;
            }
        }

        boolean addrAllowed = FeatureFlags.isTypedAddressAllowed();

        if (!addrAllowed && info.isEmpty()) {
            return;
        }

        // Setting current again is skipped when the entry equals the node already in place.
        AddressInfo currentPickup = OrderManager.getInstance().getPreviousOrderNode();
        boolean addressInList = (currentPickup != null && currentPickup.equals(info));

        if (!addressInList) {
            OrderManager.getInstance().setCurrentAddress(info);
        }
    }

    /**
     * Сохраняет адрес прибытия или остановки
    */
    private void saveArrivalAddress(AddressInfo info) {
        // In search mode, without the typed-address flag, an empty entry is not saved.
        if (OrderManager.getInstance().isSearchModeEnabled() &&
                !FeatureFlags.isTypedAddressAllowed() && info.isEmpty()) {
            return;
        }

        if (workMode == WorkMode.USUAL) {
            // The selected index is clamped at 0: -1 writes index 0, and 2 writes index 2 of the
            // shared form.
            int index = Math.max(0, OrderManager.getInstance().getSelectedIndex());
            OrderManager.getInstance().getOrderForm().setStopAt(info, index);
        } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
            // In ORDER_EDIT mode the order's own selected index is used without clamping.
            int selectedIndex = updatedOrder.getSelectedIndex();
            updatedOrder.setStopAt(info, selectedIndex);
        }
    }

    /**
     * Sets OrderManager's selected index to the form's current stop count. Without a form, nothing
     * changes.
     */
    private void saveStopCount() {
        OrderForm orderForm = OrderManager.getInstance().getOrderForm();
        if (orderForm != null) {
            int stopCount = orderForm.getStopCount();
            OrderManager.getInstance().setSelectedIndex(stopCount);
        }
    }

    /**
     * updatedOrder takes precedence over the shared form whenever it is set.
     */
    private void setDepartureAddress(boolean shouldRefresh) {
        if (updatedOrder != null) {
            setDepartureAddressForUpdatedOrder(shouldRefresh);
        } else {
            setDepartureAddressForUncreatedOrder(shouldRefresh);
        }
    }
    /**
     * Shows the form's departure in whatever view sits in the departure slot. An empty slot, or a
     * child that is not an AddressPresentationView, leaves things as they are.
     */
    private void setDepartureAddressForUncreatedOrder(boolean shouldRefresh) {
        if (departureContainer.getChildCount() <= 0) return;

        View child = departureContainer.getChildAt(0);

        AddressPresentationView addressView;

        if (child instanceof AddressPresentationView) {
            addressView = (AddressPresentationView) child;
        } else {
            return;
        }

        addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);

        OrderForm order = OrderManager.getInstance().getOrderForm();

        if (order != null) {
            AddressInfo departureAddress = order.getDeparture();

            if (departureAddress != null && !departureAddress.isEmpty()) {
                Address address = new Address(departureAddress);
                addressView.setAddress(address);
            } else {
                // A missing or empty departure is shown as no address, and any list selection is
                // cleared below.
                addressView.setAddress(null);
            }

            addressView.setSelectedAddress(null);

            if (shouldRefresh) {
                addressView.refresh();
            }
        }

        // Focus is offered only when this slot holds the edited field.
        if (displayType == DisplayType.DEPARTURE) {
            child.setFocusable(true);
        }
    }

    /**
     * updatedOrder takes precedence over the shared form, just as in setDepartureAddress.
     */
    private void setArrivalAddress(boolean shouldRefresh) {
        if (updatedOrder != null) {
            setArrivalAddressForUpdatedOrder(shouldRefresh);
        } else {
            setArrivalAddressForUncreatedOrder(shouldRefresh);
        }
    }

    /**
     * Same steps as the form variant, but it reads updatedOrder's departure.
     */
    private void setDepartureAddressForUpdatedOrder(boolean shouldRefresh) {
        if (departureContainer.getChildCount() <= 0) return;

        View child = departureContainer.getChildAt(0);

        AddressPresentationView addressView;

        if (child instanceof AddressPresentationView) {
            addressView = (AddressPresentationView) child;
        } else {
            return;
        }

        addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);

        if (updatedOrder != null) {
            AddressInfo departureAddress = updatedOrder.getDeparture();

            if (departureAddress != null && !departureAddress.isEmpty()) {
                Address address = new Address(departureAddress);
                addressView.setAddress(address);
            } else {
                addressView.setAddress(null);
            }

            addressView.setSelectedAddress(null);

            if (shouldRefresh) {
                addressView.refresh();
            }
        }

        if (displayType == DisplayType.DEPARTURE) {
            child.setFocusable(true);
        }
    }

    /**
     * The label type follows displayType, with DEPARTURE and ARRIVAL both showing ARRIVAL. The
     * content is the arrival when OrderManager's selected index is -1; otherwise it is the stop at
     * that index, labelled index+1, so index 0 shows as stop 1.
     */
    private void setArrivalAddressForUncreatedOrder(boolean shouldRefresh) {
        if (arrivalContainer.getChildCount() <= 0) return;

        View child = arrivalContainer.getChildAt(0);

        if (child instanceof AddressPresentationView) {
            AddressPresentationView addressView = (AddressPresentationView) child;

            switch (displayType) {
                case DEPARTURE:
                    addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                    break;
                case ARRIVAL:
                    addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                    break;
                case STOP:
                    addressView.setAddressType(AddressPresentationView.AddressType.STOP);
                    break;
            }

            OrderForm order = OrderManager.getInstance().getOrderForm();

            if (order != null) {
                int selectedIndex = OrderManager.getInstance().getSelectedIndex();

                AddressInfo info;

                if (selectedIndex == -1) {
                    info = order.getArrival();
                } else {
                    info = order.getStopAt(selectedIndex);
                    addressView.setStopIndex(selectedIndex + 1);
                }

                if (info != null && !info.isEmpty()) {
                    Address address = new Address(info);
                    addressView.setAddress(address);
                } else {
                    addressView.setAddress(null);
                }

                addressView.setSelectedAddress(null);

                if (shouldRefresh) {
                    addressView.refresh();
                }
            }
        }

        // Focus is offered when the arrival slot holds the edited field.
        if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
            child.setFocusable(true);
        }
    }

    /**
     * Reads updatedOrder instead of the form. The type is NONE while departure is edited, and no
     * stop number is set.
     */
    private void setArrivalAddressForUpdatedOrder(boolean shouldRefresh) {
        if (arrivalContainer.getChildCount() <= 0) return;

        View child = arrivalContainer.getChildAt(0);

        if (child instanceof AddressPresentationView) {
            AddressPresentationView addressView = (AddressPresentationView) child;

            AddressPresentationView.AddressType displayedAddressType =
                    displayType == DisplayType.ARRIVAL ? AddressPresentationView.AddressType.ARRIVAL
                            : displayType == DisplayType.STOP ? AddressPresentationView.AddressType.STOP
                            : AddressPresentationView.AddressType.NONE;
            addressView.setAddressType(displayedAddressType);

            if (updatedOrder != null) {
                int selectedIndex = updatedOrder.getSelectedIndex();

                AddressInfo info;

                // -1 means the order's arrival; any other value picks that stop.
                if (selectedIndex == -1) {
                    info = updatedOrder.getArrival();
                } else {
                    info = updatedOrder.getStopAt(selectedIndex);
                }

                if (info != null && !info.isEmpty()) {
                    Address address = new Address(info);
                    addressView.setAddress(address);
                } else {
                    addressView.setAddress(null);
                }

                addressView.setSelectedAddress(null);

                if (shouldRefresh) {
                    addressView.refresh();
                }
            }
        }

        if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
            child.setFocusable(true);
        }
    }

    /**
     * Hides the swap button, the arrival slot and the add button, leaving only the departure row.
     */
    private void hideActionButtons() {
        swapButton.setVisibility(GONE);
        arrivalContainer.setVisibility(GONE);
        addButton.setVisibility(GONE);
    }

    /**
     * Line breaks are stripped from the departure label, and the label is inserted into the
     * "unrecognized address" format string shown as a short toast.
     */
    private void showUnrecognizedDeparture() {
        String hint = getContext().getString(R.string.departure_address)
                .replace("\n", "")
                .trim();
        String message = String.format(getContext().getString(R.string.unrecognized_address), hint);
        showToast(message);
    }

    /**
     * Same as the departure variant, but with the arrival label.
     */
    private void showUnrecognizedArrival() {
        String hint = getContext().getString(R.string.arrival_address)
                .replace("\n", "")
                .trim();
        String message = String.format(getContext().getString(R.string.unrecognized_address), hint);
        showToast(message);
    }

    private void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * zip waits for both the recent and the favorite lists. The zipper stores them into fields on
     * the io thread and returns an empty list that only signals completion. The view is refreshed
     * on the main thread when updateView is true.
     */
    private void loadSavedAddresses(final boolean updateView) {
        SavedAddressesProvider savedAddressesProvider = SavedAddressesProvider.getInstance();
        Disposable suggestionsDisposable = Single.zip(
                savedAddressesProvider.getRecentAddresses(),
                savedAddressesProvider.getFavoriteAddresses(),
                (recent, saved) -> zipAddressLists(savedAddressesProvider, recent, saved)
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((result) -> onSavedAddressesLoaded(updateView, result), ErrorHandlers.getInstance()::handle);

        disposables.add(suggestionsDisposable);
    }

    /**
     * Saved addresses are narrowed to the current city from SettingsHolder before conversion;
     * recent ones are not.
     */
    private ArrayList zipAddressLists(SavedAddressesProvider provider,
                                      List<SavedAddress> recent,
                                      List<SavedAddress> saved) throws Exception {
        recentAddresses = toSavedItems(recent);
        savedAddresses = toSavedItems(provider.getAddressesForCity(saved, SettingsHolder.getInstance().getCurrentCity()));

        return new ArrayList();
    }

    /**
     * The zipped value carries no data; the fields set by the zipper are what refresh uses.
     */
    private void onSavedAddressesLoaded(boolean updateView, ArrayList dummyResult) throws Exception {
        if (updateView) {
            refresh();
        }
    }

    /**
     * Null entries are skipped, and a null or empty input gives a new empty list.
     */
    private List<Address> toSavedItems(List<SavedAddress> items) {
        List<Address> addresses = new ArrayList<>();

        if (items != null && !items.isEmpty()) {
            for (SavedAddress item: items) {
                if (item != null) {
                    addresses.add(new Address(item));
                }
            }
        }

        return addresses;
    }

    /**
     * The add button is enabled only when the form has an arrival.
     */
    private void updateAddAddressState() {
        OrderForm order = OrderManager.getInstance().getOrderForm();
        setAddEnabled(order != null && order.getArrival() != null);
    }

    /**
     * Swap is enabled with at least two stops. Without a form the button state is left as it was.
     */
    private void updateSwapState() {
        OrderForm order = OrderManager.getInstance().getOrderForm();
        if (order != null) {
            List<AddressInfo> stops = order.getStops();

            boolean enabled = (stops != null && stops.size() > 1);
            setSwapEnabled(enabled);
        }
    }

    /**
     * Empties both slots and places the input and secondary views according to displayType,
     * workMode and OrderManager flags. It also sets SavedAddressesProvider's mode to the side
     * being edited. The visibilities set here can be overridden afterwards by
     * scheduleAddressRefresh.
     */
    private void updateAddressContainers() {
        departureContainer.removeAllViews();
        arrivalContainer.removeAllViews();

        switch (displayType) {
            case DEPARTURE:
                if (workMode == WorkMode.USUAL) {
                    // With the form flag, only the input is shown and the arrival row and action
                    // buttons are hidden.
                    if (!OrderManager.getInstance().hasFormFlag()) {
                        departureContainer.addView(addressInputView);

                        // The secondary (arrival) view appears only when the menu can be shown.
                        if (OrderManager.getInstance().canShowMenu()) {
                            arrivalContainer.addView(secondaryAddressView);
                        }

                        departureContainer.setVisibility(VISIBLE);
                        swapButton.setVisibility(VISIBLE);

                        if (OrderManager.getInstance().canShowMenu()) {
                            arrivalContainer.setVisibility(VISIBLE);

                            // The add button keeps its space (INVISIBLE) unless the order is
                            // hidden.
                            if (OrderManager.getInstance().isOrderHidden()) {
                                addButton.setVisibility(VISIBLE);
                            } else {
                                addButton.setVisibility(INVISIBLE);
                            }
                        } else {
                            arrivalContainer.setVisibility(GONE);
                            swapButton.setVisibility(GONE);
                            addButton.setVisibility(GONE);
                        }

                        // While an order is available, swap stays visible only in round-trip mode,
                        // rotated; otherwise it is made INVISIBLE.
                        if (OrderManager.getInstance().isOrderAvailable()) {
                            if (isComboEligible()) {
                                rotateSwapButton();
                            } else {
                                swapButton.setVisibility(INVISIBLE);
                            }
                        }
                    } else {
                        departureContainer.addView(addressInputView);
                        departureContainer.setVisibility(VISIBLE);
                        swapButton.setVisibility(GONE);
                        arrivalContainer.setVisibility(GONE);
                        swapButton.setVisibility(GONE);
                        addButton.setVisibility(GONE);
                    }
                } else if (workMode == WorkMode.ORDER_EDIT) {
                    departureContainer.addView(addressInputView);
                    departureContainer.setVisibility(VISIBLE);
                    swapButton.setVisibility(GONE);
                    arrivalContainer.setVisibility(GONE);
                    addButton.setVisibility(GONE);
                }

                // Departure editing always switches the saved-address source to DEPARTURE,
                // whatever branch ran above.
                SavedAddressesProvider.getInstance().setMode(OrderPanelCallback.DEPARTURE);
                break;

            case ARRIVAL:
                // When the menu cannot be shown, no view is placed and only visibilities change,
                // so the arrival setter then finds an empty slot.
                if (OrderManager.getInstance().canShowMenu()) {
                    if (workMode == WorkMode.USUAL) {
                        if (!OrderManager.getInstance().hasFormFlag()) {
                            departureContainer.addView(secondaryAddressView);
                            arrivalContainer.addView(addressInputView);
                            departureContainer.setVisibility(VISIBLE);
                            swapButton.setVisibility(VISIBLE);
                            arrivalContainer.setVisibility(VISIBLE);

                            if (OrderManager.getInstance().isOrderHidden()) {
                                addButton.setVisibility(VISIBLE);
                            } else {
                                addButton.setVisibility(INVISIBLE);
                            }
                        } else {
                            // With the form flag, only the arrival input is shown.
                            arrivalContainer.addView(addressInputView);
                            arrivalContainer.setVisibility(VISIBLE);
                            departureContainer.setVisibility(GONE);
                            swapButton.setVisibility(GONE);
                            addButton.setVisibility(GONE);
                        }

                        if (OrderManager.getInstance().isOrderAvailable()) {
                            if (isComboEligible()) {
                                rotateSwapButton();
                            } else {
                                swapButton.setVisibility(INVISIBLE);
                            }
                        }

                        SavedAddressesProvider.getInstance().setMode(OrderPanelCallback.ARRIVAL);
                    } else if (workMode == WorkMode.ORDER_EDIT) {
                        arrivalContainer.addView(addressInputView);
                        departureContainer.setVisibility(GONE);
                        swapButton.setVisibility(GONE);
                        arrivalContainer.setVisibility(VISIBLE);
                        SavedAddressesProvider.getInstance().setMode(OrderPanelCallback.ARRIVAL);
                    }
                } else {
                    arrivalContainer.setVisibility(VISIBLE);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    addButton.setVisibility(GONE);
                }
                break;
            // In both branches the input goes into the arrival slot and the saved-address mode is
            // ARRIVAL. The add button visibility is left as it was.
            case STOP:
                if (OrderManager.getInstance().canShowMenu()) {
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    arrivalContainer.setVisibility(VISIBLE);
                    arrivalContainer.addView(addressInputView);
                    SavedAddressesProvider.getInstance().setMode(OrderPanelCallback.ARRIVAL);
                } else {
                    arrivalContainer.addView(addressInputView);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    SavedAddressesProvider.getInstance().setMode(OrderPanelCallback.ARRIVAL);
                }
                break;
        }
    }

    /**
     * Only makes the input focusable; it does not request focus.
     */
    public void focusAddressInput() {
        addressInputView.setFocusable(true);
    }

    /**
     * Each analytics event is logged with an empty Bundle.
     */
    private void sendRoundTripEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_round_trip", bundle);
    }

    private void sendSwapEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_addresses_swap", bundle);
    }

    private void sendFavoriteEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_favorite_btn_click", bundle);
    }

    /**
     * In round-trip mode, [D, A] becomes [D, A, copy of D] and the listener hears onSwapped.
     * Otherwise the first and last nodes trade places: [A, B, C] gets departure C and arrival A. A
     * single node [A] gets an empty departure and arrival A. The swap animation runs in every
     * case, even without a form, and ends in swapDisplayType.
     */
    private void swapAddresses() {
        OrderForm order = OrderManager.getInstance().getOrderForm();

        if (order != null) {
            List<AddressInfo> nodes = order.getStops();
            boolean eligibleForRoundTrip = isComboEligible();

            if (eligibleForRoundTrip) {
                List<AddressInfo> newNodes = new ArrayList<>();
                AddressInfo departureAddress = order.getDeparture();
                AddressInfo arrivalAddress = order.getArrival();

                if (departureAddress != null && arrivalAddress != null) {
                    newNodes.add(departureAddress);
                    newNodes.add(arrivalAddress);

                    AddressInfo copy = new AddressInfo(departureAddress);
                    newNodes.add(copy);
                    order.setStops(newNodes);

                    if (listener != null) {
                        listener.onSwapped();
                    }

                    sendRoundTripEvent();
                }
            } else {
                // A null stops list is replaced by an empty one, and nothing is swapped.
                if (nodes == null) {
                    order.setStops(new ArrayList<>());
                }

                if (nodes != null && !nodes.isEmpty()) {
                    AddressInfo oldDeparture = nodes.get(0);
                    AddressInfo oldArrival = nodes.size() > 1
                            ? nodes.get(nodes.size() - 1)
                            : new AddressInfo();

                    order.setDeparture(oldArrival);
                    order.setArrival(oldDeparture);

                    sendSwapEvent();
                }
            }
        }

        // The animation's end callback flips the field types and refreshes the view, so the field
        // flip happens only after the animation.
        animator.animateSwap(departureContainer, arrivalContainer, this::swapDisplayType);
    }

    /**
     * Flips both child views' address types and reloads their contents without refreshing them one
     * by one, then refreshes each child. displayType flips between DEPARTURE and ARRIVAL (STOP is
     * kept), and the whole view is then rebuilt.
     */
    private void swapDisplayType() {
        if (secondaryAddressView != null) {
            secondaryAddressView.toggleAddressType();
        }

        if (addressInputView != null) {
            addressInputView.toggleAddressType();
        }

        setDepartureAddress(false);
        setArrivalAddress(false);

        if (secondaryAddressView != null) {
            secondaryAddressView.refresh();
        }

        if (addressInputView != null) {
            addressInputView.refresh();
            addressInputView.refreshAddress();
        }

        switch (displayType) {
            case DEPARTURE:
                displayType = DisplayType.ARRIVAL;
                SavedAddressesProvider.getInstance().setMode(OrderPanelCallback.ARRIVAL);
                break;
            case ARRIVAL:
                displayType = DisplayType.DEPARTURE;
                SavedAddressesProvider.getInstance().setMode(OrderPanelCallback.DEPARTURE);
                break;
            default:
                break;
        }

        refresh();
    }

    /**
     * Tapping the read-only address switches editing to that side.
     */
    private void setSecondaryClickListener() {
        secondaryAddressView.setOnClickListener(this::onDisplayToggleClick);
    }

    /**
     * A 90-degree turn marks the swap button as the round-trip action.
     */
    private void rotateSwapButton() {
        swapButton.setRotation(90f);
    }

    /**
     * With no saved and no recent addresses, the list is emptied and hidden. Otherwise saved
     * addresses come first, then recent ones. In both cases addressesLoaded becomes true, so input
     * can be completed.
     */
    private void updateItemList() {
        if ((recentAddresses == null || recentAddresses.isEmpty())
                && (savedAddresses == null || savedAddresses.isEmpty())) {
            adapter.setAddresses(new ArrayList<>());
            addressList.setVisibility(GONE);
            addressesLoaded = true;
            return;
        }

        ArrayList<Address> currentAddresses = new ArrayList<>();

        if (savedAddresses != null && !savedAddresses.isEmpty()) {
            currentAddresses.addAll(savedAddresses);
        }

        if (recentAddresses != null && !recentAddresses.isEmpty()) {
            currentAddresses.addAll(recentAddresses);
        }

        adapter.setAddresses(currentAddresses);
        addressList.setVisibility(VISIBLE);

        adapter.notifyDataSetChanged();

        // Refreshes the favorite button for the current authorisation state.
        favoriteButton.setVisibility(AuthManager.getInstance().isAuthorized() ? VISIBLE : GONE);
        addressesLoaded = true;
    }

    /**
     * Shows the input's loading state; onSearchComplete or the error path hides it again.
     */
    private void onSearchStart(String query) throws Exception {
        ((AddressInputView) addressInputView).setLoading(true);
    }

    /**
     * Normalizes the query. A street request is dropped when the text no longer contains its id.
     * If a street was just tapped, builds a new request with the street id (or one taken from its
     * subtitle), its title and any house number found in the text, and shows the subtitle.
     * Otherwise it searches by plain text. Both searches run on io, deliver on the main thread and
     * turn errors into an empty list.
     */
    private SingleSource<ArrayList<Address>> searchSuggestions(final String searchCue) throws Exception {
        Single<ArrayList<Address>> search;
        String address = SearchTextUtils.normalize(searchCue);

        if (searchRequest != null && !address.contains(searchRequest.getId())) {
            suggestionSelected = false;
            searchRequest = null;
        }

        if (selectedSuggestion != null && suggestionSelected) {
            String streetId = selectedSuggestion.getId();

            // A street without an id gets one extracted from its subtitle, which is also the
            // fallback subtitle shown in the input.
            if (TextUtils.isEmpty(streetId)) {
                streetId =
                        SearchTextUtils.extractId(selectedSuggestion.getSubtitle());
            }

            searchRequest = new SearchRequest();
            searchRequest.setId(streetId);
            searchRequest.setTitle(selectedSuggestion.getTitle());
            String house = SearchTextUtils.extractHouse(address);

            if (house != null && !house.isEmpty()) {
                searchRequest.setHouse(house);
            }

            if (!TextUtils.isEmpty(selectedSuggestion.getSubtitle())) {
                addressInputView.setSubtitle(selectedSuggestion.getSubtitle());
            } else {
                addressInputView.setSubtitle(streetId);
            }

            search = AddressSearchManager.getInstance()
                    .search(null, searchRequest, getAddressSource())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn((err) -> emptyListOnSearchError(err));
        } else {
            search = AddressSearchManager.getInstance()
                    .search(address, null, getAddressSource())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn((err) -> emptyListOnLoadError(err));
        }

        return search;
    }

    /**
     * Returns an empty result so that a failed street search shows no suggestions instead of
     * ending the stream.
     */
    private static ArrayList<Address> emptyListOnSearchError(Throwable throwable) throws Exception {
        return new ArrayList();
    }

    /**
     * Fallback for errors that reach the outer text stream.
     */
    private static ArrayList<Address> emptyListOnContentError(Throwable throwable) throws Exception {
        return new ArrayList();
    }

    /**
     * Returns an empty result for a failed plain-text search.
     */
    private static ArrayList<Address> emptyListOnLoadError(Throwable throwable) throws Exception {
        return new ArrayList();
    }

    /**
     * Keeps the raw list, which onSuggestionClick indexes by row. The adapter receives copies of
     * the addresses, and the list hides when there are none. Clearing selectedSuggestion means
     * only the search that follows a street tap builds a new street request.
     */
    private void onSuggestionsLoaded(ArrayList<Address> suggestions) throws Exception {
        addressesLoaded = true;

        if (suggestions == null) {
            return;
        }

        this.suggestions = suggestions;
        ArrayList<Address> wrappedSuggestions = new ArrayList<>();

        for (Address suggestion : suggestions) {
            wrappedSuggestions.add(new Address(suggestion));
        }

        adapter.setAddresses(wrappedSuggestions);
        adapter.notifyDataSetChanged();
        addressList.setVisibility(wrappedSuggestions.size() == 0 ? GONE : VISIBLE);
        selectedSuggestion = null;
    }

    /**
     * Reached only for errors that the fallbacks upstream do not absorb. It ends loading, marks
     * results as loaded and forgets the tapped street.
     */
    private void onSuggestionsError(Throwable throwable) throws Exception {
        addressesLoaded = true;
        ((AddressInputView)addressInputView).setLoading(false);
        ErrorHandlers.getInstance().handle(throwable);
        selectedSuggestion = null;
    }

    /**
     * Queries shorter than SearchConfig's minimum never reach the search.
     */
    private static boolean isLongEnough(String data) throws Exception {
        return data.length() >= SearchConfig.getMinQueryLength();
    }

    /**
     * Skipped while the manager reports loading. Removal happens only when a street is selected
     * and every result has a kind and is either a HOUSE or has the street's title; it then removes
     * the last entry titled like the street. Example: street "Lenin St" with results [Lenin St
     * (STREET), Lenin St 1 (HOUSE)] drops "Lenin St". The list is changed in place before
     * onSuggestionsLoaded sees it.
     */
    private void removeDuplicateSuggestion(ArrayList<Address> suggestions) throws Exception {
        boolean filterIrrelevant = true;

        if (suggestions == null) {
            return;
        }

        if (AddressSearchManager.getInstance().isLoading()) {
            return;
        }

        for (Address suggestion: suggestions) {
            if (suggestion.getKind() == null || !suggestionSelected) {
                filterIrrelevant = false;
                break;
            }

            if (!suggestion.getKind().equals(Address.Kind.HOUSE)
                    && selectedSuggestion != null
                    && !suggestion.getTitle().equals(selectedSuggestion.getTitle())) {
                filterIrrelevant = false;
                break;
            }
        }

        Address suggestionToRemove = null;

        if (filterIrrelevant) {
            for (Address suggestion: suggestions) {
                if (selectedSuggestion != null && suggestion.getTitle().equals(
                        selectedSuggestion.getTitle())) {
                    suggestionToRemove = suggestion;
                }
            }

            if (suggestionToRemove != null) {
                suggestions.remove(suggestionToRemove);
            }
        }
    }

    /**
     * Ends the loading indicator once results, including an empty list, have arrived.
     */
    private void onSearchComplete(ArrayList<Address> suggestions) throws Exception {
        ((AddressInputView) addressInputView).setLoading(false);
    }

    /**
     * Runs just before each search: it disables the add button, marks results as pending so that
     * input cannot be completed, and resets the manager's loading flag.
     */
    private void onSearchQueryReady(String dummyResult) throws Exception {
        setAddEnabled(false);

        addressesLoaded = false;
        AddressSearchManager.getInstance().setLoading(false);

        if (displayType == DisplayType.DEPARTURE) {
            OrderManager.getInstance().getPreviousOrderNode();
        } else {
            int stopIndex = OrderManager.getInstance().getSelectedIndex();
            OrderManager.getInstance().getOrderForm().getStopAt(stopIndex);
        }
    }

    /**
     * Runs for every trimmed change, before the debounce. Empty text switches the manager to empty
     * mode, clears its results and stops the spinner. The listener is told about the text unless
     * the manager is already searching.
     */
    private void onSearchTextChanged(String data) {
        AddressSearchManager manager = AddressSearchManager.getInstance();

        if (TextUtils.isEmpty(data)) {
            manager.setEmptyMode(true);
            manager.clearResults();
            ((AddressInputView) addressInputView).setLoading(false);
        } else {
            manager.setEmptyMode(false);
        }

        if (listener != null && !manager.isSearching()) {
            listener.onSearch(getAddressSource(), data);
        }
    }

    /**
     * The index is an adapter position. Without stored search results, it indexes copies of the
     * adapter's list, that is, the saved and recent addresses. A STREET is kept in the input as a
     * selection without saving, and the four listed provider types make the next search
     * street-scoped. Any other kind is saved to the edited point, logged to analytics and
     * completed. In USUAL mode the listener hears onAddressCleared first.
     */
    private void onSuggestionClick(int index) {
        AddressSearchManager.getInstance().setLoading(false);

        if (listener != null && workMode != WorkMode.ORDER_EDIT) {
            listener.onAddressCleared();
        }

        Address address;

        if (suggestions == null || suggestions.isEmpty()) {
            suggestions = new ArrayList<>();
            suggestions.addAll(toAddressList(adapter.getAddresses()));
        }

        suggestionsPicked = true;

        // suggestionsPicked is already set, so an out-of-range tap still counts as a pick for
        // completeAddressInput.
        if (index >= suggestions.size()) {
            return;
        }

        address = suggestions.get(index);

        if (address.getKind() != null && address.getKind() == Address.Kind.STREET) {
            final AddressSourceType.ProviderType type = address.getProviderType();

            if (type == AddressSourceType.ProviderType.TAXI_MASTER
                    || type == AddressSourceType.ProviderType.LOCAL
                    || type == AddressSourceType.ProviderType.GOOGLE
                    || type == AddressSourceType.ProviderType.DOUBLE_GIS) {
                selectedSuggestion = address;
                suggestionSelected = true;
            } else {
                selectedSuggestion = null;
                suggestionSelected = false;
            }

            address.setSelected(true);

            AddressSearchManager.getInstance().setSelectedId(address.getId());
            addressInputView.setSelectedAddress(address);
            addressInputView.refresh();
            setAddEnabled(true);
        } else {
            AddressInfo selectedAddress = new AddressInfo(address, "search");

            switch (displayType) {
                case DEPARTURE:
                    // In order editing the departure goes into updatedOrder. Otherwise it is
                    // written to the shared form, and the form is set again on OrderManager.
                    if (workMode == WorkMode.ORDER_EDIT) {
                        if (updatedOrder != null) {
                            updatedOrder.setDeparture(selectedAddress);
                            if (listener != null) listener.onAddressCleared();
                        }
                    } else {
                        OrderForm order = OrderManager.getInstance().getOrderForm();

                        if (order != null) {
                            order.setDeparture(selectedAddress);
                            OrderManager.getInstance().setOrderForm(order);
                        }
                        if (listener != null) listener.onAddressCleared();
                    }

                    addressInputView.setSelectedAddress(address);
                    addressInputView.refresh();
                    setAddEnabled(true);

                    // A new route from the chosen departure is sent to the listener only when one
                    // was built.
                    if (listener != null) {
                        RouteResult result = RouteBuilder.getInstance().buildRoute(selectedAddress, true);
                        if (result != null) listener.onRouteResult(result);
                    }
                    break;
                case ARRIVAL:
                case STOP:
                    saveArrivalAddress(selectedAddress);

                    addressInputView.setSelectedAddress(address);
                    addressInputView.refresh();

                    // For stops and arrivals, onAddressCleared is sent again only in order
                    // editing.
                    if (listener != null && workMode == WorkMode.ORDER_EDIT) {
                        listener.onAddressCleared();
                    }
                    setAddEnabled(true);
                    break;
            }

            Analytics analytics;
            Bundle analyticsData;
            String analyticsEvent;

            if (selectedAddress.isMapSource()) {
                Analytics.getInstance().onMapSourceSelected();
            }

            // An entry without an id is logged as a suggested address, and one with an id as a
            // favorite.
            if (selectedAddress.getId() == null || selectedAddress.getId().isEmpty()) {
                analytics = Analytics.getInstance();
                analyticsData = new Bundle();
                analyticsEvent = "on_suggested_address_select";
            } else {
                analytics = Analytics.getInstance();
                analyticsData = new Bundle();
                analyticsEvent = "on_favorite_address_select";
            }

            analytics.logEvent(analyticsEvent, analyticsData);
            completeAddressInput();

            selectedAddress.setSubtitle(address.getSubtitle());
        }

        addressInputView.refreshAddress();
    }

    /**
     * Завершить ввод адреса и сохранить введённое значение
     */
    public boolean completeAddressInput() {
        // Without a ready view, without a listener, or while a search is pending, it only resets
        // the pick state, hides the keyboard and returns false.
        if (!isViewReady() || listener == null || !addressesLoaded) {
            suggestions = null;
            suggestionsPicked = false;
            hideKeyboard(addressInputView);
            return false;
        }

        // The route is rebuilt from the current pickup before the edited point is checked.
        AddressInfo departureAddress = OrderManager.getInstance().getPreviousOrderNode();

        RouteResult result = RouteBuilder.getInstance().buildRoute(departureAddress, true);

        if (result != null) {
            listener.onRouteResult(result);
        }

        OrderManager orderManager = OrderManager.getInstance();

        switch (displayType) {
            case DEPARTURE:
                AddressInfo pickup = orderManager.getPreviousOrderNode();

                // The departure counts as unrecognized when no pickup is set, text was typed,
                // there is no current pickup title and the last search returned an empty list. It
                // then shows a toast and returns true without finishing. A null suggestions list
                // means no search result is held, so no toast is shown.
                if (!orderManager.isOrderPickupSet()
                        && !TextUtils.isEmpty(addressInputView.getAddressTitle())
                        && (pickup == null || TextUtils.isEmpty(pickup.getTitle()))) {
                    if (suggestions != null && suggestions.isEmpty()) {
                        showUnrecognizedDeparture();
                        suggestions = null;
                        suggestionsPicked = false;

                        // Адрес не распознан
                        return true;
                    }
                }

                String addrTitle = addressInputView.getAddressTitle();

                // An emptied field saves an empty departure. When no row was tapped, typed text
                // that differs from the current pickup is saved as typed.
                if (TextUtils.isEmpty(addrTitle)) {
                    saveDepartureAddress(new Address(""));
                } else if (!suggestionsPicked && pickup != null && pickup.getTitle() != null) {
                    boolean prevAddrDiffers = !pickup.getTitle().equals(addressInputView
                            .getAddressTitle());

                    if (prevAddrDiffers) {
                        submitTypedAddress();
                    }
                }

                break;
            case ARRIVAL:
            case STOP:
                // Example: selected index -1 with getPaymentType() 0 gives max(-1, -1) = -1, so
                // the block below is skipped. Selected index 1 gives 1.
                int selectedIndex = Math.max(orderManager.getSelectedIndex(),
                        orderManager.getPaymentType() - 1);
                AddressInfo dropoff = orderManager.getOrderForm().getStopAt(selectedIndex);

                if (selectedIndex >= 0) {
                    boolean noAddressForDropoffSpecified = (dropoff == null
                            || TextUtils.isEmpty(dropoff.getTitle()));
                    boolean searchModeEnabled = orderManager.canShowMenu()
                            && orderManager.isSearchModeEnabled();

                    // In search mode, an empty result for new text is reported as unrecognized.
                    // Clearing the field while a dropoff exists finishes at once and returns
                    // false.
                    if (searchModeEnabled) {
                        if (!orderManager.isOrderPickupSet()
                                && !TextUtils.isEmpty(addressInputView.getAddressTitle())
                                && noAddressForDropoffSpecified) {
                            if (suggestions != null && suggestions.isEmpty()) {
                                showUnrecognizedArrival();
                                suggestions = null;
                                suggestionsPicked = false;

                                // Адрес не распознан
                                return true;
                            }
                        }

                        if (!orderManager.isOrderCrewPreset()
                                && TextUtils.isEmpty(addressInputView.getAddressTitle())
                                && dropoff != null && !TextUtils.isEmpty(dropoff.getTitle())) {
                            hideKeyboard(addressInputView);

                            if (listener != null && canSendFinishViewEvent) {
                                if (OrderManager.getInstance().hasFormFlag()) {
                                    listener.onFinishedWithAddress();
                                } else {
                                    listener.onFinish();
                                }
                            }

                            suggestions = null;
                            suggestionsPicked = false;

                            return false;
                        }
                    } else if (!orderManager.isHasRoute()
                            && !TextUtils.isEmpty(addressInputView.getAddressTitle())
                            && noAddressForDropoffSpecified) {
                        if (suggestions != null && suggestions.isEmpty()) {
                            showUnrecognizedArrival();
                            suggestions = null;
                            suggestionsPicked = false;

                            // Адрес не распознан
                            return true;
                        }
                    }

                    // When no row was tapped, an emptied field removes the address at the index
                    // and reports an empty search. Text that differs from the stored dropoff title
                    // is saved as typed; the condition that applies depends on search mode.
                    if (!suggestionsPicked) {
                        if (TextUtils.isEmpty(addressInputView.getAddressTitle())) {
                            orderManager.getOrderForm().removeAddress(selectedIndex);

                            if (listener != null) {
                                listener.onSearch(getAddressSource(), "");
                            }
                        } else if (orderManager.isSearchModeEnabled()
                                ? orderManager.isOrderPickupSet() && dropoff != null
                                && dropoff.getTitle() != null && !dropoff.getTitle()
                                .equals(addressInputView.getAddressTitle())
                                : orderManager.isHasRoute()&& dropoff != null
                                && dropoff.getTitle() != null && !dropoff.getTitle()
                                .equals(addressInputView.getAddressTitle())) {
                            submitTypedAddress();
                        }
                    }
                }
           break;
        }

        // onFinishedWithAddress is reported only in USUAL mode with a form flag, and only when
        // returnToTrack is set or departure is not being edited; otherwise onFinish is reported.
        // The pick state is then reset and true is returned.
        hideKeyboard(addressInputView);

        if (listener != null && canSendFinishViewEvent) {
            if (OrderManager.getInstance().hasFormFlag()
                    && (returnToTrack || displayType != DisplayType.DEPARTURE)
                    && workMode == WorkMode.USUAL) {
                listener.onFinishedWithAddress();
            } else {
                listener.onFinish();
            }
        }

        suggestions = null;
        suggestionsPicked = false;

        return true;
    }

    /**
     * A departure needs typed text and the address-entry flag. An arrival needs text and, in
     * search mode, the address-entry flag, otherwise the arrival-entry flag; it is saved as a new
     * AddressInfo with source "search" and the typed title. For STOP no branch matches, so nothing
     * is saved.
     */
    private void submitTypedAddress() {
        if (displayType == DisplayType.DEPARTURE) {
            boolean addrAvailable = !TextUtils.isEmpty(addressInputView.getAddressTitle());

            if (addrAvailable && FeatureFlags.isAddressEntryEnabled()) {
                saveDepartureAddress(new Address(addressInputView.getAddressTitle()));
            }
        } else if (displayType == DisplayType.ARRIVAL) {
            AddressInfo addrInfo;
            OrderManager orderManager = OrderManager.getInstance();
            boolean addrAvailable;

            if (orderManager.isSearchModeEnabled()) {
                addrAvailable = FeatureFlags.isAddressEntryEnabled()
                        && !TextUtils.isEmpty(addressInputView.getAddressTitle());
                if (addrAvailable) {
                    addrInfo = new AddressInfo();
                } else {
                    return;
                }
            } else {
                addrAvailable = FeatureFlags.isArrivalEntryEnabled()
                        && !TextUtils.isEmpty(addressInputView.getAddressTitle());
                if (addrAvailable) {
                    addrInfo = new AddressInfo();
                } else {
                    return;
                }
            }

            addrInfo.setSource("search");
            addrInfo.setTitle(addressInputView.getAddressTitle());
            saveArrivalAddress(addrInfo);
        }
    }

    /**
     * All four buttons are wired once, from initViews.
     */
    private void setButtonListeners() {
        mapButtonContainer.setOnClickListener(this::onMapButtonClick);
        swapButton.setOnClickListener(this::onSwapClick);
        favoriteButton.setOnClickListener(this::onFavoriteClick);
        addButton.setOnClickListener(this::onStopAddClick);
    }

    /**
     * A method reference; the same instance is added and removed in addLayoutListener and
     * removeLayoutListener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return this::updateBottomMargin;
    }

    /**
     * The keyboard height is the screen height minus the visible window frame. Example:
     * screenHeight 2000 with a frame from 0 to 1200 gives a bottom margin of 800, and a full frame
     * gives 0. The margin is applied only when the value changes. The context must be an
     * AppCompatActivity for the cast to work.
     */
    private void updateBottomMargin() {
        if (isShown()) {
            Rect r = new Rect();
            AppCompatActivity activity = (AppCompatActivity) getContext();
            View rootView = activity.getWindow().getDecorView();
            rootView.getWindowVisibleDisplayFrame(r);
            int keyboard = screenHeight - (r.bottom - r.top);

            if (keyboard != keyboardHeight) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mapButtonContainer
                        .getLayoutParams();

                if (layoutParams != null) {
                    layoutParams.bottomMargin = keyboard;
                    mapButtonContainer.setLayoutParams(layoutParams);
                    mapButtonContainer.requestLayout();
                }
            }

            keyboardHeight = keyboard;
        }
    }

    /**
     * Called on attach, so layout passes are watched only while the view is in a window.
     */
    private void addLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Called on detach, so the tree observer does not keep this view after it leaves the window.
     */
    private void removeLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Copies each non-null entry, so edits to the copies do not touch the adapter's own objects.
     */
    private List<Address> toAddressList(List<Address> data) {
        List<Address> addresses = new ArrayList<>();

        if (data != null && !data.isEmpty()) {
            for (Address entry : data) {
                if (entry != null) {
                    addresses.add(new Address(entry));
                }
            }
        }

        return addresses;
    }

    /**
     * Opens the address's input, with its suggestions under it.
     */
    public void setExpanded(boolean expanded) {
        // Only true acts, by making the input focusable; false changes nothing.
        if (expanded) {
            focusAddressInput();
        }
    }

    public void setReturnToTrack(boolean returnToTrack) {
        this.returnToTrack = returnToTrack;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Does not refresh; callers such as onStopAddClick call refresh() themselves.
     */
    public void setDisplayType(DisplayType type) {
        this.displayType = type;
    }

    public void setCanSendFinishViewEvent(boolean canSendFinishViewEvent) {
        this.canSendFinishViewEvent = canSendFinishViewEvent;
    }

    /**
     * Callbacks to the screen that hosts this view. onFinish and onFinishedWithAddress end input,
     * onRouteResult delivers rebuilt routes, and onSearch mirrors the typed text. onScrolled
     * reports list scroll limits, and onSwapped follows a round-trip swap.
     */
    public interface AddressListener {
        void onAddressCleared();

        void onRouteResult(RouteResult resultData);

        void onFinish();

        void onFinishedWithAddress();

        void onMapRequested();

        void onFavoriteRequested();

        void onScrolled(boolean canScrollDown, boolean canScrollUp);

        void onSearch(OrderPanelCallback type, String text);

        void onSwapped();
    }

    /**
     * With no listener set, completeAddressInput returns false and clicks that need the host do
     * nothing.
     */
    public void setListener(AddressListener listener) {
        this.listener = listener;
    }
}
