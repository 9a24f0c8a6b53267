/*
 * A one-button warning whose texts are set through setters before it is shown. The three texts are
 * saved in onSaveInstanceState and read back in onCreateDialog, so a recreated dialog shows the
 * same words; the button's action is held only in a field. showSafely skips showing once the
 * activity is finishing or the fragment manager has saved its state.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A warning with a title, a message and one button, such as the wait for a held payment.
 */
public class WarningDialog extends DialogFragment {
    private String m_title;
    private String m_message;
    private String m_buttonText;
    private Runnable m_onButtonClick;

    public void setTitle(String title) {
        m_title = title;
    }

    public void setMessage(String message) {
        m_message = message;
    }

    public void setButtonText(String buttonText) {
        m_buttonText = buttonText;
    }

    public void setOnButtonClickListener(Runnable onButtonClick) {
        m_onButtonClick = onButtonClick;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreateDialog reads back.
        outState.putString("m_title", m_title);
        outState.putString("m_message", m_message);
        outState.putString("m_buttonText", m_buttonText);
    }

    /**
     * Shows the warning over the screen, unless the screen is closing or its state is saved
     * already.
     */
    public void showSafely(FragmentManager manager, String tag, Activity activity) {
        // show commits a fragment transaction, which throws IllegalStateException after state is
        // saved, so in that case the warning is dropped instead.
        if (!activity.isFinishing() && !manager.isStateSaved()) {
            show(manager, tag);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null on a first show, when the values from the setters are used as they are.
        if (savedInstanceState != null) {
            m_title = savedInstanceState.getString("m_title");
            m_message = savedInstanceState.getString("m_message");
            m_buttonText = savedInstanceState.getString("m_buttonText");
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(m_title)
                .setMessage(m_message)
                .setPositiveButton(m_buttonText, (dialog, which) -> {
                    if (m_onButtonClick != null) {
                        m_onButtonClick.run();
                    }
                })
                .create();
    }
}
