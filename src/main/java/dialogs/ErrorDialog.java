/*
 * Builds and shows a plain alert at once, with no fragment, and returns it so the caller can close
 * it. Each button maps to one listener method.
 */
package dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * An error that the user can retry, call the dispatcher about, or close.
 */
public class ErrorDialog {

    public interface Listener {
        void onDialogDismissed();

        void onRetryClicked();

        void onCallClicked();

        void onCloseClicked();
    }

    /**
     * The listener must not be null, because every handler calls it directly. onDialogDismissed
     * runs after whichever button was pressed, and also when the dialog closes any other way.
     */
    public static AlertDialog show(Context context, String message, Listener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.retry, (d, which) -> listener.onRetryClicked())
                .setNeutralButton(R.string.call, (d, which) -> listener.onCallClicked())
                .setNegativeButton(R.string.close, (d, which) -> listener.onCloseClicked())
                .setOnDismissListener(d -> listener.onDialogDismissed())
                .create();
        dialog.show();
        return dialog;
    }
}
