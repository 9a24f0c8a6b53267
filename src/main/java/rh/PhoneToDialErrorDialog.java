package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Tells that the phone to call for the ride (another passenger's) is not a valid number.
 */
public class PhoneToDialErrorDialog extends BaseDialogFragment {

    public interface PhoneToDialErrorDialogListener {
        void onEmptyAction();
    }

    private PhoneToDialErrorDialogListener m_listener;

    public void setListener(PhoneToDialErrorDialogListener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(R.string.order_check_phone_to_dial_error, R.string.ok, () -> m_listener.onEmptyAction(), 0, null);
    }
}
