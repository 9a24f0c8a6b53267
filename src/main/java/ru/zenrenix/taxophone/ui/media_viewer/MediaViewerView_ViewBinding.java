/*
 * Binds the media viewer's root layout, image recycler, empty-list message, single-image container
 * and the TouchImageView inside it from the source view.
 */
package ru.zenrenix.taxophone.ui.media_viewer;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.TouchImageView;

import butterknife.internal.Utils;

public final class MediaViewerView_ViewBinding implements Unbinder {
  public MediaViewerView_ViewBinding(MediaViewerView target, View source) {
    // The list and the single-image views are all required, so the layout must include each id
    // whichever way the media is shown.
    target.recycler = Utils.findRequiredViewAsType(source, R.id.media_viewer_images_recycler, "field 'recycler'", RecyclerView.class);
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.media_viewer_root_view, "field 'rootLayout'", ConstraintLayout.class);
    target.emptyListTextView = Utils.findRequiredViewAsType(source, R.id.media_viewer_empty_msg, "field 'emptyListTextView'", TextView.class);
    target.singleImageContainer = Utils.findRequiredViewAsType(source, R.id.media_viewer_images_image_container, "field 'singleImageContainer'", FrameLayout.class);
    // The view must be a TouchImageView, so a plain ImageView under this id fails the type check.
    target.singleImageView = Utils.findRequiredViewAsType(source, R.id.media_viewer_images_image, "field 'singleImageView'", TouchImageView.class);
  }

  @Override
  public void unbind() {
  }
}
