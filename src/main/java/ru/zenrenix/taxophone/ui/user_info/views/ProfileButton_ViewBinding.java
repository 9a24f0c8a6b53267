/*
 * Binds a profile button's title, icon and value text into the ProfileButton fields from the
 * source view in one constructor call, and unbind releases nothing.
 */
package ru.zenrenix.taxophone.ui.user_info.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class ProfileButton_ViewBinding implements Unbinder {
	@Override
    public void unbind() { }

    /**
     * A missing id or a mismatched type throws an exception naming the quoted field.
     */
    public ProfileButton_ViewBinding(ProfileButton target, View source) {
        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.profile_button_title, "field 'titleTextView'",
                TextView.class);
        target.iconImageView = Utils.findRequiredViewAsType(source, R.id.profile_button_icon, "field 'iconImageView'",
                ImageView.class);
        target.valueTextView = Utils.findRequiredViewAsType(source, R.id.profile_button_content, "field 'valueTextView'",
                TextView.class);
    }
}
