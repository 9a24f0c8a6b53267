/*
 * Holds one text field for the phone of a second passenger and reads it back trimmed through
 * getPhoneNumber. refresh fills the field from the live order's draft only when the mode is
 * CREATED_ORDER and a draft has been set; otherwise it uses the order manager's shared phone. Both
 * setWorkMode and setUpdatedOrder must therefore come before refresh for a draft's phone to show.
 * The keyboard's done action reaches the listener only when one is set.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order form's panel where the phone of another passenger, whom the driver dials, is typed;
 * the keyboard's done applies it. In CREATED_ORDER mode it edits a live order's draft.
 */
public class PhoneToDialView extends BaseView {

    public interface Listener {
        void onPhoneToDialApplied();
    }

    private final EditText m_phone;
    private Listener m_listener;
    private ActiveOrder m_updatedOrder;
    /**
     * Starts as UNCREATED_ORDER, so refresh reads the order manager's phone until the mode is
     * switched.
     */
    private MenuCommentView.WorkMode m_workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;

    public PhoneToDialView(Context context) {
        this(context, null);
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_phone_to_dial_view, this, true);
        m_phone = findViewById(R.id.phone_to_dial);
        m_phone.setOnEditorActionListener((view, actionId, event) -> {
            // Returning false leaves any other action, or done with no listener, unconsumed, so
            // the field's default handling runs.
            if (actionId != EditorInfo.IME_ACTION_DONE || m_listener == null) {
                return false;
            }
            m_listener.onPhoneToDialApplied();
            return true;
        });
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
        // Spaces around the number are dropped; a field of only spaces gives an empty string.
        return m_phone.getText().toString().trim();
    }

    /**
     * Clears the typed phone: the ride's own phone is the user's.
     */
    public void resetPhone() {
        m_phone.setText(null);
    }

    /**
     * Ends the typing.
     */
    public void hide() {
        // Clearing focus alone does not close the soft keyboard, so the keyboard is hidden first.
        hideKeyboard(m_phone);
        m_phone.clearFocus();
    }

    @Override
    public void refresh() {
        // In CREATED_ORDER mode with no draft set, this still falls back to the order manager's
        // phone.
        m_phone.setText(m_workMode == MenuCommentView.WorkMode.CREATED_ORDER && m_updatedOrder != null
                ? m_updatedOrder.getOtherPhone() : OrderManager.getInstance().getOtherPhone());
    }
}
