package helpers;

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
}
