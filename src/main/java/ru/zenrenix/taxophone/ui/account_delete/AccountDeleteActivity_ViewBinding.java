/*
 * Binds the account-deletion screen's top bar, content container, white flap view and load
 * progress bar from the source view into the activity; unbind does nothing, so all four stay set.
 */
package ru.zenrenix.taxophone.ui.account_delete;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class AccountDeleteActivity_ViewBinding implements Unbinder {
  @Override
  public void unbind() {
    // Do nothing
  }

  public AccountDeleteActivity_ViewBinding(AccountDeleteActivity target, View source) {
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
    // The flap is taken as a plain View with no type check, unlike the typed lookups around it.
    target.whiteFlap = Utils.findRequiredView(source, R.id.white_flap, "field 'whiteFlap'");
    target.loadInProgress = Utils.findRequiredViewAsType(source, R.id.load_progress, "field 'loadInProgress'", ProgressBar.class);
  }
}
