package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Tells that an address of the order can't be used (the pickup or a stop without a point on the map): it must be changed.
 */
public class StrictAddressesDialog extends BaseDialogFragment {

    public interface StrictAddressesDialogListener {
        void onDialogAction();
    }

    private StrictAddressesDialogListener m_listener;

    public void setListener(StrictAddressesDialogListener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(R.string.order_check_strict_addresses, R.string.ok, () -> m_listener.onDialogAction(), 0, null);
    }
}
