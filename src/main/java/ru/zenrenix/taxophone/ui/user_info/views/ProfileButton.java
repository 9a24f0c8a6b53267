/*
 * A tile that shows one figure: setup sets the title and icon once, and setValue replaces the
 * value text each time the owner redraws.
 */
package ru.zenrenix.taxophone.ui.user_info.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A figure of the profile: its icon, its value and what it counts.
 */
public class ProfileButton extends BaseView {
    TextView titleTextView;
    ImageView iconImageView;
    TextView valueTextView;

    public ProfileButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_profile_button, this);
        ButterKnife.bind(this);
    }

    public void setup(int titleId, int iconId) {
        titleTextView.setText(titleId);
        iconImageView.setImageResource(iconId);
    }

    public void setValue(String value) {
        valueTextView.setText(value);
    }

    /**
     * Empty because the value comes only from setValue; the tile loads nothing itself.
     */
    @Override
    protected void refresh() { }
}
