/*
 * Builds a two-button alert that reports the user's choice to the callback: the positive button
 * adds a card, and the negative one goes to the saved cards.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Offers to add a new card to pay the tips with, or to choose among the saved ones.
 */
public class AddCardPromptDialog extends DialogFragment {

    public interface Callback {
        void onDecline();

        void onAddCard();
    }

    private Callback m_callback;

    public void setCallback(Callback callback) {
        m_callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The callback must be set before either button is pressed, since both lambdas call it
        // without a null check.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.add_card_title)
                .setMessage(R.string.add_card_prompt_msg)
                .setPositiveButton(R.string.select_payment_options_add_card, (dialog, which) -> m_callback.onAddCard())
                .setNegativeButton(R.string.add_card_prompt_saved, (dialog, which) -> m_callback.onDecline())
                .create();
    }
}
