/*
 * Shows the card terms and reports the answer. Yes first records acceptance with the payment
 * manager, then tells the listener; no only tells the listener. The listener is optional and set
 * from outside, so a dialog without one still records acceptance on yes.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import payment.PaymentManager;
import ru.zenrenix.taxophone.R;

/**
 * The terms of paying by card, which the user accepts before adding a card.
 */
public class CardAgreementDialog extends DialogFragment {

    public interface Listener {
        void onAgreementAccepted();

        void onAgreementDeclined();
    }

    private Listener m_listener;

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.card_agreement_title)
                .setMessage(R.string.card_agreement_msg)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // Acceptance is recorded before the listener runs, so the listener is called
                    // only after the agreement call has returned.
                    PaymentManager.getInstance().acceptCardAgreement();
                    if (m_listener != null) {
                        m_listener.onAgreementAccepted();
                    }
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    if (m_listener != null) {
                        m_listener.onAgreementDeclined();
                    }
                })
                .create();
    }
}
