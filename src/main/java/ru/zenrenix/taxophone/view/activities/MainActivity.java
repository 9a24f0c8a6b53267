package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import address.Address;
import address.AddressInfo;
import addresses.SavedAddress;
import auth.AuthManager;
import clients.ClientManager;
import crewtypes.CrewTypeManager;
import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import menustate.MenuDisplayingType;
import orders.OrderManager;
import panel.OrderPanelCallback;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreationState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.view.activities.base.BaseLocationActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.map.maps.MapFragmentView;
import settings.SettingsHolder;
import xh.OrderPanelAnimator;

/**
 * The main screen: the map, with the order form above it and the side menu beside it. The form's
 * footer places the order: the checks of OrderCheckActivity run, then the draft goes to the server.
 */
public class MainActivity extends MenuActivity {
    private final CompositeDisposable m_disposables = new CompositeDisposable();
    private MainMenuView m_menuView;
    private MapFragmentView m_map;

    /**
     * Brings the main screen to the front, closing the screens opened above it.
     */
    public static void start(Context context) {
        start(context, new Intent());
    }

    /**
     * The same, handing on the extras of the intent that started the app: the saved address of a
     * launcher shortcut.
     */
    public static void start(Context context, Intent from) {
        Intent intent = new Intent(context, MainActivity.class).putExtras(from);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_main);
        findViewById(R.id.menu_button).setOnClickListener(v -> openMenu());
        m_map = findViewById(R.id.map_view);
        m_menuView = new MainMenuView(this);
        m_menuView.setListener(new FormListener());
        ((ViewGroup) findViewById(R.id.main_menu_container)).addView(m_menuView);
        m_menuView.restoreState();
        View content = findViewById(android.R.id.content);
        content.post(() -> m_menuView.setScreenHeight(content.getHeight()));
        m_disposables.add(CrewTypeManager.getInstance().reload()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(m_menuView::restoreState, ErrorHandlers.getInstance()::handle));
        if (savedInstanceState == null) {
            showSavedAddress(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showSavedAddress(intent);
    }

    /**
     * Puts the saved address that a launcher shortcut names into the form as its pickup, as the
     * form's own choice of a saved address does.
     */
    private void showSavedAddress(Intent intent) {
        if (!intent.hasExtra(BaseLocationActivity.EXTRA_SAVED_ADDRESS_ID)) {
            return;
        }
        int id = intent.getIntExtra(BaseLocationActivity.EXTRA_SAVED_ADDRESS_ID, 0);
        for (SavedAddress saved : SavedAddressesProvider.getInstance().observeAddresses().blockingFirst()) {
            if (saved.getId().intValue() == id) {
                OrderManager.getInstance().setCurrentAddress(new AddressInfo(new Address(saved), "search"));
            }
        }
    }

    /**
     * Back goes to the form's panel's own back, else from a panel to the form, else out.
     */
    @Override
    public void onBackPressed() {
        if (closeMenu() || m_menuView.handleBackPress()) {
            return;
        }
        if (m_menuView.getDisplayingType() != null && m_menuView.getDisplayingType() != MenuDisplayingType.NOTHING_SELECTED) {
            m_menuView.clearPanelSelection();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Once signed in (here or from the form's footer), the user's accounts load; the form shows
     * them and refreshes. The form shows what the screens above it filled in (the history's
     * Repeat, an order's address): its estimate is asked anew, which its address fields follow.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AuthManager.getInstance().isAuthorized()) {
            m_disposables.add(ClientManager.getInstance().loadClients().subscribe(clients -> { }, ErrorHandlers.getInstance()::handle));
        }
        m_menuView.refresh();
        m_menuView.refreshSavedAddresses();
        // A main screen shown before a city is chosen has no estimate to ask.
        if (SettingsHolder.getInstance().getCurrentCity() != null) {
            OrderManager.getInstance().sendCostRequest();
        }
    }

    @Override
    protected void onDestroy() {
        m_disposables.clear();
        super.onDestroy();
    }

    /**
     * Runs the checks before an order; once they pass (a dialog's choice runs them again), sends
     * the order.
     */
    private void placeOrder() {
        checkAddressesBeforeOrder(hasPickup -> {
            if (hasPickup) {
                checkOrderPreconditions(canProceed -> {
                    if (canProceed) {
                        sendOrder();
                    }
                });
            }
        });
    }

    private void sendOrder() {
        // The crew chosen in the ride screen's lists takes the order that the ride screen sends
        // (chooseOrderMode's new order: lists allowed and no pre-order)
        if (OrderManager.getInstance().getOrderForm().isCrewSelectionAvailable()) {
            showCreatedOrder();
            return;
        }
        m_disposables.add(OrderManager.getInstance().createOrder()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderAnswered, ErrorHandlers.getInstance()::handle));
    }

    private void onOrderAnswered(OrderForCreatingResponse response) {
        if (response.isSuccessful()) {
            showCreatedOrder();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(getRefusedField(OrderManager.getInstance().getCreationState()))
                .setMessage(response.getMessage())
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The part of the form that the server refused.
     */
    private static int getRefusedField(OrderCreationState state) {
        if (state.hasSourceAddressError()) {
            return R.string.order_error_source_address;
        } else if (state.hasDestinationAddressError()) {
            return R.string.order_error_destination_address;
        } else if (state.hasSourceTimeError()) {
            return R.string.order_error_source_time;
        } else if (state.hasClientError()) {
            return R.string.order_error_client;
        } else if (state.hasCrewGroupError()) {
            return R.string.order_error_crew_group;
        } else if (state.hasAttributesError()) {
            return R.string.order_error_attributes;
        }
        return R.string.order_error;
    }

    /**
     * The empty entrance dialog's "enter" opens the form's entrance and comment panel.
     */
    @Override
    protected void onEntranceInputRequested() {
        m_menuView.openEntrancePage();
    }

    /**
     * The order made is the current one of OrderManager; its ride screen shows it from here.
     */
    private void showCreatedOrder() {
        SelectCrewActivity.startSelectCrew(this);
    }

    /**
     * Hears the order form: its footer places the order; the panel it is set to, or its views made
     * anew, show; the map shows its addresses above it, and "On the map" lowers it to the map. Its
     * other events need nothing of the main screen.
     */
    private class FormListener implements MainMenuView.MainMenuListener {
        @Override
        public void onCrewsShown() {
            placeOrder();
        }

        @Override public void onAddressSelected(MainMenuView2 source) { m_map.refresh(); }
        @Override public void animateTransition(View root, View top, View bottom, View[] shared, int duration, AnimationCallbacks.Callback callback) { callback.onAnimationEnd(); }
        @Override public void onMenuOpened() { }
        @Override public void onMenuDisplayed() { m_menuView.post(m_menuView::refresh); }
        @Override public void onCrewsHidden() { }
        @Override public void onDraggingChanged(boolean isDragging) { }
        @Override public void onSearchStarted() { }
        @Override public void onScreenShown(OrderPanelAnimator screen) { }
        @Override public void onBackRequested() { }
        @Override public void onDestinationSet() { }
        @Override public void onAddressEditFinished() { }
        @Override public void onCrewTypeSelected() { }
        @Override public void onBonusPanelOpened() { }
        @Override public void onMenuHeightChanged(int menuHeight) { m_map.setBottomPadding(m_menuView.getHeight()); m_map.refresh(); }
        @Override public void onBottomShown() { }
        @Override public void onArrivalSet() { }
        @Override public void onClearRequested() { m_menuView.clearPanelSelection(); }
        @Override public void onAddressCleared() { }
        @Override public void onHeaderClicked() { }
        @Override public void onGoBack() { }
        @Override public void onFinished() { }
        @Override public void onDetailsClosed() { }
        @Override public void onDisplayingTypeSet(MenuDisplayingType type) { m_menuView.post(m_menuView::refresh); }
        @Override public void onAddressChanged(MainMenuView2 source) { }
        @Override public void onCancelled() { }
        @Override public void onMapReady() { }
        @Override public void onCommentAdded() { }
        @Override public void onAddressEditStarted(OrderPanelCallback callback, String value) { }
        @Override public void onDismiss() { }
        @Override public void onCrewSelectionRequested() { m_map.refresh(); }
        @Override public void onAddressPicked() { m_menuView.animateToCollapsed(); }
        @Override public void animateSlide(View view1, View view2, View view3, View[] views, int durationIn, int moveDelta, AnimationCallbacks.Callback callback) { callback.onAnimationEnd(); }
        @Override public void onBackPressed() { }
    }
}
