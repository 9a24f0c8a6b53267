package ru.zenrenix.taxophone.view.activities.base;

import config.AppConfig;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import butterknife.ButterKnife;
import dialogs.ErrorDialog;
import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import locale.LocaleManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import settings.SettingsHolder;
import style.BackgroundType;

/**
 * Base of the app's activities.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /** What runs once a screen closes, by the screen's class name. */
    private static final Map<String, Runnable> s_onClose = new HashMap<>();

    private Locale m_locale;
    private ConnectivityManager.NetworkCallback m_stateListener;
    private Snackbar m_warning;

    /**
     * Starts the screen of the intent; onClose, when given, runs once that screen closes.
     */
    protected static void startWithOnClose(Context context, Intent intent, Runnable onClose) {
        s_onClose.put(intent.getComponent().getClassName(), onClose);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        Runnable onClose = s_onClose.remove(getClass().getName());
        if (onClose != null) {
            onClose.run();
        }
    }

    /**
     * Shows the screen in the language that the user chose.
     */
    @Override
    protected void attachBaseContext(Context base) {
        m_locale = LocaleManager.getInstance().getLocale();
        super.attachBaseContext(LocaleManager.getInstance().wrap(base));
    }

    /**
     * A screen shown again after the language changed is made anew in the new one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!m_locale.equals(LocaleManager.getInstance().getLocale())) {
            recreate();
        }
    }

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

    /**
     * The standard layout, bound to the screen's fields: the top bar with the title, and the
     * screen's view under it.
     */
    protected void setStandardContent(int titleId, View content) {
        setStandardContent(R.layout.activity_standard, titleId, content);
    }

    /**
     * The same with a layout that holds the standard one and more.
     */
    protected void setStandardContent(int layoutId, int titleId, View content) {
        setContentView(layoutId);
        ButterKnife.bind(this);
        setupTopBar(findViewById(R.id.standard_top_bar), titleId);
        ((ViewGroup) findViewById(R.id.content_container)).addView(content);
    }

    /**
     * A white top bar with the screen's title and a back button that closes the screen.
     */
    private void setupTopBar(TopBarView topBarView, int titleId) {
        topBarView.setBackButtonState(true, false);
        topBarView.getBackButton().setOnClickListener(v -> finish());
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(getString(titleId));
        topBarView.applyLargeTitleStyle();
        topBarView.setBackgroundType(BackgroundType.WHITE);
        topBarView.setBackBackgroundType(BackgroundType.WHITE);
        topBarView.refresh();
    }

    /**
     * Shows the fragment in the container in place of the one there, on the back stack when
     * asked; its view is made at once, for the screen to go on with.
     */
    protected void showFragment(int containerId, Fragment fragment, boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Tells onStateLost and onStateRestored when the device loses and gets back its network.
     */
    protected void registerStateListener() {
        m_stateListener = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                runOnUiThread(BaseActivity.this::onStateRestored);
            }

            @Override
            public void onLost(Network network) {
                runOnUiThread(BaseActivity.this::onStateLost);
            }
        };
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(m_stateListener);
    }

    protected void unregisterStateListener() {
        if (m_stateListener != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(m_stateListener);
            m_stateListener = null;
        }
    }

    protected void onStateLost() {
    }

    protected void onStateRestored() {
    }

    /**
     * Whether the warning that the network is lost shows.
     */
    protected boolean isWarningShown() {
        return m_warning != null && m_warning.isShownOrQueued();
    }

    protected void showWarning() {
        m_warning = Snackbar.make(findViewById(android.R.id.content), R.string.network_lost_warning, Snackbar.LENGTH_INDEFINITE);
        m_warning.show();
    }

    protected void showWarning(String message) {
        m_warning = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        m_warning.show();
    }

    /** The user's works of special transport show (the config's special transport). */
    protected boolean isBundlesEnabled() {
        return AppConfig.getInstance().flag("special_transport");
    }

    protected void hideWarning() {
        if (m_warning != null) {
            m_warning.dismiss();
        }
    }

    /**
     * True while the screen is started and not closing.
     */
    protected boolean isActivityActive() {
        return !isFinishing() && getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED);
    }
}
