/*
 * Abstract base for a main-menu row that shows one address. It holds the row's child views, the
 * address role (departure, stop, arrival or none), the stop number and three address slots, while
 * subclasses supply the layout, refresh and interactivity. The setters only store state, except
 * setInteractable, which also calls updateInteractable so a subclass can apply the change at once.
 * isCrewTypeAllowed decides from the draft order in order-edit mode and from the globally selected
 * crew type otherwise.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import orders.OrderManager;

import address.AddressInfo;


import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import crewtypes.CrewTypeManager;

import address.Address;

public abstract class AddressPresentationView extends BaseView {
    @Keep
    public enum AddressType {
        DEPARTURE, STOP, ARRIVAL, NONE
    }

    protected TextView titleView;
    protected TextView subtitleView;
    protected ImageView icon;
    protected View container;
    protected int stopIndex;
    protected AddressType addressType = AddressType.NONE;
    protected Address address;
    protected boolean focusable;
    protected AddressInfo initialAddress;
    protected Address selectedAddress;
    protected boolean interactable;
    protected MenuComboAddressesView.WorkMode workMode = MenuComboAddressesView.WorkMode.USUAL;

    public AddressPresentationView(Context context) {
        super(context);
    }

    public AddressPresentationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach resets the flag to true, so a value passed to setFocusable before attaching
        // is overwritten.
        focusable = true;
    }

    @Override
    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    protected abstract void updateInteractable();

    @Override
    public abstract void refresh();

    public abstract void refreshAddress();

    public abstract String getAddressTitle();

    /**
     * In ORDER_EDIT mode with a draft order that names a crew type, that type must exist and be
     * allowed. A missing draft, a null id or an id of -1 falls back to the globally selected crew
     * type. Example: draft id 5 with no crew type 5 known returns false.
     */
    protected boolean isCrewTypeAllowed() {
        if (workMode != MenuComboAddressesView.WorkMode.ORDER_EDIT) return CrewTypeManager.getInstance().isSelectedCrewTypeAllowed();

        final ActiveOrder draftOrder = OrderManager.getInstance().getDraftOrder();
        if (draftOrder == null || draftOrder.getCrewTypeId() == null) return CrewTypeManager.getInstance().isSelectedCrewTypeAllowed();

        final int crewType = draftOrder.getCrewTypeId();
        if (crewType != -1) {

            final CrewType selectedCrewType = CrewTypeManager.getInstance().getCrewType(crewType);
            return selectedCrewType != null && selectedCrewType.isAllowed();
        } else {
            return CrewTypeManager.getInstance().isSelectedCrewTypeAllowed();
        }
    }

    protected String getStopTypeString() {
        // The label resource is used as a format pattern, with stopIndex as its only argument.
        final String text = getResources().getString(R.string.stop_address_label);
        return String.format(text, stopIndex);
    }

    public void clearAddresses() {
        address = null;
        initialAddress = null;
        selectedAddress = null;
    }

    public void setAddress(final Address address) {
        this.address = address;
    }

    public void setAddressType(final AddressType addressType) {
        this.addressType = addressType;
    }

    public void setInitialAddress(final AddressInfo initialAddress) {
        this.initialAddress = initialAddress;
    }

    public void setInteractable(final boolean interactable) {
        // The field is stored before the hook runs, so updateInteractable reads the new value.
        this.interactable = interactable;
        updateInteractable();
    }

    public void setSelectedAddress(final Address selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public void setStopIndex(final int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public void setSubtitle(final String subtitle) {
        subtitleView.setText(subtitle);
    }

    /**
     * Swaps DEPARTURE and ARRIVAL; STOP and NONE stay unchanged.
     */
    public void toggleAddressType() {
        if (addressType == AddressType.DEPARTURE)
            addressType = AddressType.ARRIVAL;
        else if (addressType == AddressType.ARRIVAL)
            addressType = AddressType.DEPARTURE;
    }

    public void setWorkMode(final MenuComboAddressesView.WorkMode workMode) {
        this.workMode = workMode;
    }
}
