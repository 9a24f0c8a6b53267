package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.location.Location;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.functions.Consumer;
import location.LocationService;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * An activity that asks for the device's location.
 */
public abstract class BaseLocationActivity extends BaseActivity {
    public static final String EXTRA_SAVED_ADDRESS_ID = "saved_address_id";

    protected void requestCurrentLocation(Consumer<Location> callback, boolean singleUpdate) {
        LocationService.getInstance().requestLocation(callback, singleUpdate);
    }

    /**
     * Asks before the city changes while orders are open; runs onConfirmed on yes.
     */
    protected void confirmCityChange(Runnable onConfirmed) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_city_change)
                .setPositiveButton(R.string.yes, (d, which) -> onConfirmed.run())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * A launcher shortcut's intent: starts the app with the saved address.
     */
    protected Intent createShortcutIntent(int savedAddressId) {
        return new Intent(this, InitialActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra(EXTRA_SAVED_ADDRESS_ID, savedAddressId);
    }
}
