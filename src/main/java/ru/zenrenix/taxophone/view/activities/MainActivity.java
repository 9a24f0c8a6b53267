package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import crewtypes.CrewTypeManager;
import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreationState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;

/**
 * The main screen: the map, with the order form above it and the side menu beside it. Placing an
 * order runs the checks of OrderCheckActivity, then sends the draft to the server.
 */
public class MainActivity extends MenuActivity {
    private final CompositeDisposable m_disposables = new CompositeDisposable();

    /**
     * Brings the main screen to the front, closing the screens opened above it.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_main);
        findViewById(R.id.menu_button).setOnClickListener(v -> openMenu());
        CrewTypeManager.getInstance().reload();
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
    public void placeOrder() {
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
     * The order made is the current one of OrderManager; its ride screen shows it from here.
     */
    private void showCreatedOrder() {
    }
}
