/*
 * Shows the message the caller set, with OK going to onConfirm and Cancel going to onCancel.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * The server's word on an order it will not make as it stands: leave it or change it.
 */
public class OrderFinishListener extends BaseDialogFragment {

    public interface Callback {
        void onConfirm();

        void onCancel();
    }

    private Callback m_listener;
    private String m_message;

    public void setListener(Callback listener) {
        m_listener = listener;
    }

    public void setMessage(String message) {
        m_message = message;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message is read once, here, so setMessage must run before the dialog is built; the
        // listener is read at press time and must be set before a press.
        return new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setMessage(m_message)
                .setPositiveButton(R.string.app_ok, (d, w) -> m_listener.onConfirm())
                .setNegativeButton(R.string.cancel, (d, w) -> m_listener.onCancel())
                .create();
    }
}
