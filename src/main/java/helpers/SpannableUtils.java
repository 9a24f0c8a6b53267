package helpers;

import android.text.style.ForegroundColorSpan;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

/**
 * Texts of the forms: styled hints and built values.
 */
public class SpannableUtils {

    /**
     * A field's hint, a little smaller than the text typed in it.
     */
    public static CharSequence formatHint(String hint) {
        SpannableString text = new SpannableString(hint);
        text.setSpan(new RelativeSizeSpan(0.9f), 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    public static String repeat(String text, int count) {
        return count > 0 ? text.repeat(count) : "";
    }

    /**
     * The text with the part from start to end in the colour.
     */
    public static CharSequence highlight(String text, int start, int end, int color) {
        SpannableString span = new SpannableString(text);
        if (start >= 0 && end <= text.length()) {
            span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
