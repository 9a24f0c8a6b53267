package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Tells that the client is not registered with the company: the order goes back to the main screen.
 */
public class OrderActionListener extends BaseDialogFragment {

    /** Whether the crew type's requirements let the order be accelerated. */
    public enum AccelerationState { ACCELERATION_USED, ACCELERATION_NOT_USED }

    public interface Callback {
        void onDefaultScreenRequested();

        void onAccelerationChoice();
    }

    private Callback m_callback;

    public OrderActionListener() {
    }

    public OrderActionListener(Callback callback) {
        m_callback = callback;
    }

    public void setListener(Callback callback) {
        m_callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return buildDialog(R.string.client_not_registered_msg, R.string.app_ok, m_callback::onDefaultScreenRequested, 0, null);
    }
}
