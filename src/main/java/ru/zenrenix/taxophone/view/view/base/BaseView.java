package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.taxophone.R;

/**
 * Base of the app's compound views: ready once attached to a window, and refreshed then; what
 * they load while shown stops when they leave the window.
 */
public abstract class BaseView extends FrameLayout {
    private final CompositeDisposable m_loading = new CompositeDisposable();
    private boolean m_viewReady;

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isViewReady() {
        return m_viewReady;
    }

    /**
     * Brings the child views up to the view's state.
     */
    protected abstract void refresh();

    protected void hideKeyboard(View view) {
        InputMethodManager input = getContext().getSystemService(InputMethodManager.class);
        if (view != null) {
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the keyboard for the view's focused field.
     */
    protected void showKeyboard() {
        View focused = findFocus();
        if (focused != null) {
            getContext().getSystemService(InputMethodManager.class).showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Brings the whole view on screen, scrolling its parents.
     */
    protected void expandParent() {
        requestRectangleOnScreen(new Rect(0, 0, getWidth(), getHeight()));
    }

    /**
     * Gives the view's progress bars the app's accent colour.
     */
    protected void applyStyle(View view) {
        if (view instanceof ProgressBar) {
            ((ProgressBar) view).setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.accent)));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applyStyle(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        m_viewReady = true;
        refresh();
    }

    /**
     * Keeps the subscription until the view leaves the window.
     */
    protected void addDisposable(Disposable disposable) {
        m_loading.add(disposable);
    }

    @Override
    protected void onDetachedFromWindow() {
        m_loading.clear();
        m_viewReady = false;
        super.onDetachedFromWindow();
    }
}
