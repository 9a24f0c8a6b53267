/*
 * A two-button dialog from the shared builder: paying cashless goes to onCashlessOfferConfirmed,
 * and paying cash goes to onCashlessOfferDeclined.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Offers to pay by card or balance in place of cash.
 */
public class CashlessOfferDialog extends BaseDialogFragment {

    public interface CashlessOfferDialogListener {
        void onCashlessOfferConfirmed();

        void onCashlessOfferDeclined();
    }

    private CashlessOfferDialogListener m_listener;

    public void setListener(CashlessOfferDialogListener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The lambdas read m_listener at press time, so setListener must run before either button
        // is pressed.
        return buildDialog(R.string.order_check_cashless_offer, R.string.order_check_pay_cashless, () -> m_listener.onCashlessOfferConfirmed(), R.string.order_check_pay_cash, () -> m_listener.onCashlessOfferDeclined());
    }
}
