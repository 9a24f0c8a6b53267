/*
 * Shows a notice whose title, message and button text are string resource ids set by the caller,
 * with one confirming action.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * A message about the payment held for the order, with one button.
 */
public class HoldConfirmDialog extends BaseDialogFragment {
    private int m_title;
    private int m_message;
    private int m_buttonText;
    private Runnable m_onConfirm;

    public void setTitle(int title) {
        m_title = title;
    }

    public void setMessage(int message) {
        m_message = message;
    }

    public void setButtonText(int buttonText) {
        m_buttonText = buttonText;
    }

    public void setOnConfirmListener(Runnable onConfirm) {
        m_onConfirm = onConfirm;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The three ids start at zero, so their setters must run before onCreateDialog.
        // m_onConfirm is passed as it stands here, so setting it afterwards has no effect on this
        // dialog.
        Dialog dialog = buildDialog(m_message, m_buttonText, m_onConfirm, 0, null);
        dialog.setTitle(m_title);
        return dialog;
    }
}
