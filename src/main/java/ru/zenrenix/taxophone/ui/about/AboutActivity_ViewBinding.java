/*
 * Copies the about screen's top bar and content container from the source view into the activity's
 * fields when constructed. unbind does nothing, so the activity keeps both references afterwards.
 */
package ru.zenrenix.taxophone.ui.about;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class AboutActivity_ViewBinding implements Unbinder {
  @Override
  public void unbind() {
    // Do nothing
  }

  public AboutActivity_ViewBinding(AboutActivity target, View source) {
    // Each lookup throws when the id is missing or its view is not of the requested type.
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
  }
}
