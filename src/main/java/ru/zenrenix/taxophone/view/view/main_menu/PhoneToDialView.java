package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The phone to call for the ride (another passenger's): typed, done with the keyboard's action,
 * or reset to the user's own.
 */
public class PhoneToDialView extends BaseView {

    public interface Listener {
        void onPhoneDone();

        void onPhoneReset();
    }

    private final EditText m_input;
    private Listener m_listener;
    private ActiveOrder m_updatedOrder;
    private MenuCommentView.WorkMode m_workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        m_input = new EditText(context);
        m_input.setInputType(InputType.TYPE_CLASS_PHONE);
        m_input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        m_input.setOnEditorActionListener((view, action, event) -> {
            if (m_listener != null) {
                m_listener.onPhoneDone();
            }
            return true;
        });
        Button reset = new Button(context);
        reset.setText(R.string.phone_to_dial_reset);
        reset.setOnClickListener(view -> {
            resetPhone();
            if (m_listener != null) {
                m_listener.onPhoneReset();
            }
        });
        row.addView(m_input, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(reset);
        addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void setWorkMode(MenuCommentView.WorkMode workMode) {
        m_workMode = workMode;
    }

    public void setUpdatedOrder(ActiveOrder updatedOrder) {
        m_updatedOrder = updatedOrder;
    }

    public ActiveOrder getUpdatedOrder() {
        return m_updatedOrder;
    }

    public String getPhoneNumber() {
        return m_input.getText().toString();
    }

    /**
     * Clears the typed phone: the ride's own phone is the user's.
     */
    public void resetPhone() {
        m_input.setText(null);
    }

    @Override
    public void refresh() {
        m_input.setText(m_workMode == MenuCommentView.WorkMode.CREATED_ORDER && m_updatedOrder != null
                ? m_updatedOrder.getOtherPhone() : OrderManager.getInstance().getOrderForm().getOtherPhone());
    }
}
