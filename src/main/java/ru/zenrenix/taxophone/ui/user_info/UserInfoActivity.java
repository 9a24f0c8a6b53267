/*
 * Hosts UserInfoView and adds a top-bar button that toggles a drop-down menu over a background
 * view; tapping the background hides the menu. The menu's sign-out calls AuthManager.signOut and
 * closes the screen on success or failure, and its delete item opens AccountDeleteActivity.
 * onResume closes the screen whenever no one is signed in, and onDestroy drops the sign-out
 * subscription.
 */
package ru.zenrenix.taxophone.ui.user_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import auth.AuthManager;
import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The signed-in user's profile (UserInfoView), with a top menu to sign out or delete the
 * account; it closes once no one is signed in.
 */
public class UserInfoActivity extends BaseActivity {
    TopBarView topBarView;
    ViewGroup container;
    View topMenuBackground;
    LinearLayout topMenuLayout;
    TextView menuUserExitTextView;
    TextView menuUserDeleteTextView;

    private final CompositeDisposable m_disposables = new CompositeDisposable();

    public static void start(Context context) {
        context.startActivity(new Intent(context, UserInfoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStandardContent(R.layout.activity_user_info, R.string.nav_item_profile, new UserInfoView(this, null));
        topBarView.setActionButton(BitmapUtils.getDrawable(R.drawable.ic_options_more),
                () -> showTopMenu(topMenuLayout.getVisibility() != View.VISIBLE));
        topBarView.refresh();
        topMenuBackground.setOnClickListener(v -> showTopMenu(false));
        menuUserExitTextView.setOnClickListener(v -> signOut());
        menuUserDeleteTextView.setOnClickListener(v -> {
            showTopMenu(false);
            AccountDeleteActivity.start(this);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from another screen, such as account deletion,
        // with no one signed in also closes the profile.
        if (!AuthManager.getInstance().isAuthorized()) {
            finish();
        }
    }

    private void showTopMenu(boolean shown) {
        topMenuBackground.setVisibility(shown ? View.VISIBLE : View.GONE);
        topMenuLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void signOut() {
        showTopMenu(false);
        m_disposables.add(AuthManager.getInstance().signOut()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finish, error -> {
                    ErrorHandlers.getInstance().handle(error);
                    finish();
                }));
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so a sign-out result that arrives later does not call
        // finish or the error handler on a destroyed activity.
        m_disposables.clear();
        super.onDestroy();
    }
}
