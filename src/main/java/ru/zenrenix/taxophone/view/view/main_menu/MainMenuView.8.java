package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import java.util.Queue;

import analytics.Analytics;
import animation.DragStateSource;
import animation.PanelAnimation;
import core.OrderManager;
import menustate.OrderState;
import orderpanel.OrderPanelAnimator;
import orderpanel.OrderPanelCallback;
import orderpanel.OrderPanelState;
import panels.AddressSelectionView;
import panels.ArrivalView;
import panels.BonusPanel;
import panels.CommentaryView;
import panels.FooterView;
import panels.PartnerView;
import panels.TabSwitcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainDragAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.ScrollableView;
import ru.zenrenix.taxophone.view.view.base.TouchDetector;
import widgets.TrackPanel;

/**
 * Root view of the order menu. It acts as the listener for every child panel it hosts and drives
 * the panel transitions through orderState and dragStateSource.
 */
public class MainMenuView extends BaseView implements AddressView.Listener, BottomMenuView.Listener,
        CrewTypesView.Listener, MenuOptionsView.Listener, MenuAddressSearchView.Listener, ArrivalView.Listener,
        BonusPanel.Listener, FooterView.Listener, ScrollableView.Listener, CrewGroupsView.Listener,
        MenuSelectRequirementsListView.Listener, MenuSelectPreOrderView.Listener, MenuPaymentView.Listener,
        MenuContainerView.Listener, MenuCommentView.Listener, MenuTrackListView.Listener, TrackPanel.Listener,
        PhoneToDialView.Listener, CommentaryView.Listener, MenuPhoneInputView.Listener, PartnerView.Listener,
        TabSwitcher.Listener, CrewListView.Listener, MenuBonusView.Listener, MenuCodeInputView.Listener,
        MenuStateListener, MenuPreScreenView.Listener, MenuComboAddressesView.Listener, EntranceView.Listener
{
    private PartnerView partnerView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private CrewGroupsView crewGroupsView;
    private MenuContainerView containerView;
    private MenuTrackListView trackListView;
    private MenuBonusView bonusView;
    private MenuComboAddressesView comboAddressesView;
    private EntranceView entranceView;
    private MainDragAnimator dragAnimator;
    private OrderState orderState;
    private DragStateSource dragStateSource;
    private EntranceAction entranceAction;
    private PendingUpdate pendingUpdate;
    private DragController dragController;
    private boolean draggingMainContainer;
    private MainMenuListener listener;
    private OrderPanelState previousDisplayingType;
    private boolean expandedLayout;
    private ViewGroup addressButtonLayout;
    private boolean draggingFlag;
    private InterceptableFrameLayout mainContainer;
    private TouchDetector.TouchDirection dragListener;
    private ViewGroup crewTypesContainer;
    private boolean needToMeasureView;
    private ViewGroup extraContainer;
    private boolean isMainLocked;
    private AddressView addressView;
    private BottomMenuView bottomView;
    private boolean isCrewLocked;
    private CrewListView crewListView;
    private CrewTypesView crewTypesView;
    private boolean isTrackShown;
    private float dragStartY;
    private float lastDragOffset;
    private FooterView footerView;
    private boolean isPagerShown;
    private CommentaryView commentaryView;
    private boolean animating;
    private AddressSelectionView addressSelectionView;
    private final g9.a_2<Integer> visibilitySubject = g9.a_2.i0();
    private int pendingIndex = -1;
    private int displayIndex = -1;
    private int pendingPage = -1;
    private boolean dragEnabled = true;
    private boolean backEnabled = true;
    private boolean isDraggable = true;
    private boolean draggingByUser = false;
    private boolean transitionRunning = false;
    private boolean animationEnabled = true;

    /**
     * Callbacks to the host screen. The field holding it can be null, and calls through it are
     * then skipped (see showComboAddresses).
     */
    public interface MainMenuListener
    {
        void onAddressSelected(BottomMenuView bottomView);

        void animateTransition(View animatingOut1, View animatingOut2, View animatingIn1, View[] animatingIn2As,
                int panelHeight, AnimationHelper.AnimationEndListener listener);

        void onDismiss();

        void onMenuDisplayed();

        void onFinished();

        void onDraggingChanged(boolean dragging);

        void onHeaderClicked();

        void onDisplayTypeChanged(OrderPanelAnimator animator);

        void onCrewsShown();

        void onCrewsHidden();

        void onBottomShown();

        void onAddressEditFinished();

        void onAddressCleared();

        void onMenuHeightChanged(int height);

        void onMenuContentChanged();

        void onMenuCollapsed();

        void onClearRequested();

        void onMenuOpened();

        void onCancelled();

        void onCrewSelectionRequested();

        void onGoBack();

        void onMapReady();

        void onDisplayingTypeSet(OrderPanelState state);

        void onAddressChanged(BottomMenuView bottomView);

        void onArrivalSet();

        void onCommentAdded();

        void onHidden();

        void onCommentEntered(OrderPanelCallback callback, String text);

        void onResetRequested();

        void onDetailsClosed();

        void onFinish();

        void onCollapseFinished();

        void onBackNavigation();

        void animateSlide(View animatingOut1, View animatingOut2, View animatingIn1, View[] animatingIn2As,
                int panelHeight, int footerHeight, AnimationHelper.AnimationEndListener listener);
    }

    /**
     * Inner, non-static helper. Every method reads and changes the enclosing view's fields,
     * previousDisplayingType most of all, so results depend on the state being left by the last
     * transition.
     */
    private class CrewTypesAnimator
    {
        // Shows the entrance input view
        private void animateEntranceAddition()
        {
            setWhiteBackground();
            showContainer();
            updateTransitionState(MainMenuView.this);
            // The entrance panel is animated in only when it is not already on screen and the
            // order flow is active; otherwise the background and container changes above are the
            // only effect, and no fallback view is shown.
            if (!isViewShown(R.id.main_view_container, entranceView) && isFlowActive())
            {
                Queue<PanelAnimation> outgoing;
                Queue<PanelAnimation> incoming;
                // In the pre-order flow the current option panel (payment, requirements or
                // pre-order time) is on screen, so that panel is collapsed rather than the main
                // one, and the fading view is left as it is.
                if (isPreOrderFlow())
                {
                    AnimationUtils.clearAnimation(extraContainer);
                    if (OrderManager.getInstance().isNewMenuEnabled()
                            && orderState.isAdditionalGroupVisible())
                    {
                        bottomView.collapseOptions();
                    }
                    outgoing = orderState.collapseCurrent();
                    incoming = orderState.expand(OrderPanelState.ADDING_ENTRANCE, null,
                            () -> onEntranceShownFromOptions());
                }
                else
                {
                    resetFadingView();
                    AnimationUtils.clearAnimation(extraContainer);
                    if (OrderManager.getInstance().isNewMenuEnabled()
                            && orderState.isAdditionalGroupVisible())
                    {
                        bottomView.collapseOptions();
                    }
                    outgoing = orderState.collapseMain(true, null);
                    incoming = orderState.expand(OrderPanelState.ADDING_ENTRANCE, () -> onEntranceShowStart(),
                            () -> onEntranceShown());
                }
                // play takes the incoming queue first and the outgoing queue second, the reverse
                // of the order they are built in just above.
                dragStateSource.play(incoming, outgoing, entranceAction.entrance());
            }
        }

        private void animateFramePartnerSelection() {
            setWhiteBackground();
            hideDraggableContainer();
            if (!isViewShown(R.id.main_view_container, partnerView)) {
                if (isFlowActive()) {
                    Queue<PanelAnimation> outgoing;
                    // The three address-selection states mean the main panel is what is on screen,
                    // so it is the one collapsed. From any other state the current option panel is
                    // collapsed instead.
                    if (previousDisplayingType != OrderPanelState.NOTHING_SELECTED
                            && previousDisplayingType != OrderPanelState.SELECTING_DEPARTURE_ADDRESS
                            && previousDisplayingType != OrderPanelState.SELECTING_ARRIVAL_ADDRESS) {
                        outgoing = orderState.collapseCurrent();
                    } else {
                        resetFadingView();
                        outgoing = orderState.collapseMain(true, null);
                    }
                    Queue<PanelAnimation> incoming = orderState.expand(OrderPanelState.FRAME_PARTNER, null,
                            () -> onFramePartnerShown());
                    dragStateSource.play(incoming, outgoing, entranceAction.partner());
                } else {
                    showView(R.id.main_view_container, partnerView);
                }
            }
        }

        private void animatePartnerSelection() {
            setWhiteBackground();
            hideDraggableContainer();
            if (!isViewShown(R.id.main_view_container, partnerView)) {
                if (isFlowActive()) {
                    Queue<PanelAnimation> outgoing;
                    if (previousDisplayingType != OrderPanelState.NOTHING_SELECTED
                            && previousDisplayingType != OrderPanelState.SELECTING_DEPARTURE_ADDRESS
                            && previousDisplayingType != OrderPanelState.SELECTING_ARRIVAL_ADDRESS) {
                        outgoing = orderState.collapseCurrent();
                    } else {
                        resetFadingView();
                        outgoing = orderState.collapseMain(true, null);
                    }
                    Queue<PanelAnimation> incoming = orderState.expand(OrderPanelState.PARTNER,
                            () -> onPartnerShowStart(), () -> onPartnerShown());
                    dragStateSource.play(incoming, outgoing, entranceAction.partner());
                } else {
                    showView(R.id.main_view_container, partnerView);
                }
            }
        }

        // Shows the bonus view for the given state
        private void animateViewForState(OrderPanelState state, View v) {
            setWhiteBackground();
            showContainer();
            if (!isViewShown(R.id.main_view_container, bonusView)) {
                if (isFlowActive()) {
                    Queue<PanelAnimation> incoming, outgoing;
                    if (OrderManager.getInstance().isNewMenuEnabled()) {
                        AnimationUtils.clearAnimation(extraContainer);
                        incoming = orderState.expand(state, () -> onOptionShowStart(), () -> onOptionShown());
                        outgoing = orderState.collapseCurrent();
                    } else {
                        // With the old menu, nothing is animated unless the compact menu is
                        // enabled and the additional group is visible. The method then returns
                        // without showing the view and without falling back to showView.
                        if (!OrderManager.getInstance().isCompactMenuEnabled()
                                || !orderState.isAdditionalGroupVisible()) {
                            return;
                        }
                        outgoing = orderState.collapseCurrent();
                        incoming = orderState.expand(state, null, () -> onCompactOptionShown());
                    }
                    dragStateSource.play(incoming, outgoing, entranceAction.option(v));
                } else {
                    showView(R.id.main_view_container, v);
                }
            }
        }

        private void animateFavoriteView(OrderPanelState state, View v) {
            setWhiteBackground();
            showContainer();
            // The content is replaced even when the container is already shown. An open container
            // therefore switches content without a new animation.
            containerView.setContent(v);
            if (!isViewShown(R.id.main_view_container, containerView)) {
                if (isFlowActive()) {
                    Queue<PanelAnimation> incoming, outgoing;
                    if (OrderManager.getInstance().isNewMenuEnabled()) {
                        AnimationUtils.clearAnimation(extraContainer);
                        incoming = orderState.expand(state, () -> onContainerShowStart(),
                                () -> onContainerShown());
                        outgoing = orderState.collapseCurrent();
                    } else {
                        if (!OrderManager.getInstance().isCompactMenuEnabled()
                                || !orderState.isAdditionalGroupVisible()) {
                            return;
                        }
                        outgoing = orderState.collapseCurrent();
                        incoming = orderState.expand(state, null, () -> onCompactContainerShown());
                    }
                    dragStateSource.play(incoming, outgoing, entranceAction.container());
                } else {
                    showView(R.id.main_view_container, containerView);
                }
            }
        }

        private void animateCrewSelection()
        {
            setWhiteBackground();
            showContainer();
            // Unlike the other transitions, crew selection does not check isFlowActive and has no
            // static fallback. It always collapses the main panel and the bottom options.
            if (!isViewShown(R.id.main_view_container, crewListView))
            {
                resetFadingView();
                AnimationUtils.clearAnimation(extraContainer);
                bottomView.collapseOptions();
                Queue<PanelAnimation> outgoing = orderState.collapseMain(true, null);
                Queue<PanelAnimation> incoming = orderState.expand(OrderPanelState.SELECTING_CREW,
                        () -> onCrewListShown());
                dragStateSource.play(incoming, outgoing, entranceAction.crew());
            }
        }

        /**
         * True only when both the new menu and the pre-order menu are enabled and the panel being
         * left is payment, requirements or pre-order time.
         */
        private boolean isPreOrderFlow() {
            return OrderManager.getInstance().isNewMenuEnabled() && OrderManager.getInstance().isPreOrderMenuEnabled()
                    && (previousDisplayingType == OrderPanelState.SELECTING_PAYMENT_OPTIONS
                    || previousDisplayingType == OrderPanelState.SELECTING_REQUIREMENTS
                    || previousDisplayingType == OrderPanelState.SELECTING_PRE_ORDER_TIME);
        }

        private void animateEditingAddresses()
        {
            setWhiteBackground();
            showContainer();
            updateTransitionState(MainMenuView.this);
            if (!isViewShown(R.id.main_view_container, trackListView))
            {
                if (isFlowActive())
                {
                    AnimationUtils.clearAnimation(extraContainer);
                    // The three callbacks collapse the bottom options (new menu only), reset the
                    // bottom view, and re-show it after a suggested-address step.
                    Queue<PanelAnimation> incoming = orderState.expand(OrderPanelState.EDITING_ALL_ADDRESS,
                            () -> collapseBottomOptionsIfNeeded(), () -> resetBottomView(),
                            () -> restoreBottomViewAfterSuggested());
                    Queue<PanelAnimation> outgoing;
                    // From NOTHING_SELECTED the main panel is what is visible and must be
                    // collapsed. From any other state the current option panel is collapsed.
                    if (previousDisplayingType == OrderPanelState.NOTHING_SELECTED)
                    {
                        resetFadingView();
                        outgoing = orderState.collapseMain(true, null);
                    }
                    else
                    {
                        outgoing = orderState.collapseCurrent();
                    }
                    dragStateSource.play(incoming, outgoing, entranceAction.addresses());
                }
                else
                {
                    // Without an active flow, the track list slides in by hand. The extra
                    // container must be visible first, or the slide would run inside a hidden
                    // parent.
                    if (extraContainer.getVisibility() != View.VISIBLE)
                        extraContainer.setVisibility(View.VISIBLE);
                    View mainView = mainContainer.getChildAt(0);
                    if (mainView != null) {
                        // The main view and the bottom view start fully transparent so that
                        // slideIn brings them in from alpha 0. An empty container yields a null
                        // child, which is passed to slideIn as it is.
                        mainView.setAlpha(0f);
                    }
                    bottomView.setAlpha(0f);
                    dragAnimator.slideIn(bottomView, mainView, () -> onTrackListSlideEnd());
                    // Address editing is tracked only on this non-flow path, not when the flow
                    // animation runs.
                    Analytics.getInstance().trackAddressesEditing();
                }
            }
        }

        private void collapseBottomOptionsIfNeeded() {
            if (OrderManager.getInstance().isNewMenuEnabled()) {
                bottomView.collapseOptions();
            }
        }

        /**
         * Leaves the bottom view visible with its controls on and its additional group gone. It
         * also empties the crew types and main containers, so only the bottom view remains.
         */
        private void resetBottomView() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setControlsVisible(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            hideView(R.id.crew_types_view_container);
            hideView(R.id.main_view_container);
        }

        private void restoreBottomViewAfterSuggested() {
            // The bottom view is re-attached only when the address came from the suggested list
            // for either departure or arrival.
            if (previousDisplayingType == OrderPanelState.SELECTING_ARRIVAL_FROM_SUGGESTED
                    || previousDisplayingType == OrderPanelState.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                showView(R.id.bottom_view_container, bottomView);
            }
        }

        private void onTrackListSlideEnd() {
            // Dragging is switched off before the track list is placed into the main container.
            setMainContainerDraggingState(false);
            showView(R.id.main_view_container, trackListView);
            showView(R.id.bottom_view_container, bottomView);
            // Once the slide has ended, the layout is recorded as not expanded.
            expandedLayout = false;
        }

        private void showComboAddresses() {
            showView(R.id.main_view_container, comboAddressesView);
            comboAddressesView.setFocusable(false);
            // The combo address list is pinned at the bottom position before listeners are told
            // the content changed and the menu collapsed.
            dragAnimator.moveTo(BaseDragAnimator.Position.BOTTOM_POSITION);
            updateDisplayingTypeFromAddress();
            // With no listener set, these notifications are skipped.
            if (listener != null) {
                listener.onMenuContentChanged();
                listener.onMenuCollapsed();
            }
        }

        private void hideCrewAndBottomContainers() {
            hideView(R.id.crew_types_view_container);
            hideView(R.id.bottom_view_container);
        }

        private void setAddressVisible() {
            addressButtonLayout.setVisibility(View.VISIBLE);
            addressButtonLayout.setAlpha(1f);
        }

        // Adds the bottom view to its container hidden, if it is not there yet
        private void attachBottomViewHidden() {
            if (OrderManager.getInstance().isNewMenuEnabled()) {
                bottomView.collapseOptions();
            }
            // The bottom view is added only when it is missing, so a view that is already shown is
            // not hidden again. A new view is added with alpha 0 and GONE so a later fade can
            // reveal it.
            if (!isViewShown(R.id.bottom_view_container, bottomView)) {
                showView(R.id.bottom_view_container, bottomView);
                bottomView.setAlpha(0f);
                bottomView.setVisibility(View.GONE);
            }
        }

        private void showBottomViewWithoutMain() {
            hideView(R.id.crew_types_view_container);
            AnimationUtils.clearAnimation(crewTypesContainer);
            AnimationUtils.clearAnimation(extraContainer);
            bottomView.setVisibility(View.VISIBLE);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            onScrolled(false, false);
        }

        private void showPagerIfNeeded() {
            // The pager is shown only when crew pre-order is not available, and it is never hidden
            // here.
            if (!isCrewPreOrderAvailable()) {
                setPagerVisibility(View.VISIBLE);
            }
        }

        private void clearMainContainer() {
            mainContainer.removeAllViews();
            AnimationUtils.clearAnimation(crewTypesContainer);
            AnimationUtils.clearAnimation(extraContainer);
            showContainer();
        }

        private void showMainAndBottomViews() {
            crewTypesView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            showView(R.id.main_view_container, addressView);
            if (orderState.isCrewTypesVisible()) {
                showView(R.id.crew_types_view_container, crewTypesView);
            }
            if (!isViewShown(R.id.bottom_view_container, bottomView)) {
                showView(R.id.bottom_view_container, bottomView);
            }
            onScrolled(true, true);
        }

        private void hideAddressButtonLayout() {
            addressButtonLayout.setVisibility(View.GONE);
        }

        private void clearMainContainerForState() {
            mainContainer.removeAllViews();
            AnimationUtils.clearAnimation(crewTypesContainer);
            AnimationUtils.clearAnimation(extraContainer);
            // The container is re-shown only when returning from crew type selection.
            if (previousDisplayingType == OrderPanelState.SELECTING_CREW_TYPE) {
                showContainer();
            }
            if (orderState.isAdditionalGroupVisible()) {
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        private void showMainAndCrewTypesViews() {
            crewTypesView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            showView(R.id.main_view_container, addressView);
            // A fade that was cut short can leave the additional group partly transparent, so it
            // is forced back to full opacity whenever the state says it is visible.
            if (orderState.isAdditionalGroupVisible() && bottomView.getAdditionalGroup().getAlpha() < 1.0F) {
                bottomView.getAdditionalGroup().setAlpha(1.0F);
            }
            if (orderState.isCrewTypesVisible()) {
                // The crew types view is added only when it is not already in its container, so it
                // is not attached twice.
                if (!isViewShown(R.id.crew_types_view_container, crewTypesView)) {
                    showView(R.id.crew_types_view_container, crewTypesView);
                }
            }
        }

        private void hideAddressButtonLayoutOnStart() {
            addressButtonLayout.setVisibility(View.GONE);
        }

        private void hideAddressButtonLayoutOnEnd() {
            addressButtonLayout.setVisibility(View.GONE);
        }

        private void clearMainContainerAndRestoreControls() {
            mainContainer.removeAllViews();
            AnimationUtils.clearAnimation(extraContainer);
            // Coming back from crew type or partner selection only needs the container shown
            // again. Coming back from requirements, payment or pre-order time needs the bottom
            // controls restored. Any other previous state gets neither.
            if (previousDisplayingType != OrderPanelState.SELECTING_CREW_TYPE
                    && previousDisplayingType != OrderPanelState.PARTNER
                    && previousDisplayingType != OrderPanelState.FRAME_PARTNER) {
                if (previousDisplayingType == OrderPanelState.SELECTING_REQUIREMENTS
                        || previousDisplayingType == OrderPanelState.SELECTING_PAYMENT_OPTIONS
                        || previousDisplayingType == OrderPanelState.SELECTING_PRE_ORDER_TIME) {
                    bottomView.setControlsVisible(true);
                }
            } else {
                showContainer();
            }
        }

        private void restoreDefaultViews() {
            // The crew types view is made visible and placed into its container only when the
            // state says crew types are visible. Otherwise its container is emptied.
            if (orderState.isCrewTypesVisible()) {
                crewTypesView.setVisibility(View.VISIBLE);
            }
            bottomView.setVisibility(View.VISIBLE);
            showView(R.id.main_view_container, addressView);
            if (orderState.isCrewTypesVisible()) {
                showView(R.id.crew_types_view_container, crewTypesView);
            } else {
                hideView(R.id.crew_types_view_container);
            }
            // This check uses the enabled flag of the state, while the other helpers here check
            // the visible flag.
            if (orderState.isAdditionalGroupEnabled()) {
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        private void clearContainerAnimations() {
            AnimationUtils.clearAnimation(crewTypesContainer);
            AnimationUtils.clearAnimation(extraContainer);
        }

        private void hideCrewTypesAndShowAdditional() {
            crewTypesView.setVisibility(View.GONE);
            // The additional group fades back in only on return from the comment, phone, code
            // input or bonus panels, and only while the state marks it visible.
            if (orderState.isAdditionalGroupVisible()
                    && (previousDisplayingType == OrderPanelState.ADDING_COMMENT
                    || previousDisplayingType == OrderPanelState.ADDING_PHONE
                    || previousDisplayingType == OrderPanelState.CODE_INPUT
                    || previousDisplayingType == OrderPanelState.BONUS_SELECT)) {
                AnimationUtils.fadeIn(bottomView.getAdditionalGroup());
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        private void showAdditionalGroupForInput() {
            // This is the no-fade variant, and it covers only the comment and phone panels.
            if (orderState.isAdditionalGroupVisible()
                    && (previousDisplayingType == OrderPanelState.ADDING_COMMENT
                    || previousDisplayingType == OrderPanelState.ADDING_PHONE)) {
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }
    }
}
