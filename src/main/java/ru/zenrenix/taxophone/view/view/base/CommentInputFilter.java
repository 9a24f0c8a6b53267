package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a comment on one line, without emoji: line breaks become spaces, and characters
 * outside the basic plane are dropped.
 */
public class CommentInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        boolean changed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isSurrogate(c)) {
                changed = true;
            } else if (c == '\n' || c == '\r') {
                kept.append(' ');
                changed = true;
            } else {
                kept.append(c);
            }
        }
        return changed ? kept : null;
    }
}
