/*
 * Lets the user choose a taxi company, represented by Settings entries, for the current city.
 * onCreate preselects the company already held in SettingsHolder and enables the Select button
 * only if there is one. It then lists the companies for the current, detected or default city.
 * Tapping a row stores that company and its matching city after a short delay, then rebuilds the
 * list. Select applies the preselected company if the user tapped nothing, then opens
 * TaxiCompanyActivity. The start methods set SettingsHolder flags before launching, and
 * ErrorDialog callbacks handle retry, call and close.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import model.City;

import settings.Settings;

import java.util.Collections;
import java.util.List;

import dialogs.ErrorDialog;

import analytics.Analytics;

import screens.ScreenName;

import dialer.PhoneDialer;

import xf.SettingsReader;

import style.BackgroundType;

import settings.SettingsHolder;

import location.LocationService;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.VtmAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class SelectVtmActivity extends BaseActivity implements ErrorDialog.Listener {
    private VtmAdapter adapter;
    private Settings selectedCompany;
    private Button selectButton;
    /**
     * Stays false until a row tap is applied; Select uses it to decide whether the preselected
     * company still needs applying.
     */
    private boolean userSelected;
    /**
     * Starts empty rather than null, so isEmpty checks before the first load are valid.
     */
    private List<Settings> companies = Collections.emptyList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);

        selectButton = findViewById(R.id.select_vtm_button);

        selectedCompany = SettingsHolder.getInstance().getSettings();
        // Select is enabled only when a company is already known.
        selectButton.setEnabled(selectedCompany != null);
        userSelected = false;

        setupTopBar();
        setupSelectButton();
        setupRecycler();
        loadCompanies();
    }

    @Override
    protected void onResume() {
        trackScreen();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Glide's in-memory image cache is emptied when the screen is destroyed.
        Glide.get(this).clearMemory();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When this flag is set, city selection opens and this screen finishes;
        // super.onBackPressed still runs in both cases.
        if (SettingsHolder.getInstance().shouldReturnToCitySelection()) {
            SelectCityActivity.start(this);
            finish();
        }

        super.onBackPressed();
    }

    @Override
    public void onDialogDismissed() {
    }

    @Override
    public void onRetryClicked() {
        retry();
    }

    @Override
    public void onCallClicked() {
        String phoneToCall = SettingsReader.getInstance().getPhone();
        // Dials and finishes only when a phone number exists; otherwise the tap does nothing.
        if (!TextUtils.isEmpty(phoneToCall)) {
            PhoneDialer.call(this, phoneToCall);
            finish();
        }
    }

    @Override
    public void onCloseClicked() {
        finish();
    }

    private void trackScreen() {
        Analytics.getInstance().logScreen(this, ScreenName.SELECT_VTM, getClass(), new Bundle());
    }

    public static void startWithCompanyPick(Context context) {
        // Marks that the company is not being picked right after a city change.
        SettingsHolder.getInstance().setCompanyAfterCity(false);
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    public static void startAfterCityChange(Context context) {
        // Marks that this pick follows a city change.
        SettingsHolder.getInstance().setCompanyAfterCity(true);
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    public static void startWithReset(Context context) {
        SettingsHolder.getInstance().setCompanyAfterCity(false);
        // Resets the selected city to the default city before launching.
        City city = SettingsHolder.getInstance().getDefaultCity();
        SettingsHolder.getInstance().setSelectedCity(city);
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    private void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setBackButtonState(true, false);
        topBar.setClickListener(this::onTopBarClicked);
        topBar.setShouldShowTitle(true);
        topBar.setTitle(getString(R.string.nav_item_select_company));
        topBar.applyLargeTitleStyle();
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackBackgroundType(BackgroundType.WHITE);
        topBar.refresh();
    }

    /**
     * Stores companies.get(pos) as the company, so pos must be a valid index. The city is updated
     * only when the company serves the current city. The confirmed flag is set in every case.
     */
    private void applyCompany(int pos) {
        SettingsHolder dataHolder = SettingsHolder.getInstance();
        selectedCompany = companies.get(pos);
        dataHolder.setCompany(selectedCompany);
        City cityItem = findCityForCompany(pos);
        if (cityItem != null) {
            dataHolder.setCompanyCity(cityItem);
            dataHolder.setSelectedCity(cityItem);
        }
        dataHolder.setCompanyConfirmed(true);
    }

    /**
     * A latitude or longitude of exactly 0.0 is treated as no fix. With a fix, the city is looked
     * up among getCities(true); without one, the default city is returned.
     */
    private City detectCurrentCity() {
        Location loc = LocationService.getInstance().getLastLocation();
        if (loc != null) {
            if (0.0 != loc.getLatitude() && 0.0 != loc.getLongitude()) {
                final double latitude = loc.getLatitude();
                final double longitude = loc.getLongitude();
                final List<City> cities = SettingsHolder.getInstance().getCities(true);
                return LocationService.getInstance().findCity(latitude, longitude, cities);
            }
        }

        return SettingsHolder.getInstance().getDefaultCity();
    }

    /**
     * Returns the company's own city object that equals the current city. It returns null when
     * there are no companies, the entry is null, its city list is empty, or none of its cities
     * match.
     */
    private City findCityForCompany(int j) {
        if (companies == null) {
            return null;
        }

        Settings company = companies.get(j);
        if (company == null) {
            return null;
        }

        List<City> cities = companies.get(j).getCities();
        if (cities == null || cities.isEmpty()) {
            return null;
        }

        City currentCity = SettingsHolder.getInstance().getCurrentCity();
        for (City cityItem : companies.get(j).getCities()) {
            if (cityItem.equals(currentCity)) {
                return cityItem;
            }
        }

        return null;
    }

    /**
     * Matches the held company's name case-insensitively and falls back to index 0. For example,
     * with a held name of "Alpha" and companies ["beta", "ALPHA"], it returns 1. With no match, no
     * settings or an empty name, it returns 0, the first company.
     */
    private int findSelectedCompanyIndex() {
        int companyIndex = 0;

        Settings settings = SettingsHolder.getInstance().getSettings();
        if (settings == null) {
            return companyIndex;
        }

        String currentCompanyName = settings.getName();
        if (TextUtils.isEmpty(currentCompanyName)) {
            return companyIndex;
        }

        if (companies == null) {
            return companyIndex;
        }

        int count = companies.size();
        if (count > 0) {
            for (int t = 0; t < count; t++) {
                Settings s = companies.get(t);
                if (s != null && s.getName().equalsIgnoreCase(currentCompanyName)) {
                    companyIndex = t;
                    break;
                }
            }
        }

        return companyIndex;
    }

    private void setupSelectButton() {
        selectButton.setText(R.string.activity_taxi_company_select_button);
        selectButton.setOnClickListener(this::onSelectClicked);
    }

    private void setupRecycler() {
        adapter = new VtmAdapter();
        adapter.setOnItemClickListener(this::onCompanyClicked);

        RecyclerView recyclerView = findViewById(R.id.select_vtm_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void onTopBarClicked(View v) {
        onBackPressed();
    }

    private void onSelectClicked(View view) {
        if (selectedCompany != null) {
            // Without a row tap, the preselected company is looked up by name and applied, so
            // Select persists it together with the confirmed flag.
            if (!userSelected && !companies.isEmpty()) {
                applyCompany(findSelectedCompanyIndex());
            }

            TaxiCompanyActivity.start(this);
            finish();
        }
    }

    private void onCompanyChosen(int pos) {
        applyCompany(pos);
        // Enabled after the tap because applyCompany always sets selectedCompany from the list.
        selectButton.setEnabled(selectedCompany != null);
        // Reloading recomputes each row's selected mark against the newly applied company before
        // the adapter is notified.
        loadCompanies();
        adapter.notifyDataSetChanged();
        userSelected = true;
    }

    private void onCompanyClicked(int pos) {
        // The choice is applied 150 ms after the tap, posted to this thread's looper.
        new Handler().postDelayed(() -> onCompanyChosen(pos), 150);
    }

    private void loadCompanies() {
        List<Settings> settings;
        // The city falls back from current to detected to default; if all of these are null, every
        // company is listed.
        City cityItem = SettingsHolder.getInstance().getCurrentCity();

        if (cityItem == null) {
            cityItem = detectCurrentCity();
            if (cityItem == null) {
                cityItem = SettingsHolder.getInstance().getDefaultCity();
            }
        }

        if (cityItem == null) {
            settings = SettingsHolder.getInstance().getAllCompanies();
        } else {
            settings = SettingsHolder.getInstance().getCompanies(cityItem);
        }
        companies = settings;

        if (!companies.isEmpty()) {
            if (selectedCompany != null) {
                for (Settings company : companies) {
                    // This selection mark compares names case-sensitively, unlike
                    // findSelectedCompanyIndex.
                    company.setSelected(selectedCompany.getName().equals(company.getName()));
                }
            }

            adapter.setItems(companies);
        } else {
            // An empty result leaves the adapter's items unchanged.
            showNoCompanies(this);
        }
    }
}
