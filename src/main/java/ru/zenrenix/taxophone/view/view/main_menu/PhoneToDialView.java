package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The phone of another passenger, whom the driver calls; done applies it.
 */
public class PhoneToDialView extends BaseView {

    /** Hears the phone applied. */
    public interface Listener {
        void onPhoneToDialApplied();
    }

    private final EditText m_phone;
    private Listener m_listener;

    public PhoneToDialView(Context context) {
        super(context);
        m_phone = new EditText(context);
        m_phone.setHint(R.string.menu_phone_to_dial_hint);
        m_phone.setInputType(InputType.TYPE_CLASS_PHONE);
        m_phone.setImeOptions(EditorInfo.IME_ACTION_DONE);
        m_phone.setOnEditorActionListener((view, action, event) -> {
            m_listener.onPhoneToDialApplied();
            return true;
        });
        addView(m_phone);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public String getPhoneNumber() {
        return m_phone.getText().toString().trim();
    }

    public void hide() {
        hideKeyboard(m_phone);
        setVisibility(GONE);
    }

    @Override
    public void refresh() {
        setVisibility(VISIBLE);
    }
}
