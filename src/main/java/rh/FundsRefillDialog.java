package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Tells that the balance does not cover the order and offers to top it up.
 */
public class FundsRefillDialog extends BaseDialogFragment {

    public interface Listener {
        void onRefillClicked();

        void onCancelClicked();
    }

    private Listener m_listener;

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(R.string.funds_refill_msg, R.string.funds_refill_button, m_listener::onRefillClicked,
                R.string.cancel, m_listener::onCancelClicked);
    }
}
