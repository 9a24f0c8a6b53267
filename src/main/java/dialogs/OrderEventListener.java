/*
 * Declares the callbacks through which the ride screen's order panels ask their host to refresh,
 * show or close the bottom sheet, toggle the crew list, info line, overlay and sliding, and take
 * an edited order copy. The outer class holds nothing but the nested interface.
 */
package dialogs;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;

/**
 * Events of the ride screen's order panels: the sheet, the overlay, the info line and the edits.
 */
public class OrderEventListener {

    public interface Listener {
        void onRefreshRequested();

        void setupBottomSheet();

        void showBottomSheet(boolean isSheetVisible, Runnable callback, boolean refreshNeeded);

        void closeBottomSheet();

        void setSheetState(boolean showSheet, boolean hideOverlay);

        void setCrewListVisible(boolean visible);

        void setInfoVisible(boolean visible);

        void setSlideEnabled(boolean enabled);

        void showAddressHint();

        void setUpdatedOrder(ActiveOrder orderWorkCopy);

        void onEditCleared();

        void onAnimatedToggle(boolean selected);

        void onExpandFinished();

        void onOrderCardShown();

        void onOverlayShown();

        void onOverlayHidden();

        void onBackToMain();

        void onEmptyEvent();
    }
}
