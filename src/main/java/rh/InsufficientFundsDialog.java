package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Tells that the account cannot pay for the order; closing it leaves the order.
 */
public class InsufficientFundsDialog extends BaseDialogFragment {
    private Runnable m_onClose;

    public void setOnCloseListener(Runnable onClose) {
        m_onClose = onClose;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(R.string.insufficient_funds_msg, R.string.app_ok, m_onClose, 0, null);
    }
}
