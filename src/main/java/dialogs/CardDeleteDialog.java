/*
 * Confirms deleting the card the screen has selected: yes calls the listener's deleteSelectedCard,
 * and no just closes the dialog. The dialog does not know which card it is; the listener decides.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks whether to delete the saved card.
 */
public class CardDeleteDialog extends DialogFragment {

    public interface Listener {
        void deleteSelectedCard();
    }

    /**
     * Must be set through setListener before the user presses yes, because the yes handler calls
     * it without a check.
     */
    private Listener m_listener;

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.card_delete_msg)
                .setPositiveButton(R.string.yes, (dialog, which) -> m_listener.deleteSelectedCard())
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
