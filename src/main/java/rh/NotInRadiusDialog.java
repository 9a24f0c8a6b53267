/*
 * A one-button notice; pressing OK tells the listener that the order dialog was closed.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Tells that the pickup is outside the service zone of the city.
 */
public class NotInRadiusDialog extends BaseDialogFragment {

    public interface NotInRadiusDialogListener {
        void onOrderDialogClosed();
    }

    private NotInRadiusDialogListener m_listener;

    public void setListener(NotInRadiusDialogListener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is read when OK is pressed, so setListener must run before then.
        return buildDialog(R.string.not_in_radius_of_taxi, R.string.ok, () -> m_listener.onOrderDialogClosed(), 0, null);
    }
}
