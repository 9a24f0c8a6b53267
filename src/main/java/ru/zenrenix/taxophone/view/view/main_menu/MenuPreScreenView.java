package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order form's first screen: a prompt that opens the form, asking where to when the
 * destination is typed here.
 */
public class MenuPreScreenView extends BaseView {

    /**
     * Whether the prompt asks for the destination.
     */
    public enum DisplayType {
        CAN_USE_DESTINATION,
        NOT_USE_DESTINATION
    }

    public interface Listener {
        void showPreScreen();

        void showPreScreenTransition();

        void onPreScreenTemplateClick(Order template, boolean templateEdit);

        void onVisibilityChanged(boolean isShown);
    }

    private TextView m_prompt;
    private DisplayType m_displayType = DisplayType.NOT_USE_DESTINATION;
    private Listener m_listener;

    public MenuPreScreenView(Context context) {
        super(context);
    }

    /**
     * Makes the prompt; the form opens from it.
     */
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_pre_screen_view, this, true);
        m_prompt = findViewById(R.id.pre_screen_prompt);
        m_prompt.setOnClickListener(v -> m_listener.showPreScreenTransition());
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        m_displayType = displayType;
        refresh();
    }

    /**
     * Asks the form to show this screen, once it is in place.
     */
    @Override
    public void refresh() {
        m_prompt.setText(m_displayType == DisplayType.CAN_USE_DESTINATION ? R.string.pre_screen_where_to : R.string.pre_screen_order);
        if (m_listener != null && isViewReady()) {
            m_listener.showPreScreen();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (m_listener != null && changedView == this) {
            m_listener.onVisibilityChanged(visibility == VISIBLE);
        }
    }
}
