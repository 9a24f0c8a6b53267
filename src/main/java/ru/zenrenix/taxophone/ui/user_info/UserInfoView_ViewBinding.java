/*
 * Binds the profile screen's widgets: the root layout, header image, name and rating texts, a
 * clickable area with an edit icon, two LinkToProfilePart links, four ProfileButton entries, a
 * white flap view and a load progress bar. The custom widgets are bound here as whole views. Their
 * inner views have separate binding classes in the views package.
 */
package ru.zenrenix.taxophone.ui.user_info;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.user_info.views.LinkToProfilePart;
import ru.zenrenix.taxophone.ui.user_info.views.ProfileButton;

public final class UserInfoView_ViewBinding implements Unbinder {

    @Override
    public void unbind() { }

    /**
     * Each lookup stops the constructor with an exception if its id is missing or the cast fails,
     * leaving the later fields unassigned, so source must contain every listed id.
     */
    public UserInfoView_ViewBinding(UserInfoView target, View source) {
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootLayout'",
                ConstraintLayout.class);
        target.profileImageView = Utils.findRequiredViewAsType(source, R.id.menu_header_icon, "field 'profileImageView'",
                ImageView.class);
        // clientNameTextView is taken from R.id.menu_header_icon_need_auth, so any rename of that
        // id in the layout must be made here too.
        target.clientNameTextView = Utils.findRequiredViewAsType(source, R.id.menu_header_icon_need_auth, "field 'clientNameTextView'",
                TextView.class);
        target.clientRatingTextView = Utils.findRequiredViewAsType(source, R.id.menu_header_user_rating, "field 'clientRatingTextView'",
                TextView.class);
        // Like whiteFlap below, this is an untyped lookup: any View subclass is accepted and
        // stored without a cast.
        target.profileClickableView = Utils.findRequiredView(source, R.id.rounded_corners_background, "field 'profileClickableView'");
        target.profileEditImageView = Utils.findRequiredViewAsType(source, R.id.profile_edit_icon, "field 'profileEditImageView'",
                ImageView.class);
        target.balanceLink = Utils.findRequiredViewAsType(source, R.id.detail_link, "field 'balanceLink'",
                LinkToProfilePart.class);
        target.tripsProfileButton = Utils.findRequiredViewAsType(source, R.id.trips, "field 'tripsProfileButton'",
                ProfileButton.class);
        target.bonusesProfileButton = Utils.findRequiredViewAsType(source, R.id.bonuses, "field 'bonusesProfileButton'",
                ProfileButton.class);
        target.inviteProfileButton = Utils.findRequiredViewAsType(source, R.id.invites, "field 'inviteProfileButton'",
                ProfileButton.class);
        target.friendsBonusesProfileButton = Utils.findRequiredViewAsType(source, R.id.friends_bonuses, "field 'friendsBonusesProfileButton'",
                ProfileButton.class);
        target.bonusLink = Utils.findRequiredViewAsType(source, R.id.promo_info_link, "field 'bonusLink'",
                LinkToProfilePart.class);
        target.whiteFlap = Utils.findRequiredView(source, R.id.white_flap, "field 'whiteFlap'");
        target.loadInProgress = Utils.findRequiredViewAsType(source, R.id.load_progress, "field 'loadInProgress'",
                ProgressBar.class);
    }
}
