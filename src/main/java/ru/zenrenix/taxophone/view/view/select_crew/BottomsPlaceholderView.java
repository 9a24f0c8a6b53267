/*
 * Shows a skeleton of three order buttons. At construction it inflates the placeholder layout into
 * itself and looks up the three button containers. It then tints the image and the text inside
 * each container with the placeholder colour through AnimationUtils. It holds no data, so refresh
 * has nothing to redraw.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class BottomsPlaceholderView extends BaseView {

    private ConstraintLayout button0Placeholder;
    private ConstraintLayout button1Placeholder;
    private ConstraintLayout button2Placeholder;

    public BottomsPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout();
    }

    /**
     * If the container was not found in the layout, this returns null without searching, and that
     * null is what gets handed on to AnimationUtils.
     */
    private ImageView findOrderButtonImage(ViewGroup parent) {
        return parent != null ? parent.findViewById(R.id.order_button_image) : null;
    }

    private TextView findButtonText(ViewGroup parent) {
        return parent != null ? parent.findViewById(R.id.button_text) : null;
    }

    /**
     * Inflating with attachToRoot true puts the layout's views under this view, so the later
     * findViewById calls on this view can reach them.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_bottom_view_placeholder, this, true);

        // Binding must come before colouring, because applyPlaceholderColors reads the three
        // container fields, which are still null until bindViews runs.
        bindViews();
        applyPlaceholderColors();
    }

    private void bindViews() {
        button0Placeholder = findViewById(R.id.btn0_placeholder);
        button1Placeholder = findViewById(R.id.btn1_placeholder);
        button2Placeholder = findViewById(R.id.btn2_placeholder);
    }

    /**
     * Each container gets the same pair of calls, image first and then text. A fourth button would
     * need its own pair added here.
     */
    private void applyPlaceholderColors() {
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toImagePlaceholder(findOrderButtonImage(button0Placeholder)), R.color.placeholder_color);
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(findButtonText(button0Placeholder)), R.color.placeholder_color);

        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toImagePlaceholder(findOrderButtonImage(button1Placeholder)), R.color.placeholder_color);
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(findButtonText(button1Placeholder)), R.color.placeholder_color);

        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toImagePlaceholder(findOrderButtonImage(button2Placeholder)), R.color.placeholder_color);
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(findButtonText(button2Placeholder)), R.color.placeholder_color);
    }

    /**
     * There is no state to redraw, because the skeleton looks the same for the whole life of the
     * view.
     */
    @Override
    protected void refresh() {

    }
}
