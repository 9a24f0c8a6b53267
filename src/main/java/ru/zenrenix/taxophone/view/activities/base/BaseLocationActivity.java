package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.functions.Consumer;
import location.LocationService;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * An activity that asks for the device's location: on opening, it asks for the permission while
 * the app lacks it, and once granted it locates (onLocationPermissionGranted).
 */
public abstract class BaseLocationActivity extends BaseActivity {
    public static final String EXTRA_SAVED_ADDRESS_ID = "saved_address_id";
    private static final int REQUEST_LOCATION = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onLocationPermissionGranted();
        }
    }

    /**
     * Locates, now that the permission is granted.
     */
    protected abstract void onLocationPermissionGranted();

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
