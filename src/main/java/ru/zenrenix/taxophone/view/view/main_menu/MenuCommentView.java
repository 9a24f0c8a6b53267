/*
 * Holds the order comment in an EditText that is built in code, not inflated. The comment's owner
 * depends on the work mode. In CREATED_ORDER with an updated order set, it belongs to that order.
 * In every other case it belongs to OrderManager's order form. refresh copies the stored comment
 * into the field, and handleBackPress copies the trimmed text back to the same owner.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order comment's view; done (the keyboard's action) adds the comment. Its work modes are
 * shared by the order form's views: a draft order, or a created one being edited (its draft's
 * comment).
 */
public class MenuCommentView extends BaseView {

    public enum WorkMode { UNCREATED_ORDER, CREATED_ORDER }

    /** Hears the comment done. */
    public interface Listener {
        void onDoneClick();
    }

    private final EditText m_comment;
    private Listener m_listener;
    private ActiveOrder m_updatedOrder;
    private WorkMode m_workMode = WorkMode.UNCREATED_ORDER;

    public MenuCommentView(Context context) {
        this(context, null);
    }

    /**
     * The field is multi-line text, but the keyboard shows a done action, and that action reaches
     * the listener.
     */
    public MenuCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_comment = new EditText(context);
        m_comment.setHint(R.string.finish_order_comment_hint);
        m_comment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        m_comment.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Returning true marks the editor action as handled whether or not a listener is set, so
        // the keyboard's default handling for done does not run.
        m_comment.setOnEditorActionListener((view, action, event) -> {
            if (m_listener != null) {
                m_listener.onDoneClick();
            }
            return true;
        });
        addView(m_comment, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        m_workMode = workMode;
    }

    public void setUpdatedOrder(ActiveOrder updatedOrder) {
        m_updatedOrder = updatedOrder;
    }

    public ActiveOrder getUpdatedOrder() {
        return m_updatedOrder;
    }

    /**
     * Whitespace is trimmed, so a field holding "  hi " yields "hi".
     */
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
     * While shown, back keeps the comment typed, as the order's: the edited order's in
     * CREATED_ORDER, as refresh reads it.
     */
    public boolean handleBackPress() {
        // A hidden view returns false, which leaves the back press for the caller to handle.
        if (!isShown()) {
            return false;
        }
        (m_workMode == WorkMode.CREATED_ORDER && m_updatedOrder != null ? m_updatedOrder
                : OrderManager.getInstance().getOrderForm()).setComment(getOrderComment());
        return true;
    }

    @Override
    public void refresh() {
        String comment = m_workMode == WorkMode.CREATED_ORDER && m_updatedOrder != null ? m_updatedOrder.getComment()
                : OrderManager.getInstance().getOrderForm().getComment();
        // A null stored comment leaves the field untouched. The comparison uses the trimmed text:
        // a field holding "hi " with "hi" stored is not rewritten, so setText does not reset the
        // cursor.
        if (comment != null && !comment.equals(getOrderComment())) {
            m_comment.setText(comment);
        }
    }
}
