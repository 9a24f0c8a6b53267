package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The wide button at the foot of a screen or panel.
 */
public class FooterButtonView extends AppCompatButton {

    /**
     * How a title and a label share the button: on two lines, or as two words.
     */
    public enum TitleMode {
        DOUBLE_LINE,
        DOUBLE_WORD
    }

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void setTitleRes(String title, int labelId, TitleMode mode) {
        setTitle(title, getContext().getString(labelId), mode);
    }

    /**
     * The label alone with no title; else both, as the mode puts them.
     */
    public void setTitle(String title, String label, TitleMode mode) {
        if (title == null) {
            setText(label);
        } else {
            setText(mode == TitleMode.DOUBLE_LINE ? title + "\n" + label : label + " " + title);
        }
    }

    /**
     * Adds the price before the discount, struck through; null adds none.
     */
    public void setWithoutDiscountPrice(String price) {
        if (price != null) {
            SpannableString struck = new SpannableString(price);
            struck.setSpan(new StrikethroughSpan(), 0, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(TextUtils.concat(getText(), " ", struck));
        }
    }

    /**
     * The error look, that the colour states of the background and text show.
     */
    public void setErrorState(boolean error) {
        setActivated(error);
    }

    /**
     * Faded and not tappable while the step it started runs.
     */
    public void setInProgress(boolean inProgress) {
        setClickable(!inProgress);
        setAlpha(inProgress ? 0.5f : 1f);
    }
}
