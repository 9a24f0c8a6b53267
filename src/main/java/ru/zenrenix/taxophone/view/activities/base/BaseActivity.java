package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import dialogs.ErrorDialog;
import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import ru.zenrenix.taxophone.R;
import settings.SettingsHolder;

/**
 * Base of the app's activities.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Tells that no company serves the city, offering retry and a call to the dispatcher.
     */
    protected void showNoCompanies(ErrorDialog.Listener listener) {
        ErrorDialog.show(this, getString(R.string.error_no_companies), listener);
    }

    public void showKeyboard(View view) {
        view.requestFocus();
        getSystemService(InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Loads the settings from the server again and rebuilds the screen with them.
     */
    protected void retry() {
        SettingsHolder.getInstance().loadSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::recreate, ErrorHandlers.getInstance()::handle);
    }
}
