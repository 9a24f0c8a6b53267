/*
 * Confirms cancelling an order that carries a penalty. The cancel cost is formatted into the
 * message when the dialog is built, and the two buttons call the listener's onConfirm or
 * onDismiss. Which message is used depends on the payment flag set beforehand.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;
import cost.CostProvider;
import payment.PaymentManager;

/**
 * Asks before cancelling an order that costs a penalty; shows the penalty's price.
 */
public class OrderPaymentSubscriber extends BaseDialogFragment {

    public interface Listener {
        void onConfirm();

        void onDismiss();
    }

    private Listener m_listener;
    /**
     * Read only in onCreateDialog, so it must be set before the dialog is shown; true picks
     * cancel_penalty_paid_msg, false picks cancel_penalty_msg.
     */
    private boolean m_paymentEnabled;

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    /** With payments on, the penalty is taken from the way the order is paid. */
    public void setPaymentEnabled(boolean paymentEnabled) {
        m_paymentEnabled = paymentEnabled;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The price is fetched and formatted once, when the dialog is built, and both messages
        // take it as their format argument.
        String price = PaymentManager.getInstance().formatPrice(CostProvider.getInstance().getCancelCost());
        return new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(R.string.cancel_penalty_title)
                .setMessage(getString(m_paymentEnabled ? R.string.cancel_penalty_paid_msg : R.string.cancel_penalty_msg, price))
                .setPositiveButton(R.string.cancel_penalty_confirm, (d, w) -> m_listener.onConfirm())
                .setNegativeButton(R.string.cancel_penalty_keep, (d, w) -> m_listener.onDismiss())
                .create();
    }
}
