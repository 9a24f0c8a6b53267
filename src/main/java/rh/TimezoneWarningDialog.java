/*
 * Shows a warning through the base class's buildDialog, with a continue button whose action tells
 * the listener that the user skipped the warning.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Tells that the pre-order's time is in the city's time zone, not the phone's.
 */
public class TimezoneWarningDialog extends BaseDialogFragment {

    public interface TimezoneWarningDialogListener {
        void onTimezoneWarningSkipped();
    }

    private TimezoneWarningDialogListener m_listener;

    public void setListener(TimezoneWarningDialogListener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The lambda reads m_listener only when the action runs, so setListener must be called
        // before then.
        return buildDialog(R.string.order_check_timezone_warning, R.string.order_check_continue, () -> m_listener.onTimezoneWarningSkipped(), 0, null);
    }
}
