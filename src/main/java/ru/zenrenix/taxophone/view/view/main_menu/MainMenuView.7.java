package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import api.ApiClient;

import cities.CityData;

import clients.ClientManager;

import config.AppConfig;

import crews.CrewTypeManager;

import dialogs.AddressDialogView;

import errors.ErrorHandlers;

import j8.b_2;
import java.util.Queue;

import location.LocationCache;

import markers.CrewPanelMarkers;
import markers.MarkerItem;

import menu.MenuCrewView;
import menu.MenuFavoritesView;
import menu.MenuPaymentView;
import menu.MenuPhoneView;
import menu.MenuRouteView;
import menu.MenuSpecialView;
import menu.MenuTimeView;

import orders.OrderManager;

import panel.OrderPanelCallback;
import panel.OrderPanelMode;
import panel.OrderPanelState;

import repository.CrewRepository;

import routes.RouteMapper;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationRunner;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import ru.zenrenix.taxophone.view.view.base.ActionSheetView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.TouchDetector;

import selection.SelectionManager;

public class MainMenuView extends BaseView implements MenuAddressView.Listener, MenuBottomView.Listener,
        CrewTypeSelectorView.CrewTypeSelectorListener, MenuOrderDetailsView.Listener, MenuStopView.Listener,
        MenuTimeView.Listener, MenuCrewView.Listener, MenuPaymentView.Listener, ActionSheetView.Listener,
        MenuPagerView.Listener, MenuSelectRequirementsListView.Listener, MenuSelectPreOrderView.PreOrderListener,
        TabsMenuView.TabsListener, MenuHeaderView.Listener, MenuCommentView.Listener, MenuTrackListView.Listener,
        AddressDialogView.Listener, PhoneToDialView.Listener, MenuRouteView.Listener,
        CrewTypeSelectView.CrewTypeSelectListener, MenuFavoritesView.Listener, MenuPhoneView.Listener,
        MenuCrewCommentView.Listener, MenuBonusView.BonusListener, MenuReturnView.Listener, MainMenuHost,
        MenuPreScreenView.Listener, MenuComboAddressesView.AddressListener,
        EntranceCommentView.EntranceCommentListener {
    private MenuPhoneView phoneView;
    private MenuFavoritesView favoritesView;
    private MenuPagerView pagerView;
    private TabsMenuView crewTypesView;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private MenuDragAnimator dragAnimator;
    private SelectionManager orderState;
    private CrewPanelMarkers dragStateSource;
    private ContainerTransitions entranceAction;
    private RestoreTransitions pageController;
    private OrderPanelState displayingType;
    private OrderPanelState previousDisplayingType;
    private boolean draggingFlag;
    private boolean expandedLayout;
    private TouchDetector.TouchDirection dragListener;
    private boolean draggingMainContainer;
    private ViewGroup extraContainer;
    private boolean isCrewTypesShown;
    private MenuAddressView addressView;
    private MenuBottomView bottomView;
    private boolean isCrewLocked;
    private MenuCrewCommentView crewCommentView;
    private CrewTypeSelectorView crewTypeSelectorView;
    private CrewTypeSelectView crewTypeSelectView;
    private boolean isMainLocked;
    private MenuTimeView timeView;
    private float dragStartY;
    private MenuCrewView crewView;
    private float lastDragOffset;
    private MenuPaymentView paymentView;
    private boolean isPagerShown;
    private MenuRouteView routeView;
    private boolean isTrackShown;
    private MenuSpecialView specialView;
    private boolean animatingLayout;
    private final j8.a_2 disposables = new j8.a_2();
    private final g9.a_2<Integer> visibilitySubject = g9.a_2.i0();
    private int pendingPage = -1;
    private boolean animationEnabled = true;
    private boolean dragEnabled = true;
    private boolean backEnabled = true;
    private boolean transitionRunning = false;
    private boolean draggingByUser = false;
    private boolean isDraggable = true;

    public interface MainMenuListener {
        void onAddressSelected(MenuBottomView view);

        void animateTransition(View source, View targetViewShown, View targetViewHidden, View[] additionalHiddenViews,
                int position, AnimationRunner.Callback doneAction);

        void onFinish();

        void onArrivalSet();

        void onSearchStarted();

        void onDraggingChanged(boolean dragEnabled);

        void onBackPressed();

        void onDisplayTypeChanged(OrderPanelMode mode);

        void onCrewsShown();

        void onCrewsHidden();

        void onAddressCleared();

        void onDetailsClosed();

        void onDismiss();

        void onMenuHeightChanged(int menuHeight);

        void onCancelled();

        void onCrewSelectionRequested();

        void onGoBack();

        void onClearRequested();

        void onBottomShown();

        void onCommentAdded();

        void onFinished();

        void onMapReady();

        void onDisplayingTypeSet(OrderPanelState displayingType);

        void onAddressChanged(MenuBottomView view);

        void onMenuOpened();

        void onBackRequested();

        void onHeaderClicked();

        void onCommentEntered(OrderPanelCallback orderPanelCallback, String comment);

        void onMenuDisplayed();

        void onAddressEditFinished();

        void onResetRequested();

        void onClosed();

        void onCollapseFinished();

        void animateSlide(View menuViewDown, View menuViewUp, View commonContainer, View[] additionalContainers,
                int selectedIndex, int animationDirection, AnimationRunner.Callback doneAction);
    }

    /**
     * Every subscription handle is passed to the container given at construction, so all of them
     * share that container.
     */
    private static class MenuSubscriptions {
        final j8.a_2 subscriptions;

        public MenuSubscriptions(j8.a_2 disposable) {
            subscriptions = disposable;
        }

        /**
         * Any of the views may be null and is then skipped, so updates arriving before a view
         * exists are ignored for it.
         */
        private static void onClientUpdated(MenuPagerView pagerView, MenuBottomView mainView,
                CrewTypeSelectorView crewsView, TabsMenuView crewTypesView) throws Exception {
            if (pagerView != null) {
                pagerView.updateContent();
            }
            if (mainView != null) {
                mainView.refreshContent();
            }
            if (crewsView != null) {
                crewsView.refreshContent();
            }
            if (crewTypesView != null) {
                crewTypesView.refreshContent();
            }
        }

        /**
         * All subscription errors go to the shared ErrorHandlers instance instead of being thrown
         * to the caller.
         */
        private static void logThrowable(Throwable throwable) throws Exception {
            ErrorHandlers.getInstance().handle(throwable);
        }

        private void subscribeToOrder(MenuPagerView pagerView) {
            b_2 disposable = ApiClient.getInstance().observeOrderLoaded()
                    .A(isLoaded -> isOrderLoaded(isLoaded))
                    .S(i8.a_2.a())
                    .W(isLoaded -> onOrderLoaded(pagerView, isLoaded), throwable -> logOrderError(throwable));
            subscriptions.c(disposable);
        }

        private void subscribeToTariff(MenuPagerView pagerView) {
            b_2 tariffReceived = ApiClient.getInstance().observeTariffLoaded()
                    .A(isTariffLoaded -> isTariffLoaded(isTariffLoaded))
                    .S(i8.a_2.a())
                    .W(isTariffLoaded -> onTariffLoaded(pagerView, isTariffLoaded),
                            throwable -> logTariffError(throwable));
            subscriptions.c(tariffReceived);
        }

        private void subscribeToCities(MenuPagerView pagerView) {
            b_2 disposableCityReceived = LocationCache.getInstance()
                    .observeCity()
                    .C(RouteMapper::select)
                    .X(i8.a_2.a())
                    .l0(cityData -> onCityReceived(pagerView, cityData), throwable -> logCitiesError(throwable));
            subscriptions.c(disposableCityReceived);
        }

        private void subscribeAll(MenuPagerView pagerView, MenuBottomView mainView, CrewTypeSelectorView crewsView,
                TabsMenuView crewTypesView) {
            // Session updates refresh all four views, while the order, tariff and city
            // subscriptions refresh only the pager.
            b_2 disposable = ClientManager.getInstance()
                    .getSession()
                    .whenUpdated()
                    .t(i8.a_2.a())
                    .A(() -> onClientUpdated(pagerView, mainView, crewsView, crewTypesView),
                            throwable -> logThrowable(throwable));
            subscriptions.c(disposable);
        }

        /**
         * The Boolean is unboxed on return, so a null value throws NullPointerException.
         */
        private static boolean isOrderLoaded(Boolean isLoaded) throws Exception {
            return isLoaded;
        }

        /**
         * The loaded flag is not read here. Every value that gets this far triggers the same pager
         * update.
         */
        private static void onOrderLoaded(MenuPagerView pagerView, Boolean isLoaded) throws Exception {
            if (pagerView != null) {
                pagerView.updateContent();
            }
        }

        private static void logOrderError(Throwable throwable) throws Exception {
            ErrorHandlers.getInstance().handle(throwable);
        }

        /**
         * The Boolean is unboxed on return, so a null value throws NullPointerException.
         */
        private static boolean isTariffLoaded(Boolean isTariffLoaded) throws Exception {
            return isTariffLoaded;
        }

        private static void onTariffLoaded(MenuPagerView pagerView, Boolean isTariffLoaded) throws Exception {
            if (pagerView != null) {
                pagerView.updateContent();
            }
        }

        private static void logTariffError(Throwable throwable) throws Exception {
            ErrorHandlers.getInstance().handle(throwable);
        }

        private static void onCityReceived(MenuPagerView pagerView, CityData cityData) throws Exception {
            if (pagerView != null) {
                pagerView.updateContent();
            }
        }

        private static void logCitiesError(Throwable throwable) throws Exception {
            ErrorHandlers.getInstance().handle(throwable);
        }
    }

    /**
     * This inner class reads and changes the outer view's fields directly. bottomView,
     * crewTypesView, orderState and dragAnimator must be set before any of these methods runs.
     */
    private class CrewTypesAnimator {
        private void clearMainAndCrewViews() {
            MainMenuView.this.clearContainer(R.id.main_view_container);
            MainMenuView.this.clearContainer(R.id.crew_types_view_container);
        }

        private void restoreAdditionalGroup() {
            // The additional group comes back only when routes are enabled and orderState reports
            // one. The separator animation also needs routes enabled.
            if (OrderManager.getInstance().isRouteEnabled()) {
                bottomView.showSeparatorAnimated();
                if (orderState.hasAdditionalGroup()) {
                    bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
        }

        private void showBottomViewAndClearMain() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setSeparatorVisible(true);
            // The additional group is hidden before the containers are cleared, so it is not
            // visible when the bottom view reappears.
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            MainMenuView.this.clearContainer(R.id.main_view_container);
            MainMenuView.this.clearContainer(R.id.crew_types_view_container);
        }

        private void hideCrewAndBottomViews() {
            MainMenuView.this.clearContainer(R.id.crew_types_view_container);
            MainMenuView.this.clearContainer(R.id.bottom_view_container);
        }

        private void hideBottomViewIfNotLoaded() {
            // The bottom view stays in place once the order is loaded.
            if (!orderState.isOrderLoaded()) {
                MainMenuView.this.clearContainer(R.id.bottom_view_container);
            }
        }

        private void hideCrewTypesView() {
            MainMenuView.this.clearContainer(R.id.crew_types_view_container);
        }

        private void resetBottomView() {
            bottomView.showSeparatorAnimated();
            bottomView.setSeparatorVisible(true);
        }

        private void hideAdditionalGroupAfterShow() {
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void hideAdditionalViewAfterShow() {
            crewTypesView.setVisibility(View.GONE);
        }

        private void refreshBottomPanel() {
            bottomView.showSeparatorAnimated();
            bottomView.setSeparatorVisible(true);
        }

        private void hideAdditionalGroup() {
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void hideAdditionalView() {
            crewTypesView.setVisibility(View.GONE);
        }

        private void placeCrewAndBottomViews() {
            // Both views are set fully transparent before they are attached, so placing them does
            // not make them appear.
            crewTypeSelectorView.setAlpha(0.0F);
            // The isShownInContainer checks keep a view from being added twice to the same
            // container.
            if (!MainMenuView.this.isShownInContainer(R.id.crew_types_view_container, crewTypeSelectorView)) {
                MainMenuView.this.showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
            }
            bottomView.setAlpha(0.0F);
            if (!MainMenuView.this.isShownInContainer(R.id.bottom_view_container, bottomView)) {
                MainMenuView.this.showInContainer(R.id.bottom_view_container, bottomView);
            }
        }

        private void expandMainPosition() {
            // Nothing happens at BOTTOM_POSITION. Collapsing is skipped when the combo addresses
            // view is already in the main container.
            if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                setWhiteBackground();
                showDragContainer();
                MainMenuView.this.setCurrentView(MainMenuView.this);
                if (!MainMenuView.this.isShownInContainer(R.id.main_view_container, comboAddressesView)) {
                    dragAnimator.animateToState(BaseDragAnimator.State.COLLAPSE).whenDone(() -> onMainCollapsed());
                }
            }
        }

        private void showMainViewState() {
            setWhiteBackground();
            showDragContainer();
            dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
            if (!MainMenuView.this.isShownInContainer(R.id.main_view_container, comboAddressesView)) {
                if (MainMenuView.this.isAnimated()) {
                    Queue<MarkerItem> markersOn = orderState.showMarkers(
                            OrderPanelState.SELECTING_ARRIVAL_FROM_SUGGESTED, () -> onArrivalShowStarted(),
                            () -> onArrivalShowFinished());
                    Queue<MarkerItem> markersOff;
                    // Only when coming from NOTHING_SELECTED are the current markers hidden and
                    // the fading view reset. From any other state the existing markers are kept on
                    // screen during the switch.
                    if (previousDisplayingType == OrderPanelState.NOTHING_SELECTED) {
                        resetFadingView();
                        markersOff = orderState.hideMarkers(true, null);
                    } else {
                        markersOff = orderState.keepMarkers();
                    }
                    dragStateSource.animate(markersOn, markersOff, entranceAction.toComboAddresses());
                } else {
                    // Без анимации просто подменяем содержимое контейнера
                    MainMenuView.this.showInContainer(R.id.main_view_container, comboAddressesView);
                }
            }
        }

        private void showCrewDetail() {
            // The draggable container is hidden before any check, so it is hidden even when the
            // detail view is already shown.
            hideDraggableContainer();
            OrderManager orderManager = OrderManager.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            if (!MainMenuView.this.isShownInContainer(R.id.main_view_container, getCrewGroupDetailView())) {
                if (MainMenuView.this.isAnimated()) {
                    resetFadingView();
                    Queue<MarkerItem> markersOn = orderState.showMarkers(OrderPanelState.SELECTING_CREW_TYPE,
                            () -> onCrewDetailShowStarted(), () -> onCrewDetailShowFinished());
                    Queue<MarkerItem> markersOff = orderState.hideMarkers(true, () -> onCrewDetailHideFinished());
                    dragStateSource.animate(markersOn, markersOff, entranceAction.toCrewDetail());
                } else {
                    MainMenuView.this.showInContainer(R.id.main_view_container, getCrewGroupDetailView());
                    // The pager is hidden only when cash is enabled and the pager is disabled.
                    // Every other combination shows it.
                    if (orderManager.isCashEnabled() && !crewTypeManager.isPagerEnabled()) {
                        setPagerVisibility(View.GONE);
                    } else {
                        setPagerVisibility(View.VISIBLE);
                    }
                }
            } else if (crewTypeManager.isPagerEnabled()) {
                setPagerVisibility(View.VISIBLE);
                onScrolled(false, false);
            }
        }

        private void showMainMenu() {
            setWhiteBackground();
            MainMenuView.this.setCurrentView(MainMenuView.this);
            // Dragging is re-enabled every time the main menu is shown, which undoes a
            // non-draggable pager.
            setMainContainerDraggingState(true);
            if (!MainMenuView.this.isShownInContainer(R.id.main_view_container, addressView)) {
                if (MainMenuView.this.isAnimated()) {
                    if (AppConfig.getInstance().isNewDesignEnabled()) {
                        crewTypeSelectorView.updateContent();
                        crewTypeSelectorView.setVisibility(View.GONE);
                        if (orderState.isCrewTypesVisible()) {
                            MainMenuView.this.showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
                        }
                        Queue<MarkerItem> markersOn = orderState.showMarkers(OrderPanelState.NOTHING_SELECTED,
                                () -> onNewDesignShowStarted(), () -> onNewDesignShowFinished());
                        Queue<MarkerItem> markersOff = orderState.hideMarkers(false, () -> onNewDesignHideFinished());
                        dragStateSource.animate(markersOn, markersOff, entranceAction.toAddressMenu());
                    } else if (!OrderManager.getInstance().isRouteEnabled()) {
                        if (OrderManager.getInstance().isCashEnabled()) {
                            // Java binds && tighter than ||, so the !isOrderLoaded() check applies
                            // only to PARTNER. After either suggested-address state or
                            // FRAME_PARTNER, the bottom view is re-added whatever the order state.
                            if (previousDisplayingType == OrderPanelState.SELECTING_ARRIVAL_FROM_SUGGESTED
                                    || previousDisplayingType == OrderPanelState.SELECTING_DEPARTURE_FROM_SUGGESTED
                                    || previousDisplayingType == OrderPanelState.FRAME_PARTNER
                                    || previousDisplayingType == OrderPanelState.PARTNER
                                            && !orderState.isOrderLoaded()) {
                                // The bottom view goes back into its container as GONE, so it is
                                // attached but not visible when the marker animation starts.
                                bottomView.setVisibility(View.GONE);
                                MainMenuView.this.showInContainer(R.id.bottom_view_container, bottomView);
                            }
                            Queue<MarkerItem> markersOff = orderState.hideMarkers(false, () -> onCashHideFinished());
                            // The cash path passes an extra callback that the other paths lack,
                            // and it animates through pageController instead of entranceAction.
                            Queue<MarkerItem> markersOn = orderState.showMarkers(OrderPanelState.NOTHING_SELECTED,
                                    () -> onCashShowPrepared(), () -> onCashShowStarted(), () -> onCashShowFinished());
                            dragStateSource.animate(markersOn, markersOff, pageController.toAddressMenu());
                        }
                    } else {
                        // With an additional group present, the separator is hidden unless we
                        // return from ADDING_ENTRANCE.
                        if (previousDisplayingType != OrderPanelState.ADDING_ENTRANCE
                                && orderState.hasAdditionalGroup()) {
                            bottomView.setSeparatorVisible(false);
                        }
                        // Returning from either suggested-address state re-adds the bottom view
                        // hidden. Returning from crew type selection only hides the additional
                        // group.
                        if (previousDisplayingType != OrderPanelState.SELECTING_ARRIVAL_FROM_SUGGESTED
                                && previousDisplayingType != OrderPanelState.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                            if (previousDisplayingType == OrderPanelState.SELECTING_CREW_TYPE) {
                                bottomView.getAdditionalGroup().setVisibility(View.GONE);
                            }
                        } else {
                            bottomView.setVisibility(View.GONE);
                            MainMenuView.this.showInContainer(R.id.bottom_view_container, bottomView);
                        }
                        crewTypeSelectorView.updateContent();
                        crewTypeSelectorView.setVisibility(View.GONE);
                        if (orderState.isCrewTypesVisible()) {
                            MainMenuView.this.showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
                        }
                        // This runs before the marker queues are built. Coming back from editing
                        // all addresses therefore leaves the order state at EDITING_ALL_ADDRESS
                        // rather than at the state used for the markers.
                        if (previousDisplayingType == OrderPanelState.EDITING_ALL_ADDRESS) {
                            orderState.setState(OrderPanelState.EDITING_ALL_ADDRESS);
                        }
                        Queue<MarkerItem> markersOn = orderState.showMarkers(OrderPanelState.NOTHING_SELECTED,
                                () -> onRouteShowStarted(), () -> onRouteShowFinished());
                        Queue<MarkerItem> markersOff = orderState.hideMarkers(false, () -> onRouteHideFinished());
                        dragStateSource.animate(markersOn, markersOff, entranceAction.toAddressMenu());
                    }
                } else {
                    crewTypeSelectorView.updateContent();
                    MainMenuView.this.showInContainer(R.id.main_view_container, addressView);
                    MainMenuView.this.showInContainer(R.id.bottom_view_container, bottomView);
                    if (OrderManager.getInstance().isRouteEnabled() && orderState.hasAdditionalGroup()) {
                        bottomView.setSeparatorVisible(false);
                    }
                    // The measured heights are attached to the views as tags, which happens only
                    // when the menu is placed without animation.
                    setViewTag(AnimationUtils.measureHeight(bottomView), bottomView);
                    setViewTag(AnimationUtils.measureHeight(crewTypeSelectorView), crewTypeSelectorView);
                    // Only the non-animated path sets NOTHING_SELECTED here. The animated branches
                    // leave the state to orderState and the marker callbacks.
                    orderState.setState(OrderPanelState.NOTHING_SELECTED);
                }
                // Runs for both the animated and the non-animated path whenever the address view
                // is newly placed.
                comboAddressesView.setReturnToTrack(false);
            } else if (AppConfig.getInstance().isNewDesignEnabled()) {
                bottomView.getAdditionalGroup().setVisibility(View.GONE);
                bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
                bottomView.refreshContent();
            } else if (OrderManager.getInstance().isRouteEnabled() && orderState.hasAdditionalGroup()
                    && bottomView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                bottomView.getBottomSeparator().setVisibility(View.GONE);
                bottomView.refreshContent();
            }
            // The new design always ends with the separator visible and fully opaque, even if the
            // address view was already shown.
            if (AppConfig.getInstance().isNewDesignEnabled()) {
                if (bottomView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                    bottomView.setSeparatorVisible(true);
                }
                // Разделитель ещё не измерен - сразу задаём ему скругление
                if (bottomView.getBottomSeparator().getMeasuredHeight() == 0) {
                    // The cast truncates the dimension, so 12.75 px becomes a 12 px radius.
                    int customCornerRadiusPixelSize = (int) MainMenuView.this.getResources()
                            .getDimension(R.dimen.screen_default_corner_radius);
                    AnimationUtils.roundCorners(bottomView.getBottomSeparator(), customCornerRadiusPixelSize);
                }
                if (bottomView.getBottomSeparator().getAlpha() != 1.0F) {
                    bottomView.getBottomSeparator().setAlpha(1.0F);
                }
                // These flags are cleared only in the new design. The other layouts leave them as
                // they were.
                transitionRunning = false;
                draggingByUser = false;
            }
        }

        private void showPager(OrderPanelState state, int page) {
            setWhiteBackground();
            // Coming from crew type selection, the drag container is left as it is.
            if (previousDisplayingType != OrderPanelState.SELECTING_CREW_TYPE) {
                showDragContainer();
            }
            if (!MainMenuView.this.isShownInContainer(R.id.main_view_container, pagerView)) {
                if (MainMenuView.this.isAnimated()) {
                    Queue<MarkerItem> markersOff;
                    // Same rule as the combo-address switch, but here the order state is also put
                    // back to NOTHING_SELECTED before the pager markers are built.
                    if (previousDisplayingType == OrderPanelState.NOTHING_SELECTED) {
                        resetFadingView();
                        markersOff = orderState.hideMarkers(true, null);
                        orderState.setState(OrderPanelState.NOTHING_SELECTED);
                    } else {
                        markersOff = orderState.keepMarkers();
                    }
                    if (OrderManager.getInstance().isRouteEnabled()) {
                        Queue<MarkerItem> markersOn = orderState.showMarkers(state, () -> onPagerRouteShowStarted(),
                                () -> onPagerRouteShowFinished());
                        dragStateSource.animate(markersOn, markersOff, entranceAction.toPager(state, page));
                    } else if (OrderManager.getInstance().isCashEnabled()) {
                        Queue<MarkerItem> markersOn = orderState.showMarkers(state, () -> onPagerCashShowStarted(),
                                () -> onPagerCashShowFinished());
                        dragStateSource.animate(markersOn, markersOff, pageController.toPager(state, page));
                    }
                } else {
                    MainMenuView.this.showInContainer(R.id.main_view_container, pagerView);
                }
                // A non-draggable pager turns off main container dragging, but only when the pager
                // is newly placed. showMainMenu turns it back on.
                if (!CrewRepository.getInstance().isPagerDraggable()) {
                    setMainContainerDraggingState(false);
                }
            } else if (pagerView != null) {
                pagerView.setSelectedPage(page);
            }
        }

        private void showPreScreen() {
            // The tabs are hidden while the pre-screen is shown.
            tabLayout.setVisibility(View.GONE);
            MainMenuView.this.setCurrentView(MainMenuView.this);
            // The drag animator targets PRE_SCREEN before the pre-screen view is placed. The
            // position is set only after the view is in the container.
            dragAnimator.animateToState(BaseDragAnimator.State.PRE_SCREEN);
            MainMenuView.this.showInContainer(R.id.main_view_container, preScreenView);
            dragAnimator.setPosition(BaseDragAnimator.Position.PRE_POSITION);
            updateBottomLayout();
            updateCrewTypesLayout();
        }
    }
}
