/*
 * Shows the order form's pickup as a text field and hands the destination and its stops to an
 * ArrivalAddressViews row, turning taps on either into Listener events. Both fields are read from
 * OrderManager's order form by refreshAddressFields. That method runs on refresh, on every
 * preliminary info emission while the view is attached, and after updateAddresses or
 * resetAddresses. setDisplayingType marks which field is being picked. The click callbacks call
 * the listener without a null check, so setListener must come before any tap.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import address.AddressInfo;
import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import menu.AddressDisplayingType;
import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order form's addresses: the pickup and the destination's row, which adds and removes
 * stops; a tap on one picks it.
 */
public class MenuAddressView extends BaseView {

    /** Hears the address picked. */
    public interface Listener {
        void onSuggestedDepartureClicked();

        void onArrivalSelected();

        void onStopSelected();

        void onAddressInputStarted();

        void onAddressSelected();

        void onEditAllAddresses();

        void onMoreClick();
    }

    private final TextView m_pickup;
    private final ArrivalAddressViews m_destination;
    private Listener m_listener;
    private AddressDisplayingType m_displayingType;

    /**
     * The layout is inflated into this view first, so the two findViewById lookups below depend on
     * it having these ids.
     */
    public MenuAddressView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_address_view, this, true);
        m_pickup = findViewById(R.id.menu_address_pickup);
        m_destination = findViewById(R.id.menu_address_destination);
        // A pickup tap always reports that input started, and only then the suggested departure
        // click.
        m_pickup.setOnClickListener(v -> {
            m_listener.onAddressInputStarted();
            m_listener.onSuggestedDepartureClicked();
        });
        // The arrival row's events are mapped one by one: an edit request becomes
        // onEditAllAddresses, and both a selection and an added arrival become onArrivalSelected.
        m_destination.setListener(new ArrivalAddressViews.ArrivalAddressListener() {
            public void onAddressEditRequested() {
                m_listener.onEditAllAddresses();
            }

            public void onAddressSelected() {
                m_listener.onArrivalSelected();
            }

            public void onArrivalAdded() {
                m_listener.onArrivalSelected();
            }

            // Removing a stop changes the route, so a new cost estimate is requested before the
            // listener hears an address was selected.
            public void onStopRemoved() {
                OrderManager.getInstance().sendCostRequest();
                m_listener.onAddressSelected();
            }
        });
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * At most one field is selected: the departure type selects the pickup, the arrival type
     * selects the destination, and any other type selects neither.
     */
    public void setDisplayingType(AddressDisplayingType type) {
        m_displayingType = type;
        m_pickup.setSelected(type == AddressDisplayingType.SELECTING_DEPARTURE_ADDRESS);
        m_destination.setSelected(type == AddressDisplayingType.SELECTING_ARRIVAL_ADDRESS);
    }

    public void setItemsEnabled(boolean enabled) {
        m_pickup.setEnabled(enabled);
        m_destination.setEnabled(enabled);
    }

    @Override
    public void refresh() {
        refreshAddressFields();
    }

    /**
     * The addresses shown follow the form's: each change of them asks for a new estimate. An
     * estimate that comes while an address is picked (a stop just added) keeps the index picked
     * for, which the arrival row's refresh clears.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The emissions are observed on the main thread because the handler updates views.
        addDisposable(OrderManager.getInstance().getPreliminaryInfoObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    // These three lines must run in this order: read the index, refresh, then
                    // write the index back.
                    int selected = OrderManager.getInstance().getSelectedIndex();
                    refreshAddressFields();
                    OrderManager.getInstance().setSelectedIndex(selected);
                }, ErrorHandlers.getInstance()::handle));
    }

    /**
     * Shows the form's pickup, or the hint to pick it, and its destination.
     */
    public void refreshAddressFields() {
        OrderForm form = OrderManager.getInstance().getOrderForm();
        show(m_pickup, form.getDeparture(), R.string.menu_address_pickup_hint);
        m_destination.refresh();
    }

    private static void show(TextView view, AddressInfo address, int hintId) {
        // A null or empty address shows the hint resource; otherwise the address title is shown.
        if (address == null || address.isEmpty()) {
            view.setText(hintId);
        } else {
            view.setText(address.getTitle());
        }
    }

    public void updateAddresses() {
        refreshAddressFields();
        // Fields are refreshed before the listener is told, so it sees the updated text.
        m_listener.onAddressSelected();
    }

    public void resetAddresses() {
        // Only the arrival is cleared; the pickup stays on the form and is shown again by the
        // refresh.
        OrderManager.getInstance().getOrderForm().setArrival(null);
        refreshAddressFields();
    }

    public void dismissCrewGroup() {
        // This only returns the selection to the pickup field.
        setDisplayingType(AddressDisplayingType.SELECTING_DEPARTURE_ADDRESS);
    }
}
