/*
 * Shows a privacy-policy acceptance screen that the user can only leave by accepting. onCreate
 * inflates the layout, sets up a top bar with no back button, fills the header text and wires the
 * accept button. Each onResume replaces the policy container with a new PrivacyPolicyFragment that
 * reports back to this activity, and logs the screen. Accepting records the acceptance through
 * AuthManager and then opens MainActivity.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import analytics.Analytics;

import auth.AuthManager;

import app.orderfeedback.PrivacyPolicyFragment;

import screens.ScreenName;

import style.BackgroundType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class PrivacyVersionUpdatedActivity extends BaseActivity implements PrivacyPolicyFragment.Listener {
    /**
     * Assigned in onCreate before initAcceptButton and setTitleText run, because both of them
     * dereference it.
     */
    private FooterButtonView acceptButton;

    /**
     * The fragment's load callbacks are accepted but ignored, so nothing on this screen reacts to
     * whether the policy text loaded.
     */
    @Override
    public void onPolicyLoaded() {

    }

    @Override
    public void onPolicyLoadFailed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_version_updated);

        acceptButton = findViewById(R.id.accept_button);

        setupTopBar();
        setPolicyHeader();
        setTitleText();
        initAcceptButton();
    }

    private void initAcceptButton() {
        acceptButton.setOnClickListener(this::onAcceptClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new fragment is built on every resume and replaces the previous one, so the policy is
        // requested again each time the screen returns to the foreground.
        showPolicyFragment();
        trackScreen();
    }

    private void showFragment(PrivacyPolicyFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so repeated resumes leave a single fragment in the container
        // instead of stacking them.
        transaction.replace(R.id.privacy_policy_message, fragment);
        transaction.commit();
    }

    private void onAcceptClicked(View v) {
        // Acceptance is stored before navigating, so MainActivity starts with the policy already
        // marked as accepted.
        AuthManager.getInstance().acceptPrivacyPolicy();
        MainActivity.start(this);
    }

    private void showPolicyFragment() {
        PrivacyPolicyFragment privacyPolicyFragment = new PrivacyPolicyFragment();
        privacyPolicyFragment.setListener(this);
        showFragment(privacyPolicyFragment);
    }

    private void trackScreen() {
        Analytics.getInstance().logScreen(this, ScreenName.PRIVACY_VERSION_UPDATED, getClass(), new Bundle());
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, PrivacyVersionUpdatedActivity.class));
    }

    private void setTitleText() {
        acceptButton.setText(R.string.privacy_policy_title);
    }

    private void setPolicyHeader(){
        TextView title = findViewById(R.id.policy_header);
        title.setText(R.string.privacy_policy_changes_header);
    }

    private void setupTopBar() {
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setTitle(getString(R.string.privacy_policy_changes));
        topBar.applyLargeTitleStyle();
        // The back button is hidden to match onBackPressed, which ignores the system back key.
        topBar.setBackButtonState(false, false);
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackBackgroundType(BackgroundType.WHITE);
        topBar.refresh();
    }

    /**
     * super is not called, so the back key never finishes this activity.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
