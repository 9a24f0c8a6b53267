package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * A warning with a title, a message and one button.
 */
public class WarningDialog extends DialogFragment {
    private String m_title;
    private String m_message;
    private String m_okText;
    private Runnable m_onOk;

    public void setTitle(String title) {
        m_title = title;
    }

    public void setMessage(String message) {
        m_message = message;
    }

    public void setOkText(String okText) {
        m_okText = okText;
    }

    public void setOnOkListener(Runnable onOk) {
        m_onOk = onOk;
    }

    /**
     * Shows the warning over the screen, unless the screen is closing.
     */
    public void show(FragmentManager manager, String tag, BaseActivity activity) {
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
                .setPositiveButton(m_okText, (dialog, which) -> {
                    if (m_onOk != null) {
                        m_onOk.run();
                    }
                })
                .create();
    }
}
