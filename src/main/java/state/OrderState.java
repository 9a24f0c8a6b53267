package state;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import animation.PanelAnimation;
import crewtypes.CrewTypeManager;
import menustate.MenuDisplayingType;
import orders.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectorView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.main_menu.TabsMenuView;

/**
 * The order form's state: the panel shown, what the form holds (tariffs, the bottom panel's
 * additional group) and the steps of the transitions between its panels.
 */
public class OrderState {
    private final ViewGroup m_menuContainer;
    private final MainMenuView2 m_bottomView;
    private MenuDisplayingType m_state = MenuDisplayingType.NOTHING_SELECTED;
    private boolean m_layoutReady;

    public OrderState(ViewGroup menuContainer, MainMenuView2 bottomView, TabsMenuView tabsView,
            CrewTypeSelectorView crewTypesView) {
        m_menuContainer = menuContainer;
        m_bottomView = bottomView;
    }

    /**
     * The steps that bring the panel of the type in; each step runs in turn.
     */
    public Queue<PanelAnimation> expand(MenuDisplayingType type, Runnable... steps) {
        m_state = type;
        Queue<PanelAnimation> queue = new ArrayDeque<>();
        for (Runnable step : steps) {
            if (step != null) {
                queue.add(new PanelAnimation(step));
            }
        }
        return queue;
    }

    /**
     * The steps that take the form's main panel away, hiding the bottom panel if asked.
     */
    public Queue<PanelAnimation> collapseMain(boolean hideBottom, Runnable onCollapsed) {
        Queue<PanelAnimation> queue = new ArrayDeque<>();
        if (hideBottom) {
            queue.add(new PanelAnimation(() -> m_bottomView.setVisibility(View.GONE)));
        }
        if (onCollapsed != null) {
            queue.add(new PanelAnimation(onCollapsed));
        }
        return queue;
    }

    /**
     * The steps that take the panel shown now away: its container is emptied by the next panel.
     */
    public Queue<PanelAnimation> collapseCurrent() {
        return new ArrayDeque<>();
    }

    public void setState(MenuDisplayingType state) {
        m_state = state;
    }

    public void onDisplayingTypeChanged(MenuDisplayingType type) {
        m_state = type;
    }

    public void onLayoutReady(ViewGroup container) {
        m_layoutReady = container == m_menuContainer;
    }

    public boolean hasCrewTypes() {
        List<CrewType> types = CrewTypeManager.getInstance().getCrewTypes();
        return types != null && !types.isEmpty();
    }

    public boolean isCrewTypesVisible() {
        return hasCrewTypes() && m_state != MenuDisplayingType.PRE_SCREEN;
    }

    public boolean shouldShowCrewTypes() {
        return isCrewTypesVisible();
    }

    public boolean isCrewTypesPanelEnabled() {
        return hasCrewTypes();
    }

    public boolean hasAdditionalGroup() {
        return m_bottomView.getAdditionalGroup() != null;
    }

    public boolean isAdditionalGroupEnabled() {
        return hasAdditionalGroup() && OrderManager.getInstance().isRouteEnabled();
    }

    public boolean isAdditionalGroupVisible() {
        return hasAdditionalGroup() && m_bottomView.getAdditionalGroup().getVisibility() == View.VISIBLE;
    }

    public boolean isOrderLoaded() {
        return m_layoutReady && OrderManager.getInstance().hasActiveOrder();
    }

    public boolean isPrepaid() {
        return OrderManager.getInstance().isOrderPrepaid();
    }
}
