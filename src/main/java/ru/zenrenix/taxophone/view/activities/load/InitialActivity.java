package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import auth.AuthManager;
import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import settings.SettingsHolder;

/**
 * The launcher: loads the settings and the privacy policy, then opens the screen the app starts
 * on: the policy when it changed since the user accepted it, the city choice while no city is
 * chosen, the company choice while the city's company is not, else the main screen.
 */
public class InitialActivity extends BaseActivity {
    private Disposable m_loading;

    public static void start(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_loading = SettingsHolder.getInstance().loadSettings()
                .andThen(AuthManager.getInstance().loadPrivacyPolicy())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::openStartScreen, ErrorHandlers.getInstance()::handle);
    }

    @Override
    protected void onDestroy() {
        m_loading.dispose();
        super.onDestroy();
    }

    private void openStartScreen() {
        SettingsHolder settings = SettingsHolder.getInstance();
        if (AuthManager.getInstance().isPrivacyPolicyUpdated()) {
            PrivacyVersionUpdatedActivity.start(this);
        } else if (settings.getCurrentCity() == null) {
            SelectCityActivity.start(this);
        } else if (settings.needsCompanySelection()) {
            SelectVtmActivity.start(this);
        } else {
            MainActivity.start(this, getIntent());
        }
        finish();
    }
}
