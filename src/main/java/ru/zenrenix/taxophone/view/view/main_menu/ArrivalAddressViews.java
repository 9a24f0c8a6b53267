/*
 * Shows the arrival row of the order form and turns its clicks into order changes and listener
 * calls. refresh rebuilds the child list from OrderManager's order form, adding one AddressView
 * for the last address unless AppConfig hides arrival. Each row's click handlers capture its index
 * and the form's edit mode at the moment the row is built. Selection lives in OrderManager's
 * selected index, which the click, add, delete and reset paths write before the listener or a
 * rebuild reads it. In edit mode every row action is redirected to onAddressEditRequested;
 * otherwise adds happen inline and deletes go through a DeleteStopDialog that calls back
 * deleteStop.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import analytics.Analytics;

import orders.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import dialogs.DeleteStopDialog;

import config.AppConfig;

import addresses.AddressDisplayType;

public class ArrivalAddressViews extends BaseView implements DeleteStopDialog.DeleteStopListener {

    public interface ArrivalAddressListener {
        void onAddressEditRequested();

        void onAddressSelected();

        void onArrivalAdded();

        void onStopRemoved();
    }

    private LinearLayout addressesLayout;
    private ArrivalAddressListener listener;
    /**
     * Set when a stop is added inline; the next addArrivalAddressView call clears it and reports
     * onArrivalAdded once.
     */
    private boolean awaitingNewStop;

    public ArrivalAddressViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    public void deleteStop(final int index) {
        final OrderForm order = OrderManager.getInstance().getOrderForm();
        order.removeAddress(index);
        if (index >= order.getAddresses().size() - 1) {
            OrderManager.getInstance().setSelectedIndex(order.getAddresses().size() - 1 - 1);
        } else {
            OrderManager.getInstance().setSelectedIndex(index);
        }

        if (listener != null) {
            listener.onStopRemoved();
        }

        // Rebuilding makes the row indexes captured by the click handlers match the shortened
        // list.
        refresh();

        Analytics.getInstance().logStopRemoved();
    }

    @Override
    public void refresh() {
        if (isViewReady()) rebuildAddressViews();
    }

    public void resetSelection() {
        // Each child is refreshed so every row redraws against the cleared selection; every child
        // is cast to AddressView.
        OrderManager.getInstance().setSelectedIndex(-1);
        for (int i = 0; i < addressesLayout.getChildCount(); i++) {
            ((AddressView) addressesLayout.getChildAt(i)).refresh();
        }
    }

    public void selectFirstIfNone() {
        // Acts only when nothing is selected, meaning the index is negative.
        if (OrderManager.getInstance().getSelectedIndex() < 0) {
            OrderManager.getInstance().setSelectedIndex(0);

            addressesLayout.getChildAt(0);
            refresh();
        }
    }

    public void setListener(final ArrivalAddressListener listener) {
        this.listener = listener;
    }

    public void setLoadingIndicator(final boolean isVisible) {
        final int selectedIndex = OrderManager.getInstance().getSelectedIndex();
        // The selected index is used directly as a child position; getChildAt returns null when no
        // child exists there, and then nothing is shown.
        if (selectedIndex >= 0) {
            final AddressView arrivalAddressView = (AddressView) addressesLayout.getChildAt(selectedIndex);
            if (arrivalAddressView != null) {
                arrivalAddressView.setLoadingIndicator(isVisible);
            }
        }
    }

    private void addArrivalAddressView(final int index) {
        final AddressView arrivalAddressViewFactory = new AddressView(getContext());
        arrivalAddressViewFactory.setDisplayingType(AddressDisplayType.ARRIVAL);
        arrivalAddressViewFactory.setArrivalIndex(index);

        // Edit mode is read once here, so a later change takes effect only after the next rebuild.
        final boolean editEnabled = OrderManager.getInstance().getOrderForm().isEditMode();
        arrivalAddressViewFactory.setOnAddressClickListener(view -> onAddressClicked(index, editEnabled, view));
        arrivalAddressViewFactory.setOnEntranceClickListener(view -> onEntranceClicked(editEnabled, view));

        arrivalAddressViewFactory.setDeleteAddressClickListener(view -> onDeleteClicked(editEnabled, index, view));
        arrivalAddressViewFactory.setOnAddAddressClickListener(view -> onAddClicked(editEnabled, view));

        addressesLayout.addView(arrivalAddressViewFactory);

        if (awaitingNewStop) {
            awaitingNewStop = false;
            listener.onArrivalAdded();
        }
    }

    private void initViews() {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        final View content = layoutInflater.inflate(R.layout.layout_arrival_address_views, this, true);
        addressesLayout = content.findViewById(R.id.arrival_addresses_layout);
    }

    private void onAddClicked(final boolean editEnabled, final View view) {
        final String event;
        final Bundle params = new Bundle();
        final Analytics analytics = Analytics.getInstance();
        if (editEnabled) {
            listener.onAddressEditRequested();
            event = "on_stops_edit";
        } else {
            // Adds an empty address to the form, selects it and shows its row at once, while the
            // add button hides itself. With a stop count of 3 after adding, index 2 is selected
            // and given to the new row.
            awaitingNewStop = true;
            view.setVisibility(View.GONE);
            OrderManager.getInstance().getOrderForm().addAddress(null); //Добавление нового итема
            final int count = OrderManager.getInstance().getOrderForm().getStopCount();
            OrderManager.getInstance().setSelectedIndex(count - 1);
            addArrivalAddressView(count - 1);
            refresh();

            Analytics.getInstance().trackStopAdded();
            event = "on_stop_add";
        }
        // The params bundle stays empty; only the event name differs between the two branches.
        analytics.logEvent(event, params);
    }

    private void onAddressClicked(final int index, final boolean editEnabled, final View view) {
        // The selection is stored even when no listener is set.
        OrderManager.getInstance().setSelectedIndex(index);
        if (listener != null) {
            if (editEnabled) {
                listener.onAddressEditRequested();
            } else {
                listener.onAddressSelected();
                final Bundle params = new Bundle();
                Analytics.getInstance().logEvent("on_arrival_edit", params);
            }
        }
    }

    private void onDeleteClicked(final boolean editEnabled, final int index, final View view) {
        if (editEnabled) {
            listener.onAddressEditRequested();
        } else {
            final DeleteStopDialog deleteStopDialog = new DeleteStopDialog();
            deleteStopDialog.setListener(this);
            final Bundle bundle = new Bundle();
            // The index reaches the dialog through its arguments; the cast below requires the
            // context to be a FragmentActivity.
            bundle.putInt("ARRIVAL_ADDRESS_DELETE_INDEX", index);
            deleteStopDialog.setArguments(bundle);
            deleteStopDialog.show(((androidx.fragment.app.FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
        }
    }

    private void onEntranceClicked(final boolean editEnabled, final View view) {
        if (listener != null && editEnabled) listener.onAddressEditRequested();
    }

    private void rebuildAddressViews() {
        // Every row is removed before adding, so rows never pile up across refreshes.
        addressesLayout.removeAllViews();
        resetViewVisibility();

        int count = OrderManager.getInstance().getOrderForm().getStopCount();
        if (!AppConfig.getInstance().isArrivalHidden()) {
            addressesLayout.setVisibility(VISIBLE);
            // Only the last address, at stop count minus one, gets a row.
            addArrivalAddressView(--count);
        } else {
            addressesLayout.setVisibility(GONE);
        }
    }

    private void resetViewVisibility() {
        // Running animations are cancelled first so they cannot reapply a hidden or faded state
        // after the reset.
        AnimationUtils.cancelAnimations(this);
        AnimationUtils.cancelAnimations(addressesLayout);

        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        if (getAlpha() != 1.0F) setAlpha(1.0F);
        if (addressesLayout.getVisibility() != VISIBLE)
            addressesLayout.setVisibility(VISIBLE);
        if (addressesLayout.getAlpha() != 1.0F)
            addressesLayout.setAlpha(1.0F);
    }
}
