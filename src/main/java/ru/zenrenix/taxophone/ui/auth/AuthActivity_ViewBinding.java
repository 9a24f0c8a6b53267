/*
 * Binds the auth screen's top bar and content container from the source view into the activity;
 * unbind does nothing, so both references stay set.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class AuthActivity_ViewBinding implements Unbinder {
  @Override
  public void unbind() {
    // Do nothing
  }

  public AuthActivity_ViewBinding(AuthActivity target, View source) {
    // Uses the same standard_top_bar and content_container ids as the about and account-deletion
    // activities.
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
  }
}
