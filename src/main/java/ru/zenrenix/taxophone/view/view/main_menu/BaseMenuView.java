package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Base of the order form's panels: redrawn from the managers' state on each refresh, and only
 * while attached.
 */
public abstract class BaseMenuView extends BaseView {

    public BaseMenuView(Context context) {
        super(context);
    }

    protected boolean isMenuActive() {
        return isViewReady();
    }

    public abstract void refreshMenu();

    @Override
    protected void refresh() {
        refreshMenu();
    }
}
