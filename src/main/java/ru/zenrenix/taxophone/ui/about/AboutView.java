/*
 * Builds the about panel from view_about, binds its views with ButterKnife and wires each link to
 * its action. refresh fills in the app's version name and hides the demo and map-terms links, with
 * their dividers, when AppConfig gives no URL for them. The privacy policy is loaded through
 * AuthManager on tap and shown in a dialog.
 */
package ru.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import auth.AuthManager;
import butterknife.ButterKnife;
import config.AppConfig;
import io.reactivex.android.schedulers.AndroidSchedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The app's version, the privacy policy's text, and the pages (from the server's config) where
 * users change their data, see a demo and read the map's terms; the last two only when given.
 */
public class AboutView extends BaseView {
    TextView privacyTextView;
    TextView userDataTextView;
    TextView demoTextView;
    View demoTextViewDivider;
    TextView yandexMapTermsView;
    View yandexMapTermsDivider;
    TextView versionTextView;

    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_about, this);
        // Bound after inflating, since ButterKnife looks the views up in the inflated layout.
        ButterKnife.bind(this);
        AppConfig config = AppConfig.getInstance();
        privacyTextView.setOnClickListener(v -> showPrivacyPolicy());
        // Each URL is read from AppConfig at tap time, not here, so a config that changes later is
        // still followed.
        userDataTextView.setOnClickListener(v -> openPage(config.getUserDataUrl()));
        demoTextView.setOnClickListener(v -> openPage(config.getDemoUrl()));
        yandexMapTermsView.setOnClickListener(v -> openPage(config.getMapTermsUrl()));
    }

    @Override
    protected void refresh() {
        try {
            String version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            versionTextView.setText(getContext().getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version line is left blank.
            versionTextView.setText(null);
        }
        showIfGiven(AppConfig.getInstance().getDemoUrl(), demoTextView, demoTextViewDivider);
        showIfGiven(AppConfig.getInstance().getMapTermsUrl(), yandexMapTermsView, yandexMapTermsDivider);
    }

    private static void showIfGiven(String url, View link, View divider) {
        // Null and empty URLs both hide the link together with its divider.
        int visibility = TextUtils.isEmpty(url) ? GONE : VISIBLE;
        link.setVisibility(visibility);
        divider.setVisibility(visibility);
    }

    private void openPage(String url) {
        // Hands the URL to whatever app handles ACTION_VIEW for it, usually a browser.
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void showPrivacyPolicy() {
        // The dialog text is read from AuthManager only after the load completes; a failure shows
        // a long toast instead.
        addDisposable(AuthManager.getInstance().loadPrivacyPolicy()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> new AlertDialog.Builder(getContext())
                        .setTitle(R.string.privacy_policy_changes)
                        .setMessage(AuthManager.getInstance().getPrivacyPolicyText())
                        .setPositiveButton(R.string.close, null)
                        .show(), error -> Toast.makeText(getContext(), R.string.privacy_policy_load_failed,
                        Toast.LENGTH_LONG).show()));
    }
}
