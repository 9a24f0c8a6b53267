package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order comment's view; it joins with the order form. Its work modes are shared by the order
 * form's views: a draft order, or a created one being edited (its draft's comment, done with the
 * keyboard's action).
 */
public class MenuCommentView extends BaseView {

    public enum WorkMode { UNCREATED_ORDER, CREATED_ORDER }

    public interface Listener {
        void onDoneClick();
    }

    private final EditText m_input;
    private Listener m_listener;
    private ActiveOrder m_updatedOrder;
    private WorkMode m_workMode = WorkMode.UNCREATED_ORDER;

    public MenuCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_input = new EditText(context);
        m_input.setHint(R.string.finish_order_comment_hint);
        m_input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        m_input.setSingleLine();
        m_input.setOnEditorActionListener((view, action, event) -> {
            if (m_listener != null) {
                m_listener.onDoneClick();
            }
            return true;
        });
        addView(m_input, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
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

    public String getOrderComment() {
        return m_input.getText().toString();
    }

    @Override
    public void refresh() {
        m_input.setText(m_workMode == WorkMode.CREATED_ORDER && m_updatedOrder != null ? m_updatedOrder.getComment()
                : OrderManager.getInstance().getOrderForm().getComment());
    }
}
