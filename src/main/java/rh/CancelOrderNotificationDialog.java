/*
 * A one-button alert: it shows the caller's message, or the standard cancelled-order text when
 * none was set, and runs the close action when Close is pressed.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells that the service cancelled the order, and why when it says; closing it leaves the order.
 */
public class CancelOrderNotificationDialog extends DialogFragment {
    private String m_message;
    private Runnable m_onClose;

    public void setMessage(String message) {
        m_message = message;
    }

    public void setOnCloseListener(Runnable onClose) {
        m_onClose = onClose;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null message falls back to the resource text; m_onClose must be set before Close is
        // pressed, since it is run without a check.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.order_cancelled_title)
                .setMessage(m_message != null ? m_message : getString(R.string.order_cancelled_msg))
                .setPositiveButton(R.string.close, (dialog, which) -> m_onClose.run())
                .create();
    }
}
