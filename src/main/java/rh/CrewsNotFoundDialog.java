package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Tells that no free crew is near the pickup: the user orders all the same, or stops.
 */
public class CrewsNotFoundDialog extends BaseDialogFragment {

    public interface CrewsNotFoundDialogListener {
        void onCrewsCheckSkipped();

        void onChecksFinished();
    }

    private CrewsNotFoundDialogListener m_listener;

    public void setListener(CrewsNotFoundDialogListener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(R.string.order_check_crews_not_found, R.string.order_check_continue, () -> m_listener.onCrewsCheckSkipped(), R.string.cancel, () -> m_listener.onChecksFinished());
    }
}
