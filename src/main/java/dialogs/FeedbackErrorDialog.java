/*
 * Reports that feedback on a ride failed to send: retry calls the listener's onRetry, close calls
 * its onClose, and both close the dialog. A back press or a tap outside closes it without calling
 * the listener, so a screen waiting on one of the two calls hears neither.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells that the feedback on a ride was not sent, offering to send it again.
 */
public class FeedbackErrorDialog extends DialogFragment {

    public interface Listener {
        void onRetry();

        void onClose();
    }

    /**
     * Optional; with none set, both buttons only close the dialog.
     */
    private Listener m_listener;

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.feedback_error_title)
                .setMessage(R.string.feedback_error_msg)
                .setPositiveButton(R.string.retry, (dialog, which) -> {
                    if (m_listener != null) {
                        m_listener.onRetry();
                    }
                })
                .setNegativeButton(R.string.close, (dialog, which) -> {
                    if (m_listener != null) {
                        m_listener.onClose();
                    }
                })
                .create();
    }
}
