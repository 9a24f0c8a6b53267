package sh;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog of the app shown under a tag, which finds it again to close it.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Shows the dialog, unless the screen's state is saved already.
     */
    public void showDialog(FragmentManager manager, String tag) {
        if (!manager.isStateSaved()) {
            show(manager, tag);
        }
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    public static void dismissByTag(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * A message with one or two buttons; a button with no text (0) is left out.
     */
    protected Dialog buildDialog(int message, int positive, Runnable onPositive, int negative, Runnable onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setMessage(message)
                .setPositiveButton(positive, (dialog, which) -> run(onPositive));
        if (negative != 0) {
            builder.setNegativeButton(negative, (dialog, which) -> run(onNegative));
        }
        return builder.create();
    }

    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
