/*
 * Collects an optional free-text comment from an EditText. A TextWatcher keeps the comment field
 * equal to the trimmed text, or null when the text is blank. The watcher is attached only between
 * onResume and onPause, which also show and hide the keyboard. onResume writes the stored comment
 * back into the field, so it survives view recreation while the fragment instance lives. Hosts
 * read or reset the value through getComment and clearComment.
 */
package app.orderfeedback;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;

import base.BaseFragment;

public class OrderCommentFragment extends BaseFragment {

    /**
     * Either null or non-blank trimmed text, never an empty string; only the watcher and
     * clearComment write it.
     */
    private String comment;
    private EditText commentEdit;
    private TextWatcher commentWatcher;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history_comment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

        // Created here but only attached in onResume, so text set before that does not change
        // comment.
        commentWatcher = createCommentWatcher();
    }

    private TextWatcher createCommentWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // For example, "  late  " stores "late", while "   " or "" resets comment to null.
                if (!charSequence.toString().trim().isEmpty()) {
                    comment = charSequence.toString().trim();
                } else {
                    comment = null;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
    }

    private void bindViews(View rootView) {
        commentEdit = rootView.findViewById(R.id.order_comment);
    }

    public void clearComment() {
        comment = null;
        // If the watcher is attached, setText(null) fires it with empty text, which sets comment
        // to null again, so the result is the same either way.
        commentEdit.setText(null);
    }

    public String getComment() {
        return comment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The saved text is restored before the watcher is attached, so the restore is not routed
        // through it. The cursor is then put at the end of the text.
        commentEdit.setText(comment);
        if (!TextUtils.isEmpty(comment)) {
            commentEdit.setSelection(comment.length());
        }
        commentEdit.addTextChangedListener(commentWatcher);
        commentEdit.requestFocus();
        showKeyboard(commentEdit);
    }

    @Override
    public void onPause() {
        // Detaching the watcher here means edits made while paused cannot change the stored
        // comment.
        commentEdit.removeTextChangedListener(commentWatcher);
        hideKeyboard(commentEdit);
        super.onPause();
    }
}
