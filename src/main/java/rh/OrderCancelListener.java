/*
 * Builds an alert holding a numeric entry field. Confirming passes the field's text, as typed, to
 * onCardAuthAmountEntered, and cancelling calls onCardAuthCanceled.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks the code that the card's bank sent to authorise the payment.
 */
public class OrderCancelListener extends DialogFragment {

    public interface Callback {
        void onCardAuthCanceled();

        void onCardAuthAmountEntered(String code);
    }

    private Callback m_callback;

    public void setCallback(Callback callback) {
        m_callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText code = new EditText(requireContext());
        code.setId(R.id.card_auth_code);
        // Only the number keyboard is offered; the text is passed on unchecked, so it may be
        // empty.
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The callback must be set before either button is pressed, since both lambdas call it
        // without a null check.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.card_auth_title)
                .setMessage(R.string.card_auth_msg)
                .setView(code)
                .setPositiveButton(R.string.card_auth_confirm, (dialog, which) -> m_callback.onCardAuthAmountEntered(code.getText().toString()))
                .setNegativeButton(R.string.cancel, (dialog, which) -> m_callback.onCardAuthCanceled())
                .create();
    }
}
