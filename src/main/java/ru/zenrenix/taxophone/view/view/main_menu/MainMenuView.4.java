package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import com.google.android.material.tabs.TabLayout;

import analytics.Analytics;
import draft.OrderDraft;
import markers.CrewPanelMarkers;
import menupanels.AddressDetailsView;
import menupanels.AddressListView;
import menupanels.AddressSearchView;
import menupanels.AddressSelectionView;
import menupanels.BonusPanelView;
import menupanels.BottomPanelView;
import menupanels.CommentaryView;
import menustate.MenuDisplayingType;
import menustate.MenuEvent;
import menustate.OrderPanelCallback;
import menustate.OrderPreliminaryInfo2;
import options.OptionsView;
import app.order.OrderController;
import payment.PaymentSettings;
import prescreen.PreScreenItem;
import requirements.RequirementsManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.view.base.BasePanelView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.MenuDragHelper;
import screen.MainScreenCallbacks;
import settings.AppSettings;

/**
 * Hosts the main order menu. displayingType decides which panel shows, and the drag animator
 * decides the menu position. While isMainLocked is set, onMenuClosed and onMenuRefresh restore the
 * layout.
 */
public class MainMenuView extends BaseView implements
        MenuAddressView.Listener,
        MainMenuView2.MainMenuListener,
        CrewTypeSelectorView.CrewTypeSelectorListener,
        CrewGroupDetailView.Listener,
        MenuOptionsView.Listener,
        AddressListView.Listener,
        AddressSearchView.Listener,
        BonusPanelView.Listener,
        BasePanelView.Listener,
        MenuOptionsPagerView.Listener,
        MenuSelectRequirementsListView.Listener,
        MenuSelectPreOrderView.PreOrderListener,
        TabsMenuView.TabsListener,
        MenuAdditionalInfoView.Listener,
        MenuCommentView.Listener,
        MenuTrackListView.Listener,
        OptionsView.Listener,
        PhoneToDialView.Listener,
        AddressSelectionView.Listener,
        CrewTypeSelectView.CrewTypeSelectListener,
        CommentaryView.Listener,
        BottomPanelView.Listener,
        CrewGroupsView.Listener,
        MenuBonusView.BonusListener,
        BonusSelectView.Listener,
        MainMenuCallbacks,
        MenuPreScreenView.Listener,
        MenuComboAddressesView.AddressListener,
        EntranceCommentView.EntranceCommentListener {

    private BottomPanelView bottomPanel;
    private CommentaryView commentaryView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private MenuOptionsPagerView mainPager;
    private TabsMenuView crewTypesView;
    private MenuAdditionalInfoView commentView;
    private MenuCommentView commentView2;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private BonusSelectView bonusView;
    private MenuBonusView bonusView2;
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private EntranceCommentView crewTypesView2;
    private MainMenuDragAnimator dragAnimator;
    private MainScreenCallbacks orderState;
    private CrewPanelMarkers crewPanelMarkers;
    private MenuNavigator slideListener;
    private boolean needToMeasureView;
    private MainMenuListener listener;
    private MenuDisplayingType displayingType;
    /**
     * Read in onMenuRefresh to decide which bottom view parts to restore.
     */
    private MenuDisplayingType previousDisplayingType;
    private boolean expandedLayout;
    private ViewGroup addressButtonContainer;
    private ViewGroup bottomContainer;
    private boolean draggingFlag;
    private InterceptableFrameLayout mainContainer;
    private MenuDragHelper.State dragStateSource;
    private ViewGroup crewTypesContainer;
    /**
     * Set while the menu is locked on a selection. onMenuRefresh clears it always, and
     * onMenuClosed only from NOTHING_SELECTED or PRE_SCREEN.
     */
    private boolean isMainLocked;
    private ViewGroup extraContainer;
    private MenuAddressView addressView;
    private MainMenuView2 bottomView;
    private CrewGroupsView crewGroupsView;
    private CrewTypeSelectorView crewTypesView3;
    private CrewTypeSelectView cityView;
    private AddressListView addressListView;
    private AddressSearchView addressSearchView;
    private float lastDragOffset;
    private BonusPanelView bonusPanel;
    private boolean animating;
    private AddressSelectionView addressSelectionView;
    private AddressDetailsView addressView2;
    private final j8.a_2 disposable = new j8.a_2();
    private boolean animationEnabled = true;
    private boolean backEnabled = true;
    private boolean transitionRunning = false;
    private boolean draggingByUser = false;

    /**
     * Receives menu state changes and runs the height animations of the menu.
     */
    public interface MainMenuListener {
        void onBottomViewReady(MainMenuView2 view);

        void animateCollapse(View mainView, View bottomView, View crewTypesView, View[] otherViews, int targetHeight,
                AnimationCallbacks.OnAnimationEnd onAnimationEnd);

        void onAddressSearchOpened();

        void onAddressSearchClosed();

        void onPreScreenShown();

        void onDraggingChanged(boolean dragging);

        void onPreScreenHidden();

        void onMenuEvent(MenuEvent event);

        void onOrderButtonClicked();

        void onBonusOpened();

        void onCrewsHidden();

        void onBonusClosed();

        void onCommentOpened();

        void onMenuHeightChanged(int height);

        void onCommentClosed();

        void onPhoneOpened();

        void onPhoneClosed();

        void onEntranceOpened();

        void onEntranceClosed();

        void onMenuDisplayed();

        void onTrackListOpened();

        void onDetailsClosed();

        void onDisplayingTypeChanged(MenuDisplayingType type);

        void onBottomViewChanged(MainMenuView2 view);

        void onTrackListClosed();

        void onCrewTypeDetailsOpened();

        void onCrewTypeDetailsClosed();

        void onOrderPanelAction(OrderPanelCallback callback, String value);

        void onPaymentOptionsOpened();

        void onFinished();

        void onRequirementsOpened();

        void onCrewsShown();

        void onPreOrderOpened();

        void animateExpand(View mainView, View bottomView, View crewTypesView, View[] otherViews, int startHeight,
                int targetHeight, AnimationCallbacks.OnAnimationEnd onAnimationEnd);
    }

    @Override
    public boolean shouldShowEmptyEntranceError() {
        // The empty entrance error applies only while an entrance is being added.
        return displayingType == MenuDisplayingType.ADDING_ENTRANCE;
    }

    public void resetPagerScroll() {
        mainPager.resetScroll();
    }

    @Override
    public void onOptionsChanged() {}

    @Override
    public void enablePagerScroll() {
        mainPager.setScrollable(true);
    }

    @Override
    public void showCodeInput() {
        setDisplayingType(MenuDisplayingType.CODE_INPUT);
        refreshDisplay();
    }

    @Override
    public void showArrivalSuggestions() {
        setNeedToUseAnimation(true);

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshDisplay();

        if (listener != null) {
            listener.onCrewsHidden();
        }
    }

    @Override
    public void onAddressesUpdated() {}

    @Override
    public void onVisibilityChanged(boolean isShown) {}

    @Override
    public void showEntranceAdding() {
        setNeedToUseAnimation(true);
        MenuDisplayingType entranceType = MenuDisplayingType.ADDING_ENTRANCE;
        setDisplayingType(entranceType);
        // Tabs and button are set to the entrance type as well, unlike phone adding, which sets
        // only the displaying type.
        setTabsAndButtonDisplayingType(entranceType);
        refreshDisplay();

        if (listener != null) {
            listener.onMenuDisplayed();
        }
    }

    @Override
    public void showPhoneAdding() {
        setDisplayingType(MenuDisplayingType.ADDING_PHONE);
        refreshDisplay();
    }

    @Override
    public void showPreScreenTransition() {
        // Dragging is reported as stopped before the drag animator moves to MAIN_SCREEN.
        // showMainScreen runs when that animation ends.
        if (listener != null) {
            listener.onDraggingChanged(false);
        }
        dragAnimator.animateToState(BaseDragAnimator.State.MAIN_SCREEN)
                .start(this::showMainScreen);
        Analytics.getInstance().logEvent("on_pre_screen_switch", new Bundle());
    }

    @Override
    public void onBonusConfirmed() {
        setDisplayedType(OrderPreliminaryInfo2.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void openFavoriteAddresses() {
        FavoriteAddressActivity.start(getContext());
    }

    /**
     * Returns true when the back press was consumed by the menu or one of its panels.
     */
    public boolean handleBackPress() {
        // Order matters: the first check that returns true takes the back press. Selecting an
        // arrival or departure address steps back to the matching "from suggested" type and
        // collapses the menu before any panel is asked.
        if (displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
            setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
            collapseMenu();

            if (listener != null) {
                listener.onFinished();
            }

            return true;
        }

        if (displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
            collapseMenu();

            if (listener != null) {
                listener.onFinished();
            }

            return true;
        }

        if (cityView != null && cityView.handleBackPress()) {
            return true;
        }

        if (crewGroupDetailPager != null && crewGroupDetailPager.handleBackPress()) {
            return true;
        }

        if (addressListView != null && addressListView.handleBackPress()) {
            return true;
        }

        if (addressSearchView != null && addressSearchView.handleBackPress()) {
            return true;
        }

        if (addressView2 != null && addressView2.handleBackPress()) {
            return true;
        }

        if (bottomPanel != null && bottomPanel.handleBackPress()) {
            return true;
        }

        if (bonusPanel != null && bonusPanel.handleBackPress()) {
            return true;
        }

        if (mainPager != null && mainPager.handleBackPress()) {
            return true;
        }

        if (commentView != null && commentView.handleBackPress()) {
            return true;
        }

        if (trackListView != null && trackListView.handleBackPress()) {
            Analytics.getInstance().logTrackListBack();
            return true;
        }

        if (commentaryView != null && commentaryView.handleBackPress()) {
            return true;
        }

        // The && chain runs left to right, so the comment panel's own back handling runs whenever
        // the panel exists. The press counts as consumed only in compact mode with an order that
        // has a comment. Otherwise it falls through to the panels below.
        if (commentView2 != null && commentView2.handleBackPress() && AppSettings.getInstance().isCompactMode()
                && OrderController.getInstance().isOrderWithComment()) {
            return true;
        }

        if (addressSelectionView != null && addressSelectionView.handleBackPress()) {
            return true;
        }

        if (crewGroupsView != null && crewGroupsView.handleBackPress()) {
            return true;
        }

        if (bonusView != null && bonusView.handleBackPress()) {
            return true;
        }

        if (bonusView2 != null && bonusView2.handleBackPress()) {
            return true;
        }

        // When the combo address panel takes the press, animation is switched back on for the next
        // display change.
        if (comboAddressesView != null && comboAddressesView.handleBackPress()) {
            setNeedToUseAnimation(true);
            return true;
        }

        // Last in the chain. Returns false when the entrance comment view is absent or does not
        // take the press.
        return crewTypesView2 != null && crewTypesView2.handleBackPress();
    }

    @Override
    public void onCrewTypeDoubleClick(CrewType type) {
        // Double clicks are ignored while animation is disabled.
        if (animationEnabled) {
            crewGroupDetailPager.setSelectedCrewType(type);
            setDisplayingType(MenuDisplayingType.SELECTING_CREW_TYPE);
            setNeedToUseAnimation(true);
            refreshDisplay();
            Analytics.getInstance().logCrewTypeDetailsOpen();
        }
    }

    @Override
    public void refreshDisplay() {
        // Does nothing until the view is initialized. The steps run in a fixed order, and the menu
        // height is reported at most once per needToMeasureView request.
        if (isInitialized()) {
            if (bottomView != null) {
                bottomView.setNeedToRefresh(true);
            }

            updateCrewTypesView();
            applyDisplayingType();
            updatePagerVisibility();
            updateBottomView();
            hideAllViews();

            if (needToMeasureView) {
                needToMeasureView = false;
                notifyMenuHeightOnLayout();
            }

            syncRequirementsForCrewType();
        }
    }

    public boolean isLayoutLocked() {
        return isMainLocked;
    }

    public void releaseResources() {
        if (bottomView != null) {
            bottomView.release();
        }

        if (mainPager != null) {
            mainPager.release();
        }

        if (crewTypesView3 != null) {
            crewTypesView3.release();
        }

        // Called after the child views have released their resources.
        disposable.f();
    }

    @Override
    public void onMenuClosed() {
        if (isMainLocked) {
            View viewToShow = getViewToShow();
            MenuDisplayingType currentType = displayingType;
            MenuDisplayingType nothingSelected = MenuDisplayingType.NOTHING_SELECTED;

            // While locked on a real selection (neither NOTHING_SELECTED nor PRE_SCREEN), closing
            // only fades views back to full alpha and keeps isMainLocked set. The full unlock and
            // restore happens only for those two types.
            if (currentType != nothingSelected && currentType != MenuDisplayingType.PRE_SCREEN) {
                ViewPropertyAnimator animator;

                if (currentType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    showAllAddressEditing();
                    // Crew detail info is reset 500 ms later, well after the 150 ms fades started
                    // next have finished.
                    new Handler().postDelayed(this::resetCrewDetailInfo, 500L);
                    crewGroupDetailPager.animate().alpha(1.0F).setDuration(150L).start();
                    animator = bottomView.animate();
                    animator.alpha(1.0F).setDuration(150L).start();
                } else {
                    addressButtonContainer.animate().alpha(1.0F).setDuration(150L).start();
                    View contentView = mainContainer.getChildAt(0);

                    if (contentView != null && contentView.getAlpha() < 1.0F) {
                        contentView.animate().alpha(1.0F).setDuration(150L).start();
                    }

                    if (bottomView.getAlpha() < 1.0F) {
                        bottomView.animate().alpha(1.0F).setDuration(150L).start();
                    }

                    View crewTypesContent = crewTypesContainer.getChildAt(0);

                    if (displayingType == MenuDisplayingType.SELECTING_CREW && crewTypesContent != null
                            && crewTypesContent.getVisibility() == View.VISIBLE
                            && crewTypesContent.getAlpha() < 1.0F) {
                        animator = crewTypesContent.animate();
                        animator.alpha(1.0F).setDuration(150L).start();
                    }
                }
            } else {
                isMainLocked = false;
                AnimationUtils.cancelAnimations(crewTypesContainer);
                AnimationUtils.cancelAnimations(extraContainer);
                BaseDragAnimator.Position currentPosition = dragAnimator.getPosition();
                BaseDragAnimator.Position topPosition = BaseDragAnimator.Position.TOP_POSITION;

                // Below the top position the main container gets its view swapped. At the top the
                // existing content is only faded back in, so it is not replaced mid-display.
                if (currentPosition != topPosition) {
                    setMainContainerView(viewToShow);
                } else {
                    View contentView = mainContainer.getChildAt(0);

                    if (contentView != null) {
                        contentView.animate().alpha(1.0F).setDuration(150L).start();
                    }
                }

                setMainContainerTargetHeight(viewToShow instanceof MenuTrackListView);
                clearContainer(ru.zenrenix.taxophone.R.id.crew_types_view_container);
                bottomView.getAdditionalGroup().setVisibility(View.GONE);

                if (viewToShow instanceof MenuComboAddressesView) {
                    clearContainer(ru.zenrenix.taxophone.R.id.bottom_view_container);
                    setTabsAndButtonDisplayingType(nothingSelected);
                } else {
                    setTabsAndButtonDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
                    bottomView.setCompactMode(true);
                    setMainContainerDraggingState(false);
                }

                bottomView.refreshDisplay();
                crewTypesView3.setAlpha(1.0F);
                bottomView.setAlpha(1.0F);
                addressButtonContainer.animate().alpha(1.0F).setDuration(150L).start();

                if (listener != null) {
                    listener.onDetailsClosed();
                }

                updateContainersState();
                // The drag position is set to TOP only after updateContainersState(), and the new
                // displaying type is reported to orderState after that.
                dragAnimator.setPosition(topPosition);
                orderState.onDisplayingTypeChanged(displayingType);
                setNeedToUseAnimation(true);
                transitionRunning = false;
                draggingByUser = false;
            }
        }

        // backEnabled is cleared on every call, whether or not any restore ran.
        backEnabled = false;
    }

    public void resetBookingView() {
        if (crewTypesView3 != null) {
            crewTypesView3.reset();
        }
    }

    @Override
    public void onPagerTabSelected(int position) {
        // Each pager page selects a fixed tab: payment 1, pre-order 2, requirements 0. The
        // pre-order page is handled only while pre-order is available. Any other position just
        // refreshes the bottom view.
        if (position == mainPager.getPagerAdapter().currentPageIndex) {
            MenuDisplayingType paymentType = MenuDisplayingType.SELECTING_PAYMENT_OPTIONS;
            setTabsAndButtonDisplayingType(paymentType);
            setDisplayingType(paymentType);
            logPaymentOptionsOpen();

            if (crewTypesView != null) {
                crewTypesView.setSelectedTab(1);
            }

            // Dragging follows the payment setting: off when payment options are not draggable, on
            // otherwise.
            if (!PaymentSettings.getInstance().isDraggable()) {
                setMainContainerDraggingState(false);
            } else {
                setMainContainerDraggingState(true);
            }
        } else if (position != mainPager.getPagerAdapter().secondaryPageIndex) {
            if (position == mainPager.getPagerAdapter().visiblePageCount
                    && OrderController.getInstance().isPreOrderAvailable()) {
                MenuDisplayingType preOrderType = MenuDisplayingType.SELECTING_PRE_ORDER_TIME;
                setTabsAndButtonDisplayingType(preOrderType);
                setDisplayingType(preOrderType);

                if (crewTypesView != null) {
                    crewTypesView.setSelectedTab(2);
                }

                setMainContainerDraggingState(false);
                logPreOrderOpen();
            }
        } else {
            MenuDisplayingType requirementsType = MenuDisplayingType.SELECTING_REQUIREMENTS;
            setTabsAndButtonDisplayingType(requirementsType);
            setDisplayingType(requirementsType);
            logRequirementsOrPreOrderOpen();

            if (crewTypesView != null) {
                crewTypesView.setSelectedTab(0);
            }

            // Dragging is turned on only when the requirements list cannot scroll. Otherwise the
            // current dragging state is left as it was.
            if (!RequirementsManager.getInstance().isListScrollable()) {
                setMainContainerDraggingState(true);
            }
        }

        bottomView.refreshDisplay();
    }

    public boolean isPreScreenShown() {
        // True only when the pre-screen is enabled and is also the current displaying type.
        return OrderController.getInstance().isPreScreenEnabled()
                && displayingType == MenuDisplayingType.PRE_SCREEN;
    }

    @Override
    public void onMenuRefresh() {
        if (isMainLocked) {
            isMainLocked = false;

            // Close the combo address panel and the entrance comment panel as a back press would,
            // but with finish events switched off so that neither reports a finish while the menu
            // resets. The flag is switched back on right after, so later back presses report as
            // usual.
            if (comboAddressesView != null) {
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.handleBackPress();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }

            if (crewTypesView2 != null) {
                crewTypesView2.setCanSendFinishViewEvent(false);
                crewTypesView2.handleBackPress();
                crewTypesView2.setCanSendFinishViewEvent(true);
            }

            if (OrderDraft.getInstance().isActive()) {
                OrderController.getInstance().resetPendingChanges();
            }

            // Leaving compact mode first. The additional group below is then restored to its
            // measured height.
            if (OrderController.getInstance().isCompactBottomView()) {
                bottomView.setCompactMode(false);
            }

            resetToNothingSelected();
            resetPanelsState();
            AnimationUtils.cancelAnimations(mainContainer);
            AnimationUtils.cancelAnimations(crewTypesContainer);
            AnimationUtils.cancelAnimations(extraContainer);
            crewTypesView3.prepareToShow();
            // showMainPosition runs 250 ms after prepareToShow(), on the crew types view's own
            // message queue.
            crewTypesView3.postDelayed(this::showMainPosition, 250L);
            addressButtonContainer.removeAllViews();
            addressButtonContainer.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);

            if (extraContainer.getVisibility() != View.VISIBLE) {
                extraContainer.setVisibility(View.VISIBLE);
            }

            addressView.animate().alpha(1.0F).setDuration(150L).start();
            bottomView.animate().alpha(1.0F).setDuration(150L).start();
            addressButtonContainer.animate().alpha(0.0F).setDuration(150L).start();

            if (orderState.shouldShowCrewTypes()) {
                crewTypesView3.animate().alpha(1.0F).setDuration(150L).start();
                // The larger of the measured height and the original height is used. For example,
                // a measured 0 px against an original 120 px animates to 120 px.
                int targetHeight = Math.max(AnimationUtils.measureHeight(crewTypesView3),
                        crewTypesView3.getViewOriginalHeight());
                AnimationUtils.animateHeight(crewTypesView3, targetHeight);
            }

            if (OrderController.getInstance().isCompactBottomView()
                    && OrderController.getInstance().hasAdditionalOptions()) {
                // The additional group is made visible only when coming back from one of these
                // types. Its fade-in and height animation below still run in every case.
                if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE
                        || previousDisplayingType == MenuDisplayingType.EDITING_ALL_ADDRESS
                        || previousDisplayingType == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                        || previousDisplayingType == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
                        || previousDisplayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS
                        || previousDisplayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                        || previousDisplayingType == MenuDisplayingType.BONUS_SELECT
                        || previousDisplayingType == MenuDisplayingType.CODE_INPUT
                        || previousDisplayingType == MenuDisplayingType.ADDING_ENTRANCE
                        || previousDisplayingType == MenuDisplayingType.ADDING_COMMENT
                        || previousDisplayingType == MenuDisplayingType.ADDING_PHONE) {
                    bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }

                bottomView.getAdditionalGroup().animate().alpha(1.0F).setDuration(150L).start();
                int additionalGroupHeight = AnimationUtils.measureHeight(bottomView.getAdditionalGroup());
                AnimationUtils.animateHeight(bottomView.getAdditionalGroup(), additionalGroupHeight);
                bottomView.getBottomSeparator().setTag(null);
                bottomView.setCompactMode(false);
            }

            if (OrderController.getInstance().isPreOrderAvailable()) {
                // The bottom separator is restored only when leaving one of the tabbed pager
                // types: requirements, payment or pre-order.
                if (previousDisplayingType == MenuDisplayingType.SELECTING_REQUIREMENTS
                        || previousDisplayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS
                        || previousDisplayingType == MenuDisplayingType.SELECTING_PRE_ORDER_TIME) {
                    bottomView.getBottomSeparator().setAlpha(1.0F);
                    bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
                    int separatorHeight = (int) getResources()
                            .getDimension(ru.zenrenix.taxophone.R.dimen.screen_default_corner_radius);
                    AnimationUtils.animateHeight(bottomView.getBottomSeparator(), separatorHeight);
                }
            }

            // Views are added only when not already in their container, so a repeated refresh does
            // not add the same view twice.
            if (orderState.shouldShowCrewTypes()
                    && !isViewInContainer(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypesView3)) {
                addViewToContainer(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypesView3);
            }

            // With crew types hidden and pre-order available, the crew types container is emptied
            // rather than left with a stale view.
            if (!orderState.shouldShowCrewTypes() && OrderController.getInstance().isPreOrderAvailable()) {
                crewTypesContainer.removeAllViews();
            }

            if (!isViewInContainer(ru.zenrenix.taxophone.R.id.bottom_view_container, bottomView)) {
                addViewToContainer(ru.zenrenix.taxophone.R.id.bottom_view_container, bottomView);
            }

            bottomContainer.setVisibility(View.VISIBLE);
            crewTypesView3.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            MainMenuDragAnimator animator = dragAnimator;
            BaseDragAnimator.Position mainPosition = BaseDragAnimator.Position.MAIN_POSITION;
            animator.setPosition(mainPosition);
            bottomView.refreshDisplay();

            // Checked after bottomView.refreshDisplay(), so the address view is placed only if the
            // position is still MAIN_POSITION.
            if (dragAnimator.getPosition() == mainPosition) {
                setMainContainerView(addressView);
            }

            setMainContainerDraggingState(true);
            orderState.onDisplayingTypeChanged(displayingType);

            if (listener != null) {
                listener.onCrewsShown();
                listener.onDetailsClosed();
            }

            // Clear the transition and user-drag flags last, once the menu is back in its main
            // state.
            transitionRunning = false;
            draggingByUser = false;
        }

        // backEnabled is cleared on every call, whether or not the menu was locked.
        backEnabled = false;
    }

    public boolean canShowMainMenu() {
        return !isPreScreenShown() && !isSelectingDepartureOrArrival();
    }

    public void hidePhoneToDial() {
        if (phoneToDialView != null) {
            phoneToDialView.hide();
        }
    }

    @Override
    public void setCrewTypesEnabled(boolean enabled) {
        crewTypesView3.setSelectable(enabled);
    }

    public boolean isTopPosition() {
        return dragAnimator.getPosition() == BaseDragAnimator.Position.TOP_POSITION;
    }

    public void collapseMenu() {
        MainMenuDragAnimator animator;
        AnimationCallbacks.OnAnimationEnd onAnimationEnd;

        // For an expanded layout the content and bottom view go to alpha 0 before animating to
        // EXPANDED, and onExpandAnimationEnd brings them back. Otherwise the state is reset to
        // NOTHING_SELECTED and refreshed without animation before the drag animator moves to
        // MAIN_SCREEN.
        if (expandedLayout) {
            addressButtonContainer.setVisibility(View.VISIBLE);
            View contentView = mainContainer.getChildAt(0);

            if (contentView != null) {
                contentView.setAlpha(0.0F);
            }

            bottomView.setAlpha(0.0F);
            animator = dragAnimator.animateToState(BaseDragAnimator.State.EXPANDED);
            onAnimationEnd = this::onExpandAnimationEnd;
        } else {
            addressButtonContainer.setVisibility(View.GONE);
            setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            // Running animations are cancelled before the refresh so that they do not overwrite
            // the layout it sets.
            AnimationUtils.cancelAnimations(mainContainer);
            AnimationUtils.cancelAnimations(extraContainer);
            AnimationUtils.cancelAnimations(crewTypesContainer);
            setNeedToUseAnimation(false);
            refreshDisplay();
            animator = dragAnimator.animateToState(BaseDragAnimator.State.MAIN_SCREEN);
            onAnimationEnd = this::onCollapseAnimationEnd;
        }

        animator.start(onAnimationEnd);
    }

    public boolean isSelectingFromSuggested() {
        return displayingType == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
                || displayingType == MenuDisplayingType.SELECTING_CREW_TYPE
                || displayingType == MenuDisplayingType.SELECTING_REQUIREMENTS
                || displayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS;
    }

    public void handleSelectedState(PreScreenItem item) {
        // A null item is ignored. Items other than PRIMARY and SECONDARY store their value as the
        // pre-screen value before being applied.
        if (item != null) {
            if (item == PreScreenItem.PRIMARY) {
                onPrimaryItemSelected();
            } else if (item == PreScreenItem.SECONDARY) {
                onSecondaryItemSelected();
            } else {
                OrderController.getInstance().setPreScreenValue(item.getValue());
                onItemApplied();
            }
        }
    }

    @Override
    public void updateCommentary() {
        if (commentaryView != null) {
            commentaryView.update();
        }
    }

    public boolean isSelectingAddress() {
        // A BOTTOM_POSITION drag state counts as address selection whatever the displaying type
        // is.
        return displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS
                || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                || dragAnimator.getPosition() == BaseDragAnimator.Position.BOTTOM_POSITION;
    }

    public void refreshViews() {
        // The crew group detail pager is not reset while crew type details are showing or in
        // compact mode. Selection is updated after the crew types view has refreshed.
        if (crewGroupDetailPager != null && displayingType != MenuDisplayingType.SELECTING_CREW_TYPE
                && !AppSettings.getInstance().isCompactMode()) {
            crewGroupDetailPager.reset();
            crewGroupDetailPager.refreshDisplay();
        }

        if (crewTypesView3 != null) {
            crewTypesView3.refreshDisplay();
        }

        if (bottomView != null) {
            bottomView.refreshData();
        }

        if (crewTypesView3 != null) {
            crewTypesView3.updateSelection();
        }
    }

    public boolean isSelectingDepartureOrArrival() {
        return displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                || displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS;
    }

    public void dismissCrewGroupView() {
        if (addressView != null) {
            addressView.dismissCrewGroup();
        }
    }
}
