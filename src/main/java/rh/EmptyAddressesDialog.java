/*
 * A notice built with only an OK button, with no action attached to it and no second button
 * passed.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Tells that the order has no pickup yet.
 */
public class EmptyAddressesDialog extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(R.string.order_check_empty_addresses, R.string.ok, null, 0, null);
    }
}
