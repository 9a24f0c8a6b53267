package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A short label, such as a button's under its icon: one line, a longer text cut with an
 * ellipsis.
 */
public class ConstrainedTextView extends AppCompatTextView {
    private static final int MAX_LENGTH = 14;

    public ConstrainedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Shows the text, at most MAX_LENGTH characters of it.
     */
    public void setLimitedText(String text) {
        setText(text != null && text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH - 1) + "…" : text);
    }
}
