package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.View;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The form's container for a comment or phone panel: it holds the panel given and sends its text
 * on.
 */
public class CommentView extends BaseView {

    /** Hears the comment's changes. */
    public interface Listener {
        void onCommentAdded();

        void onCommentChanged();

        void onLayoutChanged();

        void onEntranceDoneClicked();
    }

    private Listener m_listener;

    public CommentView(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * Puts the panel in the container, in place of the one there.
     */
    public void setContent(View content) {
        if (getChildCount() == 1 && getChildAt(0) == content) {
            return;
        }
        removeAllViews();
        if (content.getParent() != null) {
            ((android.view.ViewGroup) content.getParent()).removeView(content);
        }
        addView(content);
        m_listener.onCommentChanged();
    }

    public void submitComment() {
        m_listener.onCommentAdded();
        m_listener.onLayoutChanged();
    }

    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void refresh() {
    }
}
