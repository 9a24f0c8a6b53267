/*
 * Shows the server's message with OK going to onAccept and Cancel going to onDecline, so the
 * caller decides whether the new price stands.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * The server's word on an order it would make at another price: accept it or leave the order.
 */
public class OrderPriceDialog extends BaseDialogFragment {

    public interface Listener {
        void onAccept();

        void onDecline();
    }

    private Listener m_listener;
    private String m_message;

    public void setListener(Listener listener) {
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
                .setPositiveButton(R.string.app_ok, (d, w) -> m_listener.onAccept())
                .setNegativeButton(R.string.cancel, (d, w) -> m_listener.onDecline())
                .create();
    }
}
