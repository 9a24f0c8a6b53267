/*
 * Looks up the media viewer activity's top bar and content container by id in the source view and
 * stores them in the target's fields.
 */
package ru.zenrenix.taxophone.ui.media_viewer;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class MediaViewerActivity_ViewBinding implements Unbinder {
  /**
   * Each lookup throws if its id is missing or has another view type, and the error names the
   * field.
   */
  public MediaViewerActivity_ViewBinding(MediaViewerActivity target, View source) {
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
  }
}
