/*
 * A link row whose icon and text the owner sets through setIcon and setText. The arrow is always
 * the ic_attrs_more drawable set at construction, and the row takes the owner's click listener
 * directly.
 */
package ru.zenrenix.taxophone.ui.user_info.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A row of the profile that leads to another screen: an icon, a text and an arrow.
 */
public class LinkToProfilePart extends BaseView {
    ImageView iconImageView;
    TextView textView;
    ImageView arrowImageView;

    public LinkToProfilePart(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_link_to_other_option_view_view, this);
        ButterKnife.bind(this);
        arrowImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more));
    }

    public void setIcon(int drawableId) {
        iconImageView.setImageResource(drawableId);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /**
     * Empty because the row holds no data of its own; it changes only through setIcon and setText.
     */
    @Override
    protected void refresh() { }
}
