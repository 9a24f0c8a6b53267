/*
 * Fills the profile screen from AuthManager's values, formatted by PaymentManager. Each attach
 * covers the screen with whiteFlap and a progress bar and reloads the profile, then lifts the
 * cover and calls refresh; a failure lifts the cover and shows the reason in a toast without
 * redrawing. Only the balance link passes refresh to run when its screen closes, so it redraws
 * from the values AuthManager holds then, without a new load.
 */
package ru.zenrenix.taxophone.ui.user_info;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import auth.AuthManager;
import butterknife.ButterKnife;
import io.reactivex.android.schedulers.AndroidSchedulers;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.ui.user_info.views.LinkToProfilePart;
import ru.zenrenix.taxophone.ui.user_info.views.ProfileButton;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The profile as the server keeps it: photo, name and rating (a tap edits them in AuthActivity),
 * the balance (a tap tops it up), the bonuses (a tap shows the discounts), the trips, and the
 * friends invited with what their rides brought (a tap opens the sharing).
 */
public class UserInfoView extends BaseView {
    ConstraintLayout rootLayout;
    ImageView profileImageView;
    TextView clientNameTextView;
    TextView clientRatingTextView;
    View profileClickableView;
    ImageView profileEditImageView;
    LinkToProfilePart balanceLink;
    ProfileButton tripsProfileButton;
    ProfileButton bonusesProfileButton;
    ProfileButton inviteProfileButton;
    ProfileButton friendsBonusesProfileButton;
    LinkToProfilePart bonusLink;
    View whiteFlap;
    ProgressBar loadInProgress;

    public UserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_user_info, this);
        ButterKnife.bind(this);
        tripsProfileButton.setup(R.string.user_info_trips, R.drawable.ic_profile_trips);
        bonusesProfileButton.setup(R.string.user_info_bonuses, R.drawable.ic_profile_bonuses);
        inviteProfileButton.setup(R.string.user_info_invites, R.drawable.ic_profile_invites);
        friendsBonusesProfileButton.setup(R.string.user_info_friends_bonuses, R.drawable.ic_profile_bonuses);
        balanceLink.setIcon(R.drawable.ic_profile_balance);
        bonusLink.setIcon(R.drawable.ic_profile_bonuses);
        profileClickableView.setOnClickListener(v -> AuthActivity.start(getContext()));
        // Only this link redraws on return; the other links pass no close callback.
        balanceLink.setOnClickListener(v -> FundsFillingActivity.start(getContext(), this::refresh));
        bonusLink.setOnClickListener(v -> NewsActivity.start(getContext(), false, -1, -1, true));
        // Both figures about friends open the same sharing screen, as MENU and with no close
        // callback.
        inviteProfileButton.setOnClickListener(v -> SharingActivity.start(getContext(), SharingActivity.Type.MENU, null));
        friendsBonusesProfileButton.setOnClickListener(v -> SharingActivity.start(getContext(), SharingActivity.Type.MENU, null));
    }

    /**
     * Loads the profile anew each time the view is shown, covering the one kept until then.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shown before the request starts, so the earlier values stay covered until the new
        // profile arrives.
        showLoading(true);
        addDisposable(AuthManager.getInstance().loadProfile()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    showLoading(false);
                    refresh();
                }, error -> {
                    // refresh is skipped on failure, so the labels keep what they showed before,
                    // now uncovered.
                    showLoading(false);
                    Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                }));
    }

    @Override
    protected void refresh() {
        AuthManager auth = AuthManager.getInstance();
        PaymentManager payment = PaymentManager.getInstance();
        // Makes no request itself; it only copies AuthManager's current values, so it shows
        // whatever the last load stored.
        clientNameTextView.setText(auth.getName());
        clientRatingTextView.setText(getContext().getString(R.string.auth_rating, auth.getRating()));
        balanceLink.setText(getContext().getString(R.string.user_info_balance, payment.formatPrice(auth.getBalance())));
        // The bonus amount appears twice, in the link text and on bonusesProfileButton, both from
        // getBonuses through formatAmount; the balance goes through formatPrice instead.
        bonusLink.setText(getContext().getString(R.string.user_info_bonus_link, payment.formatAmount(auth.getBonuses())));
        // Counts show as plain numbers via String.valueOf; for example, 12 trips shows "12".
        tripsProfileButton.setValue(String.valueOf(auth.getTrips()));
        bonusesProfileButton.setValue(payment.formatAmount(auth.getBonuses()));
        inviteProfileButton.setValue(String.valueOf(auth.getInvites()));
        friendsBonusesProfileButton.setValue(payment.formatAmount(auth.getFriendsBonuses()));
    }

    private void showLoading(boolean shown) {
        // The flap and the spinner always share one visibility.
        whiteFlap.setVisibility(shown ? VISIBLE : GONE);
        loadInProgress.setVisibility(shown ? VISIBLE : GONE);
    }
}
