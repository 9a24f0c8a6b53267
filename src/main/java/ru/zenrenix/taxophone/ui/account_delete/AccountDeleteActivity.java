/*
 * Hosts an AccountDeleteView whose button hands the typed phone to delete, which calls
 * AuthManager.deleteAccount with a white flap and a progress bar over the screen. Success closes
 * the activity; a failure removes the cover and shows the error's message under the phone field.
 */
package ru.zenrenix.taxophone.ui.account_delete;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import auth.AuthManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Deletes the signed-in account once the user types its phone (AccountDeleteView); the server
 * checks the phone. Deleted, the user is signed out and the screen closes.
 */
public class AccountDeleteActivity extends BaseActivity {
    TopBarView topBarView;
    ViewGroup container;
    View whiteFlap;
    ProgressBar loadInProgress;

    /**
     * Holds the deletion call so onDestroy can dispose it.
     */
    private final CompositeDisposable m_disposables = new CompositeDisposable();
    private AccountDeleteView m_view;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AccountDeleteActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_view = new AccountDeleteView(this, null);
        m_view.setOnDeleteListener(this::delete);
        setStandardContent(R.layout.activity_account_delete, R.string.user_info_delete_account, m_view);
    }

    private void delete(String phone) {
        showLoading(true);
        // Results come back on the main thread because both outcomes touch views. On success the
        // cover is left up, as the screen finishes.
        m_disposables.add(AuthManager.getInstance().deleteAccount(phone)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finish, error -> {
                    showLoading(false);
                    m_view.showError(error.getMessage());
                }));
    }

    private void showLoading(boolean shown) {
        whiteFlap.setVisibility(shown ? View.VISIBLE : View.GONE);
        loadInProgress.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Disposes a pending call so its callbacks don't touch a destroyed activity.
        m_disposables.clear();
        super.onDestroy();
    }
}
