/*
 * Binds the three children of a profile link (an icon, a text and an arrow) into the
 * LinkToProfilePart instance, finding each by id under source. The empty unbind keeps them set.
 */
package ru.zenrenix.taxophone.ui.user_info.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class LinkToProfilePart_ViewBinding implements Unbinder {
	@Override
    public void unbind() { }

    /**
     * All three ids must exist beneath source, or binding throws.
     */
    public LinkToProfilePart_ViewBinding(LinkToProfilePart target, View source) {
        target.iconImageView = Utils.findRequiredViewAsType(source, R.id.link_icon, "field 'iconImageView'",
                ImageView.class);
        target.textView = Utils.findRequiredViewAsType(source, R.id.link_view, "field 'textView'",
                TextView.class);
        target.arrowImageView = Utils.findRequiredViewAsType(source, R.id.link_arrow, "field 'arrowImageView'",
                ImageView.class);

    }




}
