package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order form's panel where the phone of another passenger, whom the driver dials, is typed;
 * the keyboard's done applies it.
 */
public class PhoneToDialView extends BaseView {

    public interface Listener {
        void onPhoneToDialApplied();
    }

    private final EditText m_phone;
    private Listener m_listener;

    public PhoneToDialView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_phone_to_dial_view, this, true);
        m_phone = findViewById(R.id.phone_to_dial);
        m_phone.setOnEditorActionListener((view, actionId, event) -> {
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

    public String getPhoneNumber() {
        return m_phone.getText().toString().trim();
    }

    /**
     * Ends the typing.
     */
    public void hide() {
        hideKeyboard(m_phone);
        m_phone.clearFocus();
    }

    @Override
    protected void refresh() {
        m_phone.setText(OrderManager.getInstance().getOtherPhone());
    }
}
