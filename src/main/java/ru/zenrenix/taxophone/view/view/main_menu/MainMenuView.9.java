package ru.zenrenix.taxophone.view.view.main_menu;

import panels.BonusPanelView;
import panels.CommentaryView;
import panels.SpecialTransportOptionsView;
import panels.SpecialTransportWorkTimeView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import java.util.Queue;

import model.OrderPanelAnimator;
import model.OrderPanelCallback;
import widgets.StatusPanelView;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.BasePanelView;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import model.MenuDisplayingType;

/**
 * Hosts the main menu and its panels, and implements the listeners of those panels so that it
 * receives all their events. Panels are swapped in and out of the main view container and the crew
 * types container.
 */
public class MainMenuView extends BaseView implements MenuActionsView.Listener, MainMenuView2.MainMenuListener, CrewTypeSelectorView.CrewTypeSelectorListener, MenuSummaryView.Listener, MenuOrderView.Listener, SpecialTransportOptionsView.Listener, panels.AvailableSpecialTransportView.Listener, BonusPanelView.Listener, BasePanelView.Listener, MainPagerView.Listener, MenuSelectRequirementsListView.Listener, MenuSelectPreOrderView.PreOrderListener, TabsMenuView.TabsListener, CommentPanelView.Listener, MenuCommentView.Listener, MenuTrackListView.Listener, StatusPanelView.Listener, PhoneToDialView.Listener, panels.VehicleSelectionView.Listener, CrewTypeSelectView.CrewTypeSelectListener, CommentaryView.Listener, SpecialTransportWorkTimeView.Listener, CrewGroupsView.Listener, MenuBonusView.BonusListener, MenuTariffView.Listener, MainMenuCallbacks, MenuPreScreenView.Listener, MenuComboAddressesView.AddressListener, EntranceCommentView.EntranceCommentListener {

    private final j8.a_2 disposables = new j8.a_2();

    private MainMenuView2 bottomView;
    private BonusPanelView bonusPanel;
    private SpecialTransportOptionsView addressListView;
    private panels.AvailableSpecialTransportView addressSearchView;
    private CrewGroupsView crewGroupsView;
    private TabsMenuView crewTypesView;
    private MenuCommentView commentView2;
    private panels.AddSpecialTransportView addressView2;
    private panels.VehicleSelectionView addressSelectionView;
    private MainPagerView mainPager;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private CommentPanelView commentView;
    private SpecialTransportWorkTimeView bottomPanel;
    private EntranceCommentView crewTypesView2;
    private MenuTrackListView trackListView;
    private PhoneToDialView phoneToDialView;
    private CommentaryView commentaryView;

    private ru.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator dragAnimator;
    private ContainerTransitions entranceAction;
    private MainMenuTransitions pendingUpdate;
    private ViewGroup crewTypesContainer;
    private ViewGroup addressButtonContainer;
    private ViewGroup bottomContainer;
    private ViewGroup menuContainer;
    private ViewGroup extraContainer;
    private InterceptableFrameLayout mainContainer;
    private TabLayout tabLayout;

    private final g9.a_2<Integer> visibilitySubject = g9.a_2.i0();

    private float lastDragOffset;
    /**
     * The type shown before the current one. The crew types logic below uses it to choose between
     * fading, sliding or plainly attaching a view.
     */
    private MenuDisplayingType previousDisplayingType2;
    private MenuDisplayingType displayingType;
    private controllers.MenuStateController orderState;
    private transitions.CrewPanelMarkers dragStateSource;

    private boolean draggingFlag;
    private boolean animating;
    private boolean isTrackShown;
    private boolean isOptionsShown;
    private boolean isCrewTypesShown;

    /**
     * Shows the crew types panel in a way that depends on which screen the menu is leaving.
     */
    private class CrewTypesAnimator {
        private void updateCrewTypesVisibility() {
            // When crew types are hidden, only the shared container is shown, and nothing is
            // attached.
            if (orderState.isCrewTypesVisible()) {
                if (previousDisplayingType2 == MenuDisplayingType.ADDING_COMMENT || previousDisplayingType2 == MenuDisplayingType.ADDING_PHONE) {
                    AnimationUtils.animateIn(crewTypesView);
                    crewTypesView.setVisibility(View.VISIBLE);
                } else if (previousDisplayingType2 == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    // The view stays invisible here while the bottom container animates in. It is
                    // made visible later by showCrewTypesContainer.
                    crewTypesView.setVisibility(View.INVISIBLE);
                    AnimationUtils.animateIn(bottomContainer);
                } else {
                    // The view is attached while invisible, so it is already part of the layout
                    // before showCrewTypes makes it visible.
                    crewTypesView.setVisibility(View.INVISIBLE);
                    showInContainer(R.id.crew_types_view_container, crewTypesView);
                }
            }
            // Runs whatever the crew types state is.
            showContainer();
        }

        private void showCrewTypesContainer() {
            crewTypesView.setVisibility(View.VISIBLE);
            crewTypesView.refreshAll();
        }

        /**
         * Making the view visible and refreshing it is posted, so it runs after the calls below in
         * this method. It is not done straight away.
         */
        private void showCrewTypes() {
            if (orderState.isCrewTypesVisible()) {
                crewTypesView.post(this::showCrewTypesContainer);

                if (previousDisplayingType2 == MenuDisplayingType.ADDING_COMMENT || previousDisplayingType2 == MenuDisplayingType.ADDING_PHONE) {
                    AnimationUtils.animateOut(crewTypesView);
                } else if (previousDisplayingType2 == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    bottomView.setSeparatorVisible(false);
                    showInContainer(R.id.crew_types_view_container, crewTypesView);
                }
            } else {
                // When crew types are off, the container is emptied so that no stale panel stays
                // attached.
                clearContainer(R.id.crew_types_view_container);
            }
        }
    }

    /**
     * Each show method first hides the draggable container and shows the shared one. It then
     * checks isShownInContainer, so a repeated call neither attaches the same panel twice nor
     * replays its transition.
     */
    private class MenuNavigator {
        private void showMainContainer() {
            clearContainer(R.id.main_view_container);
        }

        private void hideAdditionalGroup() {
            bottomView.setTechButtonVisible(false);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        /**
         * The extra group fades in while the extra container fades out. Visibility is set after
         * both animations have been started.
         */
        private void showAdditionalGroup() {
            AnimationUtils.animateIn(bottomView.getAdditionalGroup());
            AnimationUtils.animateOut(extraContainer);
            bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        private void showMainContainerWithAdditional() {
            clearContainer(R.id.main_view_container);
            bottomView.setTechButtonVisible(true);
            // Alpha is set to 1 so the group is fully opaque, whatever alpha it was left with.
            bottomView.getAdditionalGroup().setAlpha(1f);
            bottomView.setSeparatorVisible(false);
        }

        /**
         * Returns the bottom view to its base state: visible, separator on, extra group gone, and
         * both containers empty.
         */
        private void resetToMainMenu() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setSeparatorVisible(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void showVehicleSelection() {
            hideDraggableContainer();
            showContainer();

            if (!isShownInContainer(R.id.main_view_container, addressSelectionView)) {
                showInContainer(R.id.main_view_container, addressSelectionView);
                // Simple panels skip the step transition. They are attached at once, and the drag
                // animator is pinned at the top position on the main container.
                dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
                dragAnimator.applyTo(mainContainer);
            }
        }

        private void showSpecialTransportWorkTime() {
            hideDraggableContainer();
            showContainer();

            if (!isShownInContainer(R.id.main_view_container, bottomPanel)) {
                if (isAnimationNeeded()) {
                    hideDraggableContainer();
                    showContainer();
                    attachListener(MainMenuView.this);

                    // The transition starts from the steps the menu is currently in, so it
                    // continues from the present screen and does not start from a reset.
                    Queue<transitions.TransitionStep> oldStates = orderState.getCurrentSteps();
                    Queue<transitions.TransitionStep> newStates = orderState.createSteps(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME, this::clearOrderExtras, this::showMainContainer, this::hideAdditionalGroup);
                    dragStateSource.play(newStates, oldStates, pendingUpdate.createCrewDetailTransition());
                }
            }
        }

        private void showPaymentSelection() {
            hideDraggableContainer();
            showContainer();

            if (!isShownInContainer(R.id.main_view_container, bonusPanel)) {
                showInContainer(R.id.main_view_container, bonusPanel);
                dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
                dragAnimator.applyTo(mainContainer);
            }
        }

        private void showSpecialTransportOptions() {
            hideDraggableContainer();
            showContainer();
            // The listener is attached before the shown check, so it is set again even when this
            // panel is already attached.
            attachListener(MainMenuView.this);

            if (!isShownInContainer(R.id.main_view_container, addressSearchView)) {
                if (isAnimationNeeded()) {
                    Queue<transitions.TransitionStep> oldStates = orderState.getCurrentSteps();
                    Queue<transitions.TransitionStep> newStates = orderState.createSteps(MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                            this::showAdditionalGroup,
                            this::showMainContainerWithAdditional);
                    dragStateSource.play(newStates, oldStates, pendingUpdate.createCrewTypesTransition());
                } else {
                    showInContainer(R.id.main_view_container, addressSearchView);
                }
            }
        }

        private void showEntranceAddition() {
            hideDraggableContainer();
            showContainer();
            attachListener(MainMenuView.this);

            if (!isShownInContainer(R.id.main_view_container, crewTypesView2)) {
                if (isAnimationNeeded()) {
                    // The fading view is reset before the reset steps are built. The entrance
                    // transition then always starts from the base menu, not from the current
                    // steps.
                    resetFadingView();
                    Queue<transitions.TransitionStep> oldStates = orderState.createResetSteps(true, null);
                    Queue<transitions.TransitionStep> newStates = orderState.createSteps(MenuDisplayingType.ADDING_ENTRANCE, null, this::resetToMainMenu);
                    dragStateSource.play(newStates, oldStates, entranceAction.createMainViewTransition());
                }
            }
        }

        private void showCommentView() {
            hideDraggableContainer();
            showContainer();

            if (!isShownInContainer(R.id.main_view_container, commentView2)) {
                showInContainer(R.id.main_view_container, commentView2);
                dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
                dragAnimator.applyTo(mainContainer);
            }
        }

        private void showSpecialTransportMenu() {
            hideDraggableContainer();
            showContainer();
            attachListener(MainMenuView.this);

            if (!isShownInContainer(R.id.main_view_container, addressListView)) {
                if (isAnimationNeeded()) {
                    Queue<transitions.TransitionStep> oldStates;

                    // After the start screen or an address selection screen, the transition starts
                    // from reset steps. From any other screen it continues from the current ones.
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED ||
                            previousDisplayingType2 == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS ||
                            previousDisplayingType2 == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                        resetFadingView();
                        oldStates = orderState.createResetSteps(true, null);
                    } else {
                        oldStates = orderState.getCurrentSteps();
                    }

                    Queue<transitions.TransitionStep> newStates = orderState.createSteps(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS, null, this::restoreMainOptions);
                    dragStateSource.play(newStates, oldStates, pendingUpdate.createSelectionTransition());
                } else {
                    showInContainer(R.id.main_view_container, addressListView);
                    // The direct attach sets the animation flag back on, so the next call to this
                    // method goes through the animated path.
                    setNeedToUseAnimation(true);
                }
            }
        }

        private void showAddSpecialTransport() {
            hideDraggableContainer();
            showContainer();
            attachListener(MainMenuView.this);

            if (!isShownInContainer(R.id.main_view_container, addressView2)) {
                if (isAnimationNeeded()) {
                    Queue<transitions.TransitionStep> oldStates = orderState.getCurrentSteps();
                    // The three method references passed here are applied in the new state. One
                    // restores the separator, one empties the main container and refreshes the
                    // crew view, and one hides the extra options.
                    Queue<transitions.TransitionStep> newStates = orderState.createSteps(MenuDisplayingType.ADDING_SPECIAL_TRANSPORT, this::clearAdditionalOrder, this::showMainAndUpdateCrew, this::hideAdditionalOptions);
                    dragStateSource.play(newStates, oldStates, pendingUpdate.createMainMenuTransition());
                } else {
                    showInContainer(R.id.main_view_container, addressView2);
                }
            }
        }

        /**
         * Leaves the bottom view in the same state as resetToMainMenu.
         */
        private void restoreMainOptions() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setSeparatorVisible(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void clearAdditionalOrder() {
            bottomView.showSeparatorAnimated();
        }

        private void showMainAndUpdateCrew() {
            clearContainer(R.id.main_view_container);
            updateCrewView();
        }

        private void hideAdditionalOptions() {
            bottomView.setTechButtonVisible(false);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void clearOrderExtras() {
            bottomView.showSeparatorAnimated();
        }
    }

    /**
     * Callbacks for the menu's host. animateTransition and animateSlide take the same views and
     * main view offset; only animateSlide also takes an explicit duration.
     */
    public interface MainMenuListener {
        void onArrivalSet();
        void onDetailsClosed();
        void onBottomShown();
        void onSearchStarted();
        void onCrewsShown();
        void onCrewsHidden();
        void onCommentAdded();
        void onFinished();
        void onFinish();
        void onAddressChanged(MainMenuView2 addressType);
        void onAddressSelected(MainMenuView2 addressType);
        void onCommentEntered(OrderPanelCallback orderPanelCallback, String text);
        void onDisplayingTypeSet(MenuDisplayingType displayingType);
        void onDisplayTypeChanged(OrderPanelAnimator animator);
        void onCrewSelectionRequested();
        void onDraggingChanged(boolean isDragging);
        void onAddressEditFinished();
        void onMenuHeightChanged(int height);
        void onBackRequested();
        void onAddressCleared();
        void onCollapseFinished();
        void onMenuDisplayed();
        void onGoBack();
        void onBackPressed2();
        void onClearRequested();
        void onClearRequested2();
        void onDismiss();
        void onDismiss2();
        void onHeaderClicked();
        void onCancelled();
        void onMapReady();
        void onMenuOpened();

        void animateTransition(View oldView, View sourceView, View targetView, View[] viewsToAnimate, int mainViewOffset, ru.zenrenix.taxophone.utils.animation_utils.TransitionAnimator.Listener listener);
        void animateSlide(View oldView, View sourceView, View targetView, View[] viewsToAnimate, int mainViewOffset, int duration, ru.zenrenix.taxophone.utils.animation_utils.TransitionAnimator.Listener listener);
    }
}
