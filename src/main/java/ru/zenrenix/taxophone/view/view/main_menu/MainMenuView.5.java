package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import addresses.AddressSelectorType;

import analytics.Analytics;

import auth.AuthManager;

import config.AppConfig;

import crews.Crew;

import crewtypes.CrewTypeManager;

import dialogs.PhoneToDialErrorDialog;

import menustate.MenuAction;
import menustate.MenuDisplayingType;
import menustate.MenuEvent;
import menustate.OrderPreliminaryInfo2;

import order.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewMoveAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.DraggableLayout;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.MenuStateView;

import settings.SettingsHolder;

import specialtransport.AvailableSpecialTransportView;
import specialtransport.SpecialTransportAttrsView;
import specialtransport.SpecialTransportMenuView;
import specialtransport.SpecialTransportRequestView;
import specialtransport.WorkTimeView;
import specialtransport.WorkTypeView;

import state.OrderState;

import templates.Order2;

/**
 * Bottom menu that holds the address, tabs, crew type and special transport panels and listens to
 * all of them. displayingType decides what refreshDisplay shows.
 */
public class MainMenuView extends BaseView implements MenuAddressView.Listener, MenuTabsAndButtonView.Listener,
        CrewTypesView.Listener, EntranceCommentView.Listener, MenuArrivalView.Listener,
        SpecialTransportRequestView.Listener, AvailableSpecialTransportView.Listener, WorkTypeView.Listener,
        DraggableLayout.Listener, MenuPagerView.Listener, MenuSelectRequirementsListView.Listener,
        MenuSelectPreOrderView.Listener, TabsMenuView.TabsListener, MenuPaymentOptionsView.Listener,
        MenuCommentView.Listener, MenuTrackListView.Listener, PhoneToDialErrorDialog.Listener,
        PhoneToDialView.Listener, WorkTimeView.Listener, CrewSuperGroupView.Listener,
        SpecialTransportAttrsView.Listener, SpecialTransportMenuView.Listener, CrewGroupsView.Listener,
        MenuBonusView.Listener, MenuPartnerView.Listener, MenuViewCallbacks, MenuPreScreenView.Listener,
        MenuComboAddressesView.Listener, MenuSuggestionsView.Listener {

    private SpecialTransportMenuView bottomPanel;
    private SpecialTransportAttrsView specialTransportAttrsView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private MenuPagerView mainPager;
    private TabsMenuView tabsMenuView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView comboAddressesView;
    private MenuDragAnimator dragAnimator;
    private OrderState orderState;
    private MainMenuTransitions transitions;
    private MainMenuListener listener;
    /**
     * displayingType is the screen shown now. previousDisplayingType is saved by
     * animateToCollapsed. lastDisplayingType is checked when returning to the special transport
     * request.
     */
    private MenuDisplayingType displayingType;
    private MenuDisplayingType previousDisplayingType;
    private MenuDisplayingType lastDisplayingType;
    private ViewGroup addressButtonContainer;
    private boolean expandedLayout;
    private ViewGroup menuContainer;
    private ViewGroup bottomContainer;
    private boolean pageSelectionRequest;
    private InterceptableFrameLayout mainContainer;
    private MenuStateView.Callback stateCallback;
    private ViewGroup crewTypesContainer;
    private ViewGroup extraContainer;
    private MenuAddressView addressView;
    private MenuTabsAndButtonView tabsAndButtonView;
    private boolean dragAnimationLocker;
    private CrewGroupsView crewGroupsView;
    private CrewTypesView crewTypesView;
    private CrewSuperGroupView superGroupView;
    private SpecialTransportRequestView specialTransportRequestView;
    private float dragStartY;
    private AvailableSpecialTransportView availableSpecialTransportView;
    private float lastDragOffset;
    private final j8.a_2 disposables = new j8.a_2();
    private final g9.a_2<Integer> heightMeasureSubject = g9.a_2.i0();
    private boolean animationEnabled = true;
    private boolean needRestoreScrollData = true;
    private boolean transitionRunning = false;
    private boolean draggingByUser = false;

    /**
     * Callbacks through which the menu reports screen changes, heights and animations to its host.
     * Every call site checks for a null listener first.
     */
    public interface MainMenuListener {
        void onTabsAndButtonViewShown(MenuTabsAndButtonView view);

        void animateFork(View fork, View from, View to, View[] elements, int type, ViewMoveAnimator.Callback callback);

        void onPreScreenShown();

        void onCrewTypeUpdated();

        void onPreScreenHidden();

        void onMenuExpandedChanged(boolean expanded);

        void onDepartureSelectionStarted();

        void onMenuEvent(MenuEvent event);

        void onOrderStarted();

        void onStopSelectionStarted();

        void onCommentOpened();

        void onPaymentOptionsOpened();

        void onRequirementsOpened();

        void onMenuHeightChanged(int height);

        void onSpecialTransportOpened();

        void onPreOrderOpened();

        void onDismissMenuRequested();

        void onSuggestionApplied();

        void onAddressClearRequested();

        void onPhoneToDialOpened();

        void onHideMenuRequested();

        void onPartnerOpened();

        void onDisplayingTypeChanged(MenuDisplayingType displayingType);

        void onTabsAndButtonViewHidden(MenuTabsAndButtonView view);

        void onMenuInitialized();

        void onPaymentMethodUpdated();

        void onArrivalSelectionStarted();

        void onMenuAction(MenuAction action, String value);

        void onSearchOpened();

        void onBonusOpened();

        void onTrackOpened();

        void onMenuReset();

        void onCrewsOpened();

        void animateTrack(View track, View from, View to, View[] elements, int type, int delay,
                ViewMoveAnimator.Callback callback);
    }

    /**
     * The container counts as dragging while either a transition runs or the user drags.
     */
    @Override
    public void onScrolled(final boolean fromUser, final boolean byUser) {
        transitionRunning = fromUser;
        draggingByUser = byUser;
        setMainContainerDraggingState(draggingByUser || transitionRunning);
    }

    /**
     * Same reset as onCancelRequested: animated redraw, then the listener is told the menu was
     * reset.
     */
    @Override
    public void showAddressHint() {
        resetDisplayingType();
        setNeedToUseAnimation(true);
        refreshDisplay();

        if (listener != null) {
            listener.onMenuReset();
        }
    }

    /**
     * Without loaded settings nothing is restored. Pending animations are cancelled before views
     * are reset or rebuilt. The method ends in NOTHING_SELECTED and redraws without animation
     * after the view heights are reset.
     */
    public void restoreState() {
        if (SettingsHolder.getInstance().getSettings() == null) {
            return;
        }

        final OrderManager orderManager = OrderManager.getInstance();
        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        updateWorkMode();

        if (mainPager != null) {
            mainPager.resetPages();
            mainPager.refreshDisplay();
        }

        if (crewTypesView != null) {
            crewTypesView.refreshDisplay();
            crewTypesView.setTag(null);
        }

        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetDetails();
            crewGroupDetailPager.refreshDisplay();
        }

        if (tabsAndButtonView != null) {
            AnimationUtils.cancelAnimation(tabsAndButtonView);
            tabsAndButtonView.setTag(null);
        }

        if (extraContainer != null) {
            AnimationUtils.cancelAnimation(extraContainer);
        }

        // With routes enabled the separator is only hidden when an additional group exists. With
        // routes disabled the separator is always shown.
        if (orderManager.isRouteEnabled()) {
            if (orderState.hasAdditionalGroup()) {
                tabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
                tabsAndButtonView.getBottomSeparator().setVisibility(View.GONE);
            }
        } else {
            tabsAndButtonView.getBottomSeparator().setVisibility(View.VISIBLE);
        }

        if (superGroupView != null && orderManager.isCashEnabled()) {
            superGroupView.setSuperGroup(null);
        }

        if (comboAddressesView != null) {
            comboAddressesView.reloadAddresses(false);
        }

        if (mainContainer != null) {
            mainContainer.setTag(null);
        }

        // The crew types view is rebuilt only when its container is empty, so an existing view is
        // kept. When selection is unavailable and there are no super groups, the container is
        // emptied.
        if (crewTypeManager.isSelectionAvailable(orderManager.isCashEnabled()) || crewTypeManager.hasSuperGroups()) {

            if (crewTypesContainer.getChildCount() == 0) {
                AnimationUtils.cancelAnimation(crewTypesContainer);
                crewTypesContainer = findViewById(R.id.crew_types_view_container);

                crewTypesView = new CrewTypesView(getContext());
                crewTypesView.setListener(this);
                crewTypesView.refreshDisplay();

                setContainerView(R.id.crew_types_view_container, crewTypesView);
            }

        } else {
            AnimationUtils.cancelAnimation(crewTypesContainer);
            crewTypesContainer.removeAllViews();
        }

        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        showFooterTag();
        showOrderTag();

        setNeedToUseAnimation(false);
        resetViewHeights();
        refreshDisplay();
    }

    @Override
    public void onEmptyAction() {

    }

    @Override
    public void onCancelRequested() {
        resetDisplayingType();
        setNeedToUseAnimation(true);
        refreshDisplay();

        if (listener != null) {
            listener.onMenuReset();
        }
    }

    /**
     * Stop and arrival selection share one displaying type. Only the combo addresses display type
     * tells them apart.
     */
    @Override
    public void onStopSelected() {
        prepareStopSelection();
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshDisplay();

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }

        if (listener != null) {
            listener.onStopSelectionStarted();
        }
    }

    public void showCrewSelection() {
        setDisplayingType(MenuDisplayingType.SELECTING_CREW);
        refreshDisplay();
    }

    /**
     * Works as a toggle and only when cash is enabled. The first tap selects the payment page
     * without refreshing here; a second tap returns to NOTHING_SELECTED and refreshes.
     */
    @Override
    public void onPaymentTabClick() {
        if (!OrderManager.getInstance().isCashEnabled()) {
            return;
        }

        if (mainPager != null) {
            if (displayingType != MenuDisplayingType.SELECTING_PAYMENT_OPTIONS) {
                mainPager.setSelectedPage(mainPager.getPagerAdapter().paymentPosition);
                setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            } else {
                setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                refreshDisplay();
            }
        }
    }

    /**
     * Cases that return refresh on their own. Cases that break fall to the shared tail, which
     * applies useAnimation and refreshes once. Animation is switched on first, and only some cases
     * switch it off again.
     */
    @Override
    public void setDisplayedType(final OrderPreliminaryInfo2 displayType) {
        boolean useAnimation = true;
        setNeedToUseAnimation(true);

        switch (displayType) {
            // NOTHING_SELECTED is handled as a full reset that also notifies the listener.
            case NOTHING_SELECTED: {
                onFinish();
                return;
            }

            case SELECTING_PAYMENT_OPTIONS: {
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                refreshDisplay();
                tabsMenuView.setSelectedTab(1);
                logPaymentOptionsOpen();
                return;
            }

            case SELECTING_REQUIREMENTS: {
                hideKeyboard(this);
                setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
                mainPager.showRequirements();
                refreshDisplay();
                tabsMenuView.setSelectedTab(0);
                return;
            }

            case SELECTING_CREW_TYPE: {
                setDisplayingType(MenuDisplayingType.SELECTING_CREW_TYPE);
                refreshDisplay();
                return;
            }

            // Coming back from the work type, work time or comment screens redraws without
            // animation, so the panel does not replay its entry animation.
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                if (lastDisplayingType == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE
                        || lastDisplayingType == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME
                        || lastDisplayingType == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT) {
                    useAnimation = false;
                }
                break;

            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT: {
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setNeedToUseAnimation(false);
                refreshDisplay();
                return;
            }

            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT: {
                setDisplayingType(MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                break;
            }

            case ADDING_SPECIAL_TRANSPORT: {
                setDisplayingType(MenuDisplayingType.ADDING_SPECIAL_TRANSPORT);
                break;
            }

            case SELECTING_WORK_TYPE: {
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setNeedToUseAnimation(false);
                refreshDisplay();
                return;
            }

            case SELECTING_WORK_ATTRS: {
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setNeedToUseAnimation(false);
                refreshDisplay();
                return;
            }

            case SELECTING_WORK_TIME: {
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                break;
            }

            case SELECTING_PRE_ORDER_TIME: {
                setDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
                mainPager.showPreOrderTime();

                if (OrderManager.getInstance().isCashEnabled() && mainPager != null) {
                    mainPager.setSelectedPage(mainPager.getPagerAdapter().preOrderPosition);
                } else if (OrderManager.getInstance().isRouteEnabled()) {
                    if (mainPager != null) {
                        mainPager.setSelectedPage(mainPager.getPagerAdapter().requirementsPosition);
                    }
                }

                if (mainPager != null) {
                    mainPager.setSelectedPage(1);
                }

                refreshDisplay();
                tabsMenuView.setSelectedTab(2);
                return;
            }

            case PARTNER: {
                setDisplayingType(MenuDisplayingType.PARTNER);
                refreshDisplay();
                return;
            }

            case FRAME_PARTNER: {
                setDisplayingType(MenuDisplayingType.FRAME_PARTNER);
                refreshDisplay();
                return;
            }

            case CODE_INPUT:
            case BONUS_SELECT: {
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                refreshDisplay();
            }
            // falls through to ADDING_PHONE

            case ADDING_PHONE: {
                setDisplayingType(MenuDisplayingType.ADDING_PHONE);
                refreshDisplay();
                return;
            }

            default:
                return;
        }

        setNeedToUseAnimation(useAnimation);
        refreshDisplay();
    }

    @Override
    public void setSelectionEnabled(final boolean enabled) {
        animationEnabled = enabled;
    }

    /**
     * previousDisplayingType is captured before collapsing. The running animation is cancelled
     * first so two animations never drive the menu at once.
     */
    public void animateToCollapsed() {
        previousDisplayingType = displayingType;

        dragAnimator.cancel();
        dragAnimator.animateTo(BaseDragAnimator.State.COLLAPSE)
                .thenRun(() -> MainMenuView.this.showBottomPositionWithoutAnimation());
    }

    @Override
    public void onDismissRequested() {
        if (listener != null) {
            listener.onDismissMenuRequested();
        }
    }

    /**
     * The guard keeps repeated input events from refreshing and re-animating the menu.
     */
    @Override
    public void onEntranceInputStarted() {
        if (displayingType != MenuDisplayingType.ADDING_ENTRANCE) {
            setDisplayingType(MenuDisplayingType.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            refreshDisplay();
        }
    }

    @Override
    public void onLayoutChanged() {
        saveCommentAndOpenRequirements();
    }

    /**
     * restoreDisplayingType runs only after the expand animation completes, not on cancel.
     */
    public void animateToExpanded() {
        dragAnimator.cancel();
        dragAnimator.animateTo(BaseDragAnimator.State.EXPANDED)
                .thenRun(() -> MainMenuView.this.restoreDisplayingType());
    }

    /**
     * Does not touch the animation flag, so the redraw uses whatever flag was last set.
     */
    @Override
    public void onFinish() {
        resetDisplayingType();
        refreshDisplay();

        if (listener != null) {
            listener.onMenuReset();
        }
    }

    /**
     * Attributes and address fields are updated only for a selected special transport type.
     */
    @Override
    public void onCrewTypeChanged() {
        if (listener != null) {
            listener.onCrewTypeUpdated();
        }

        if (specialTransportAttrsView != null) {
            final CrewType crewType = CrewTypeManager.getInstance().getSelectedType();

            if (crewType != null && crewType.isSpecialTransport()) {
                specialTransportAttrsView.setCrewType(crewType);

                if (addressView != null) {
                    addressView.refreshAddressFields();
                }
            }
        }
    }

    /**
     * Does nothing unless both the crew and the listener are present. An order UUID is created and
     * the order marked deferred before the crew is put on the form and the menu reset.
     */
    @Override
    public void onSuggestionSelected(final Crew crew) {
        if (crew != null && listener != null) {
            OrderManager.getInstance().createOrderUuid();
            OrderManager.getInstance().setDeferred(true);
            OrderManager.getInstance().getOrderForm().setCrew(crew);
            setDisplayedType(OrderPreliminaryInfo2.NOTHING_SELECTED);
            listener.onSuggestionApplied();
        }
    }

    /**
     * Sums the last measured heights of the four parts; a missing part counts as 0. Example:
     * address 120 + tabs 80 + no crew types + bottom 200 = 400.
     */
    public int getChildViewsHeight() {
        int fullHeight = 0;

        if (addressView != null) {
            fullHeight += addressView.getMeasuredHeight();
        }

        if (tabsAndButtonView != null) {
            fullHeight += tabsAndButtonView.getMeasuredHeight();
        }

        if (crewTypesView != null) {
            fullHeight += crewTypesView.getMeasuredHeight();
        }

        if (bottomContainer != null) {
            fullHeight += bottomContainer.getMeasuredHeight();
        }

        return fullHeight;
    }

    public int getCrewTypeViewHeight() {
        // Returns 0 when there is no crew types view.
        return crewTypesView != null ? crewTypesView.getViewOriginalHeight() : 0;
    }

    public MenuDisplayingType getDisplayingType() {
        return displayingType;
    }

    public g9.a_2<Integer> getHeightMeasureSubject() {
        return heightMeasureSubject;
    }

    /**
     * Same four parts as getChildViewsHeight, but each measured through
     * AnimationUtils.getFullHeight instead of getMeasuredHeight.
     */
    public int getMenuHeight() {
        int fullHeight = 0;

        if (addressView != null) {
            fullHeight += AnimationUtils.getFullHeight(addressView);
        }

        if (tabsAndButtonView != null) {
            fullHeight += AnimationUtils.getFullHeight(tabsAndButtonView);
        }

        if (crewTypesView != null) {
            fullHeight += AnimationUtils.getFullHeight(crewTypesView);
        }

        if (bottomContainer != null) {
            fullHeight += AnimationUtils.getFullHeight(bottomContainer);
        }

        return fullHeight;
    }

    public View getMenuTabsAndButtonView() {
        return tabsAndButtonView;
    }

    public MenuTabsAndButtonView getTabsAndButtonView() {
        return tabsAndButtonView;
    }

    @Override
    public void onAddressCleared() {
        if (listener != null) {
            listener.onAddressClearRequested();
        }
    }

    @Override
    public void onReturnToTrack() {
        expandedLayout = true;
        comboAddressesView.setReturnToTrack(true);
    }

    @Override
    public void onHideRequested() {
        if (listener != null) {
            listener.onHideMenuRequested();
        }
    }

    @Override
    public void onBonusChanged() {
        tabsAndButtonView.refreshFooterState();
    }

    /**
     * The template is applied only when both the order form and the template exist. The click is
     * logged either way. The menu container is hidden at once, while the crews screen is shown
     * only after the animation to the main screen ends.
     */
    @Override
    public void onPreScreenTemplateClick(final Order2 template, final boolean templateEdit) {
        final OrderForm orderForm = OrderManager.getInstance().getOrderForm();
        if (orderForm != null && template != null) {
            orderForm.applyTemplate(template);
        }

        if (templateEdit) {
            Analytics.getInstance().logTemplateEdit();
        }

        Analytics.getInstance().logEvent("on_pre_screen_template_click", new Bundle());

        dragAnimator.animateTo(BaseDragAnimator.State.MAIN_SCREEN)
                .thenRun(() -> MainMenuView.this.showCrewsScreen());
        menuContainer.setVisibility(View.GONE);
    }

    @Override
    public void onArrivalSelected() {
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshDisplay();

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        if (listener != null) {
            listener.onArrivalSelectionStarted();
        }
    }

    /**
     * Pages and tabs depend on requirements only when cash is enabled.
     */
    @Override
    public void onRequirementsChanged() {
        if (OrderManager.getInstance().isCashEnabled()) {
            if (mainPager != null) {
                mainPager.resetPages();
            }

            if (tabsMenuView != null) {
                tabsMenuView.refreshDisplay();
            }
        }
    }

    @Override
    public void onInitialized() {
        if (listener != null) {
            listener.onMenuInitialized();
        }
    }

    @Override
    public void notifyChanged() {
        if (tabsMenuView != null) {
            tabsMenuView.refreshDisplay();
        }
    }

    @Override
    public void clearSpecialTransport() {
        bottomPanel.clearSelection();
    }

    /**
     * Resetting the pages loses the selection, so the payment page is selected again right after.
     */
    @Override
    public void onPaymentMethodChanged() {
        if (mainPager != null) {
            mainPager.resetPages();
            mainPager.refreshDisplay();
            mainPager.setSelectedPage(mainPager.getPagerAdapter().paymentPosition);
        }

        if (OrderManager.getInstance().isCashEnabled()) {
            updateCrewTypesContainer();

            if (tabsMenuView != null) {
                tabsMenuView.refreshDisplay();
            }
        }

        if (listener != null) {
            listener.onPaymentMethodUpdated();
        }
    }

    /**
     * An empty number clears the phone to dial. An invalid one shows a non-cancelable error dialog
     * and stays on this screen. The dialog needs an AppCompatActivity context; with any other
     * context the method returns without feedback. Only a valid number is stored before the
     * requirements screen opens.
     */
    @Override
    public void onPhoneToDialApplied() {
        final String phoneNumber = phoneToDialView.getPhoneNumber();

        if (TextUtils.isEmpty(phoneNumber)) {
            OrderManager.getInstance().setPhoneToDial(null);
        } else {
            if (!AuthManager.getInstance().isPhoneNumberValid(phoneNumber)) {
                if (getContext() instanceof AppCompatActivity) {
                    final FragmentActivity activity = (AppCompatActivity) getContext();
                    final PhoneToDialErrorDialog dialog = new PhoneToDialErrorDialog();
                    dialog.setCancelable(false);
                    dialog.setListener(this);
                    dialog.show(activity.getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
                }
                return;
            }

            OrderManager.getInstance().setPhoneToDial(phoneNumber);
        }

        setDisplayedType(OrderPreliminaryInfo2.SELECTING_REQUIREMENTS);
    }

    /**
     * Same toggle as the payment tab, for the requirements page.
     */
    @Override
    public void onRequirementsTabClick() {
        if (!OrderManager.getInstance().isCashEnabled()) {
            return;
        }

        if (mainPager != null) {
            if (displayingType != MenuDisplayingType.SELECTING_REQUIREMENTS) {
                mainPager.setSelectedPage(mainPager.getPagerAdapter().requirementsPosition);
                setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
                setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
            } else {
                setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                refreshDisplay();
            }
        }
    }

    @Override
    public void onPayAfterOrder() {

    }

    /**
     * The animator's target heights are updated on every measurement, even with no listener. The
     * menu height is posted so it is applied after the current layout pass.
     */
    @Override
    public void onHeightMeasured(final int height) {
        dragAnimator.setMainScreenHeight(getTargetMainScreenHeight());
        dragAnimator.setExpandedHeight(getMenuExpandedHeight());

        if (listener != null) {
            // On the pre-screen the measured height is also stored as the main container's tag.
            if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                setViewTag(height, mainContainer);
            }

            preScreenView.post(() -> MainMenuView.this.setMenuHeightValue(height));
        }
    }

    @Override
    public void onMenuActionRequested(final MenuAction action, final String value) {
        if (listener != null) {
            listener.onMenuAction(action, value);
        }
    }

    @Override
    public void disablePagerScroll() {
        mainPager.setScrollable(false);
    }

    @Override
    public void onCommentChanged() {
        commentView.refreshDisplay();
    }

    @Override
    public void onAddressSelectorTypeChanged(final AddressSelectorType addressSelectorType) {

    }

    /**
     * A position of -1 means every work type is chosen. Otherwise the error is shown for the
     * reported position and false is returned.
     */
    @Override
    public boolean isWorkTypeSelected() {
        final int position = specialTransportRequestView.getNotSelectedWorkTypePosition();
        if (position != -1) {
            showWorkTypeNotSelectedError(position);
        }
        return position == -1;
    }

    /**
     * Refreshes every dependent view after a crew type is chosen. Special transport views are
     * never rebuilt while a departure or arrival address is being picked, so that screen is not
     * replaced mid-selection.
     */
    @Override
    public void onCrewTypeSelected() {
        initPaymentViews();
        initCrewScreen();

        if (tabsAndButtonView != null) {
            tabsAndButtonView.setUseAnimation(true);
            tabsAndButtonView.refreshDisplay();
        }

        if (addressView != null) {
            addressView.updateAddresses();
        }

        if (listener != null) {
            listener.onCrewTypeUpdated();
        }

        if (mainPager != null) {
            mainPager.resetPages();
        }

        final AppConfig appConfig = AppConfig.getInstance();
        final OrderManager orderManager = OrderManager.getInstance();
        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        if (appConfig.isSpecialTransportEnabled()) {
            specialTransportRequestView.reloadRequest();

            if (displayingType != MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                    && displayingType != MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                updateSpecialTransportViews();
            }
        }

        CrewType crewType = crewTypeManager.getSelectedType();

        if (crewType != null && (crewType.isSpecialTransportGroup() || crewType.isSpecialTransport())) {
            if (displayingType != MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                    && displayingType != MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                updateSpecialTransportViews();
            }
        }

        if (specialTransportAttrsView != null && crewType != null && crewType.isSpecialTransport()) {
            specialTransportAttrsView.setCrewType(crewType);
        }

        // Runs for an ordinary crew type or a super group. From here on crewType holds the super
        // group, not the selected type, so the later checks test the super group.
        if (superGroupView != null
                && (crewType != null && !crewType.isSpecialTransport() && !crewType.isSpecialTransportGroup()
                || crewType != null && crewType.isSuperGroup())) {
            crewType = crewTypeManager.getSuperGroup(crewType);
            superGroupView.setSuperGroup(crewType);

            // Jumps to crew type selection only when cash is enabled, special transport is off and
            // the super group has children. A childless group leaves the current screen as it is.
            if (orderManager.isCashEnabled() && !appConfig.isSpecialTransportEnabled() && crewType != null
                    && !crewTypeManager.getChildTypes(crewType).isEmpty()) {
                setDisplayedType(OrderPreliminaryInfo2.SELECTING_CREW_TYPE);
            }
        }

        if (crewGroupsView != null) {
            crewGroupsView.setSelectable(false);
            crewGroupsView.refreshGroups();
        }

        // Returning here skips the footer visibility update at the end of the method.
        if (specialTransportAttrsView != null && crewType != null && crewType.isSpecialTransport()) {
            specialTransportAttrsView.setCrewType(crewType);

            if (addressView != null) {
                addressView.refreshAddressFields();
            }
            return;
        }

        if (addressView != null) {
            addressView.refreshAddressFields();
        }

        setNeedToUseAnimation(true);
        // INVISIBLE keeps the first child's space in the layout, so the menu height does not jump
        // when it is hidden in the special transport state.
        bottomContainer.getChildAt(0).setVisibility(!isNotSpecialTransportState() ? View.INVISIBLE : View.VISIBLE);
    }
}
