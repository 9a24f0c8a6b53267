package touch_events;

import menustate.MenuDisplayingType;

/**
 * Makes the touch data of the order form, for a draft or for an order already made.
 */
public class TouchEventFactory {

    public static TouchEventData create(MenuDisplayingType type) {
        return new TouchEventData(type, false);
    }

    public static TouchEventData createForActiveOrder(MenuDisplayingType type) {
        return new TouchEventData(type, true);
    }
}
