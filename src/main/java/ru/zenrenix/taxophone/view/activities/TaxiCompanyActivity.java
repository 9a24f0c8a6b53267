/*
 * Shows the company from SettingsHolder's current settings, with its dispatcher phone found
 * through SettingsReader. The Continue button then persists those settings, starts InitialActivity
 * and closes this screen.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import settings.Settings;
import settings.SettingsHolder;
import xf.SettingsReader;

/**
 * The chosen taxi company with its dispatcher's phone; continuing keeps the choice and starts
 * the app with it.
 */
public class TaxiCompanyActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TaxiCompanyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_company);

        // The same settings object supplies both the shown name and the phone lookup, so the two
        // always describe one company.
        Settings company = SettingsHolder.getInstance().getSettings();
        ((TextView) findViewById(R.id.taxi_company_name)).setText(company.getName());
        ((TextView) findViewById(R.id.taxi_company_phone)).setText(SettingsReader.getInstance().getDispatcherPhone(company));
        findViewById(R.id.taxi_company_continue_button).setOnClickListener(v -> onContinueClicked());
    }

    private void onContinueClicked() {
        // Persisting comes before InitialActivity starts, so the next screen starts after the
        // choice is stored.
        SettingsHolder.getInstance().persist();
        InitialActivity.start(this);
        // This goes through BaseActivity.finish, which also runs any close action stored under
        // this class name.
        finish();
    }
}
