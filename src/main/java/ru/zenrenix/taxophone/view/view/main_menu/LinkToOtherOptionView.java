package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A row with a title, an optional subtitle, an icon and an arrow. refresh does nothing, so
 * all state comes from the setters.
 */
public class LinkToOtherOptionView extends BaseView {

    @NonNull
    private TextView titleView;

    @NonNull
    private TextView subtitleView;

    @NonNull
    private ImageView arrowView;

    @NonNull
    private ImageView iconView;

    @NonNull
    private View clickableView;

    public LinkToOtherOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Inflated straight into this view, so findViewById on this finds the children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_option_view_view, this, true);
        findViews();
        setDefaultIcon();
    }

    private void findViews() {
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        arrowView = findViewById(R.id.link_arrow);
        iconView = findViewById(R.id.link_icon);
        clickableView = findViewById(R.id.clickable);
    }

    private void setDefaultIcon() {
        arrowView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more));
    }

    @Override
    protected void refresh() { }

    public View getClickable() {
        return clickableView;
    }

    /**
     * When not clickable, the whole row fades to 45% opacity. The arrow turns INVISIBLE, so it
     * keeps its space.
     */
    public void setClickableState(boolean isClickable) {
        clickableView.setEnabled(isClickable);
        clickableView.setClickable(isClickable);
        if (isClickable) {
            setAlpha(1.0f);
            arrowView.setVisibility(View.VISIBLE);
        } else {
            setAlpha(0.45f);
            arrowView.setVisibility(View.INVISIBLE);
        }
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    /**
     * A null or empty subtitle is GONE, so the row shrinks to the title alone.
     */
    public void setSubtitle(String subtitle) {
        subtitleView.setVisibility(
                TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        subtitleView.setText(subtitle);
    }

    /**
     * Takes a string resource id, not a number to show.
     */
    public void setTitle(int title) {
        titleView.setText(title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
