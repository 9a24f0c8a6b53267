package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.widget.Button;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The pre-screen before the order form: its button goes on to the form, asking "where to?" when the
 * destination is asked for here.
 */
public class MenuPreScreenView extends BaseView {

    /** Hears the pre-screen's choices. */
    public interface Listener {
        void showPreScreen();

        void showPreScreenTransition();

        void onPreScreenTemplateClick(Order template, boolean templateEdit);

        void onVisibilityChanged(boolean isShown);
    }

    /** Whether the pre-screen asks for the destination. */
    public enum DisplayType { CAN_USE_DESTINATION, NOT_USE_DESTINATION }

    private final Button m_order;
    private Listener m_listener;
    private DisplayType m_displayType = DisplayType.NOT_USE_DESTINATION;

    public MenuPreScreenView(Context context) {
        super(context);
        m_order = new Button(context);
        addView(m_order);
    }

    public void init() {
        m_order.setOnClickListener(v -> m_listener.showPreScreenTransition());
        refresh();
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        m_displayType = displayType;
        refresh();
    }

    @Override
    public void refresh() {
        m_order.setText(m_displayType == DisplayType.CAN_USE_DESTINATION
                ? R.string.menu_address_destination_hint : R.string.menu_pre_screen_order);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        m_listener.onVisibilityChanged(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        m_listener.onVisibilityChanged(false);
        super.onDetachedFromWindow();
    }
}
