package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

/**
 * The order page of the order form's pager; its content joins with the order form.
 */
public class OrderMenuView extends MainMenuItemView {
    private Listener m_listener;

    public interface Listener {
    }

    public OrderMenuView(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void onCreatePage() {
    }

    public void onUpdatePage() {
    }

    @Override
    public void setActive(boolean value) {
    }

    @Override
    public void bindData() {
    }
}
