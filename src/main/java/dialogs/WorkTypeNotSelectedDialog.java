/*
 * Tells the user which work lacks a work type. setMessage stores the zero-based position in the
 * arguments, and onCreateDialog shows it one-based in the message.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Tells that a work of the special transport's request has no work type chosen.
 */
public class WorkTypeNotSelectedDialog extends BaseDialogFragment {
    private static final String POSITION = "position";

    /**
     * The work without its type, counted from 0.
     */
    public void setMessage(int position) {
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        // Arguments are kept when the fragment is recreated, so the position survives. setMessage
        // must be called before showing, because requireArguments throws otherwise.
        setArguments(args);
    }

    public void show(FragmentManager manager, String tag, FragmentActivity activity) {
        if (!activity.isFinishing()) {
            showDialog(manager, tag);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Position 0 shows as 1, and position 2 shows as 3.
        return new AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.menu_work_type_not_selected, requireArguments().getInt(POSITION) + 1))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
