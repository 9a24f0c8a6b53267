package touch_events;

import android.view.MotionEvent;

import menustate.MenuDisplayingType;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectorView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.main_menu.MenuPreScreenView;

/**
 * A touch on the order form with the panel shown and the views that a drag moves.
 */
public class TouchEventData {
    public final MenuDisplayingType displayingType;
    public final boolean activeOrder;
    public MenuPreScreenView preScreenView;
    public CrewTypeSelectorView crewTypesView;
    public MainMenuView2 bottomView;
    public MotionEvent motionEvent;

    TouchEventData(MenuDisplayingType displayingType, boolean activeOrder) {
        this.displayingType = displayingType;
        this.activeOrder = activeOrder;
    }
}
