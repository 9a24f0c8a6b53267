package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * A radio row with a title; tapping it tells the listener.
 */
public class CustomRadioButtonItemView extends AppCompatRadioButton {

    public interface Listener {
        void onSelected();
    }

    public CustomRadioButtonItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(int titleId) {
        setText(titleId);
    }

    public void setListener(Listener listener) {
        setOnClickListener(v -> listener.onSelected());
    }

    /**
     * Redraws the row for its checked and enabled state.
     */
    public void refresh() {
        setAlpha(isEnabled() ? 1f : 0.5f);
    }
}
