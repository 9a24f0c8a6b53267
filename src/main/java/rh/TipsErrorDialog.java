/*
 * Asks the user whether to pay the tips again, through a plain AlertDialog with a retry and a
 * cancel button, each of which forwards the choice to the callback given to setCallback.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells that the tips did not go through, offering to pay them again.
 */
public class TipsErrorDialog extends DialogFragment {

    public interface Callback {
        void onRetry();

        void onCancel();
    }

    private Callback m_callback;

    public void setCallback(Callback callback) {
        m_callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The button lambdas read m_callback when pressed, not when the dialog is built, so the
        // callback must be set before a button is pressed.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.tips_error_title)
                .setMessage(R.string.tips_error_msg)
                .setPositiveButton(R.string.retry, (dialog, which) -> m_callback.onRetry())
                .setNegativeButton(R.string.cancel, (dialog, which) -> m_callback.onCancel())
                .create();
    }
}
