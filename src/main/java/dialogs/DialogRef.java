package dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog that a screen keeps while it shows, to close it when the order moves on.
 */
public class DialogRef extends DialogFragment {
    protected Runnable m_onConfirm;

    /**
     * True while the dialog shows and the user may close it.
     */
    public boolean canDismiss() {
        return isAdded() && isCancelable();
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /** What the dialog's yes runs. */
    public void setOnConfirmAction(Runnable onConfirm) {
        m_onConfirm = onConfirm;
    }
}
