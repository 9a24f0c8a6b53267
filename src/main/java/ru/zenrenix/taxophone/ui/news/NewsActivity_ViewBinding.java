/*
 * Looks up the news activity's top bar and content container by id in the source view and stores
 * them in the target's fields.
 */
package ru.zenrenix.taxophone.ui.news;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class NewsActivity_ViewBinding implements Unbinder {
  /**
   * A missing id or a wrong view type throws, and the error names the field.
   */
  public NewsActivity_ViewBinding(NewsActivity target, View source) {
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
  }
}
