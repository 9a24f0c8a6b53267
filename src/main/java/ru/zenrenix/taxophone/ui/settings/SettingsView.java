/*
 * Builds the settings screen from singletons. refresh reads the city from SettingsHolder, the
 * language from LocaleManager, the location toggle from LocationService and the news toggles from
 * AuthManager. On attach, a signed-in user's profile is reloaded, and refresh runs once it
 * arrives. Tapping the location toggle writes LocationService at once, while either news toggle
 * sends both values through AuthManager and redraws from its answer.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

import auth.AuthManager;
import butterknife.ButterKnife;
import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import locale.LocaleManager;
import location.LocationService;
import model.City;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import settings.SettingsHolder;

/**
 * The city and the language, each opening its choice, and three toggles: the device's location
 * (kept on the device), and news by push and by e-mail (kept on the server for the signed-in
 * user, and off while no one is signed in).
 */
public class SettingsView extends BaseView {
    LinkToOtherOptionView changeCityView;
    View changeCityClickable;
    LinkToOtherOptionView changeLanguageView;
    View changeLanguageClickable;
    TaxophoneCheckbox navigationItem;
    TaxophoneCheckbox pushInfoItem;
    TaxophoneCheckbox mailInfoItem;

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_settings, this);
        ButterKnife.bind(this);
        changeCityView.setTitle(R.string.settings_change_city);
        changeLanguageView.setTitle(R.string.settings_change_language);
        changeCityClickable.setOnClickListener(v -> SelectCityActivity.startForSwitch(getContext()));
        changeLanguageClickable.setOnClickListener(v -> SelectLangActivity.start(getContext()));
        navigationItem.setOnClickListener(v -> LocationService.getInstance().setEnabled(navigationItem.isChecked()));
        pushInfoItem.setOnClickListener(v -> saveNotifications());
        mailInfoItem.setOnClickListener(v -> saveNotifications());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With no one signed in there is no profile to load, so the news toggles stay as refresh
        // leaves them: off and disabled.
        if (AuthManager.getInstance().isAuthorized()) {
            addDisposable(AuthManager.getInstance().loadProfile()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::refresh, ErrorHandlers.getInstance()::handle));
        }
    }

    @Override
    protected void refresh() {
        City city = SettingsHolder.getInstance().getCurrentCity();
        // Without a current city, the subtitle is set to null.
        changeCityView.setSubtitle(city != null ? city.getName() : null);
        Locale locale = LocaleManager.getInstance().getLocale();
        // Names the language in itself; for example, Locale "de" shows "Deutsch" and "en" shows
        // "English".
        changeLanguageView.setSubtitle(locale.getDisplayName(locale));
        navigationItem.setChecked(LocationService.getInstance().isEnabled());
        AuthManager auth = AuthManager.getInstance();
        // Both toggles depend only on being signed in. When signed out they are disabled, and they
        // are unchecked even if isPushInfo or isMailInfo would return true.
        pushInfoItem.setEnabled(auth.isAuthorized());
        mailInfoItem.setEnabled(auth.isAuthorized());
        pushInfoItem.setChecked(auth.isAuthorized() && auth.isPushInfo());
        mailInfoItem.setChecked(auth.isAuthorized() && auth.isMailInfo());
    }

    /**
     * Sends both toggles to the server; when it refuses, they go back to what it keeps.
     */
    private void saveNotifications() {
        // Both values go in one call, so tapping one toggle also resends the other's current
        // state.
        addDisposable(AuthManager.getInstance().setNotifications(pushInfoItem.isChecked(), mailInfoItem.isChecked())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refresh, error -> {
                    // Redraws from AuthManager, so the toggles show its values rather than the
                    // refused tap.
                    refresh();
                    Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                }));
    }
}
