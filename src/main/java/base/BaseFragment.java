/*
 * Gives the app's fragments helpers to show the soft keyboard for a view or hide it. Both need an
 * attached fragment, because they call requireContext.
 */
package base;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments.
 */
public abstract class BaseFragment extends Fragment {

    protected void showKeyboard(View view) {
        requireContext().getSystemService(InputMethodManager.class).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void hideKeyboard(View view) {
        requireContext().getSystemService(InputMethodManager.class).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
