/*
 * Asks a yes or no question and, on yes, runs the action the screen set. Subclasses change only
 * the texts by overriding getTitle and getMessage, which onCreateDialog reads when it builds the
 * alert. The action lives only in a field, so it must be set before the user can press yes.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks whether to keep the driver out of the user's rides (the black list).
 */
public class AddDriverToBlackDialog extends DialogFragment {
    /**
     * Null until setOnConfirmListener is called; yes then only closes the dialog.
     */
    private Runnable m_onConfirm;

    public void setOnConfirmListener(Runnable onConfirm) {
        m_onConfirm = onConfirm;
    }

    protected int getTitle() {
        return R.string.finish_order_add_to_black_list_title;
    }

    protected int getMessage() {
        return R.string.finish_order_add_to_black_list_msg;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(getTitle())
                .setMessage(getMessage())
                .setPositiveButton(R.string.app_yes, (dialog, which) -> {
                    if (m_onConfirm != null) {
                        m_onConfirm.run();
                    }
                })
                .setNegativeButton(R.string.app_no, null)
                .create();
    }
}
