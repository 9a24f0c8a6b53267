package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;

import analytics.Analytics;
import config.AppConfig;
import dialogs.MenuActionDialog;
import dialogs.WorkTypeNotSelectedDialog;
import logging.StateLogger;
import menu.AddressDisplayingType;
import menu.MenuAction;
import menu.MenuDisplayingType;
import menu.MenuSelection;
import menu.TabsDisplayingType;
import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MenuTransition;
import ru.zenrenix.taxophone.view.activities.base.BaseDialogsActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.MenuContainerView;
import ru.zenrenix.taxophone.view.view.base.TouchDetector;
import state.OrderState;
import views.AddressListView;
import views.AddressSearchView;
import views.BonusPanelView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectView;
import views.SecondAddressView;
import views.SpecialTransportCommentView;
import views.SpecialTransportPanelView;

/**
 * Hosts the main order menu. It implements the listener of each child panel and maps a single
 * MenuDisplayingType onto the state handler, the special-transport navigator and the bottom tabs.
 */
public class MainMenuView extends BaseView implements AddressPanelView.Listener,
        MainMenuView2.MainMenuListener,
        CrewTypeSelectorView.CrewTypeSelectorListener,
        MenuHeaderView.Listener,
        MenuRouteView.Listener,
        AddressListView.Listener,
        AddressSearchView.Listener,
        BonusPanelView.Listener,
        MenuContainerView.Listener,
        MenuPagerView.Listener,
        MenuSelectRequirementsListView.Listener,
        MenuSelectPreOrderView.PreOrderListener,
        TabsMenuView.TabsListener,
        CommentPanelView.Listener,
        MenuCommentView.Listener,
        MenuTrackListView.Listener,
        MenuActionDialog.Listener,
        PhoneToDialView.Listener,
        CrewTypeSelectView.CrewTypeSelectListener,
        OverlayPanelView.Listener,
        SpecialTransportCommentView.Listener,
        SpecialTransportPanelView.Listener,
        CrewGroupsView.Listener,
        MenuBonusView.BonusListener,
        CodeInputView.Listener,
        MainMenuCallbacks,
        MenuPreScreenView.Listener,
        MenuComboAddressesView.AddressListener,
        EntranceCommentView.EntranceCommentListener {

    @Nullable
    private SpecialTransportPanelView bottomPanel;

    @Nullable
    private SpecialTransportCommentView commentaryView;

    @Nullable
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;

    @Nullable
    private MenuPagerView mainPager;

    @Nullable
    private TabsMenuView crewTypesView;

    @Nullable
    private CommentPanelView commentView;

    @Nullable
    private MenuCommentView commentView2;

    @Nullable
    private PhoneToDialView phoneToDialView;

    @Nullable
    private MenuTrackListView trackListView;

    @Nullable
    private CodeInputView bonusView;

    @Nullable
    private MenuBonusView bonusView2;

    @Nullable
    private MenuPreScreenView preScreenView;

    @Nullable
    private MenuComboAddressesView comboAddressesView;

    @Nullable
    private EntranceCommentView crewTypesView2;

    @Nullable
    private MenuDragAnimator dragAnimator;

    @Nullable
    private OrderState orderState;

    @Nullable
    private CrewTypesAnimator stateHandler;

    @Nullable
    private SpecialTransportNavigator specialTransportNavigator;

    @Nullable
    private LayoutHandler layoutHandler;

    @Nullable
    private MainMenuListener listener;

    @Nullable
    private MenuDisplayingType displayingType;

    private boolean expandedLayout;

    @Nullable
    private ViewGroup bottomContainer;

    /**
     * Recomputed from the overlay panel's attachment and visibility on every applyDisplayingType
     * call.
     */
    private boolean overlayPanelShown;

    @Nullable
    private InterceptableFrameLayout mainContainer;

    @Nullable
    private TouchDetector.TouchDirection dragListener;

    @Nullable
    private ViewGroup crewTypesContainer;

    /**
     * Cleared by showPreScreen, which runs its transition only while this is set.
     */
    private boolean preScreenPending;

    @Nullable
    private AddressPanelView addressView;

    @Nullable
    private MainMenuView2 bottomView;

    @Nullable
    private CrewGroupsView crewGroupsView;

    @Nullable
    private CrewTypeSelectorView crewTypesView3;

    @Nullable
    private OverlayPanelView overlayPanel;

    @Nullable
    private AddressListView addressListView;

    @Nullable
    private AddressSearchView addressSearchView;

    @Nullable
    private BonusPanelView bonusPanel;

    @Nullable
    private SecondAddressView addressView2;

    private final j8.a_2 disposables = new j8.a_2();

    private final g9.a_2<Integer> visibilitySubject = g9.a_2.i0();

    private boolean dragEnabled = true;

    /**
     * Set to false whenever showPreScreen runs.
     */
    private boolean backEnabled = true;

    /**
     * Callbacks to the host. Every call in this class is null-checked, so the menu works with no
     * listener set.
     */
    public interface MainMenuListener {
        void onBottomViewAttached(MainMenuView2 view);

        void animateMenuTransition(View view, View view1, View view2, View[] views, int value,
                MenuTransition.Listener transitionListener);

        void onMenuOpened();

        void onMenuClosed();

        void onOrderRequested();

        void onProgressChanged(boolean visible);

        void onMenuReset();

        void onMenuSelection(MenuSelection selection);

        void onPaymentRequested();

        void onCrewTypesRequested();

        void onPreOrderRequested();

        void onMoreRequested();

        void onSettingsRequested();

        void onMenuHeightChanged(int height);

        void onAddressRequested();

        void onRouteRequested();

        void onExpanded();

        void onCollapsed();

        void onBackRequested();

        void onCommentRequested();

        void onBonusRequested();

        void onEntranceRequested();

        void onDisplayingTypeChanged(MenuDisplayingType type);

        void onBottomViewDetached(MainMenuView2 view);

        void onCallRequested();

        void onPartnerRequested();

        void onTrackRequested();

        void onMenuItemSelected(MenuAction action, String value);

        void onCodeRequested();

        void onSpecialTransportRequested();

        void onPhoneRequested();

        void onCrewRequested();

        void onMapRequested();

        void animateMenuTransitionWithOffset(View view, View view1, View view2, View[] views, int value, int offset,
                MenuTransition.Listener transitionListener);
    }

    /**
     * NOTHING_SELECTED is shown as departure selection. Types not listed leave the address panel
     * unchanged, and a null type is ignored.
     */
    private void setSelectedAddressType(@Nullable MenuDisplayingType type) {
        if (type == null) return;
        switch (type) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case NOTHING_SELECTED:
                addressView.setDisplayingType(AddressDisplayingType.SELECTING_DEPARTURE_ADDRESS);
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
                addressView.setDisplayingType(AddressDisplayingType.SELECTING_ARRIVAL_ADDRESS);
                break;
            default:
                break;
        }
    }

    /**
     * Most names map one to one. SELECTING_SPECIAL_TRANSPORT_OPTIONS maps to the request tab, and
     * the three work-type states map to the generic work tabs. Unlisted types, such as the
     * pre-screen or address selection, fall back to NOTHING_SELECTED.
     */
    private void setTabsAndButtonDisplayingType(@Nullable MenuDisplayingType type) {
        if (type == null) return;
        TabsDisplayingType tabsType;
        switch (type) {
            case SELECTING_REQUIREMENTS:
                tabsType = TabsDisplayingType.SELECTING_REQUIREMENTS;
                break;
            case SELECTING_CREW_TYPE:
                tabsType = TabsDisplayingType.SELECTING_CREW_TYPE;
                break;
            case SELECTING_PAYMENT_OPTIONS:
                tabsType = TabsDisplayingType.SELECTING_PAYMENT_OPTIONS;
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                tabsType = TabsDisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT;
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                tabsType = TabsDisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST;
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                tabsType = TabsDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                break;
            case ADDING_SPECIAL_TRANSPORT:
                tabsType = TabsDisplayingType.ADDING_SPECIAL_TRANSPORT;
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                tabsType = TabsDisplayingType.SELECTING_WORK_TYPE;
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                tabsType = TabsDisplayingType.SELECTING_WORK_ATTRS;
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                tabsType = TabsDisplayingType.SELECTING_WORK_TIME;
                break;
            case SELECTING_PRE_ORDER_TIME:
                tabsType = TabsDisplayingType.SELECTING_PRE_ORDER_TIME;
                break;
            case ADDING_COMMENT:
                tabsType = TabsDisplayingType.ADDING_COMMENT;
                break;
            case ADDING_PHONE:
                tabsType = TabsDisplayingType.ADDING_PHONE;
                break;
            case EDITING_ALL_ADDRESS:
                tabsType = TabsDisplayingType.EDITING_ALL_ADDRESS;
                break;
            case PARTNER:
                tabsType = TabsDisplayingType.PARTNER;
                break;
            case SELECTING_CREW:
                tabsType = TabsDisplayingType.SELECTING_CREW;
                break;
            case CODE_INPUT:
                tabsType = TabsDisplayingType.CODE_INPUT;
                break;
            case BONUS_SELECT:
                tabsType = TabsDisplayingType.BONUS_SELECT;
                break;
            case ADDING_ENTRANCE:
                tabsType = TabsDisplayingType.ADDING_ENTRANCE;
                break;
            default:
                tabsType = TabsDisplayingType.NOTHING_SELECTED;
                break;
        }
        bottomView.setDisplayingType(tabsType);
    }

    /**
     * In the pre-screen the view is added only before its height is known, and crew types are not
     * checked. Otherwise it is added only in NOTHING_SELECTED with crew types and no pending
     * transition. With no crew types the container is emptied and hidden, whatever the displaying
     * type.
     */
    private void updateCrewTypesView() {
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            if (crewTypesView3.getTag() == null) {
                addViewToContainer(R.id.crew_types_view_container, crewTypesView3);
                showContainerView(R.id.crew_types_view_container);
            }
        } else if (!isViewInContainer(R.id.crew_types_view_container, crewTypesView3) && orderState.hasCrewTypes() && !hasPendingTransition() && displayingType == MenuDisplayingType.NOTHING_SELECTED) {
            addViewToContainer(R.id.crew_types_view_container, crewTypesView3);
        } else if (!orderState.hasCrewTypes()) {
            crewTypesContainer.removeAllViews();
            AnimationUtils.hide(crewTypesContainer);
        }
    }

    /**
     * An outside tap is forwarded to both the bonus selector and the bottom view. Either may be
     * null.
     */
    private void onBonusBackgroundClick(View view) {
        if (bonusView2 != null) {
            bonusView2.onOutsideClick();
        }
        if (bottomView != null) {
            bottomView.onOutsideClick();
        }
    }

    /**
     * If neither fast nor full work mode is active, the pager keeps its previous work mode.
     */
    private void updatePagerWorkMode() {
        if (OrderManager.getInstance().isFastWorkMode()) {
            mainPager.setWorkMode(MenuPagerView.WorkMode.FAST);
        } else if (OrderManager.getInstance().isFullWorkMode()) {
            mainPager.setWorkMode(MenuPagerView.WorkMode.FULL);
        }
    }

    /**
     * A null type returns before logging or notifying the listener. The new menu height is
     * reported before the state handler switches views.
     */
    private void applyDisplayingType() {
        if (displayingType == null) {
            return;
        }
        StateLogger.getInstance().log(MainMenuView.class, displayingType.name());
        if (listener != null) {
            listener.onMenuHeightChanged(getMenuHeight());
        }
        // Partial selection is turned off on every state change. Any state that needs it must
        // enable it again after this point.
        if (crewTypesView3 != null) {
            crewTypesView3.setPartialSelectable(false);
        }
        // Recomputed on every apply. It counts as shown only while the panel is attached to a
        // window and VISIBLE.
        overlayPanelShown = overlayPanel != null && overlayPanel.isAttachedToWindow()
                && overlayPanel.getVisibility() == View.VISIBLE;
        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                stateHandler.showSuggestedAddresses();
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                stateHandler.showAddressSelection();
                break;
            case NOTHING_SELECTED:
                stateHandler.showMainMenu();
                break;
            case SELECTING_REQUIREMENTS:
                stateHandler.showPagerView(MenuDisplayingType.SELECTING_REQUIREMENTS,
                        mainPager.getPagerAdapter().secondaryPageIndex);
                break;
            case SELECTING_CREW_TYPE:
                stateHandler.showCrewTypeSelection();
                break;
            case SELECTING_PAYMENT_OPTIONS:
                stateHandler.showPagerView(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS, getPaymentPagerIndex());
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                specialTransportNavigator.showCommentView();
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                specialTransportNavigator.showSpecialTransportOptions();
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                specialTransportNavigator.showVehicleSelection();
                break;
            case ADDING_SPECIAL_TRANSPORT:
                specialTransportNavigator.showAddSpecialTransport();
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                specialTransportNavigator.showWorkTypeSelection();
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                specialTransportNavigator.showAttributesSelection();
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                specialTransportNavigator.showWorkTimeSelection();
                break;
            case SELECTING_PRE_ORDER_TIME:
                stateHandler.showPagerView(MenuDisplayingType.SELECTING_PRE_ORDER_TIME,
                        mainPager.getPagerAdapter().visiblePageCount);
                break;
            case ADDING_COMMENT:
                stateHandler.showInputView(MenuDisplayingType.ADDING_COMMENT, commentView2);
                break;
            case ADDING_PHONE:
                stateHandler.showInputView(MenuDisplayingType.ADDING_PHONE, phoneToDialView);
                break;
            case EDITING_ALL_ADDRESS:
                stateHandler.showAddressEditing();
                break;
            case PARTNER:
                stateHandler.showPartner();
                break;
            case SELECTING_CREW:
                stateHandler.showCrewSelection();
                break;
            case CODE_INPUT:
                stateHandler.showViewForType(MenuDisplayingType.CODE_INPUT, bonusView);
                break;
            case BONUS_SELECT:
                stateHandler.showViewForType(MenuDisplayingType.BONUS_SELECT, bonusView2);
                break;
            case ADDING_ENTRANCE:
                // Entrance input goes through the special-transport navigator when that feature is
                // enabled, otherwise through the state handler.
                if (AppConfig.getInstance().isSpecialTransportEnabled()) {
                    specialTransportNavigator.showEntranceAddition();
                } else {
                    stateHandler.showEntranceInput();
                }
                break;
            case PRE_SCREEN:
                stateHandler.showPreScreen();
                break;
            case FRAME_PARTNER:
                stateHandler.showFramePartner();
                break;
            // Types with no case here leave the current views unchanged.
            default:
                break;
        }
    }

    private void onEntranceCommentBackgroundClick(View view) {
        if (crewTypesView2 != null) {
            crewTypesView2.onOutsideClick();
        }
    }

    private void updatePagerVisibility() {
        if (displayingType != null) {
            int visibility;
            if (displayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                // Only crew-type selection keeps the pager. In fast mode it is visible; in other
                // modes it is INVISIBLE, so it keeps its layout space. Every other type uses GONE.
                visibility = OrderManager.getInstance().isFastWorkMode() ? View.VISIBLE : View.INVISIBLE;
            } else {
                visibility = View.GONE;
            }
            setPagerVisibility(visibility);
        }
    }

    private void onPagerBackgroundClick(View view) {
        if (mainPager != null) {
            mainPager.onOutsideClick();
        }
    }

    /**
     * Same gating as updateCrewTypesView but without the crew-type check. Outside PRE_SCREEN and
     * NOTHING_SELECTED nothing is added, and an attached view is never removed here.
     */
    private void updateBottomView() {
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            if (bottomView.getTag() == null) {
                addViewToContainer(R.id.bottom_view_container, bottomView);
                showContainerView(R.id.bottom_view_container);
            }
        } else if (!isViewInContainer(R.id.bottom_view_container, bottomView) && !hasPendingTransition()
                && displayingType == MenuDisplayingType.NOTHING_SELECTED) {
            addViewToContainer(R.id.bottom_view_container, bottomView);
        }
    }

    private void onComboAddressesBackgroundClick(View view) {
        if (comboAddressesView != null) {
            comboAddressesView.onOutsideClick();
        }
    }

    // Keeps the measured height of the view in its tag
    private void setHeightTag(int height, View view) {
        // A null view is ignored. Once the tag is non-null, attachBottomView and
        // attachCrewTypesView skip the view, and the pre-screen branches of updateBottomView and
        // updateCrewTypesView stop re-adding it.
        if (view != null) {
            view.setTag(Integer.valueOf(height));
        }
    }

    private void onAddressListBackgroundClick(View view) {
        if (addressListView != null) {
            addressListView.onOutsideClick();
        }
    }

    /**
     * Runs only when crew types exist, the view is not yet in its container and it has no height
     * tag. The null tag is what keeps a second call from registering another layout listener.
     */
    private void attachCrewTypesView() {
        if (orderState.hasCrewTypes() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView3)
                && crewTypesView3.getTag() == null) {
            updateCrewTypesView();
            ViewTreeObserver viewTreeObserver = crewTypesView3.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // Remembers the height once the view has been laid out
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removes itself before measuring, so the height is taken once per
                        // registration even though global layout fires on every pass.
                        crewTypesView3.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = AnimationUtils.measureHeight(crewTypesView3);
                        setHeightTag(height, crewTypesView3);
                        // In the pre-screen the container is revealed only after the height is
                        // known, so it never appears with an unmeasured size.
                        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                            showContainerView(R.id.crew_types_view_container);
                        }
                    }
                });
            }
        }
    }

    private void onAddressSearchBackgroundClick(View view) {
        if (addressSearchView != null) {
            addressSearchView.onOutsideClick();
        }
    }

    private void showBottomContainer() {
        // Skips setVisibility when the container is already visible.
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs only while the bottom view is outside its container and has no height tag, so a second
     * call does not register another layout listener.
     */
    private void attachBottomView() {
        if (!isViewInContainer(R.id.bottom_view_container, bottomView) && bottomView.getTag() == null) {
            updateBottomView();
            ViewTreeObserver viewTreeObserver = bottomView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // Remembers the height once the view has been laid out
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removes itself before measuring, so the height is taken once per
                        // registration even though global layout fires on every pass.
                        bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = AnimationUtils.measureHeight(bottomView);
                        setHeightTag(height, bottomView);
                        // In the pre-screen the container is revealed only after the height is
                        // known, so it never appears with an unmeasured size.
                        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                            showContainerView(R.id.bottom_view_container);
                        }
                    }
                });
            }
        }
    }

    private void onSecondAddressBackgroundClick(View view) {
        if (addressView2 != null) {
            addressView2.onOutsideClick();
        }
    }

    private void showWorkTypeNotSelectedError(int message) {
        // Shown only when the context is a BaseDialogsActivity. In any other context the error is
        // dropped silently.
        if (getContext() instanceof BaseDialogsActivity) {
            BaseDialogsActivity activity = (BaseDialogsActivity) getContext();
            WorkTypeNotSelectedDialog dialog = new WorkTypeNotSelectedDialog();
            dialog.setMessage(message);
            dialog.show(activity.getSupportFragmentManager(), "WORK_TYPE_NOT_SELECTED_ERROR_DIALOG_TAG", activity);
        }
    }

    @Override
    public void onAddCommentClick() {
        setDisplayingType(MenuDisplayingType.ADDING_COMMENT);
        refreshDisplay();
    }

    @Override
    public void onBottomViewReady() {
        if (listener != null) {
            listener.onBottomViewAttached(bottomView);
        }
    }

    public void setBottomButtonEnabled(boolean enabled) {
        if (bottomView != null) {
            bottomView.setButtonEnabled(enabled);
        }
    }

    @Override
    public void resetMenu() {
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        if (listener != null) {
            listener.onMenuReset();
        }
    }

    /**
     * The pre-screen counts as a main state as well as NOTHING_SELECTED.
     */
    @Override
    public boolean isMainState() {
        return displayingType == MenuDisplayingType.NOTHING_SELECTED || displayingType == MenuDisplayingType.PRE_SCREEN;
    }

    @Override
    public void onShowMapClick() {
        if (listener != null) {
            listener.onMapRequested();
        }
    }

    @Override
    public void onClose() {
        closeCurrentState();
    }

    @Override
    public void onFooterButtonStateChanged(boolean enabled) {
        if (bottomView != null) {
            bottomView.setFooterButtonState(enabled);
        }
    }

    @Override
    public void animateMenuTransition(View view, View view1, View view2, View[] views, int value,
            MenuTransition.Listener transitionListener) {
        if (listener != null) {
            listener.animateMenuTransition(view, view1, view2, views, value, transitionListener);
        }
    }

    @Override
    public void onPreOrderTimeClick() {
        // Works only in full work mode with a pager. A second click while the picker is open
        // toggles back to NOTHING_SELECTED.
        if (OrderManager.getInstance().isFullWorkMode() && mainPager != null) {
            if (displayingType != MenuDisplayingType.SELECTING_PRE_ORDER_TIME) {
                // The pager page and the tab and button state are set before the displaying type,
                // and dragging is turned off while the time picker is open.
                mainPager.setSelectedPage(mainPager.getPagerAdapter().visiblePageCount);
                setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
                setDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
                setMainContainerDraggingState(false);
            } else {
                setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                refreshDisplay();
            }
        }
    }

    public void setBottomProgressVisible(boolean visible) {
        bottomView.setProgressVisible(visible);
    }

    public void reloadCrewGroups() {
        if (crewGroupsView != null) {
            crewGroupsView.reload();
        }
    }

    @Override
    public void onBonusClick() {
        setDisplayingType(MenuDisplayingType.BONUS_SELECT);
        refreshDisplay();
    }

    @Override
    public void expandMenu() {
        // onMenuExpanded is chained to the animation with thenRun rather than called right away.
        dragAnimator.animateTo(BaseDragAnimator.State.EXPANDED).thenRun(() -> onMenuExpanded());
    }

    public void expandComboAddresses() {
        if (comboAddressesView != null) {
            comboAddressesView.setExpanded(true);
        }
    }

    @Override
    public void onTransportSelected(SpecialTransport transport) {
        bottomPanel.setTransportItem(transport);
    }

    @Override
    public void showPreScreen() {
        // One-shot: the pre-screen sequence runs only while preScreenPending is set and clears it
        // first. Back is disabled on every call, pending or not.
        if (preScreenPending) {
            preScreenPending = false;
            // The drag position is set before the animation to the PRE_SCREEN state starts, so
            // that animation runs from the pre-position.
            dragAnimator.setPosition(BaseDragAnimator.Position.PRE_POSITION);
            AnimationUtils.hide(mainContainer);
            if (!isViewInContainer(R.id.main_view_container, preScreenView)) {
                addViewToContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(View.VISIBLE);
            }
            // Fades in only when not fully opaque, so a repeated call does not restart the
            // animation.
            if (preScreenView.getAlpha() != 1.0F) {
                preScreenView.animate().alpha(1.0F).setDuration(150L).start();
            }
            // Containers are revealed only for views already attached. Views still waiting for
            // their height are shown by their layout listeners instead.
            if (isViewInContainer(R.id.bottom_view_container, bottomView)) {
                showContainerView(R.id.bottom_view_container);
            }
            if (isViewInContainer(R.id.crew_types_view_container, crewTypesView3)) {
                showContainerView(R.id.crew_types_view_container);
            }
            dragAnimator.animateTo(BaseDragAnimator.State.PRE_SCREEN);
        }
        backEnabled = false;
    }

    @Override
    public void onStopAddedFromTrack() {
        expandedLayout = true;
        OrderManager.getInstance().getAddressList().setPendingAddress(null);
        // The pending address is cleared before the count is read, so the selection lands on the
        // last committed address. With three addresses the index becomes 2.
        int count = OrderManager.getInstance().getAddressList().getCount();
        OrderManager.getInstance().setSelectedAddressIndex(count - 1);
        refreshAddresses();
        Analytics.getInstance().reportStopAdded();
        Analytics.getInstance().logEvent("on_stop_add_from_track", new Bundle());
    }

    @Override
    public void resetTabsAndBottom() {
        if (crewTypesView != null) {
            crewTypesView.updateState();
        }
        if (bottomView != null) {
            bottomView.updateState();
        }
    }

    public void resetBottomView() {
        bottomView.reset();
    }

    @Override
    public void onMoreClick() {
        if (listener != null) {
            listener.onMoreRequested();
        }
    }

    public void refreshPager() {
        if (mainPager != null) {
            mainPager.refresh();
        }
    }

    @Override
    public void resetBottomAndTabs() {
        if (bottomView != null) {
            bottomView.updateState();
        }
        if (crewTypesView != null) {
            crewTypesView.updateState();
        }
    }
}
