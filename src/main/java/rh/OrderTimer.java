package rh;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A message with a title and one button, such as the wait for a held payment.
 */
public class OrderTimer extends DialogFragment {
    private int m_title;
    private int m_message;
    private int m_buttonText;
    private Runnable m_onButtonClick;

    public void setTitle(int title) {
        m_title = title;
    }

    public void setMessage(int message) {
        m_message = message;
    }

    public void setButtonText(int buttonText) {
        m_buttonText = buttonText;
    }

    public void setOnButtonClickListener(Runnable onButtonClick) {
        m_onButtonClick = onButtonClick;
    }

    /**
     * Shows the dialog unless the activity is closing or its state is saved already.
     */
    public void showSafely(FragmentManager manager, String tag, Activity activity) {
        if (!activity.isFinishing() && !manager.isStateSaved()) {
            show(manager, tag);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(m_title)
                .setMessage(m_message)
                .setPositiveButton(m_buttonText, (dialog, which) -> m_onButtonClick.run())
                .create();
    }
}
