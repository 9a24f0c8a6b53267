package ru.zenrenix.taxophone.view.view.main_menu;

import analytics.Analytics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import app_config.AppConfig;

import com.google.android.material.tabs.TabLayout;

import crew_types.CrewTypeManager;

import drag_markers.CrewPanelMarkers;

import errors.ErrorHandlers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import menu_state.DisplayingType;
import menu_state.MenuScreen;
import menu_state.OrderPanelCallback;

import menu_views.AddressListView;
import menu_views.AddressSearchView;
import menu_views.AddressSelectionView;
import menu_views.BonusPanelView;
import menu_views.BottomPanelView;
import menu_views.CommentaryView;
import menu_views.SecondaryAddressView;

import order_state.OrderStateHandler;

import orders.OrderManager;

import payment_options.PaymentOptionsHelper;

import requirements.CrewRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.DragAnimator;
import ru.zenrenix.taxophone.view.adapters.AdapterDisplay;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.KeyboardAware;
import ru.zenrenix.taxophone.view.view.base.TouchDetector;

import touch_events.TouchEventData;
import touch_events.TouchEventFactory;

public class MainMenuView extends BaseView implements
            AddressView.AddressListener,
            MainMenuView2.MainMenuListener,
            CrewTypeSelectorView.CrewTypeSelectorListener,
            RouteButtonsView.Listener,
            TrackHeaderView.Listener,
            AddressListView.Listener,
            AddressSearchView.Listener,
            BonusPanelView.Listener,
            KeyboardAware.Listener,
            MainPagerView.Listener,
            MenuSelectRequirementsListView.RequirementsListener,
            MenuSelectPreOrderView.PreOrderListener,
            TabsMenuView.Listener,
            CommentView.Listener,
            MenuCommentView.AddressListener,
            MenuTrackListView.Listener,
            PaymentOptionsHelper.Listener,
            PhoneToDialView.Listener,
            AddressSelectionView.Listener,
            CrewTypeSelectView.CrewTypeSelectListener,
            CommentaryView.Listener,
            BottomPanelView.Listener,
            CrewGroupsView.Listener,
            MenuBonusView.BonusListener,
            BonusView.Listener,
            MainMenuCallbacks,
            MenuPreScreenView.Listener,
            MenuComboAddressesView.AddressListener,
            EntranceCommentView.EntranceCommentListener {

    public interface MainMenuListener {
        void onAddressSelected(MainMenuView2 source);

        void animateTransition(View root, View topContainer, View bottomContainer, View[] sharedElements, int duration, AnimationCallbacks.Callback callback);

        void onMenuOpened();

        void onMenuDisplayed();

        void onCrewsHidden();

        void onDraggingChanged(boolean isDragging);

        void onSearchStarted();

        void onScreenShown(MenuScreen screen);

        void onBackRequested();

        void onDestinationSet();

        void onAddressEditFinished();

        void onCrewTypeSelected();

        void onBonusPanelOpened();

        void onMenuHeightChanged(int menuHeight);

        void onBottomShown();

        void onArrivalSet();

        void onClearRequested();

        void onAddressCleared();

        void onHeaderClicked();

        void onGoBack();

        void onFinished();

        void onDetailsClosed();

        void onDisplayingTypeSet(DisplayingType type);

        void onAddressChanged(MainMenuView2 source);

        void onCancelled();

        void onMapReady();

        void onCommentAdded();

        void onAddressEditStarted(OrderPanelCallback callback, String value);

        void onDismiss();

        void onBackPressed();

        void onCrewsShown();

        void onCrewSelectionRequested();

        void onAddressPicked();

        void animateSlide(View view1, View view2, View view3, View[] views, int durationIn, int moveDelta,
                AnimationCallbacks.Callback callback);
    }

    private BottomPanelView bottomPanel;
    private CommentaryView commentaryView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private MainPagerView mainPager;
    private TabsMenuView crewTypesView;
    private CommentView commentView;
    private MenuCommentView commentView2;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private BonusView bonusView;
    private MenuBonusView bonusView2;
    private MenuPreScreenView preScreenView;
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private EntranceCommentView crewTypesView2;
    private TouchDetector touchDetector;
    private DragAnimator dragAnimator;
    private OrderStateHandler orderState;
    private CrewPanelMarkers dragStateSource;
    private CrewTypesAnimator stateHandler;
    private MenuNavigator slideListener;
    private ContainerTransitions entranceAction;
    private RestoreTransitions pageController;
    private MainMenuTransitions pendingUpdate;
    private boolean isMainLocked;
    private MainMenuListener listener;
    private DisplayingType displayingType;
    private DisplayingType previousDisplayingType;
    private DisplayingType previousDisplayingType2;
    private ViewGroup menuContainer;
    private boolean isCrewLocked;
    private ViewGroup addressButtonContainer;
    private ViewGroup bottomContainer;
    private boolean isCrewTypesShown;
    private InterceptableFrameLayout mainContainer;
    private TouchDetector.TouchDirection dragListener;
    private ViewGroup crewTypesContainer;
    private boolean isOptionsShown;
    private ViewGroup extraContainer;
    private boolean isDraggable;
    private AddressView addressView;
    private MainMenuView2 bottomView;
    private boolean expandedLayout;
    private CrewGroupsView crewGroupsView;
    private CrewTypeSelectorView crewTypesView3;
    private CrewTypeSelectView cityView;
    private boolean isTrackShown;
    private AddressListView addressListView;
    private float dragStartY;
    private AddressSearchView addressSearchView;
    private float dragStartX;
    private BonusPanelView bonusPanel;
    private boolean transitionRunning;
    private AddressSelectionView addressSelectionView;
    private boolean draggingMainContainer;
    private SecondaryAddressView addressView2;
    private boolean isWhiteBackground;
    private boolean isTransparentBackground;
    private final j8.a_2 disposables = new j8.a_2();
    private final g9.a_2<Integer> visibilitySubject = g9.a_2.i0();
    private int menuHeightValue = -1;
    private int cachedMenuHeight = -1;
    private int pendingPage = -1;
    private boolean dragEnabled = true;
    private boolean debounceFinished = true;
    private boolean animationEnabled = true;
    private boolean isPagerShown = false;
    private boolean isDraggableFlag = false;
    private boolean isDetailBackground = true;

    public MainMenuView(Context context) {
        super(context);
        initViews();
    }

    private void dispatchTouchToMainContainer(MotionEvent motionEvent) {
        // A null event or an empty container is ignored. Only the first child receives the event.
        if (motionEvent == null || mainContainer.getChildCount() <= 0) {
            return;
        }
        View childAt = mainContainer.getChildAt(0);
        if (childAt != null) {
            childAt.dispatchTouchEvent(motionEvent);
        }
    }

    private void onCommentViewClick(View v) {
        MenuCommentView mcv = commentView2;
        if (mcv != null) {
            mcv.showInput();
        }
    }

    private void dispatchTouchToDraggableContainer(MotionEvent motionEvent) {
        // A null event is ignored, so no dispatch happens.
        if (motionEvent != null) {
            bottomContainer.dispatchTouchEvent(motionEvent);
        }
    }

    private void onBonusPanelClick(View view) {
        BonusPanelView bonusPanel = this.bonusPanel;
        if (bonusPanel != null) {
            bonusPanel.open();
        }
    }

    private void initSubscriptions() {
        MenuSubscriptions subscriptions = new MenuSubscriptions(disposables);
        subscriptions.subscribeToCities(mainPager);
        subscriptions.subscribeToTariff(mainPager);
        subscriptions.subscribeToOrder(mainPager);
        subscriptions.subscribeAll(mainPager, bottomView, crewTypesView3, crewTypesView);
    }

    private void showMainScreen() {
        setDisplayingType(DisplayingType.NOTHING_SELECTED);
        // extraContainer is hidden only when bottomView is newly attached. If bottomView is
        // already attached, its visibility is left as it is.
        if (!isChildAttached(R.id.bottom_view_container, bottomView)) {
            attachChild(R.id.bottom_view_container, bottomView);
            AnimationUtils.hide(extraContainer);
        }

        // The crew types panel is shown only when the order state reports crew types. Otherwise
        // the container is emptied.
        if (orderState.hasCrewTypes()) {
            if (!isChildAttached(R.id.crew_types_view_container, crewTypesView3)) {
                AnimationUtils.hide(crewTypesContainer);
                attachChild(R.id.crew_types_view_container, crewTypesView3);
            }
        } else {
            detachChild(R.id.crew_types_view_container);
        }
        // The main container is emptied first, so addressView ends up as its only child.
        detachChild(R.id.main_view_container);
        if (!isChildAttached(R.id.main_view_container, addressView)) {
            attachChild(R.id.main_view_container, addressView);
        }
        preScreenView.setAlpha(1.0f);
        // The same route-and-dispatch condition makes calculateMenuHeight subtract the buttons
        // height.
        if (OrderManager.getInstance().isRouteEnabled() && OrderManager.getInstance().isDispatchEnabled()) {
            bottomView.setSeparatorVisible(false);
        }
        refreshDisplay();
        MainMenuListener listener = this.listener;
        if (listener != null) {
            listener.onDetailsClosed();
        }
        resetViewHeights();

        // The listener is read again after onDetailsClosed and resetViewHeights have run, and null
        // is checked again.
        listener = this.listener;
        if (listener != null) {
            listener.onDraggingChanged(true);
        }
    }

    private void onAddressSelectionClick(View view) {
        AddressSelectionView addressSelectionView = this.addressSelectionView;
        if (addressSelectionView != null) {
            addressSelectionView.clearSuggestions();
        }
    }

    private void startSearchDebounce() {
        final MainMenuView view = MainMenuView.this;
        // debounceFinished only turns true again through this callback. Failures are passed to
        // ErrorHandlers rather than thrown.
        j8.b_2 disposable = g8.b_2.D(1000L, TimeUnit.MILLISECONDS).C(f9.a_2.b()).t(i8.a_2.a())
                .A(() -> view.onDebounceFinished(), ErrorHandlers.getInstance()::handle);
        this.disposables.c(disposable);
    }

    private void showCrewsScreen() {
        showMainScreen();
        // The crews screen builds on the main screen setup and only adds the screen and selection
        // callbacks.
        MainMenuListener listener = this.listener;
        if (listener != null) {
            listener.onScreenShown(MenuScreen.MAIN_SCREEN_CREWS);
            this.listener.onCrewSelectionRequested();
        }
    }

    private void showAllAddressEditing() {
        setDisplayingType(DisplayingType.EDITING_ALL_ADDRESS);
        // Animation is switched off before the containers are hidden and detached, so they change
        // immediately.
        setNeedToUseAnimation(false);
        AnimationUtils.hide(extraContainer);
        AnimationUtils.hide(crewTypesContainer);
        if (isChildAttached(R.id.crew_types_view_container, crewTypesView3)) {
            detachChild(R.id.crew_types_view_container);
        }
        if (isChildAttached(R.id.bottom_view_container, bottomView)) {
            detachChild(R.id.bottom_view_container);
        }
        // Address editing uses the top position, unlike the main and bottom positions set
        // elsewhere.
        dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
        comboAddressesView.setFocusable(true);
        refreshDisplay();
        MainMenuListener listener = this.listener;
        if (listener != null) {
            listener.onDetailsClosed();
            this.listener.onBackRequested();
        }
    }

    private void refreshAllViews() {
        AddressView addressView = this.addressView;
        if (addressView != null) {
            addressView.refresh();
        }

        MainMenuView2 mainMenuView2 = this.bottomView;
        if (mainMenuView2 != null) {
            mainMenuView2.refreshMenu();
        }

        CrewTypeSelectorView crewTypeSelectorView = this.crewTypesView3;
        if (crewTypeSelectorView != null) {
            crewTypeSelectorView.refreshContent();
        }

        MainPagerView mainPagerView = this.mainPager;
        if (mainPagerView != null) {
            mainPagerView.refresh();
        }

        TabsMenuView tabsMenuView = this.crewTypesView;
        if (tabsMenuView != null) {
            tabsMenuView.refreshAll();
        }

        FrameLayout frameLayout = this.trackListView;
        // The track list is refreshed only while it is on screen. Otherwise it keeps its old
        // content.
        if (frameLayout != null && frameLayout.isShown()) {
            this.trackListView.refresh();
        }

        MenuComboAddressesView menuComboAddressesView = this.comboAddressesView;
        if (menuComboAddressesView != null) {
            menuComboAddressesView.updateView();
            this.comboAddressesView.reloadAddresses(false);
        }

        MenuPreScreenView menuPreScreenView = this.preScreenView;
        // The pre-screen view is refreshed only while PRE_SCREEN is the displaying type.
        if (menuPreScreenView != null && this.displayingType == DisplayingType.PRE_SCREEN) {
            menuPreScreenView.refresh();
        }
    }

    private TouchEventData createTouchEvent(MotionEvent motionEvent) {
        TouchEventData touchEventData;
        // An active order selects a different factory. The shared view and event fields are filled
        // in afterwards, so both branches carry them.
        if (hasActiveOrder()) {
            touchEventData = TouchEventFactory.createForActiveOrder(displayingType);
        } else {
            touchEventData = TouchEventFactory.create(displayingType);
        }
        touchEventData.preScreenView = preScreenView;
        touchEventData.crewTypesView = crewTypesView3;
        touchEventData.bottomView = bottomView;
        touchEventData.motionEvent = motionEvent;
        return touchEventData;
    }

    private void showMainPosition() {
        dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
        // Focus is requested only while the view is attached to a window.
        if (comboAddressesView.isAttachedToWindow()) {
            comboAddressesView.setFocusable(true);
        }
        MainMenuListener listener = this.listener;
        if (listener != null) {
            listener.onDetailsClosed();
            this.listener.onBackRequested();
        }
        // Leaving for the main position always clears the pager flag.
        isPagerShown = false;
    }

    // Height left for the main container; with z set, the bottom container's height is taken out too.
    private int calculateMenuHeight(boolean z) {
        OrderManager orderManager = OrderManager.getInstance();
        int i1 = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int i2 = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int measuredHeight = menuContainer.getMeasuredHeight();
        int measuredHeight2 = extraContainer.getMeasuredHeight();
        // The buttons height comes off only the extra container's height, so a larger buttons row
        // leaves more room. With route and dispatch on, 400 - 100 = 300 is what is later
        // subtracted.
        if (orderManager.isRouteEnabled() && orderManager.isDispatchEnabled()) {
            measuredHeight2 -= bottomView.getButtonsViewHeight();
        }
        // The header height and corner radius always come off the full menu height. For example,
        // 1600 - 120 - 24 = 1456.
        int i3 = measuredHeight - i1 - i2;
        if (z) {
            // Continuing the example, with z set and route enabled: 1456 - 300 - 24 = 1132. With
            // route disabled, the corner term is 0, giving 1156.
            i3 = (i3 - measuredHeight2) - (orderManager.isRouteEnabled() ? (int) getResources().getDimension(R.dimen.screen_default_corner_radius) : 0);
        }
        return i3;
    }

    private void resetCrewDetailInfo() {
        crewTypesView3.refreshContent();
    }

    private void hideDraggableContainer() {
        // Only a VISIBLE container is changed. An INVISIBLE one stays INVISIBLE.
        if (bottomContainer.getVisibility() == VISIBLE) {
            bottomContainer.setVisibility(GONE);
        }
    }

    private void setMenuHeightValue(int i1) {
        // The value is stored before updateContainerHeight runs, so that method sees the new
        // height.
        menuHeightValue = i1;
        updateContainerHeight();
    }

    private void initViews() {
        Context context = getContext();

        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);

        preScreenView = new MenuPreScreenView(context);
        preScreenView.init();
        preScreenView.setListener(this);
        // This must come after preScreenView is created, since it sets that view's display type.
        updatePreScreenDisplayType();

        bottomContainer = findViewById(R.id.draggable_container);
        tabLayout = findViewById(R.id.indicator);

        menuContainer = findViewById(R.id.all_menu_container);

        mainContainer = findViewById(R.id.main_view_container);
        mainContainer.setInterceptable(true);

        extraContainer = findViewById(R.id.bottom_view_container);
        addressButtonContainer = findViewById(R.id.top_view_container);
        // The top container starts hidden. showBottomPosition hides it again.
        addressButtonContainer.setVisibility(GONE);

        comboAddressesView = new MenuComboAddressesView(context);
        comboAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        comboAddressesView.reloadAddresses(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);

        crewTypesView2 = new EntranceCommentView(context);
        crewTypesView2.setListener(this);

        addressView = new AddressView(context);
        addressView.setListener(this);

        crewTypesContainer = findViewById(R.id.crew_types_view_container);
        crewTypesView3 = new CrewTypeSelectorView(context);
        crewTypesView3.setListener(this);
        // Crew types content is loaded once at creation. resetCrewDetailInfo and refreshAllViews
        // reload it later.
        crewTypesView3.refreshContent();

        crewGroupDetailPager = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailPager.setListener(this);
        crewGroupDetailPager.setIndicator(tabLayout);
        crewGroupDetailPager.refresh();

        cityView = new CrewTypeSelectView(context);
        cityView.setListener(this);

        commentaryView = new CommentaryView(context);
        commentaryView.setListener(this);

        initPaymentViews();

        initCrewScreen();

        bottomView = new MainMenuView2(context);
        bottomView.setListener(this);

        crewGroupsView = new CrewGroupsView(context);
        crewGroupsView.setListener(this);

        addressListView = new AddressListView(context);
        addressListView.setListener(this);

        addressSearchView = new AddressSearchView(context);
        addressSearchView.setListener(this);

        bonusPanel = new BonusPanelView(context);
        bonusPanel.setListener(this);

        addressSelectionView = new AddressSelectionView(context);
        addressSelectionView.setDisplayMode(AdapterDisplay.Mode.PARAMS);
        addressSelectionView.setListener(this);

        addressView2 = new SecondaryAddressView(context);
        addressView2.setListener(this);
        addressView2.setIndicator(tabLayout);
        addressView2.refresh();

        bottomPanel = new BottomPanelView(context);
        bottomPanel.setListener(this);

        commentView = new CommentView(context);
        commentView.setListener(this);

        commentView2 = new MenuCommentView(context);
        commentView2.setListener(this);

        trackListView = new MenuTrackListView(context);
        trackListView.setDisplayType(MenuTrackListView.TrackDisplayType.UNCREATED_ORDER);
        trackListView.setListener(this);

        phoneToDialView = new PhoneToDialView(context);
        phoneToDialView.setListener(this);

        bonusView = new BonusView(context);
        bonusView.setListener(this);

        bonusView2 = new MenuBonusView(context);
        bonusView2.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView2.setListener(this);

        // These helpers read views created above and must stay after them. initSubscriptions takes
        // mainPager, bottomView, crewTypesView3 and crewTypesView. OrderStateHandler takes
        // menuContainer, bottomView and both crew views.
        initAnimator();
        initTouchDetector();
        initSubscriptions();
        setupContainerTouchListener();
        setupMainTouchListener();
        setupDragListeners();
        initListenersAndHelpers();
        initDragHelpers();
    }

    private void showBottomPosition() {
        // Focus is dropped before the animator moves to the bottom position.
        comboAddressesView.setFocusable(false);
        dragAnimator.setPosition(BaseDragAnimator.Position.BOTTOM_POSITION);
        prepareBottomPosition();
        addressButtonContainer.setVisibility(GONE);
        MainMenuListener listener = this.listener;
        if (listener != null) {
            listener.onBottomShown();
            this.listener.onArrivalSet();
        }
        Analytics.getInstance().send();
        Analytics.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    private void updatePreScreenDisplayType() {
        final CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        final boolean usesFlight = currentCrewType != null && currentCrewType.isUsesFlight();
        // The destination variant needs three things: an editable order, destination switched off
        // in config, and a crew type that does not use flight. A null crew type counts as not
        // using flight.
        if (OrderManager.getInstance().isOrderEditable() && !AppConfig.getInstance().isDestinationEnabled() && !usesFlight) {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.CAN_USE_DESTINATION);
        } else {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.NOT_USE_DESTINATION);
        }
    }

    private void initListenersAndHelpers() {
        menuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so onLayoutReady runs once per view. It fires
                // on a later layout pass, by which time orderState has been assigned below.
                menuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                orderState.onLayoutReady(menuContainer);
            }
        });
        orderState = new OrderStateHandler(menuContainer, bottomView, crewTypesView, crewTypesView3);
        dragStateSource = new CrewPanelMarkers();
        stateHandler = new CrewTypesAnimator();
        slideListener = new MenuNavigator();
    }

    private void showBottomPositionWithoutAnimation() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setPosition(BaseDragAnimator.Position.BOTTOM_POSITION);
        // The position is applied to mainContainer at once, with no animated move.
        dragAnimator.applyPosition(mainContainer);
    }

    private void initDragHelpers() {
        entranceAction = new ContainerTransitions();
        pageController = new RestoreTransitions();
        pendingUpdate = new MainMenuTransitions();
    }

    private void restoreDisplayingType() {
        // previousDisplayingType is consumed here and cleared once the position is applied.
        setDisplayingType(previousDisplayingType);
        comboAddressesView.setFocusable(false);
        dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
        dragAnimator.applyPosition(mainContainer);
        previousDisplayingType = null;
        // The PRE_SCREEN state is set after MAIN_POSITION is applied, so it applies on top of that
        // position.
        if (displayingType == DisplayingType.PRE_SCREEN) {
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    private void initCrewScreen() {
        crewTypesView = new TabsMenuView(getContext());
        crewTypesView.setListener(this);
    }

    private void onDebounceFinished() throws Exception {
        debounceFinished = true;
    }

    private void initAnimator() {
        dragAnimator = new DragAnimator(this);
    }

    private void applyDetailBackground() {
        // The three background flags are kept exclusive: each apply method sets its own flag and
        // clears the other two. Because isDetailBackground starts true, the first call here
        // changes nothing.
        if (!isDetailBackground) {
            isDetailBackground = true;
            isTransparentBackground = false;
            isWhiteBackground = false;
            mainContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }
    }

    private void initPaymentViews() {
        mainPager = new MainPagerView(getContext());
        updateWorkMode();
        mainPager.setListener(this);
        mainPager.setPaymentOptionsListener(this);
        mainPager.setRequirementsListListener(this);
        mainPager.setRequirementsPreOrderListener(this);
        mainPager.setRequirementsListener(this);
        mainPager.setPreOrderListener(this);
        // Paging by swipe is off for this pager.
        mainPager.setScrollable(false);
        mainPager.refresh();
    }

    private void applyTransparentBackground() {
        // The transparent color is set only when switching from another background, not on repeat
        // calls.
        if (!isTransparentBackground) {
            isTransparentBackground = true;
            isDetailBackground = false;
            isWhiteBackground = false;
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }

    private void initTouchDetector() {
        touchDetector = new TouchDetector(getContext()) {
            @Override
            public void onDirectionDetected(TouchDetector.TouchDirection touchDirection) {
                // This direction is what isMenuExpandable and isDirectionDetected later read.
                dragListener = touchDirection;
            }
        };
    }

    private void applyWhiteBackground() {
        // The white color is set only when switching from another background, not on repeat calls.
        if (!isWhiteBackground) {
            isWhiteBackground = true;
            isDetailBackground = false;
            isTransparentBackground = false;
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    private void notifyMenuHeightOnLayout() {
        // This is a one-shot listener. The height is reported after the next layout, so
        // getMenuHeight reads the current measurements.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainMenuView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (listener != null) {
                    listener.onMenuHeightChanged(getMenuHeight());
                }
            }
        });
    }

    private boolean hasRequirements() {
        CrewType tariff = CrewTypeManager.getInstance().getCurrentCrewType();
        boolean z = OrderManager.getInstance().isOrderWithComment();
        boolean a01 = OrderManager.getInstance().isNotWaiting();
        List<Requirement> list = CrewRepository.getInstance().getRequirementsFor(tariff);
        // Any one of these makes it true: an order comment, the not-waiting option, or a non-empty
        // requirements list for the tariff. A null list counts as empty.
        return z || a01 || list != null && !list.isEmpty();
    }

    private boolean isMenuExpandable(boolean z) {
        int i1 = dragAnimator.getMinHeight();
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        // z bypasses isDraggableFlag. Either way, it needs a detected DOWN direction and a
        // container currently taller than the animator's minimum height.
        return (z || !isDraggableFlag) && dragListener == TouchDetector.TouchDirection.DOWN && layoutParams.height > i1;
    }

    private boolean isCrewPreOrderAvailable() {
        return OrderManager.getInstance().isCashEnabled() && CrewTypeManager.getInstance().isSpecialTransportAvailable();
    }

    // True when both offsets from the stored touch point are under 30 px.
    private boolean isWithinTouchSlop(float x, float y) {
        float dragStartY = this.dragStartY;
        boolean z = false;
        // A value of -1 in either start coordinate counts as no stored touch point, so the result
        // is false. The limit is strict: from a start of (100, 200), a touch at (129, 229) is
        // inside, but (130, 200) is not.
        if (dragStartY != -1.0F && dragStartX != -1.0F) {
            float abs = Math.abs(dragStartY - y);
            float abs1 = Math.abs(dragStartX - x);
            if (abs < 30.0F && abs1 < 30.0F) {
                z = true;
            }
        }
        return z;
    }

    private boolean isDirectionDetected() {
        TouchDetector.TouchDirection direction = this.dragListener;
        // Both null and NOT_DETECTED mean no direction yet.
        return direction != null && direction != TouchDetector.TouchDirection.NOT_DETECTED;
    }
}
