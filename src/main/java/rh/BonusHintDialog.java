/*
 * A two-button dialog from the shared builder: paying with bonuses goes to onBonusHintAccepted,
 * and "not now" goes to onBonusHintSkipped.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Offers to pay the ride with the client's bonuses.
 */
public class BonusHintDialog extends BaseDialogFragment {

    public interface BonusHintDialogListener {
        void onBonusHintAccepted();

        void onBonusHintSkipped();
    }

    private BonusHintDialogListener m_listener;

    public void setListener(BonusHintDialogListener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The lambdas read m_listener when a button is pressed, so setListener may run after the
        // dialog is built but must run before a press.
        return buildDialog(R.string.order_check_bonus_hint, R.string.order_check_pay_bonuses, () -> m_listener.onBonusHintAccepted(), R.string.order_check_not_now, () -> m_listener.onBonusHintSkipped());
    }
}
