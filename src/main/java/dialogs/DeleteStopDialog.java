/*
 * Confirms deleting one stop. The caller puts the stop's index in the arguments under the key that
 * ARG_INDEX holds, and yes passes that index to the listener's deleteStop.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks whether to delete a stop of the order; the stop's index comes in the arguments.
 */
public class DeleteStopDialog extends DialogFragment {
    private static final String ARG_INDEX = "ARRIVAL_ADDRESS_DELETE_INDEX";

    public interface DeleteStopListener {
        void deleteStop(int index);
    }

    private DeleteStopListener m_listener;

    public void setListener(DeleteStopListener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The index is read from the arguments, which survive the dialog being recreated. With no
        // int under the key, getInt gives 0, the first stop; requireArguments throws if no
        // arguments were set at all.
        int index = requireArguments().getInt(ARG_INDEX);
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.delete_stop_question)
                .setPositiveButton(R.string.delete_stop_confirm, (dialog, which) -> {
                    if (m_listener != null) {
                        m_listener.deleteStop(index);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
