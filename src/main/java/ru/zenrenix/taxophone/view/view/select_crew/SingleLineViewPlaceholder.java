/*
 * Draws a one-line text placeholder: it inflates its layout, finds the single line view and gives
 * it the placeholder color through AnimationUtils; refresh has nothing to update.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SingleLineViewPlaceholder  extends BaseView {

    private TextView line;

    public SingleLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_order_state_single_line_view_placeholder, this, true);

        // The line lookup must follow inflation and come before coloring, because the color step
        // reads the field it sets.
        findLineView();
        applyPlaceholderColor();
    }

    private void findLineView() {
        line = findViewById(R.id.ph_line);
    }

    private void applyPlaceholderColor() {
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(line), R.color.placeholder_color);
    }

    @Override
    protected void refresh() {
    }
}
