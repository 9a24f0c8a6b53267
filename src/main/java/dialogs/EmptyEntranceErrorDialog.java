/*
 * Reports that the pickup has no entrance and lets the listener react. The enter button asks it to
 * request input, the skip button asks it to reset the entrance, and every way the dialog closes
 * ends in onDialogDismissed. The listener is optional; without one, the buttons only close the
 * dialog.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Tells that the city needs the pickup's entrance: the user enters it, or goes on without.
 */
public class EmptyEntranceErrorDialog extends sh.BaseDialogFragment {

    public interface EmptyEntranceDialogListener {
        void onRequestEntranceInput();

        void onDialogDismissed();

        void resetEntrance();
    }

    private EmptyEntranceDialogListener m_listener;

    public void setListener(EmptyEntranceDialogListener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.empty_entrance_error)
                .setPositiveButton(R.string.empty_entrance_enter, (dialog, which) -> {
                    if (m_listener != null) {
                        m_listener.onRequestEntranceInput();
                    }
                })
                .setNegativeButton(R.string.empty_entrance_skip, (dialog, which) -> {
                    if (m_listener != null) {
                        m_listener.resetEntrance();
                    }
                })
                .create();
    }

    /**
     * Runs on each dismissal: after either button, and also on back or a tap outside. The listener
     * therefore hears onDialogDismissed after its button callback.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (m_listener != null) {
            m_listener.onDialogDismissed();
        }
    }
}
