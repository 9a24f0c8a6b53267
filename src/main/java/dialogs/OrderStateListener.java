package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Asks, when the ride screen opens with no way to go on, whether to go on with the order or leave it.
 */
public class OrderStateListener extends BaseDialogFragment {

    public interface Listener {
        void onResumeOrderFlow();

        void onCancelOrder();
    }

    private Listener m_listener;

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(R.string.launch_type_msg, R.string.launch_type_continue, m_listener::onResumeOrderFlow,
                R.string.launch_type_leave, m_listener::onCancelOrder);
    }
}
