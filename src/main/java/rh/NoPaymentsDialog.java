package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Tells that the order has no way of payment: the user adds one (a card) or tries again.
 */
public class NoPaymentsDialog extends BaseDialogFragment {

    public interface NoPaymentsDialogListener {
        void onNoPaymentsAction();

        void onNoPaymentsRetry();

        void onPaymentsDialogClosed();
    }

    private NoPaymentsDialogListener m_listener;

    public void setListener(NoPaymentsDialogListener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(R.string.no_payments_available_msg, R.string.order_check_add_payment, () -> m_listener.onNoPaymentsAction(), R.string.order_check_retry, () -> m_listener.onNoPaymentsRetry());
    }
}
