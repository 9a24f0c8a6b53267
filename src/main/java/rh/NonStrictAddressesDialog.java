package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Tells that an address of the order is not exact (no house): the user goes on or changes it.
 */
public class NonStrictAddressesDialog extends BaseDialogFragment {

    public interface NonStrictAddressesDialogListener {
        void onNonStrictAddressesSkipped();

        void onAddressEntryChanged(le.AddressEntry addressEntry);
    }

    private NonStrictAddressesDialogListener m_listener;

    public void setListener(NonStrictAddressesDialogListener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(R.string.order_check_non_strict_addresses, R.string.order_check_continue, () -> m_listener.onNonStrictAddressesSkipped(), 0, null);
    }
}
