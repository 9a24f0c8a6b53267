/*
 * Shows an AuthView under the auth_title heading and, for a signed-out user, puts a
 * PrivacyPolicyFragment into the auth_view_privacy_content container. The for_order extra decides
 * what a sign-in does: with it set the activity finishes, otherwise it stays and the view shows
 * the profile.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import app.orderfeedback.PrivacyPolicyFragment;
import auth.AuthManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Sign-in, and once signed in the user's profile (AuthView). Opened for an order, it closes on
 * sign-in so that the order goes on.
 */
public class AuthActivity extends BaseActivity {
    private static final String EXTRA_FOR_ORDER = "for_order";

    TopBarView topBarView;
    ViewGroup container;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    public static void startForOrder(Context context, boolean forOrder) {
        // Passing false gives the same behaviour as start, since the extra's default is false.
        context.startActivity(new Intent(context, AuthActivity.class).putExtra(EXTRA_FOR_ORDER, forOrder));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthView authView = new AuthView(this, null);
        authView.setOnSignedInListener(this::onSignedIn);
        setStandardContent(R.string.auth_title, authView);
        if (!AuthManager.getInstance().isAuthorized()) {
            // Added only when signed out; a signed-in user sees the profile and gets no policy
            // fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.auth_view_privacy_content, new PrivacyPolicyFragment())
                    .commit();
        }
    }

    private void onSignedIn() {
        if (getIntent().getBooleanExtra(EXTRA_FOR_ORDER, false)) {
            finish();
        }
    }
}
