/*
 * A three-button alert: rating now is the positive button, later the neutral one, and never the
 * negative one, each reported to the callback.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks the user to rate the app in the store: now, later, or never again.
 */
public class RateAppDialog extends DialogFragment {

    public interface Callback {
        void onRateNowClicked();

        void onNotNowClicked();

        void onDoNotAskClicked();
    }

    private Callback m_callback;

    public void setCallback(Callback callback) {
        m_callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The callback is read when a button is pressed, so it must be set before then;
        // remembering the choice, such as never asking again, is left to the callback.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_msg)
                .setPositiveButton(R.string.rate_app_now, (dialog, which) -> m_callback.onRateNowClicked())
                .setNeutralButton(R.string.rate_app_later, (dialog, which) -> m_callback.onNotNowClicked())
                .setNegativeButton(R.string.rate_app_never, (dialog, which) -> m_callback.onDoNotAskClicked())
                .create();
    }
}
