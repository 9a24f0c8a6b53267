package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The form's promo code input; a code typed goes on to the payment's bonuses.
 */
public class BonusView extends BaseView {

    /** Hears the code's input. */
    public interface Listener {
        void onBonusClick();

        void onFooterButtonStateChanged(boolean enabled);
    }

    private final EditText m_code;
    private Listener m_listener;

    public BonusView(Context context) {
        super(context);
        m_code = new EditText(context);
        m_code.setHint(R.string.menu_promo_code_hint);
        m_code.setInputType(InputType.TYPE_CLASS_TEXT);
        addView(m_code);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * With a code typed, goes on to the payment's bonuses.
     */
    public void applyCode() {
        String code = m_code.getText().toString().trim();
        m_listener.onFooterButtonStateChanged(!code.isEmpty());
        if (!code.isEmpty()) {
            m_listener.onBonusClick();
        }
    }

    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void refresh() {
    }
}
