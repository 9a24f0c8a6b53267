package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The wide button at the foot of a screen or panel.
 */
public class FooterButtonView extends AppCompatButton {

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }
}
