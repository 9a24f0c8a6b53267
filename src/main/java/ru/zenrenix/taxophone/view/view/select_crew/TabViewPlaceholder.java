/*
 * Mimics a tab row with three text views: the constructor inflates the layout, looks up the three
 * tabs and tints each with the shared placeholder color through AnimationUtils. These steps run
 * once, in that order, and refresh does nothing.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Imitation of real {@code TabLayout}
 */
public class TabViewPlaceholder extends BaseView {

    private TextView firstTab;

    private TextView secondTab;

    private TextView thirdTab;

    public TabViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_tab_view_placeholder, this, true);

        findTabViews();
        applyTabPlaceholderColors();
    }

    /**
     * The ids tab00, tab01 and tab02 map to the first, second and third fields in that order; if
     * the layout lacks one of them, that field stays null.
     */
    private void findTabViews() {
        firstTab = findViewById(R.id.tab00);
        secondTab = findViewById(R.id.tab01);
        thirdTab = findViewById(R.id.tab02);
    }

    private void applyTabPlaceholderColors() {
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(firstTab), R.color.placeholder_color);
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(secondTab), R.color.placeholder_color);
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(thirdTab), R.color.placeholder_color);
    }

    @Override
    protected void refresh() {
    }
}
