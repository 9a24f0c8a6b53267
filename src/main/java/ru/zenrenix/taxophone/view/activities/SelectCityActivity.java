/*
 * Lets the user pick a city from a list, and may use the device location to apply one
 * automatically. onCreate builds the top bar and the list from SettingsHolder, and asks for a
 * location fix only when permission is already held. A fix is matched against city borders and may
 * overwrite the current city, depending on the static flag set by the start methods. Tapping a
 * city runs selectCity, which records the choice and then does one of three things: opens company
 * selection, restarts the app through InitialActivity, or asks for confirmation first. On newer
 * platforms it then rebuilds the launcher shortcuts from saved addresses on a background
 * subscription.
 */
package ru.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import addresses.SavedAddress;

import analytics.Analytics;

import config.AppConfig;

import errors.ErrorHandlers;

import geo.GeoUtils;

import location.LocationService;

import model.City;

import orders.OrderManager;

import screens.ScreenName;

import session.SessionCache;

import settings.SettingsHolder;

import style.BackgroundType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.view.activities.base.BaseLocationActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.CityAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class SelectCityActivity extends BaseLocationActivity {
    private RecyclerView recyclerView;
    private CityAdapter adapter;
    /**
     * Same list instance that reloadCities hands to the adapter, so click positions from the
     * adapter index directly into it.
     */
    private List<City> cities;
    private TopBarView topBarView;
    private TextView manualSelectionTitle;

    /**
     * Static so the start methods can set it before any instance exists; applyCityIfNeeded reads
     * it to decide whether a location fix may overwrite the current city.
     */
    private static boolean replaceCurrentCity;
    /**
     * Holds the saved-address subscription; onDestroy disposes it and sets it to null.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);

        findViews();

        setManualHint();
        setupTopBar();
        setupRecycler();
        // Must follow setupRecycler, since reloadCities pushes the list into the adapter created
        // there.
        reloadCities();

        // Location is requested here only if both permissions are already granted; otherwise
        // onLocationPermissionGranted requests it once the base class reports a grant.
        if (!lacksLocationPermission()) {
            requestLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // Checked against null because the field is cleared right after disposal.
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        trackScreen();

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Location updates are stopped before leaving, since a fix would otherwise still reach
        // onLocationFound.
        LocationService.getInstance().stopUpdates();
        super.onBackPressed();
    }

    private void setupTopBar() {
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.applyLargeTitleStyle();
        topBarView.setShouldShowTitle(true);
        topBarView.setTitleGravity(Gravity.START);
        // setupTitle sets the title gravity again, to CENTER_HORIZONTAL, so that value replaces
        // the START set just above.
        setupTitle();


        // The top-bar back button is shown and given a click listener only when settings allow
        // back navigation; the system back key still goes through onBackPressed either way.
        if (SettingsHolder.getInstance().isBackNavigationAllowed()) {
            topBarView.setBackButtonState(true, false);
            topBarView.setClickListener(this::onTopBarClicked);
        } else {
            topBarView.setBackButtonState(false, false);
        }

        topBarView.refresh();
    }

    private void setupRecycler() {
        adapter = new CityAdapter();
        final SettingsHolder settings = SettingsHolder.getInstance();
        // The SettingsHolder instance is captured once, and each click resolves the list entry
        // through it before selecting.
        adapter.setOnItemClickListener(position -> onCityClicked(settings, position));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void findViews() {
        recyclerView = findViewById(R.id.select_city_recycler);
        manualSelectionTitle = findViewById(R.id.select_city_activity_manual_selection_title);
        topBarView = findViewById(R.id.select_city_activity_top_bar);
    }

    private void onTopBarClicked(View view) {
        onBackPressed();
    }

    private void onCityClicked(SettingsHolder settings, int pos) {
        City city = settings.resolveCity(cities.get(pos));
        selectCity(city);
    }

    private void onDelayedCitySelected(City city) {
        saveCityAndRestart(city);
    }

    /**
     * Clears the reused list and keeps only saved addresses for the current city, sorted with
     * DisplayComparator. It turns the first five that have a non-empty title into shortcuts, each
     * with the address id as its id and its title as the label. For example, seven titled
     * addresses yield shortcuts for the first five in sorted order. A null or empty emission
     * removes every dynamic shortcut.
     */
    private void updateShortcuts(SavedAddressesProvider savedAddressesProvider, List lstShortcutInfo, ShortcutManager shortcutManager, List list) throws Exception {
        lstShortcutInfo.clear();
        if (list != null && !list.isEmpty()) {
            List<SavedAddress> addresses = savedAddressesProvider.getAddressesForCity(list, SettingsHolder.getInstance().getCurrentCity());
            Collections.sort(addresses, new SavedAddress.DisplayComparator());
            for (SavedAddress address : addresses) {
                String label = address.getTitle();
                // Once five shortcuts exist, the remaining addresses are skipped but the loop
                // still runs to the end.
                if (label != null && !label.isEmpty() && lstShortcutInfo.size() < 5) {
                    ShortcutInfo aShortcut = new ShortcutInfo.Builder(this, "" + address.getId())
                            .setShortLabel(label)
                            .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                            .setIntent(createShortcutIntent(address.getId().intValue()))
                            .build();
                    lstShortcutInfo.add(aShortcut);
                }
            }

            // All existing dynamic shortcuts are removed before the new set is installed.
            shortcutManager.removeAllDynamicShortcuts();
            shortcutManager.setDynamicShortcuts(lstShortcutInfo);
        } else {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    /**
     * Returns true if either the fine or the coarse permission is missing; below API 23 both count
     * as granted, because permissions are granted at install time there.
     */
    private boolean lacksLocationPermission() {
        boolean hasFine = true;
        boolean hasCoarse = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        return !hasFine || !hasCoarse;
    }

    /**
     * Scans getCities(false) in order. A containing city that is preferred sets city directly; a
     * non-preferred one sets oldCity, and the check below then sets city to that same item. Either
     * way, the first city whose border and zone contain the fix is applied and the loop stops. For
     * example, with cities A (outside) and B (non-preferred, inside), the loop reaches B, sets
     * oldCity and city to B, and applies B. If no city contains the point, nothing changes.
     */
    private void onLocationFound(Location loc) {
        List<City> settings = SettingsHolder.getInstance().getCities(false);
        City oldCity = null;
        City city = null;
        boolean needUpd = false;

        for (City cityItem : settings) {
            if (GeoUtils.containsPoint(loc.getLatitude(),
                    loc.getLongitude(),
                    cityItem.getBorder(),
                    cityItem.getZone())) {
                if (!cityItem.isPreferred()) {
                    oldCity = cityItem;
                } else {
                    city = cityItem;
                    needUpd = true;
                }
            }

            if (oldCity != null) {
                city = cityItem;
                needUpd = true;
            }

            if (needUpd) {
                applyCityIfNeeded(city);
                break;
            }
        }
    }

    private void reloadCities() {
        // The displayed list comes from getCities(true), the same call selectCity uses to validate
        // a choice; location matching uses getCities(false).
        final List<City> cities = SettingsHolder.getInstance().getCities(true);
        this.cities = cities;
        adapter.setCities(cities);
        adapter.notifyDataSetChanged();
    }

    private void requestLocation() {
        requestCurrentLocation(this::onLocationFound, true);
    }

    @Override
    protected void onLocationPermissionGranted() {
        requestLocation();
    }

    private void trackScreen() {
        Analytics.getInstance().logScreen(this, ScreenName.SELECT_CITY, getClass(), new Bundle());
    }

    private void selectCity(City city) {
        // Location updates stop only when the last known location lies inside the chosen city's
        // active zone; otherwise they keep running.
        Location currentLocation = LocationService.getInstance().getLastLocation();
        if (currentLocation != null && city != null) {
            City.Zone zone = city.getZone();
            if (zone != null && zone.isActive()) {
                boolean inside = GeoUtils.isLocationInCity(currentLocation, city, false);
                if (inside) {
                    LocationService.getInstance().stopUpdates();
                }
            }
        }

        final List<City> cities = SettingsHolder.getInstance().getCities(true);
        // A city absent from the current list is ignored, and this return also skips the shortcut
        // refresh; a null list skips the check.
        if (cities != null && !cities.contains(city)) {
            return;
        }

        SettingsHolder.getInstance().setSelectedCity(city);
        LocationService.getInstance().setCityChosen(true);
        // When a company must be picked, the city is recorded and the flow moves to
        // SelectVtmActivity without saving or restarting here.
        if (SettingsHolder.getInstance().needsCompanySelection()) {
            SelectVtmActivity.startAfterCityChange(this);
            finish();
        } else {
            // Restarts at once if the city has no company, there are no current settings, the
            // company is unchanged, or the order node count is zero or less. Otherwise the restart
            // waits for confirmCityChange to call back.
            if (city.getCompany() == null
                    || SettingsHolder.getInstance().getSettings() == null
                    || city.getCompany().equals(SettingsHolder.getInstance().getSettings())
                    || OrderManager.getInstance().getOrderNodeCount() <= 0) {
                saveCityAndRestart(city);
            } else {
                confirmCityChange(() -> onDelayedCitySelected(city));
            }
        }

        // N_MR1 is API 25, the first level with ShortcutManager; this runs after every branch
        // above, including the one that finishes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateDynamicShortcuts();
        }
    }

    /**
     * Applies and persists the city, clears the session cache, and then restarts from
     * InitialActivity and finishes, so the app reinitialises with the new city.
     */
    private void saveCityAndRestart(City city) {
        SettingsHolder.getInstance().applyCity(city);
        SettingsHolder.getInstance().persist();

        SessionCache.getInstance().clear();

        InitialActivity.start(this);
        finish();
    }

    /**
     * A null city is ignored. Settings are written only when replaceCurrentCity is set, but the
     * list is reloaded in both cases.
     */
    private void applyCityIfNeeded(City city) {
        if (city == null) {
            return;
        }

        if (replaceCurrentCity) {
            SettingsHolder.getInstance().setSelectedCity(city);
            SettingsHolder.getInstance().applyCity(city);
        }
        reloadCities();
    }

    public static void start(Context context) {
        // Plain launch: a location fix may replace the current city.
        replaceCurrentCity = true;

        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    public static void startForNewCity(Context context) {
        replaceCurrentCity = true;

        // Clears the changing-city flag and lets a location fix replace the current city.
        SettingsHolder.getInstance().setChangingCity(false);
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    public static void startForSwitch(Context context) {
        // When switching cities, a fix only refreshes the list. The location service is reset and
        // the changing-city flag is set, so the user's choice is not overwritten.
        replaceCurrentCity = false;

        LocationService.getInstance().reset();
        SettingsHolder.getInstance().setChangingCity(true);
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    private void setManualHint() {
        if (manualSelectionTitle != null) {
            manualSelectionTitle.setText(R.string.select_city_manual_hint);
        }
    }

    private void setupTitle() {
        if (topBarView != null) {
            topBarView.setTitle(getString(R.string.activity_select_city_title));
            topBarView.setTitleGravity(Gravity.CENTER_HORIZONTAL);
            topBarView.refresh();
        }
    }

    /**
     * Skipped when the order is not editable or shortcuts are disabled. Otherwise it subscribes to
     * saved addresses on the io scheduler, builds shortcuts on the main thread, and routes errors
     * to ErrorHandlers.
     */
    private void updateDynamicShortcuts() {
        if (!OrderManager.getInstance().isOrderEditable()
                || AppConfig.getInstance().isShortcutsDisabled()) {
            return;
        }

        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        // One list is shared across emissions; updateShortcuts clears it each time, so every
        // emission rebuilds the set from scratch.
        List lstShortcutInfo = new ArrayList<ShortcutInfo>();
        SavedAddressesProvider savedAddressesProvider = SavedAddressesProvider.getInstance();
        Disposable disposable = savedAddressesProvider.observeAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> updateShortcuts(savedAddressesProvider, lstShortcutInfo, shortcutManager, list), ErrorHandlers.getInstance()::handle);
        disposables.add(disposable);
    }
}
