package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

/**
 * The payment page of the order form's pager; its content joins with the order form.
 */
public class PaymentMenuView extends MainMenuItemView {
    private Listener m_listener;

    public interface Listener {
    }

    public PaymentMenuView(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    @Override
    public void setActive(boolean value) {
    }

    @Override
    public void bindData() {
    }
}
