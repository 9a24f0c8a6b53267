/*
 * Finds the close image and the content container under the given source view and stores them in
 * the activity's fields, so both are set once the constructor returns.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class SharingActivity_ViewBinding implements Unbinder {
    /**
     * Clears nothing, so the activity keeps both view references after this call.
     */
    @Override
    public void unbind() {
        // Do nothing
    }

    public SharingActivity_ViewBinding(SharingActivity target, View source) {
        target.closeImageView = Utils.findRequiredViewAsType(source, R.id.close_screen_img, "field 'closeImageView'",
                ImageView.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'",
                ViewGroup.class);
    }
}
