package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Base for main menu entries. Subclasses decide what being active means and how their data is
 * bound.
 */
public abstract class MainMenuItemView extends BaseView
{
    public MainMenuItemView(Context context)
    {
        super(context);
    }

    public MainMenuItemView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public abstract void setActive(boolean value);

    public abstract void bindData();

    /**
     * Binds the item's data once it is attached.
     */
    @Override
    protected void refresh() {
        bindData();
    }

    /**
     * Called by the host when the item comes into view.
     */
    public void onShow() {
    }
}
