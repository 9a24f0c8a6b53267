package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.R;

/**
 * The wide button at the foot of a panel.
 */
public class FooterButtonView extends FrameLayout {
    private final Button m_button;

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_footer_button, this, true);
        m_button = findViewById(R.id.footer_button);
    }

    public void setText(int textId) {
        m_button.setText(textId);
    }

    public void setClickListener(OnClickListener listener) {
        m_button.setOnClickListener(listener);
    }
}
