package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order comment's view; done adds the comment. Its work modes are shared by the order form's
 * views: a draft order, or a created one being edited.
 */
public class MenuCommentView extends BaseView {

    public enum WorkMode { UNCREATED_ORDER, CREATED_ORDER }

    /** Hears the comment added. */
    public interface Listener {
        void onCommentAdded();

        void onLayoutChanged();
    }

    private final EditText m_comment;
    private Listener m_listener;

    public MenuCommentView(Context context) {
        super(context);
        m_comment = new EditText(context);
        m_comment.setHint(R.string.menu_comment_hint);
        m_comment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        m_comment.setImeOptions(EditorInfo.IME_ACTION_DONE);
        m_comment.setOnEditorActionListener((view, action, event) -> {
            m_listener.onCommentAdded();
            m_listener.onLayoutChanged();
            return true;
        });
        addView(m_comment);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public String getOrderComment() {
        return m_comment.getText().toString().trim();
    }

    public void clearComment() {
        m_comment.setText("");
    }

    public void showInput() {
        m_comment.requestFocus();
        showKeyboard();
    }

    /**
     * While shown, back keeps the comment typed, as the order's.
     */
    public boolean handleBackPress() {
        if (!isShown()) {
            return false;
        }
        OrderManager.getInstance().getOrderForm().setComment(getOrderComment());
        return true;
    }

    @Override
    public void refresh() {
        String comment = OrderManager.getInstance().getOrderForm().getComment();
        if (comment != null && !comment.equals(getOrderComment())) {
            m_comment.setText(comment);
        }
    }
}
