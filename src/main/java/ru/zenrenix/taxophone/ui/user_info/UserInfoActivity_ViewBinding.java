/*
 * Binds the user info screen's top bar and content container, plus a top menu made of a background
 * view, a linear layout and two account text entries, all found under source.
 */
package ru.zenrenix.taxophone.ui.user_info;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class UserInfoActivity_ViewBinding implements Unbinder {
    @Override
    public void unbind() {
        // Do nothing
    }

    public UserInfoActivity_ViewBinding(UserInfoActivity target, View source) {
        target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'",
                TopBarView.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'",
                ViewGroup.class);

        // Uses the untyped lookup, so the field receives a plain View with no cast, and a view of
        // any class with this id passes.
        target.topMenuBackground = Utils.findRequiredView(source, R.id.top_menu_background, "field 'topMenuBackground'");
        target.topMenuLayout = Utils.findRequiredViewAsType(source, R.id.top_menu_layout, "field 'topMenuLayout'",
                LinearLayout.class);
        // The exit and delete entries must be present in the inflated layout whatever their
        // visibility, since required lookups throw on a missing id.
        target.menuUserExitTextView = Utils.findRequiredViewAsType(source, R.id.top_menu_layout_account_exit,
                "field 'menuUserExitTextView'", TextView.class);
        target.menuUserDeleteTextView = Utils.findRequiredViewAsType(source, R.id.top_menu_layout_account_delete,
                "field 'menuUserDeleteTextView'", TextView.class);
    }
}
