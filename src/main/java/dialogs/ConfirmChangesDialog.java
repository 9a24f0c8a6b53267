package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Shows what the server changed in an edited order (its price, its options) and asks to accept it.
 */
public class ConfirmChangesDialog extends BaseDialogFragment {

    public interface Listener {
        void onConfirmed();

        void onDeclined();
    }

    private Listener m_listener;
    private String m_details;

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void setDetails(String details) {
        m_details = details;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(R.string.order_changes_title)
                .setMessage(m_details)
                .setPositiveButton(R.string.order_changes_confirm, (d, w) -> answer(true, () -> { if (m_listener != null) m_listener.onConfirmed(); }))
                .setNegativeButton(R.string.order_changes_decline, (d, w) -> answer(false, () -> { if (m_listener != null) m_listener.onDeclined(); }))
                .create();
    }

    /** Left without an answer (back, a tap outside), the dialog declines the changes. */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        answer(false, () -> { if (m_listener != null) m_listener.onDeclined(); });
    }

    /** The user's answer goes to the server; the listener hears it once the server has it. */
    private void answer(boolean accepted, Action then) {
        OrderManager.getInstance().answerOrderChanges(accepted).observeOn(AndroidSchedulers.mainThread())
                .subscribe(then, ErrorHandlers.getInstance()::handle);
    }
}
