/*
 * Draws a two-line text placeholder. The constructor inflates the layout, looks up both line
 * views, and then paints each one with the shared placeholder color through AnimationUtils. The
 * lookup must run before the coloring, because the color calls read the fields it sets.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class DoubleLineViewPlaceholder extends BaseView {

    private TextView firstLine;

    private TextView secondLine;

    public DoubleLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_order_state_double_line_view_placeholder, this, true);

        // Must follow inflation, because until then the ids are not in this view's hierarchy and
        // findViewById returns null.
        findLineViews();
        applyPlaceholderColors();
    }

    private void findLineViews() {
        firstLine = findViewById(R.id.ph_line_0);
        secondLine = findViewById(R.id.ph_line_1);
    }

    private void applyPlaceholderColors() {
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(firstLine), R.color.placeholder_color);
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(secondLine), R.color.placeholder_color);
    }

    @Override
    protected void refresh() {
    }
}
