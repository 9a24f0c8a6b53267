package ru.zenrenix.taxophone.view.view.main_menu;

import addresses.AddressSelectorType;

import analytics.Analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import animation.PanelAnimation;

import api.ApiClient;

import auth.AuthManager;

import model.City;

import clients.ClientManager;

import com.google.android.material.tabs.TabLayout;

import config.AppConfig;

import crew.Crew;

import crewtypes.CrewTypeManager;

import dialogs.WorkTypeNotSelectedDialog;

import errors.ErrorHandlers;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import lf.CrewRepository;

import location.LocationCache;

import logging.StateLogger;

import markers.CrewPanelMarkers;

import menu.AddressDisplayingType;
import menu.DisplayingType;

import menustate.MenuDisplayingType;

import orders.OrderManager;

import panel.OrderPanelCallback;

import panels.AddressListView;
import panels.AddressSearchView;
import panels.AddressSelectionView;
import panels.BonusPanelView;
import panels.BottomPanelView;
import panels.CommentaryView;
import panels.SecondaryAddressView;

import payment.PaymentSettings;

import prescreen.PreScreenItem;

import requirements.RequirementsManager;

import rh.PhoneToDialErrorDialog;

import routes.RouteMapper;
import routes.RouteResult;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderCheckActivity;
import ru.zenrenix.taxophone.view.adapters.AdapterDisplay;
import ru.zenrenix.taxophone.view.view.base.BasePanelView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchDetector;

import screen.ScreenUtils;

import settings.AppSettings;
import settings.SettingsHolder;

import state.OrderState;

import touch_events.TouchEventData;
import touch_events.TouchEventFactory;

import xh.OrderPanelAnimator;

/**
 * Hosts the main order menu. It implements the listener of each child panel, so that it receives
 * all their events, and maps a single MenuDisplayingType onto the state handler, the
 * special-transport navigator and the bottom tabs: displayingType decides which panel shows, and
 * the drag animator decides the menu position. Panels are swapped in and out of the main view
 * container and the crew types container, each child view callback becoming a displaying-type
 * change followed by an animated container swap driven through orderState and dragStateSource.
 * While isMainLocked is set, onMenuClosed and onMenuRefresh restore the layout.
 */
public class MainMenuView extends BaseView implements
            MenuAddressView.Listener,
            MainMenuView2.MainMenuListener,
            CrewTypeSelectorView.CrewTypeSelectorListener,
            RouteButtonsView.Listener,
            TrackHeaderView.Listener,
            AddressListView.Listener,
            AddressSearchView.Listener,
            BonusPanelView.Listener,
            BasePanelView.Listener,
            MainPagerView.Listener,
            MenuSelectRequirementsListView.Listener,
            MenuSelectPreOrderView.PreOrderListener,
            TabsMenuView.TabsListener,
            CommentView.Listener,
            MenuCommentView.Listener,
            MenuTrackListView.Listener,
            PhoneToDialErrorDialog.PhoneToDialErrorDialogListener,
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

    /**
     * Analytics event names. EVENT_ON_REQUIREMENTS_OPEN is logged with the requirements_selected
     * flag built by getRequirementsEventBundle; the other four are logged with an empty Bundle.
     */
    private static final String EVENT_ON_ADDRESSES_EDIT_CLOSE = "on_addresses_edit_close";
    private static final String EVENT_ON_PRE_SCREEN_WHERE_CLICK = "on_pre_screen_where_click";
    private static final String EVENT_ON_REQUIREMENTS_OPEN = "on_requirements_open";
    private static final String EVENT_ON_PAYMENT_OPTIONS_OPEN = "on_payment_options_open";
    private static final String EVENT_ON_PRE_ORDER_OPEN = "on_pre_order_open";

    /**
     * Callbacks to the host screen: it receives menu state changes and runs the height animations
     * of the menu. The field holding it can be null, and calls through it are then skipped: every
     * call site checks for a null listener first, so the menu works with no listener set.
     * animateTransition and animateSlide take the same views and main view offset; only
     * animateSlide also takes an explicit duration.
     */
    public interface MainMenuListener {
        /**
         * Called with bottomView both when the bottom view reports it is ready (onBottomViewReady)
         * and when a child panel reports that an address was selected (onAddressSelected).
         */
        void onAddressSelected(MainMenuView2 source);

        /**
         * Receives a child panel's transition request unchanged, relayed by this view's own
         * animateTransition override; the menu runs no animation of its own for it.
         */
        void animateTransition(View root, View topContainer, View bottomContainer, View[] sharedElements, int duration, AnimationCallbacks.Callback callback);

        /**
         * Called by onSelectionClosed and onSelectionDone after the menu has gone back to
         * NOTHING_SELECTED and refreshed.
         */
        void onMenuOpened();

        /**
         * Called from onCrewTypeChanged, onSelectionUpdated and onSuggestedDepartureClicked, after
         * the menu has updated itself for the change.
         */
        void onMenuDisplayed();

        void onCrewsHidden();

        /**
         * Called with false just before the pre-screen animates to the main screen, and with true
         * as the last step of showMainScreen once the main screen panels are in place.
         */
        void onDraggingChanged(boolean isDragging);

        /**
         * Called by onMenuReset after NOTHING_SELECTED has been stored, without a refresh in
         * between.
         */
        void onSearchStarted();

        /**
         * Called from this view only by showCrewsScreen, with MAIN_SCREEN_CREWS, after a
         * pre-screen template click has finished animating to the main screen.
         */
        void onScreenShown(OrderPanelAnimator screen);

        /**
         * Called by showAllAddressEditing, showMainPosition and onViewsRefreshRequested.
         */
        void onBackRequested();

        /**
         * Called by onStopSelected after the stop slot is prepared and the screen refreshed, and
         * by onResetRequested before the menu is finished.
         */
        void onDestinationSet();

        /**
         * Called by openEditAddress after switching to arrival selection from the suggested list
         * and refreshing.
         */
        void onAddressEditFinished();

        /**
         * Called by onMoreClick from the tabs menu.
         */
        void onCrewTypeSelected();

        /**
         * Called by onPanelCollapsed, which the bonus panel triggers.
         */
        void onBonusPanelOpened();

        /**
         * Receives a height in pixels from three sources: getMenuHeight on each
         * applyDisplayingType pass, getMenuHeight after the next layout when needToMeasureView was
         * set, and every value pushed into the height subject by updateContainerHeight.
         */
        void onMenuHeightChanged(int menuHeight);

        /**
         * Paired with onArrivalSet when the menu settles at the bottom position, in
         * showBottomPosition and showComboAddresses.
         */
        void onBottomShown();

        /**
         * Besides the bottom-position pair, also called once per gesture on the first MOVE over
         * the draggable container.
         */
        void onArrivalSet();

        /**
         * Called by onDismissRequested.
         */
        void onClearRequested();

        /**
         * Called after a suggested crew has been put on the order form and the menu returned to
         * NOTHING_SELECTED, in onSuggestionSelected.
         */
        void onAddressCleared();

        /**
         * Called when a child panel reports that its address was cleared, through this view's
         * onAddressCleared.
         */
        void onHeaderClicked();

        /**
         * Called by openEntrancePage after the entrance screen has been requested and refreshed.
         */
        void onGoBack();

        /**
         * Called by onHideRequested before the secondary address view is told to hide.
         */
        void onFinished();

        /**
         * Called when the menu returns to a base screen, for example from showMainScreen,
         * showMainPosition, showAllAddressEditing, showArrivalAddressSelection, onMenuClosed and
         * onMenuRefresh.
         */
        void onDetailsClosed();

        /**
         * Called at the end of every setDisplayingType with the value just stored; it can be null
         * when restoreDisplayingType runs with no type saved by animateToCollapsed.
         */
        void onDisplayingTypeSet(MenuDisplayingType type);

        void onAddressChanged(MainMenuView2 source);

        /**
         * Called by onInitialized.
         */
        void onCancelled();

        /**
         * Called when the close transition finishes and after the payment method changes.
         */
        void onMapReady();

        /**
         * Called by onArrivalSelected and by onCommentAdded, which onDoneClick also reaches.
         */
        void onCommentAdded();

        /**
         * Receives the action and text passed to onSearch unchanged.
         */
        void onAddressEditStarted(OrderPanelCallback callback, String value);

        /**
         * Called by onCrewTypesDismissed before the crew type list is reset.
         */
        void onDismiss();

        /**
         * Called by handleBackPress when back leaves direct departure or arrival selection for the
         * suggested list.
         */
        void onBackPressed();

        /**
         * Called by showMenu, when the footer asks for the order.
         */
        void onCrewsShown();

        /**
         * Called after the menu returns to NOTHING_SELECTED through onFinish, onCancelRequested,
         * showAddressHint or onMenuRefresh, and from showCrewsScreen.
         */
        void onCrewSelectionRequested();

        /**
         * Called by onMapRequested.
         */
        void onAddressPicked();

        /**
         * Receives a child panel's slide request unchanged, relayed by this view's animateSlide
         * override.
         */
        void animateSlide(View view1, View view2, View view3, View[] views, int durationIn, int moveDelta,
                AnimationCallbacks.Callback callback);
    }

    /**
     * Panels are created in initViews and moved between containers by showInContainer instead of
     * being rebuilt, so their contents survive screen changes. mainPager and tabsMenuView are
     * replaced whenever initPaymentViews and initCrewScreen run again, and restoreState can
     * replace crewTypeSelectorView.
     */
    private BottomPanelView bottomPanel;
    private CommentaryView commentaryView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private MainPagerView mainPager;
    private TabsMenuView tabsMenuView;
    private CommentView commentView;
    private MenuCommentView menuCommentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private BonusView bonusView;
    private MenuBonusView menuBonusView;
    private MenuPreScreenView preScreenView;
    /**
     * Page indicator shared by crewGroupDetailPager and secondaryAddressView, which both receive
     * it through setIndicator; setPagerVisibility shows or hides it.
     */
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private EntranceCommentView entranceCommentView;
    /**
     * Reports the detected drag direction into dragListener; both touch handlers feed it the event
     * after their own handling, except on special-transport screens where they return early.
     */
    private TouchDetector touchDetector;
    /**
     * Owns the menu's position and drag states; transitions set a Position and then call
     * applyTo(mainContainer) to lay the container out for it.
     */
    private MenuDragAnimator dragAnimator;
    /**
     * Builds the expand and collapse queues for each screen change; created in
     * initListenersAndHelpers, after the panels it is given.
     */
    private OrderState orderState;
    /**
     * Receives an expand queue, a collapse queue and the finishing callback from the screen
     * handlers, and plays them.
     */
    private CrewPanelMarkers dragStateSource;
    /**
     * Handles most displaying types dispatched by applyDisplayingType.
     */
    private CrewTypesAnimator stateHandler;
    /**
     * Handles the special-transport displaying types dispatched by applyDisplayingType.
     */
    private MenuNavigator specialTransportNavigator;
    /**
     * Finishing callbacks for the general panels: entrance, track list, options, comment and
     * phone, crews, crew detail, the return to the address view, and the pager when route is
     * enabled.
     */
    private ContainerTransitions entranceAction;
    /**
     * Finishing callbacks for the cash flow: back to the address view, or into the pager.
     */
    private RestoreTransitions pageController;
    /**
     * Finishing callbacks for the special-transport panels.
     */
    private MainMenuTransitions pendingUpdate;
    /**
     * Set by onAddressInputStarted and onMenuOpened while an address is being typed. onMenuRefresh
     * clears it; onMenuClosed clears it only when the shown type is NOTHING_SELECTED or
     * PRE_SCREEN.
     */
    private boolean isMainLocked;
    private MainMenuListener listener;
    /**
     * displayingType is the screen shown now. previousDisplayingType is saved by
     * animateToCollapsed.
     */
    private MenuDisplayingType displayingType;
    private MenuDisplayingType previousDisplayingType;
    /**
     * Overwritten by every setDisplayingType with the value being replaced, and read by
     * CrewTypesAnimator, MenuNavigator and setDisplayedType to pick queues and hooks. Because each
     * call overwrites it, two setDisplayingType calls before one refresh leave the middle value
     * here rather than the screen actually on display: handleBackPress stores a FROM_SUGGESTED
     * type and showFastModePanel may then store NOTHING_SELECTED before refreshing, leaving the
     * suggested type here.
     */
    private MenuDisplayingType previousDisplayingType2;
    /**
     * The whole menu. onPreScreenTemplateClick hides it and showCrewsScreen shows it again; its
     * measured height is the base of calculateMenuHeight.
     */
    private ViewGroup menuContainer;
    /**
     * Latched during one drag once the dragged view is the crew detail pager, so the transparent
     * background is applied once per gesture; cleared on UP or CANCEL.
     */
    private boolean isCrewLocked;
    /**
     * Its click listener is rebuilt from the displaying type by getClickListenerForType, so a tap
     * on it acts on the open panel, submitting, confirming or closing it.
     */
    private ViewGroup addressButtonContainer;
    /**
     * The draggable container; onMainTouch receives its touches, and the main container's handler
     * forwards events to it.
     */
    private ViewGroup bottomContainer;
    private boolean isCrewTypesShown;
    /**
     * Holds the current panel as child 0; several methods read that child to fade it or forward
     * touches to it.
     */
    private InterceptableFrameLayout mainContainer;
    /**
     * Last direction from touchDetector: null before any detection, and NOT_DETECTED after each UP
     * or CANCEL on the main container.
     */
    private TouchDetector.TouchDirection dragListener;
    /**
     * Holds crewTypeSelectorView, tabsMenuView or both, since showInContainer only replaces a view
     * of the same class outside the main container.
     */
    private ViewGroup crewTypesContainer;
    private boolean isOptionsShown;
    /**
     * Holds bottomView; its measured height is the extra height that calculateMenuHeight takes
     * out.
     */
    private ViewGroup extraContainer;
    private boolean isDraggable = true;
    private MenuAddressView addressView;
    private MainMenuView2 bottomView;
    /**
     * Set when a stop is added from the track, when returning to the track, and after the menu
     * expands; the track list transitions clear it. showFastModePanel reads it to choose expansion
     * or a return to the main screen.
     */
    private boolean expandedLayout;
    private CrewGroupsView crewGroupsView;
    private CrewTypeSelectorView crewTypeSelectorView;
    private CrewTypeSelectView crewTypeSelectView;
    /**
     * Set by markPendingCrewUpdate; the next entrance transition asks the entrance view for focus
     * when it is set and then clears it.
     */
    private boolean isTrackShown;
    private AddressListView addressListView;
    /**
     * Raw screen position of the last DOWN on the main container, read back on UP by
     * isWithinTouchSlop; both coordinates are set to -1 after UP or CANCEL.
     */
    private float touchStartRawX;
    private AddressSearchView addressSearchView;
    private float touchStartRawY;
    private BonusPanelView bonusPanel;
    /**
     * Written by onScrolled and cleared when the close and restore transitions end, by
     * showMainMenu on the new design, and in onMenuClosed and onMenuRefresh. While set,
     * canDragMainContainerUp(false) refuses, updateBottomView and updateCrewTypesView do not place
     * their views, and an upward move goes to the panel instead of the drag.
     */
    private boolean transitionRunning = false;
    private AddressSelectionView addressSelectionView;
    /**
     * Makes onArrivalSet fire once per gesture on the draggable container: set on the first MOVE,
     * cleared on UP or CANCEL.
     */
    private boolean draggingMainContainer;
    private SecondaryAddressView secondaryAddressView;
    /**
     * After any background setter runs, exactly one of these two flags and isDetailBackground is
     * true, so each setter can skip redrawing when its own flag is already set.
     */
    private boolean isWhiteBackground;
    private boolean isTransparentBackground;
    private boolean overlayPanelShown;
    /**
     * Set when the state handler places the pre-screen; cleared by showPreScreen, which runs its
     * transition only while this is set.
     */
    private boolean preScreenPending;
    /**
     * Consumed by refresh, which then reports getMenuHeight to the listener after the next layout.
     */
    private boolean needToMeasureView;
    /**
     * Read through isFlowActive: true makes the next refresh move panels through the queues, false
     * swaps them at once.
     */
    private boolean needToUseAnimation;
    /**
     * Set once a MOVE has been handed to the panel in the main container; qualifying moves then
     * stop going to the draggable container until UP or CANCEL.
     */
    private boolean draggingFlag;
    private boolean animating;
    /**
     * Holds this view's Rx subscriptions, including those made by MenuSubscriptions and the
     * debounce timer; releaseResources clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Carries heights from updateContainerHeight; setupDragListeners forwards each value to the
     * listener and getHeightMeasureSubject exposes it. As a BehaviorSubject it replays the latest
     * height to new subscribers.
     */
    private final BehaviorSubject<Integer> visibilitySubject = BehaviorSubject.create();
    /**
     * Heights in pixels, -1 until measured. crewHeight holds addressView's height from
     * measureCrewHeight or the value from onHeightMeasured, whichever came last; orderHeight holds
     * bottomView's; pendingPage holds crewTypeSelectorView's.
     */
    private int crewHeight = -1;
    private int orderHeight = -1;
    private int pendingPage = -1;
    /**
     * Cleared by closeAddressesEdit and set again one second later by the debounce, so the close
     * event is logged at most once per second.
     */
    private boolean dragEnabled = true;
    /**
     * Set on DOWN and UP over the draggable container; showPreScreen, onMenuClosed and
     * onMenuRefresh clear it. While cleared, MOVE events there are not passed to the drag
     * animator.
     */
    private boolean backEnabled = true;
    private boolean debounceFinished = true;
    /**
     * Set by setSelectionEnabled; while false, a double click on a crew type opens nothing.
     */
    private boolean animationEnabled = true;
    /**
     * Set when a move on the main container is handed to the panel, so the matching UP also
     * reaches the panel; cleared on UP or CANCEL and by showMainPosition.
     */
    private boolean isPagerShown = false;
    private boolean isDraggableFlag = false;
    /**
     * Starts true while the other two flags are false, so setTransparentBackgroundColor changes
     * nothing until another background setter has run.
     */
    private boolean isDetailBackground = true;
    /**
     * Written by onScrolled and cleared together with transitionRunning. While set, a downward
     * move goes to the panel instead of the drag.
     */
    private boolean draggingByUser = false;

    /**
     * Subscribes panels to app-wide data changes. Each Disposable it makes is added to the
     * CompositeDisposable passed in, which initSubscriptions takes from this view, so
     * releaseResources disposes them together; results are observed on the main thread before any
     * view is touched.
     */
    private static class MenuSubscriptions {
        final CompositeDisposable subscriptions;

        public MenuSubscriptions(CompositeDisposable disposable) {
            subscriptions = disposable;
        }

        /**
         * Refreshes the pager, the bottom view, the crew type list and the tabs when the client
         * session reports an update; each view is skipped when null.
         */
        private static void onClientUpdated(MainPagerView pagerView, MainMenuView2 mainView,
                CrewTypeSelectorView crewsView, TabsMenuView tabsMenuView) throws Exception {
            if (pagerView != null) {
                pagerView.updateContent();
            }
            if (mainView != null) {
                mainView.refreshMenu();
            }
            if (crewsView != null) {
                crewsView.refreshCrewTypes();
            }
            if (tabsMenuView != null) {
                tabsMenuView.refreshMenu();
            }
        }

        /**
         * Errors from the session stream go to ErrorHandlers; as with any Rx error, the
         * subscription ends there.
         */
        private static void logThrowable(Throwable throwable) throws Exception {
            ErrorHandlers.getInstance().handle(throwable);
        }

        /**
         * Refreshes the pager each time the API reports a true order-loaded flag; false emissions
         * are dropped by isOrderLoaded.
         */
        private void subscribeToOrder(MainPagerView pagerView) {
            Disposable disposable = ApiClient.getInstance().observeOrderLoaded()
                    .filter(isLoaded -> isOrderLoaded(isLoaded))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(isLoaded -> onOrderLoaded(pagerView, isLoaded), throwable -> logOrderError(throwable));
            subscriptions.add(disposable);
        }

        /**
         * Same pattern as subscribeToOrder, for the tariff-loaded flag.
         */
        private void subscribeToTariff(MainPagerView pagerView) {
            Disposable tariffReceived = ApiClient.getInstance().observeTariffLoaded()
                    .filter(isTariffLoaded -> isTariffLoaded(isTariffLoaded))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(isTariffLoaded -> onTariffLoaded(pagerView, isTariffLoaded),
                            throwable -> logTariffError(throwable));
            subscriptions.add(tariffReceived);
        }

        /**
         * Refreshes the pager for each city that RouteMapper.select lets through.
         */
        private void subscribeToCities(MainPagerView pagerView) {
            Disposable disposableCityReceived = LocationCache.getInstance()
                    .observeCity()
                    .filter(RouteMapper::select)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(cityData -> onCityReceived(pagerView, cityData), throwable -> logCitiesError(throwable));
            subscriptions.add(disposableCityReceived);
        }

        /**
         * whenUpdated is subscribed with an Action, the Completable form, so this refresh runs
         * when that Completable completes, at most once per subscription.
         */
        private void subscribeAll(MainPagerView pagerView, MainMenuView2 mainView, CrewTypeSelectorView crewsView,
                TabsMenuView tabsMenuView) {
            Disposable disposable = ClientManager.getInstance()
                    .getSession()
                    .whenUpdated()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> onClientUpdated(pagerView, mainView, crewsView, tabsMenuView),
                            throwable -> logThrowable(throwable));
            subscriptions.add(disposable);
        }

        /**
         * Filter predicate: passes the emitted flag through, so only true values reach
         * onOrderLoaded.
         */
        private static boolean isOrderLoaded(Boolean isLoaded) throws Exception {
            return isLoaded;
        }

        /**
         * The filter lets only true through, and the pager is refreshed without looking at the
         * value.
         */
        private static void onOrderLoaded(MainPagerView pagerView, Boolean isLoaded) throws Exception {
            if (pagerView != null) {
                pagerView.updateContent();
            }
        }

        private static void logOrderError(Throwable throwable) throws Exception {
            ErrorHandlers.getInstance().handle(throwable);
        }

        private static boolean isTariffLoaded(Boolean isTariffLoaded) throws Exception {
            return isTariffLoaded;
        }

        private static void onTariffLoaded(MainPagerView pagerView, Boolean isTariffLoaded) throws Exception {
            if (pagerView != null) {
                pagerView.updateContent();
            }
        }

        private static void logTariffError(Throwable throwable) throws Exception {
            ErrorHandlers.getInstance().handle(throwable);
        }

        private static void onCityReceived(MainPagerView pagerView, City cityData) throws Exception {
            if (pagerView != null) {
                pagerView.updateContent();
            }
        }

        private static void logCitiesError(Throwable throwable) throws Exception {
            ErrorHandlers.getInstance().handle(throwable);
        }
    }

    // Builds the callbacks that put a panel into the main container once a transition ends
    private class ContainerTransitions {
        /**
         * Each create method returns a callback that does nothing until it is run; the apply
         * method it points to does the container swap and position change at that point.
         */
        private AnimationCallbacks.Callback createMainViewTransition() {
            return this::applyMainViewTransition;
        }

        /**
         * Places entranceCommentView at the top position with interception off; both the standard
         * and the special-transport entrance screens finish here.
         */
        private void applyMainViewTransition() {
            showInContainer(R.id.main_view_container, entranceCommentView);

            showInContainer(R.id.main_view_container, entranceCommentView);
            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);

            dragAnimator.applyTo(mainContainer);
            setMainContainerDraggingState(false);

            // isTrackShown comes from markPendingCrewUpdate; focus is requested before the flag is
            // cleared below, so it applies to this one transition.
            if (isTrackShown) {
                entranceCommentView.requestEntranceFocus();
            }

            bottomView.refreshMenu();

            isTrackShown = false;
        }

        private AnimationCallbacks.Callback createTrackListTransition() {
            return this::applyTrackListTransition;
        }

        /**
         * Finishes EDITING_ALL_ADDRESS: the track list is refreshed, the page indicator hidden,
         * and expandedLayout cleared, so showFastModePanel next returns to the main screen.
         */
        private void applyTrackListTransition() {
            showInContainer(R.id.main_view_container, trackListView);
            trackListView.refresh();

            setPagerVisibility(View.GONE);

            Analytics.getInstance().logTrackListOpened();

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
            setMainContainerDraggingState(false);

            expandedLayout = false;
        }

        /**
         * Captures the view to show, so the callback places whichever view animateViewForState was
         * given, bonusView or menuBonusView.
         */
        private AnimationCallbacks.Callback createViewTransition(
                View view
        ) {
            return () -> applyViewTransition(view);
        }

        private void applyViewTransition(View view) {
            showInContainer(R.id.main_view_container, view);
            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);

            dragAnimator.applyTo(mainContainer);
        }

        private AnimationCallbacks.Callback createFavoritesTransition() {
            return this::applyFavoritesTransition;
        }

        /**
         * commentView already holds the content set by animateFavoriteView, so only commentView
         * itself is placed.
         */
        private void applyFavoritesTransition() {
            showInContainer(R.id.main_view_container, commentView);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
        }

        private AnimationCallbacks.Callback createComboTransition() {
            return this::applyComboTransition;
        }

        /**
         * Finishes the two FROM_SUGGESTED screens started by showMainViewState, ending at
         * TOP_POSITION.
         */
        private void applyComboTransition() {
            showInContainer(R.id.main_view_container, comboAddressesView);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
        }

        private AnimationCallbacks.Callback createCrewTypesViewTransition() {
            return this::applyCrewTypesViewTransition;
        }

        /**
         * Finishes SELECTING_CREW from animateCrewSelection; the open event is logged once the
         * crew list is in place.
         */
        private void applyCrewTypesViewTransition() {
            showInContainer(R.id.main_view_container, crewGroupsView);

            Analytics.getInstance().logEvent("on_main_select_crew_screen_open", new Bundle());

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
        }

        private AnimationCallbacks.Callback createCrewGroupDetailTransition() {
            return this::applyCrewGroupDetailTransition;
        }

        /**
         * Finishes SELECTING_CREW_TYPE. All containers are made visible before the detail view
         * goes in, and the background then matches whichever detail view getCrewGroupDetailView
         * chose.
         */
        private void applyCrewGroupDetailTransition() {
            restoreContainers(MainMenuView.this);

            BaseView view = getCrewGroupDetailView();

            showInContainer(R.id.main_view_container, view);

            if (view instanceof CrewTypeSelectView) {
                setTransparentBackground();
            } else if (view instanceof CrewGroupDetailInfoPagerView) {
                setTransparentBackgroundColor();
            }

            // A menu already at the bottom position stays there; any other position falls back to
            // MAIN_POSITION.
            if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
            }

            dragAnimator.applyTo(mainContainer);
        }

        private AnimationCallbacks.Callback createCloseTransition() {
            return this::applyCloseTransition;
        }

        /**
         * Finishes the return to NOTHING_SELECTED on the new design and route flows; addressView
         * is placed by the hooks handed to orderState.expand, so this restores containers,
         * position and flags.
         */
        private void applyCloseTransition() {
            restoreContainers(MainMenuView.this);

            if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
            }
            dragAnimator.applyTo(mainContainer);

            if (listener != null) {
                listener.onMapReady();
            }

            // Clears the flags that onScrolled may have set on the old screen, so drags and the
            // placement of the bottom and crew type views work again.
            transitionRunning = false;
            draggingByUser = false;
        }

        private AnimationCallbacks.Callback createPagerWithTypesTransition(
                MenuDisplayingType type,
                int position
        ) {
            return () -> applyPagerWithTypesTransition(position, type);
        }

        /**
         * Route variant of the pager transition: the crew types container is emptied and
         * collapsed. RestoreTransitions.applyPagerTransition, the cash variant, keeps its content
         * and refreshes the tabs instead.
         */
        private void applyPagerWithTypesTransition(int position, MenuDisplayingType type) {
            showInContainer(R.id.main_view_container, mainPager);
            mainPager.setSelectedPage(position);

            clearContainer(R.id.crew_types_view_container);

            AnimationUtils.collapse(crewTypesContainer);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);

            // Only the requirements and payment tabs log an event here; SELECTING_PRE_ORDER_TIME
            // opens without one.
            if (type == MenuDisplayingType.SELECTING_REQUIREMENTS) {
                logRequirementsOrPreOrderOpen();
            } else if (type == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS) {
                logPaymentOptionsOpen();
            }
        }

        private AnimationCallbacks.Callback createRequirementsTransition() {
            return this::applyRequirementsTransition;
        }

        /**
         * Places commentaryView for PARTNER and FRAME_PARTNER at the top position with
         * interception off.
         */
        private void applyRequirementsTransition() {
            showInContainer(R.id.main_view_container, commentaryView);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);

            setMainContainerDraggingState(false);
        }
    }

    /**
     * Finishing callbacks used by CrewTypesAnimator when cash is enabled and route is not: the
     * return to NOTHING_SELECTED and the move into the pager.
     */
    private class RestoreTransitions {
        private AnimationCallbacks.Callback createRestoreTransition() {
            return this::applyRestoreTransition;
        }

        /**
         * Places addressView and, when orderState says crew types should show,
         * crewTypeSelectorView, then clears the flags onScrolled may have set.
         */
        private void applyRestoreTransition() {
            restoreContainers(MainMenuView.this);

            if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
            }
            dragAnimator.applyTo(mainContainer);

            showInContainer(R.id.main_view_container, addressView);

            if (orderState.shouldShowCrewTypes()) {
                showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
            }

            transitionRunning = false;
            draggingByUser = false;
        }

        private AnimationCallbacks.Callback createPagerTransition(
                MenuDisplayingType type,
                int position
        ) {
            return () -> applyPagerTransition(position, type);
        }

        /**
         * Shows the pager at the requested page and collapses the crew types container while
         * leaving its content attached.
         */
        private void applyPagerTransition(int position, MenuDisplayingType type) {
            showInContainer(R.id.main_view_container, mainPager);
            mainPager.setSelectedPage(position);

            AnimationUtils.collapse(crewTypesContainer);
            tabsMenuView.refreshMenu();

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);

            if (type == MenuDisplayingType.SELECTING_REQUIREMENTS) {
                logRequirementsOrPreOrderOpen();
            } else if (type == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS) {
                logPaymentOptionsOpen();
            }
        }
    }

    /**
     * Finishing callbacks for MenuNavigator's animated special-transport screens; each places one
     * panel and moves to TOP_POSITION.
     */
    private class MainMenuTransitions {
        private AnimationCallbacks.Callback createMainMenuTransition() {
            return this::applyMainMenuTransition;
        }

        /**
         * Finishes ADDING_SPECIAL_TRANSPORT by placing secondaryAddressView on the detail
         * background.
         */
        private void applyMainMenuTransition() {
            showInContainer(R.id.main_view_container, secondaryAddressView);

            setTransparentBackgroundColor();

            List<CrewType> crews = CrewTypeManager.getInstance().getCrewTypes();

            // The indicator needs more than one crew type: a null list, an empty one or a single
            // type gives GONE, two or more give VISIBLE.
            setPagerVisibility((crews == null || crews.size() <= 1) ? View.GONE : View.VISIBLE);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);

            dragAnimator.applyTo(mainContainer);
        }

        private AnimationCallbacks.Callback createCrewTypesTransition() {
            return this::applyCrewTypesTransition;
        }

        /**
         * Finishes SELECTING_AVAILABLE_SPECIAL_TRANSPORT by placing addressSearchView on a white
         * background with the indicator hidden.
         */
        private void applyCrewTypesTransition() {
            showInContainer(R.id.main_view_container, addressSearchView);

            setWhiteBackground();

            setPagerVisibility(View.GONE);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
        }

        private AnimationCallbacks.Callback createSelectionTransition() {
            return this::applySelectionTransition;
        }

        /**
         * Finishes SELECTING_SPECIAL_TRANSPORT_OPTIONS by placing addressListView.
         */
        private void applySelectionTransition() {
            showInContainer(R.id.main_view_container, addressListView);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
        }

        private AnimationCallbacks.Callback createCrewDetailTransition() {
            return this::applyCrewDetailTransition;
        }

        /**
         * Finishes SELECTING_SPECIAL_TRANSPORT_WORK_TIME by placing bottomPanel.
         */
        private void applyCrewDetailTransition() {
            showInContainer(R.id.main_view_container, bottomPanel);

            dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
        }
    }

    /**
     * Shows the crew types panel, and the other panels of the menu, in a way that depends on which
     * screen the menu is leaving. This inner class reads and changes the outer view's fields
     * directly, previousDisplayingType2 most of all, so results depend on the state being left by
     * the last transition. bottomView, tabsMenuView, orderState and dragAnimator must be set
     * before any of these methods runs.
     */
    private class CrewTypesAnimator {
        /**
         * Hook for option screens on the new menu: empties the main and crew types containers so
         * the option view can take over.
         */
        private void onOptionShowStart() {
            MainMenuView.this.clearContainer(R.id.main_view_container);
            MainMenuView.this.clearContainer(R.id.crew_types_view_container);
        }

        /**
         * Hook in the cash return to NOTHING_SELECTED: with route enabled it brings back the
         * separator and, when orderState has one, the additional group.
         */
        private void onCashShowStarted() {
            if (OrderManager.getInstance().isRouteEnabled()) {
                bottomView.showSeparatorAnimated();
                if (orderState.hasAdditionalGroup()) {
                    bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Hook for the entrance screen outside the pre-order flow: resets the bottom view to its
         * plain state and empties the main and crew types containers.
         */
        private void onEntranceShowStart() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setSeparatorVisible(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            MainMenuView.this.clearContainer(R.id.main_view_container);
            MainMenuView.this.clearContainer(R.id.crew_types_view_container);
        }

        /**
         * Hook for the suggested-address screens: removes the crew types and bottom panels.
         */
        private void onArrivalShowStarted() {
            MainMenuView.this.clearContainer(R.id.crew_types_view_container);
            MainMenuView.this.clearContainer(R.id.bottom_view_container);
        }

        /**
         * Hook for crew type detail: the bottom panel is removed only while no order is loaded.
         */
        private void onCrewDetailShowStarted() {
            if (!orderState.isOrderLoaded()) {
                MainMenuView.this.clearContainer(R.id.bottom_view_container);
            }
        }

        /**
         * Hook for crew type detail on the collapse side: empties the crew types container.
         */
        private void onCrewDetailHideFinished() {
            MainMenuView.this.clearContainer(R.id.crew_types_view_container);
        }

        /**
         * Hook for address editing. Inside this class the name resolves to this method, not to the
         * outer public resetBottomView, which calls bottomView.reset.
         */
        private void resetBottomView() {
            bottomView.showSeparatorAnimated();
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setSeparatorVisible(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.main_view_container);
        }

        private void onEntranceShownFromOptions() {
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void onEntranceShown() {
            tabsMenuView.setVisibility(View.GONE);
        }

        /**
         * Hook for the route return to NOTHING_SELECTED: shows the separator at once and through
         * its animation.
         */
        private void onRouteShowStarted() {
            bottomView.showSeparatorAnimated();
            bottomView.setSeparatorVisible(true);
        }

        private void onPagerRouteShowStarted() {
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void onPagerCashShowStarted() {
            tabsMenuView.setVisibility(View.GONE);
        }

        /**
         * Hook for the new-design return: the crew type list and bottom view are attached at alpha
         * 0 so they are in place before they are shown; views already attached are kept.
         */
        private void onNewDesignShowStarted() {
            crewTypeSelectorView.setAlpha(0.0F);
            if (!MainMenuView.this.isShownInContainer(R.id.crew_types_view_container, crewTypeSelectorView)) {
                MainMenuView.this.showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
            }
            bottomView.setAlpha(0.0F);
            if (!MainMenuView.this.isShownInContainer(R.id.bottom_view_container, bottomView)) {
                MainMenuView.this.showInContainer(R.id.bottom_view_container, bottomView);
            }
        }

        /**
         * Handles SELECTING_ARRIVAL_ADDRESS and SELECTING_DEPARTURE_ADDRESS. Nothing happens when
         * the menu is already at the bottom position; otherwise, unless combo addresses are
         * already shown, the menu collapses and showComboAddresses runs when that finishes.
         */
        private void expandMainPosition() {
            if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                setWhiteBackground();
                showDragContainer();
                MainMenuView.this.setCurrentView(MainMenuView.this);
                if (!MainMenuView.this.isShownInContainer(R.id.main_view_container, comboAddressesView)) {
                    dragAnimator.animateToState(BaseDragAnimator.State.COLLAPSE).thenRun(() -> showComboAddresses());
                }
            }
        }

        /**
         * Handles the two FROM_SUGGESTED types. It sets MAIN_POSITION and, without animation,
         * places combo addresses at once; the animated path ends at TOP_POSITION through
         * applyComboTransition.
         */
        private void showMainViewState() {
            setWhiteBackground();
            showDragContainer();
            dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
            if (!MainMenuView.this.isShownInContainer(R.id.main_view_container, comboAddressesView)) {
                if (MainMenuView.this.isFlowActive()) {
                    Queue<PanelAnimation> markersOn = orderState.expand(
                            MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED, () -> onArrivalShowStarted(),
                            () -> onArrivalShowFinished());
                    Queue<PanelAnimation> markersOff;
                    // Coming from NOTHING_SELECTED the whole main layout collapses (collapseMain);
                    // from any other screen only that screen's panel collapses (collapseCurrent).
                    // The same choice recurs in showPager, animateEditingAddresses and
                    // MenuNavigator.showSpecialTransportMenu.
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED) {
                        resetFadingView();
                        markersOff = orderState.collapseMain(true, null);
                    } else {
                        markersOff = orderState.collapseCurrent();
                    }
                    dragStateSource.play(markersOn, markersOff, entranceAction.createComboTransition());
                } else {
                    // Без анимации просто подменяем содержимое контейнера
                    MainMenuView.this.showInContainer(R.id.main_view_container, comboAddressesView);
                }
            }
        }

        /**
         * Handles SELECTING_CREW_TYPE with the draggable container hidden first. When the detail
         * view is already shown, only the indicator and scroll flags are updated, and only if the
         * pager is enabled.
         */
        private void showCrewDetail() {
            hideDraggableContainer();
            OrderManager orderManager = OrderManager.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            if (!MainMenuView.this.isShownInContainer(R.id.main_view_container, getCrewGroupDetailView())) {
                if (MainMenuView.this.isFlowActive()) {
                    resetFadingView();
                    Queue<PanelAnimation> markersOn = orderState.expand(MenuDisplayingType.SELECTING_CREW_TYPE,
                            () -> onCrewDetailShowStarted(), () -> onCrewDetailShowFinished());
                    Queue<PanelAnimation> markersOff = orderState.collapseMain(true, () -> onCrewDetailHideFinished());
                    dragStateSource.play(markersOn, markersOff, entranceAction.createCrewGroupDetailTransition());
                } else {
                    MainMenuView.this.showInContainer(R.id.main_view_container, getCrewGroupDetailView());
                    // Cash on with the pager off hides the indicator; every other combination
                    // shows it.
                    if (orderManager.isCashEnabled() && !crewTypeManager.isPagerEnabled()) {
                        setPagerVisibility(View.GONE);
                    } else {
                        setPagerVisibility(View.VISIBLE);
                    }
                }
            } else if (crewTypeManager.isPagerEnabled()) {
                setPagerVisibility(View.VISIBLE);
                // Clears transitionRunning and draggingByUser and stops interception, since the
                // detail view is already in place.
                onScrolled(false, false);
            }
        }

        /**
         * Handles NOTHING_SELECTED. When addressView is not yet shown, it comes in through one of
         * three animated flows (new design, cash without route, route) or is placed at once; when
         * it is already shown only the bottom view is adjusted. The separator fix at the end runs
         * whenever the new design is enabled.
         */
        private void showMainMenu() {
            setWhiteBackground();
            MainMenuView.this.setCurrentView(MainMenuView.this);
            setMainContainerDraggingState(true);
            if (!MainMenuView.this.isShownInContainer(R.id.main_view_container, addressView)) {
                if (MainMenuView.this.isFlowActive()) {
                    // New design: the crew type list is refreshed and hidden, attached only when
                    // orderState reports it visible, and revealed later by the hooks.
                    if (AppConfig.getInstance().isNewDesignEnabled()) {
                        crewTypeSelectorView.refreshCrewTypes();
                        crewTypeSelectorView.setVisibility(View.GONE);
                        if (orderState.isCrewTypesVisible()) {
                            MainMenuView.this.showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
                        }
                        Queue<PanelAnimation> markersOn = orderState.expand(MenuDisplayingType.NOTHING_SELECTED,
                                () -> onNewDesignShowStarted(), () -> onNewDesignShowFinished());
                        Queue<PanelAnimation> markersOff = orderState.collapseMain(false, () -> onNewDesignHideFinished());
                        dragStateSource.play(markersOn, markersOff, entranceAction.createCloseTransition());
                    } else if (!OrderManager.getInstance().isRouteEnabled()) {
                        if (OrderManager.getInstance().isCashEnabled()) {
                            // && binds tighter than ||, so the isOrderLoaded check applies to
                            // PARTNER alone; coming from the suggested screens or FRAME_PARTNER
                            // the bottom view is attached hidden regardless.
                            if (previousDisplayingType2 == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                                    || previousDisplayingType2 == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
                                    || previousDisplayingType2 == MenuDisplayingType.FRAME_PARTNER
                                    || previousDisplayingType2 == MenuDisplayingType.PARTNER
                                            && !orderState.isOrderLoaded()) {
                                bottomView.setVisibility(View.GONE);
                                MainMenuView.this.showInContainer(R.id.bottom_view_container, bottomView);
                            }
                            Queue<PanelAnimation> markersOff = orderState.collapseMain(false, () -> onCashHideFinished());
                            Queue<PanelAnimation> markersOn = orderState.expand(MenuDisplayingType.NOTHING_SELECTED,
                                    () -> onCashShowPrepared(), () -> onCashShowStarted(), () -> onCashShowFinished());
                            dragStateSource.play(markersOn, markersOff, pageController.createRestoreTransition());
                        }
                    } else {
                        // Route flow: with an additional group the separator is hidden, unless the
                        // screen being left is the entrance screen.
                        if (previousDisplayingType2 != MenuDisplayingType.ADDING_ENTRANCE
                                && orderState.hasAdditionalGroup()) {
                            bottomView.setSeparatorVisible(false);
                        }
                        if (previousDisplayingType2 != MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                                && previousDisplayingType2 != MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                            if (previousDisplayingType2 == MenuDisplayingType.SELECTING_CREW_TYPE) {
                                bottomView.getAdditionalGroup().setVisibility(View.GONE);
                            }
                        } else {
                            // Coming back from the suggested screens, where the bottom view was
                            // removed, it is attached hidden and onRouteShowFinished makes it
                            // visible.
                            bottomView.setVisibility(View.GONE);
                            MainMenuView.this.showInContainer(R.id.bottom_view_container, bottomView);
                        }
                        crewTypeSelectorView.refreshCrewTypes();
                        crewTypeSelectorView.setVisibility(View.GONE);
                        if (orderState.isCrewTypesVisible()) {
                            MainMenuView.this.showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
                        }
                        if (previousDisplayingType2 == MenuDisplayingType.EDITING_ALL_ADDRESS) {
                            orderState.setState(MenuDisplayingType.EDITING_ALL_ADDRESS);
                        }
                        Queue<PanelAnimation> markersOn = orderState.expand(MenuDisplayingType.NOTHING_SELECTED,
                                () -> onRouteShowStarted(), () -> onRouteShowFinished());
                        Queue<PanelAnimation> markersOff = orderState.collapseMain(false, () -> onRouteHideFinished());
                        dragStateSource.play(markersOn, markersOff, entranceAction.createCloseTransition());
                    }
                } else {
                    // Without animation everything is placed at once, and the measured heights of
                    // the bottom view and crew type list are stored in their tags for later height
                    // checks.
                    crewTypeSelectorView.refreshCrewTypes();
                    MainMenuView.this.showInContainer(R.id.main_view_container, addressView);
                    MainMenuView.this.showInContainer(R.id.bottom_view_container, bottomView);
                    if (OrderManager.getInstance().isRouteEnabled() && orderState.hasAdditionalGroup()) {
                        bottomView.setSeparatorVisible(false);
                    }
                    setViewTag(AnimationUtils.measureHeight(bottomView), bottomView);
                    setViewTag(AnimationUtils.measureHeight(crewTypeSelectorView), crewTypeSelectorView);
                    orderState.setState(MenuDisplayingType.NOTHING_SELECTED);
                }
                comboAddressesView.setReturnToTrack(false);
            } else if (AppConfig.getInstance().isNewDesignEnabled()) {
                // With addressView already shown, the new design only hides the additional group,
                // shows the separator and refreshes the bottom view.
                bottomView.getAdditionalGroup().setVisibility(View.GONE);
                bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
                bottomView.refreshMenu();
            } else if (OrderManager.getInstance().isRouteEnabled() && orderState.hasAdditionalGroup()
                    && bottomView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                // Route with an additional group not yet visible: the group is shown in place of
                // the separator.
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                bottomView.getBottomSeparator().setVisibility(View.GONE);
                bottomView.refreshMenu();
            }
            // Runs whether or not a transition was started above.
            if (AppConfig.getInstance().isNewDesignEnabled()) {
                if (bottomView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                    bottomView.setSeparatorVisible(true);
                }
                // Разделитель ещё не измерен - сразу задаём ему скругление
                if (bottomView.getBottomSeparator().getMeasuredHeight() == 0) {
                    int customCornerRadiusPixelSize = (int) MainMenuView.this.getResources()
                            .getDimension(R.dimen.screen_default_corner_radius);
                    AnimationUtils.roundCorners(bottomView.getBottomSeparator(), customCornerRadiusPixelSize);
                }
                if (bottomView.getBottomSeparator().getAlpha() != 1.0F) {
                    bottomView.getBottomSeparator().setAlpha(1.0F);
                }
                // On the new design these are cleared here on every pass, without waiting for the
                // close transition.
                transitionRunning = false;
                draggingByUser = false;
            }
        }

        /**
         * Handles SELECTING_REQUIREMENTS, SELECTING_PAYMENT_OPTIONS and SELECTING_PRE_ORDER_TIME
         * at the given page. Coming from crew type detail the draggable container keeps its
         * current visibility. With the pager already shown, only the page changes.
         */
        private void showPager(MenuDisplayingType state, int page) {
            setWhiteBackground();
            if (previousDisplayingType2 != MenuDisplayingType.SELECTING_CREW_TYPE) {
                showDragContainer();
            }
            if (!MainMenuView.this.isShownInContainer(R.id.main_view_container, mainPager)) {
                if (MainMenuView.this.isFlowActive()) {
                    Queue<PanelAnimation> markersOff;
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED) {
                        resetFadingView();
                        markersOff = orderState.collapseMain(true, null);
                        orderState.setState(MenuDisplayingType.NOTHING_SELECTED);
                    } else {
                        markersOff = orderState.collapseCurrent();
                    }
                    // Route takes precedence over cash: route finishes through
                    // ContainerTransitions, cash through RestoreTransitions.
                    if (OrderManager.getInstance().isRouteEnabled()) {
                        Queue<PanelAnimation> markersOn = orderState.expand(state, () -> onPagerRouteShowStarted(),
                                () -> onPagerRouteShowFinished());
                        dragStateSource.play(markersOn, markersOff, entranceAction.createPagerWithTypesTransition(state, page));
                    } else if (OrderManager.getInstance().isCashEnabled()) {
                        Queue<PanelAnimation> markersOn = orderState.expand(state, () -> onPagerCashShowStarted(),
                                () -> onPagerCashShowFinished());
                        dragStateSource.play(markersOn, markersOff, pageController.createPagerTransition(state, page));
                    }
                } else {
                    MainMenuView.this.showInContainer(R.id.main_view_container, mainPager);
                }
                // After the pager is placed, interception is switched off unless CrewRepository
                // reports the pager as draggable.
                if (!CrewRepository.getInstance().isPagerDraggable()) {
                    setMainContainerDraggingState(false);
                }
            } else if (mainPager != null) {
                mainPager.setSelectedPage(page);
            }
        }

        /**
         * Handles PRE_SCREEN: hides the indicator, places the pre-screen at PRE_POSITION and
         * attaches the bottom and crew type views. The pending flag lets the outer showPreScreen
         * run its transition once.
         */
        private void showPreScreen() {
            preScreenPending = true;
            tabLayout.setVisibility(View.GONE);
            MainMenuView.this.setCurrentView(MainMenuView.this);
            dragAnimator.animateToState(BaseDragAnimator.State.PRE_SCREEN);
            MainMenuView.this.showInContainer(R.id.main_view_container, preScreenView);
            dragAnimator.setPosition(BaseDragAnimator.Position.PRE_POSITION);
            // Both attach only when the view is not yet shown and has no height tag; the tag is
            // written after the next layout.
            attachBottomView();
            attachCrewTypesView();
        }
        // Shows the entrance input view
        private void animateEntranceAddition()
        {
            // Handles ADDING_ENTRANCE when special transport is off. Nothing happens when the
            // entrance view is already shown or the animation flag is clear.
            setWhiteBackground();
            showContainer();
            updateTransitionState(MainMenuView.this);
            if (!isShownInContainer(R.id.main_view_container, entranceCommentView) && isFlowActive())
            {
                Queue<PanelAnimation> outgoing;
                Queue<PanelAnimation> incoming;
                // Pre-order flow (see isPreOrderFlow): only the current tab's panel collapses and
                // the entrance view expands without a start hook; otherwise the faded panel is
                // restored and the main layout collapses.
                if (isPreOrderFlow())
                {
                    AnimationUtils.clearAnimation(extraContainer);
                    // On the new menu a visible additional group is folded away before the queues
                    // are built.
                    if (OrderManager.getInstance().isNewMenuEnabled()
                            && orderState.isAdditionalGroupVisible())
                    {
                        bottomView.collapseOptions();
                    }
                    outgoing = orderState.collapseCurrent();
                    incoming = orderState.expand(MenuDisplayingType.ADDING_ENTRANCE, null,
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
                    incoming = orderState.expand(MenuDisplayingType.ADDING_ENTRANCE, () -> onEntranceShowStart(),
                            () -> onEntranceShown());
                }
                dragStateSource.play(incoming, outgoing, entranceAction.createMainViewTransition());
            }
        }

        /**
         * Handles FRAME_PARTNER. Like animatePartnerSelection, but with no start hook, and its
         * finish hook removes the crew types and bottom panels.
         */
        private void animateFramePartnerSelection() {
            setWhiteBackground();
            hideDraggableContainer();
            if (!isShownInContainer(R.id.main_view_container, commentaryView)) {
                if (isFlowActive()) {
                    Queue<PanelAnimation> outgoing;
                    // From NOTHING_SELECTED or a direct address selection the main layout
                    // collapses; from anywhere else only the current panel does.
                    if (previousDisplayingType2 != MenuDisplayingType.NOTHING_SELECTED
                            && previousDisplayingType2 != MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                            && previousDisplayingType2 != MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                        outgoing = orderState.collapseCurrent();
                    } else {
                        resetFadingView();
                        outgoing = orderState.collapseMain(true, null);
                    }
                    Queue<PanelAnimation> incoming = orderState.expand(MenuDisplayingType.FRAME_PARTNER, null,
                            () -> onFramePartnerShown());
                    dragStateSource.play(incoming, outgoing, entranceAction.createRequirementsTransition());
                } else {
                    showInContainer(R.id.main_view_container, commentaryView);
                }
            }
        }

        /**
         * Handles PARTNER; the address button container is hidden both when the panel starts to
         * show and when it has shown.
         */
        private void animatePartnerSelection() {
            setWhiteBackground();
            hideDraggableContainer();
            if (!isShownInContainer(R.id.main_view_container, commentaryView)) {
                if (isFlowActive()) {
                    Queue<PanelAnimation> outgoing;
                    if (previousDisplayingType2 != MenuDisplayingType.NOTHING_SELECTED
                            && previousDisplayingType2 != MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                            && previousDisplayingType2 != MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                        outgoing = orderState.collapseCurrent();
                    } else {
                        resetFadingView();
                        outgoing = orderState.collapseMain(true, null);
                    }
                    Queue<PanelAnimation> incoming = orderState.expand(MenuDisplayingType.PARTNER,
                            () -> onPartnerShowStart(), () -> onPartnerShown());
                    dragStateSource.play(incoming, outgoing, entranceAction.createRequirementsTransition());
                } else {
                    showInContainer(R.id.main_view_container, commentaryView);
                }
            }
        }

        // Shows the bonus view for the given state
        private void animateViewForState(MenuDisplayingType state, View v) {
            // Used for CODE_INPUT with bonusView and for BONUS_SELECT with menuBonusView.
            setWhiteBackground();
            showContainer();
            if (!isShownInContainer(R.id.main_view_container, menuBonusView)) {
                if (isFlowActive()) {
                    Queue<PanelAnimation> incoming, outgoing;
                    // On the new menu the queues play after the bottom container's animation is
                    // cleared; the old menu needs compact mode and a visible additional group to
                    // animate.
                    if (OrderManager.getInstance().isNewMenuEnabled()) {
                        AnimationUtils.clearAnimation(extraContainer);
                        incoming = orderState.expand(state, () -> onOptionShowStart(), () -> onOptionShown());
                        outgoing = orderState.collapseCurrent();
                    } else {
                        // With the old menu, nothing is animated unless the compact menu is
                        // enabled and the additional group is visible: the view shows at once.
                        if (!OrderManager.getInstance().isCompactMenuEnabled()
                                || !orderState.isAdditionalGroupVisible()) {
                            showInContainer(R.id.main_view_container, v);
                            return;
                        }
                        outgoing = orderState.collapseCurrent();
                        incoming = orderState.expand(state, null, () -> onCompactOptionShown());
                    }
                    dragStateSource.play(incoming, outgoing, entranceAction.createViewTransition(v));
                } else {
                    showInContainer(R.id.main_view_container, v);
                }
            }
        }

        /**
         * Used for ADDING_COMMENT with menuCommentView and ADDING_PHONE with phoneToDialView; the
         * given view is put inside commentView, which is what goes into the main container.
         */
        private void animateFavoriteView(MenuDisplayingType state, View v) {
            setWhiteBackground();
            showContainer();
            commentView.setContent(v);
            if (!isShownInContainer(R.id.main_view_container, commentView)) {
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
                    dragStateSource.play(incoming, outgoing, entranceAction.createFavoritesTransition());
                } else {
                    showInContainer(R.id.main_view_container, commentView);
                }
            }
        }

        /**
         * Handles SELECTING_CREW. Unlike the other handlers it does not look at the animation
         * flag: it folds the bottom options, collapses the main layout and plays the queues
         * whenever the crew list is not shown.
         */
        private void animateCrewSelection()
        {
            setWhiteBackground();
            showContainer();
            if (!isShownInContainer(R.id.main_view_container, crewGroupsView))
            {
                resetFadingView();
                AnimationUtils.clearAnimation(extraContainer);
                bottomView.collapseOptions();
                Queue<PanelAnimation> outgoing = orderState.collapseMain(true, null);
                Queue<PanelAnimation> incoming = orderState.expand(MenuDisplayingType.SELECTING_CREW,
                        () -> onCrewListShown());
                dragStateSource.play(incoming, outgoing, entranceAction.createCrewTypesViewTransition());
            }
        }

        /**
         * True only on the new menu with the pre-order menu enabled, when the screen being left is
         * one of the three pager tabs.
         */
        private boolean isPreOrderFlow() {
            return OrderManager.getInstance().isNewMenuEnabled() && OrderManager.getInstance().isPreOrderMenuEnabled()
                    && (previousDisplayingType2 == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS
                    || previousDisplayingType2 == MenuDisplayingType.SELECTING_REQUIREMENTS
                    || previousDisplayingType2 == MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
        }

        /**
         * Handles EDITING_ALL_ADDRESS by bringing in trackListView. The animated path uses three
         * hooks; without animation the current panel and bottom view are made transparent and slid
         * in by the drag animator, and onTrackListSlideEnd finishes the swap.
         */
        private void animateEditingAddresses()
        {
            setWhiteBackground();
            showContainer();
            updateTransitionState(MainMenuView.this);
            if (!isShownInContainer(R.id.main_view_container, trackListView))
            {
                if (isFlowActive())
                {
                    AnimationUtils.clearAnimation(extraContainer);
                    Queue<PanelAnimation> incoming = orderState.expand(MenuDisplayingType.EDITING_ALL_ADDRESS,
                            () -> collapseBottomOptionsIfNeeded(), () -> resetBottomView(),
                            () -> restoreBottomViewAfterSuggested());
                    Queue<PanelAnimation> outgoing;
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED)
                    {
                        resetFadingView();
                        outgoing = orderState.collapseMain(true, null);
                    }
                    else
                    {
                        outgoing = orderState.collapseCurrent();
                    }
                    dragStateSource.play(incoming, outgoing, entranceAction.createTrackListTransition());
                }
                else
                {
                    if (extraContainer.getVisibility() != View.VISIBLE)
                        extraContainer.setVisibility(View.VISIBLE);
                    View mainView = mainContainer.getChildAt(0);
                    if (mainView != null) {
                        mainView.setAlpha(0f);
                    }
                    bottomView.setAlpha(0f);
                    dragAnimator.slideIn(bottomView, mainView, () -> onTrackListSlideEnd());
                    Analytics.getInstance().trackAddressesEditing();
                }
            }
        }

        /**
         * Hook for address editing: folds the bottom options on the new menu only.
         */
        private void collapseBottomOptionsIfNeeded() {
            if (OrderManager.getInstance().isNewMenuEnabled()) {
                bottomView.collapseOptions();
            }
        }

        /**
         * Hook for address editing: coming from a suggested-address screen, where
         * onArrivalShowStarted removed the bottom view, it is attached again.
         */
        private void restoreBottomViewAfterSuggested() {
            if (previousDisplayingType2 == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                    || previousDisplayingType2 == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                showInContainer(R.id.bottom_view_container, bottomView);
            }
        }

        /**
         * End of the slide without animation: the track list and bottom view are placed,
         * interception is off and expandedLayout is cleared.
         */
        private void onTrackListSlideEnd() {
            setMainContainerDraggingState(false);
            showInContainer(R.id.main_view_container, trackListView);
            showInContainer(R.id.bottom_view_container, bottomView);
            expandedLayout = false;
        }

        /**
         * Runs when the collapse started by expandMainPosition finishes: combo addresses go in
         * unfocusable at the bottom position, and the displaying type follows
         * SavedAddressesProvider's selected address type, without a refresh.
         */
        private void showComboAddresses() {
            showInContainer(R.id.main_view_container, comboAddressesView);
            comboAddressesView.setFocusable(false);
            dragAnimator.moveTo(BaseDragAnimator.Position.BOTTOM_POSITION);
            updateDisplayingTypeFromAddress();
            if (listener != null) {
                listener.onBottomShown();
                listener.onArrivalSet();
            }
        }

        /**
         * Finish hook for FRAME_PARTNER: removes the crew types and bottom panels.
         */
        private void onFramePartnerShown() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        /**
         * Finish hook for the suggested-address screens: the address button container is shown at
         * full opacity.
         */
        private void onArrivalShowFinished() {
            addressButtonContainer.setVisibility(View.VISIBLE);
            addressButtonContainer.setAlpha(1f);
        }

        // Adds the bottom view to its container hidden, if it is not there yet
        private void onCashShowPrepared() {
            if (OrderManager.getInstance().isNewMenuEnabled()) {
                bottomView.collapseOptions();
            }
            if (!isShownInContainer(R.id.bottom_view_container, bottomView)) {
                showInContainer(R.id.bottom_view_container, bottomView);
                bottomView.setAlpha(0f);
                bottomView.setVisibility(View.GONE);
            }
        }

        /**
         * Finish hook for the pager in the cash flow: the crew types container is emptied,
         * container animations cleared, the bottom view shown without its additional group, and
         * the scroll flags and interception reset.
         */
        private void onPagerCashShowFinished() {
            clearContainer(R.id.crew_types_view_container);
            AnimationUtils.clearAnimation(crewTypesContainer);
            AnimationUtils.clearAnimation(extraContainer);
            bottomView.setVisibility(View.VISIBLE);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            onScrolled(false, false);
        }

        /**
         * Finish hook for crew type detail: the indicator is shown unless cash and special
         * transport are both available, the case in which getCrewGroupDetailView uses
         * crewTypeSelectView.
         */
        private void onCrewDetailShowFinished() {
            if (!isCrewPreOrderAvailable()) {
                setPagerVisibility(View.VISIBLE);
            }
        }

        /**
         * Hide hook for the new-design return: empties the main container, clears the other two
         * containers' animations and shows the main container.
         */
        private void onNewDesignHideFinished() {
            mainContainer.removeAllViews();
            AnimationUtils.clearAnimation(crewTypesContainer);
            AnimationUtils.clearAnimation(extraContainer);
            showContainer();
        }

        /**
         * Finish hook for the cash return: makes the crew type list, tabs and bottom view visible,
         * places addressView, and marks a running transition and user drag through
         * onScrolled(true, true).
         */
        private void onCashShowFinished() {
            crewTypeSelectorView.setVisibility(View.VISIBLE);
            showCrewTypesContainer();
            bottomView.setVisibility(View.VISIBLE);
            showInContainer(R.id.main_view_container, addressView);
            if (orderState.isCrewTypesVisible()) {
                showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
            }
            if (!isShownInContainer(R.id.bottom_view_container, bottomView)) {
                showInContainer(R.id.bottom_view_container, bottomView);
            }
            onScrolled(true, true);
        }

        private void onPagerRouteShowFinished() {
            addressButtonContainer.setVisibility(View.GONE);
        }

        /**
         * Hide hook for the cash return: empties the main container; it is made visible again only
         * when leaving crew type detail, and the additional group follows orderState.
         */
        private void onCashHideFinished() {
            mainContainer.removeAllViews();
            AnimationUtils.clearAnimation(crewTypesContainer);
            AnimationUtils.clearAnimation(extraContainer);
            if (previousDisplayingType2 == MenuDisplayingType.SELECTING_CREW_TYPE) {
                showContainer();
            }
            if (orderState.isAdditionalGroupVisible()) {
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Finish hook for the new-design return: makes the crew type list and bottom view visible,
         * places addressView, brings a shown additional group to full opacity, and attaches the
         * crew type list when orderState wants it.
         */
        private void onNewDesignShowFinished() {
            crewTypeSelectorView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            showInContainer(R.id.main_view_container, addressView);
            if (orderState.isAdditionalGroupVisible() && bottomView.getAdditionalGroup().getAlpha() < 1.0F) {
                bottomView.getAdditionalGroup().setAlpha(1.0F);
            }
            if (orderState.isCrewTypesVisible()) {
                if (!isShownInContainer(R.id.crew_types_view_container, crewTypeSelectorView)) {
                    showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
                }
            }
        }

        private void onPartnerShowStart() {
            addressButtonContainer.setVisibility(View.GONE);
        }

        private void onPartnerShown() {
            addressButtonContainer.setVisibility(View.GONE);
        }

        private void onRouteHideFinished() {
            mainContainer.removeAllViews();
            AnimationUtils.clearAnimation(extraContainer);
            // Leaving crew type detail or a partner screen shows the main container again; leaving
            // a pager tab brings back the separator.
            if (previousDisplayingType2 != MenuDisplayingType.SELECTING_CREW_TYPE
                    && previousDisplayingType2 != MenuDisplayingType.PARTNER
                    && previousDisplayingType2 != MenuDisplayingType.FRAME_PARTNER) {
                if (previousDisplayingType2 == MenuDisplayingType.SELECTING_REQUIREMENTS
                        || previousDisplayingType2 == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS
                        || previousDisplayingType2 == MenuDisplayingType.SELECTING_PRE_ORDER_TIME) {
                    bottomView.setSeparatorVisible(true);
                }
            } else {
                showContainer();
            }
        }

        /**
         * Finish hook for the route return: addressView goes in, the crew type list is attached or
         * its container emptied according to orderState, and the additional group shows when
         * enabled.
         */
        private void onRouteShowFinished() {
            if (orderState.isCrewTypesVisible()) {
                crewTypeSelectorView.setVisibility(View.VISIBLE);
            }
            bottomView.setVisibility(View.VISIBLE);
            showInContainer(R.id.main_view_container, addressView);
            if (orderState.isCrewTypesVisible()) {
                showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
            } else {
                clearContainer(R.id.crew_types_view_container);
            }
            if (orderState.isAdditionalGroupEnabled()) {
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        private void onCompactContainerShown() {
            AnimationUtils.clearAnimation(crewTypesContainer);
            AnimationUtils.clearAnimation(extraContainer);
        }

        /**
         * Finish hook for option screens on the new menu: the crew type list is hidden, and the
         * additional group fades back in when the screen being left is comment, phone, code input
         * or bonus.
         */
        private void onOptionShown() {
            crewTypeSelectorView.setVisibility(View.GONE);
            if (orderState.isAdditionalGroupVisible()
                    && (previousDisplayingType2 == MenuDisplayingType.ADDING_COMMENT
                    || previousDisplayingType2 == MenuDisplayingType.ADDING_PHONE
                    || previousDisplayingType2 == MenuDisplayingType.CODE_INPUT
                    || previousDisplayingType2 == MenuDisplayingType.BONUS_SELECT)) {
                AnimationUtils.fadeIn(bottomView.getAdditionalGroup());
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Compact-menu variant: only leaving the comment or phone screen brings the additional
         * group back.
         */
        private void onCompactOptionShown() {
            if (orderState.isAdditionalGroupVisible()
                    && (previousDisplayingType2 == MenuDisplayingType.ADDING_COMMENT
                    || previousDisplayingType2 == MenuDisplayingType.ADDING_PHONE)) {
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Start hook for comment and phone on the new menu. With crew types visible: from comment
         * or phone the tabs animate in; from crew type detail the bottom container animates in
         * with the tabs hidden; otherwise the tabs are attached hidden.
         */
        private void onContainerShowStart() {
            if (orderState.isCrewTypesVisible()) {
                if (previousDisplayingType2 == MenuDisplayingType.ADDING_COMMENT || previousDisplayingType2 == MenuDisplayingType.ADDING_PHONE) {
                    AnimationUtils.animateIn(tabsMenuView);
                    tabsMenuView.setVisibility(View.VISIBLE);
                } else if (previousDisplayingType2 == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    tabsMenuView.setVisibility(View.INVISIBLE);
                    AnimationUtils.animateIn(bottomContainer);
                } else {
                    tabsMenuView.setVisibility(View.INVISIBLE);
                    showInContainer(R.id.crew_types_view_container, tabsMenuView);
                }
            }
            showContainer();
        }

        private void showCrewTypesContainer() {
            tabsMenuView.setVisibility(View.VISIBLE);
            tabsMenuView.refreshMenu();
        }

        private void onCrewListShown() {
            crewGroupsView.refreshGroups();
        }

        /**
         * View.post queues the tab refresh on the UI thread, so it runs after this hook returns.
         */
        private void onContainerShown() {
            if (orderState.isCrewTypesVisible()) {
                tabsMenuView.post(this::showCrewTypesContainer);

                if (previousDisplayingType2 == MenuDisplayingType.ADDING_COMMENT || previousDisplayingType2 == MenuDisplayingType.ADDING_PHONE) {
                    AnimationUtils.animateOut(tabsMenuView);
                } else if (previousDisplayingType2 == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    bottomView.setSeparatorVisible(false);
                    showInContainer(R.id.crew_types_view_container, tabsMenuView);
                }
            } else {
                clearContainer(R.id.crew_types_view_container);
            }
        }
    }

    /**
     * Handles the special-transport displaying types. Each show method hides the draggable
     * container first; the animated ones re-point the special-transport panels' listeners at this
     * view and finish through MainMenuTransitions, except the entrance screen, which uses the
     * general entrance transition.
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
         * Hook for available special transport: the additional group animates in while the bottom
         * container animates out.
         */
        private void showAdditionalGroup() {
            AnimationUtils.animateIn(bottomView.getAdditionalGroup());
            AnimationUtils.animateOut(extraContainer);
            bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        /**
         * Hook for available special transport: empties the main container and shows the tech
         * button and additional group without the separator.
         */
        private void showMainContainerWithAdditional() {
            clearContainer(R.id.main_view_container);
            bottomView.setTechButtonVisible(true);
            bottomView.getAdditionalGroup().setAlpha(1f);
            bottomView.setSeparatorVisible(false);
        }

        /**
         * Hook for the special-transport entrance screen: resets the bottom view and empties the
         * main and crew types containers.
         */
        private void resetToMainMenu() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setSeparatorVisible(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * Handles SELECTING_SPECIAL_TRANSPORT_ATTRS without animation: the selection view is
         * placed at the top position at once.
         */
        private void showVehicleSelection() {
            hideDraggableContainer();
            showContainer();

            if (!isShownInContainer(R.id.main_view_container, addressSelectionView)) {
                showInContainer(R.id.main_view_container, addressSelectionView);
                dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
                dragAnimator.applyTo(mainContainer);
            }
        }

        /**
         * Handles SELECTING_SPECIAL_TRANSPORT_WORK_TIME; the current panel collapses and
         * bottomPanel comes in when the animation flag is set.
         */
        private void showSpecialTransportWorkTime() {
            hideDraggableContainer();
            showContainer();

            if (!isShownInContainer(R.id.main_view_container, bottomPanel)) {
                if (isFlowActive()) {
                    hideDraggableContainer();
                    showContainer();
                    attachListener(MainMenuView.this);

                    Queue<PanelAnimation> oldStates = orderState.collapseCurrent();
                    Queue<PanelAnimation> newStates = orderState.expand(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME, this::clearOrderExtras, this::showMainContainer, this::hideAdditionalGroup);
                    dragStateSource.play(newStates, oldStates, pendingUpdate.createCrewDetailTransition());
                }
            }
        }

        /**
         * Handles SELECTING_SPECIAL_TRANSPORT_WORK_TYPE without animation, like the attributes
         * screen.
         */
        private void showPaymentSelection() {
            hideDraggableContainer();
            showContainer();

            if (!isShownInContainer(R.id.main_view_container, bonusPanel)) {
                showInContainer(R.id.main_view_container, bonusPanel);
                dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
                dragAnimator.applyTo(mainContainer);
            }
        }

        /**
         * Handles SELECTING_AVAILABLE_SPECIAL_TRANSPORT: the current panel collapses and
         * addressSearchView comes in, or is placed at once without animation.
         */
        private void showSpecialTransportOptions() {
            hideDraggableContainer();
            showContainer();
            attachListener(MainMenuView.this);

            if (!isShownInContainer(R.id.main_view_container, addressSearchView)) {
                if (isFlowActive()) {
                    Queue<PanelAnimation> oldStates = orderState.collapseCurrent();
                    Queue<PanelAnimation> newStates = orderState.expand(MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                            this::showAdditionalGroup,
                            this::showMainContainerWithAdditional);
                    dragStateSource.play(newStates, oldStates, pendingUpdate.createCrewTypesTransition());
                } else {
                    showInContainer(R.id.main_view_container, addressSearchView);
                }
            }
        }

        /**
         * Handles ADDING_ENTRANCE when special transport is enabled; the animated path collapses
         * the main layout and finishes through the same entrance transition as the standard flow.
         */
        private void showEntranceAddition() {
            hideDraggableContainer();
            showContainer();
            attachListener(MainMenuView.this);

            if (!isShownInContainer(R.id.main_view_container, entranceCommentView)) {
                if (isFlowActive()) {
                    resetFadingView();
                    Queue<PanelAnimation> oldStates = orderState.collapseMain(true, null);
                    Queue<PanelAnimation> newStates = orderState.expand(MenuDisplayingType.ADDING_ENTRANCE, null, this::resetToMainMenu);
                    dragStateSource.play(newStates, oldStates, entranceAction.createMainViewTransition());
                }
            }
        }

        /**
         * Handles SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT without animation.
         */
        private void showCommentView() {
            hideDraggableContainer();
            showContainer();

            if (!isShownInContainer(R.id.main_view_container, menuCommentView)) {
                showInContainer(R.id.main_view_container, menuCommentView);
                dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
                dragAnimator.applyTo(mainContainer);
            }
        }

        /**
         * Handles SELECTING_SPECIAL_TRANSPORT_OPTIONS. Without animation the list is placed at
         * once and the flag is set, so the next screen change animates.
         */
        private void showSpecialTransportMenu() {
            hideDraggableContainer();
            showContainer();
            attachListener(MainMenuView.this);

            if (!isShownInContainer(R.id.main_view_container, addressListView)) {
                if (isFlowActive()) {
                    Queue<PanelAnimation> oldStates;

                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED ||
                            previousDisplayingType2 == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS ||
                            previousDisplayingType2 == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                        resetFadingView();
                        oldStates = orderState.collapseMain(true, null);
                    } else {
                        oldStates = orderState.collapseCurrent();
                    }

                    Queue<PanelAnimation> newStates = orderState.expand(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS, null, this::restoreMainOptions);
                    dragStateSource.play(newStates, oldStates, pendingUpdate.createSelectionTransition());
                } else {
                    showInContainer(R.id.main_view_container, addressListView);
                    setNeedToUseAnimation(true);
                }
            }
        }

        private void showAddSpecialTransport() {
            hideDraggableContainer();
            showContainer();
            attachListener(MainMenuView.this);

            if (!isShownInContainer(R.id.main_view_container, secondaryAddressView)) {
                if (isFlowActive()) {
                    Queue<PanelAnimation> oldStates = orderState.collapseCurrent();
                    Queue<PanelAnimation> newStates = orderState.expand(MenuDisplayingType.ADDING_SPECIAL_TRANSPORT, this::clearAdditionalOrder, this::showMainAndUpdateCrew, this::hideAdditionalOptions);
                    dragStateSource.play(newStates, oldStates, pendingUpdate.createMainMenuTransition());
                } else {
                    showInContainer(R.id.main_view_container, secondaryAddressView);
                }
            }
        }

        /**
         * Hook for the options list: resets the bottom view and empties the main and crew types
         * containers.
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

        /**
         * Hook for adding special transport: empties the main container and refreshes the crew
         * type list.
         */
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
     * All panels and helpers are built during construction; initViews fixes the order they depend
     * on.
     */
    public MainMenuView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Forwards the event to child 0 of the main container, the panel shown; with no child the
     * event is dropped.
     */
    private void dispatchTouchToMainContainer(MotionEvent motionEvent) {
        if (motionEvent == null || mainContainer.getChildCount() <= 0) {
            return;
        }
        View childAt = mainContainer.getChildAt(0);
        if (childAt != null) {
            childAt.dispatchTouchEvent(motionEvent);
        }
    }

    private void onCommentViewClick(View v) {
        MenuCommentView mcv = menuCommentView;
        if (mcv != null) {
            mcv.showInput();
        }
    }

    /**
     * Forwards to the draggable container, whose touch listener then runs onMainTouch.
     */
    private void dispatchTouchToDraggableContainer(MotionEvent motionEvent) {
        if (motionEvent != null) {
            bottomContainer.dispatchTouchEvent(motionEvent);
        }
    }

    private void onBonusPanelClick(View view) {
        if (bonusPanel != null) {
            bonusPanel.open();
        }
    }

    /**
     * The views are captured as they are now; panels built later by initPaymentViews,
     * initCrewScreen or restoreState are not the ones these subscriptions refresh.
     */
    private void initSubscriptions() {
        MenuSubscriptions subscriptions = new MenuSubscriptions(disposables);
        subscriptions.subscribeToCities(mainPager);
        subscriptions.subscribeToTariff(mainPager);
        subscriptions.subscribeToOrder(mainPager);
        subscriptions.subscribeAll(mainPager, bottomView, crewTypeSelectorView, tabsMenuView);
    }

    /**
     * Shows NOTHING_SELECTED directly, without queues, at the end of the pre-screen switch:
     * missing bottom and crew type panels are attached with their containers hidden through
     * AnimationUtils.hide, addressView replaces the main panel, and heights are re-measured before
     * the listener hears that dragging is back on.
     */
    private void showMainScreen() {
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        if (!isShownInContainer(R.id.bottom_view_container, bottomView)) {
            showInContainer(R.id.bottom_view_container, bottomView);
            AnimationUtils.hide(extraContainer);
        }

        if (orderState.hasCrewTypes()) {
            if (!isShownInContainer(R.id.crew_types_view_container, crewTypeSelectorView)) {
                AnimationUtils.hide(crewTypesContainer);
                showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
            }
        } else {
            clearContainer(R.id.crew_types_view_container);
        }
        // After this clear the check below always places addressView.
        clearContainer(R.id.main_view_container);
        if (!isShownInContainer(R.id.main_view_container, addressView)) {
            showInContainer(R.id.main_view_container, addressView);
        }
        preScreenView.setAlpha(1.0f);
        if (OrderManager.getInstance().isRouteEnabled() && OrderManager.getInstance().isDispatchEnabled()) {
            bottomView.setSeparatorVisible(false);
        }
        refresh();
        MainMenuListener listener = this.listener;
        if (listener != null) {
            listener.onDetailsClosed();
        }
        resetViewHeights();

        listener = this.listener;
        if (listener != null) {
            listener.onDraggingChanged(true);
        }
    }

    private void onAddressSelectionClick(View view) {
        if (addressSelectionView != null) {
            addressSelectionView.clearSuggestions();
        }
    }

    /**
     * Emits once after 1000 ms, timed on the io scheduler, and calls onDebounceFinished on the
     * main thread; the disposable is kept so releaseResources cancels a pending timer.
     */
    private void startSearchDebounce() {
        final MainMenuView view = MainMenuView.this;
        Disposable disposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> view.onDebounceFinished(), ErrorHandlers.getInstance()::handle);
        this.disposables.add(disposable);
    }

    /**
     * Runs after a pre-screen template click finishes animating: the main screen is rebuilt, and
     * menuContainer, hidden by onPreScreenTemplateClick, is shown again.
     */
    private void showCrewsScreen() {
        showMainScreen();
        menuContainer.setVisibility(View.VISIBLE);
        MainMenuListener listener = this.listener;
        if (listener != null) {
            listener.onScreenShown(OrderPanelAnimator.MAIN_SCREEN_CREWS);
            this.listener.onCrewSelectionRequested();
        }
    }

    /**
     * Used by onMenuClosed to leave crew type detail: switches to EDITING_ALL_ADDRESS without
     * animation, removes the crew type and bottom panels and sets TOP_POSITION before refreshing.
     */
    private void showAllAddressEditing() {
        setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(false);
        AnimationUtils.hide(extraContainer);
        AnimationUtils.hide(crewTypesContainer);
        if (isShownInContainer(R.id.crew_types_view_container, crewTypeSelectorView)) {
            clearContainer(R.id.crew_types_view_container);
        }
        if (isShownInContainer(R.id.bottom_view_container, bottomView)) {
            clearContainer(R.id.bottom_view_container);
        }
        dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
        comboAddressesView.setFocusable(true);
        refresh();
        MainMenuListener listener = this.listener;
        if (listener != null) {
            listener.onDetailsClosed();
            this.listener.onBackRequested();
        }
    }

    /**
     * Refreshes each panel that exists; the track list only while it is shown, and the pre-screen
     * only on PRE_SCREEN.
     */
    private void refreshAllViews() {
        if (addressView != null) {
            addressView.refresh();
        }

        MainMenuView2 mainMenuView2 = this.bottomView;
        if (mainMenuView2 != null) {
            mainMenuView2.refreshMenu();
        }

        if (crewTypeSelectorView != null) {
            crewTypeSelectorView.refreshCrewTypes();
        }

        MainPagerView mainPagerView = this.mainPager;
        if (mainPagerView != null) {
            mainPagerView.refresh();
        }

        if (tabsMenuView != null) {
            tabsMenuView.refreshMenu();
        }

        FrameLayout frameLayout = this.trackListView;
        if (frameLayout != null && frameLayout.isShown()) {
            this.trackListView.refresh();
        }

        MenuComboAddressesView menuComboAddressesView = this.comboAddressesView;
        if (menuComboAddressesView != null) {
            menuComboAddressesView.refresh();
            this.comboAddressesView.reloadAddresses(false);
        }

        MenuPreScreenView menuPreScreenView = this.preScreenView;
        if (menuPreScreenView != null && this.displayingType == MenuDisplayingType.PRE_SCREEN) {
            menuPreScreenView.refresh();
        }
    }

    /**
     * Uses the active-order factory when the order form is active, then attaches the pre-screen,
     * crew type list, bottom view and raw event for the drag animator.
     */
    private TouchEventData createTouchEvent(MotionEvent motionEvent) {
        TouchEventData touchEventData;
        if (hasActiveOrder()) {
            touchEventData = TouchEventFactory.createForActiveOrder(displayingType);
        } else {
            touchEventData = TouchEventFactory.create(displayingType);
        }
        touchEventData.preScreenView = preScreenView;
        touchEventData.crewTypesView = crewTypeSelectorView;
        touchEventData.bottomView = bottomView;
        touchEventData.motionEvent = motionEvent;
        return touchEventData;
    }

    /**
     * Run 250 ms after onMenuRefresh: returns to MAIN_POSITION, makes combo addresses focusable
     * when attached, and clears isPagerShown.
     */
    private void showMainPosition() {
        dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
        if (comboAddressesView.isAttachedToWindow()) {
            comboAddressesView.setFocusable(true);
        }
        MainMenuListener listener = this.listener;
        if (listener != null) {
            listener.onDetailsClosed();
            this.listener.onBackRequested();
        }
        isPagerShown = false;
    }

    // Height left for the main container; with excludeExtra set, the bottom container's height is
    // taken out too.
    private int calculateMenuHeight(boolean excludeExtra) {
        OrderManager orderManager = OrderManager.getInstance();
        int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int measuredHeight = menuContainer.getMeasuredHeight();
        int extraHeight = extraContainer.getMeasuredHeight();
        // With route and dispatch both enabled, the buttons' height is left out of the extra
        // height, so it stays inside the result.
        if (orderManager.isRouteEnabled() && orderManager.isDispatchEnabled()) {
            extraHeight -= bottomView.getButtonsViewHeight();
        }
        // Example: a 1600 px menu container with a 120 px header and a 24 px corner radius gives
        // 1456.
        int menuHeight = measuredHeight - headerHeight - cornerRadius;
        if (excludeExtra) {
            // Continuing the example, with excludeExtra set and route enabled: 1456 - 300 - 24 =
            // 1132. With route disabled, the corner term is 0, giving 1156.
            menuHeight = (menuHeight - extraHeight) - (orderManager.isRouteEnabled() ? (int) getResources().getDimension(R.dimen.screen_default_corner_radius) : 0);
        }
        return menuHeight;
    }

    private void resetCrewDetailInfo() {
        crewTypeSelectorView.refreshCrewTypes();
    }

    private void hideDraggableContainer() {
        if (bottomContainer.getVisibility() == VISIBLE) {
            bottomContainer.setVisibility(GONE);
        }
    }

    /**
     * Called through post from onHeightMeasured; it overwrites any addressView height stored by
     * measureCrewHeight.
     */
    private void setMenuHeightValue(int menuHeight) {
        crewHeight = menuHeight;
        updateContainerHeight();
    }

    private void initViews() {
        Context context = getContext();

        // Attaching the inflated layout to this view lets the findViewById calls below find its
        // containers.
        LayoutInflater.from(context).inflate(R.layout.layout_main_activity_menu_view, this, true);

        preScreenView = new MenuPreScreenView(context);
        preScreenView.init();
        preScreenView.setListener(this);
        // Needs preScreenView, created just above.
        updatePreScreenDisplayType();

        bottomContainer = findViewById(R.id.draggable_container);
        tabLayout = findViewById(R.id.indicator);

        menuContainer = findViewById(R.id.all_menu_container);

        mainContainer = findViewById(R.id.main_view_container);
        // The main container starts interceptable; setMainContainerDraggingState changes it later.
        mainContainer.setInterceptable(true);

        extraContainer = findViewById(R.id.bottom_view_container);
        addressButtonContainer = findViewById(R.id.top_view_container);
        // Hidden until a screen such as arrival selection shows it.
        addressButtonContainer.setVisibility(GONE);

        comboAddressesView = new MenuComboAddressesView(context);
        comboAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        comboAddressesView.reloadAddresses(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);

        entranceCommentView = new EntranceCommentView(context);
        entranceCommentView.setListener(this);

        addressView = new MenuAddressView(context);
        addressView.setListener(this);

        crewTypesContainer = findViewById(R.id.crew_types_view_container);
        crewTypeSelectorView = new CrewTypeSelectorView(context);
        crewTypeSelectorView.setListener(this);
        crewTypeSelectorView.refreshCrewTypes();

        crewGroupDetailPager = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailPager.setListener(this);
        // tabLayout, looked up above, becomes this pager's indicator, so the lookup must come
        // first.
        crewGroupDetailPager.setIndicator(tabLayout);
        crewGroupDetailPager.refresh();

        crewTypeSelectView = new CrewTypeSelectView(context);
        crewTypeSelectView.setListener(this);

        commentaryView = new CommentaryView(context);
        commentaryView.setListener(this);

        // These two calls create mainPager and tabsMenuView, which initSubscriptions and
        // OrderState below receive.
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

        secondaryAddressView = new SecondaryAddressView(context);
        secondaryAddressView.setListener(this);
        secondaryAddressView.setIndicator(tabLayout);
        secondaryAddressView.refresh();

        bottomPanel = new BottomPanelView(context);
        bottomPanel.setListener(this);

        commentView = new CommentView(context);
        commentView.setListener(this);

        menuCommentView = new MenuCommentView(context);
        menuCommentView.setListener(this);

        trackListView = new MenuTrackListView(context);
        trackListView.setDisplayType(MenuTrackListView.OrderMode.UNCREATED_ORDER);
        trackListView.setListener(this);

        phoneToDialView = new PhoneToDialView(context);
        phoneToDialView.setListener(this);

        bonusView = new BonusView(context);
        bonusView.setListener(this);

        menuBonusView = new MenuBonusView(context);
        menuBonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        menuBonusView.setListener(this);

        // These helpers read views created above and must stay after them. initSubscriptions takes
        // mainPager, bottomView, crewTypeSelectorView and tabsMenuView. OrderState takes
        // menuContainer, bottomView and both crew views.
        initAnimator();
        // initSubscriptions and initListenersAndHelpers take panel references, and initDragHelpers
        // builds callbacks that read them, so these run last.
        initTouchDetector();
        initSubscriptions();
        setupContainerTouchListener();
        setupMainTouchListener();
        setupDragListeners();
        initListenersAndHelpers();
        initDragHelpers();
    }

    /**
     * End of showFastModePanel's collapse: applies the bottom position, hides the address buttons
     * and tells the listener the menu settled. Pending analytics are flushed before the tab event
     * is logged.
     */
    private void showBottomPosition() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setPosition(BaseDragAnimator.Position.BOTTOM_POSITION);
        prepareBottomPosition();
        addressButtonContainer.setVisibility(GONE);
        MainMenuListener listener = this.listener;
        if (listener != null) {
            listener.onBottomShown();
            this.listener.onArrivalSet();
        }
        Analytics.getInstance().flush();
        Analytics.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    /**
     * CAN_USE_DESTINATION only when the order is editable, destination is off and the selected
     * crew type does not use flights; with no selected type, flights count as unused.
     */
    private void updatePreScreenDisplayType() {
        final CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();
        final boolean usesFlight = currentCrewType != null && currentCrewType.isUsesFlight();
        if (OrderManager.getInstance().isOrderEditable() && !AppConfig.getInstance().isDestinationEnabled() && !usesFlight) {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.CAN_USE_DESTINATION);
        } else {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.NOT_USE_DESTINATION);
        }
    }

    /**
     * The layout listener removes itself on its first call, so onLayoutReady runs once; that call
     * comes on a later layout pass, after orderState below has been assigned.
     */
    private void initListenersAndHelpers() {
        menuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                menuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                orderState.onLayoutReady(menuContainer);
            }
        });
        orderState = new OrderState(menuContainer, bottomView, tabsMenuView, crewTypeSelectorView);
        dragStateSource = new CrewPanelMarkers();
        // The screen handlers read orderState and dragStateSource, so they are built after them.
        stateHandler = new CrewTypesAnimator();
        specialTransportNavigator = new MenuNavigator();
    }

    /**
     * Callback of animateToCollapsed: applies the bottom position without further animation.
     */
    private void showBottomPositionWithoutAnimation() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setPosition(BaseDragAnimator.Position.BOTTOM_POSITION);
        dragAnimator.applyTo(mainContainer);
    }

    private void initDragHelpers() {
        // The transition helpers come last because their callbacks read the panels and helpers
        // built before them.
        entranceAction = new ContainerTransitions();
        pageController = new RestoreTransitions();
        pendingUpdate = new MainMenuTransitions();
    }

    /**
     * Callback of animateToExpanded: brings back the type saved by animateToCollapsed and clears
     * it, so a second restore passes null. PRE_SCREEN also gets its animator state back.
     */
    private void restoreDisplayingType() {
        setDisplayingType(previousDisplayingType);
        comboAddressesView.setFocusable(false);
        dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
        dragAnimator.applyTo(mainContainer);
        previousDisplayingType = null;
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    private void initCrewScreen() {
        tabsMenuView = new TabsMenuView(getContext());
        tabsMenuView.setListener(this);
    }

    /**
     * End of the debounce started by closeAddressesEdit.
     */
    private void onDebounceFinished() throws Exception {
        debounceFinished = true;
        dragEnabled = true;
    }

    private void initAnimator() {
        dragAnimator = new MenuDragAnimator(this);
    }

    /**
     * Switches the main container to the crew group detail drawable; the flag check skips repeated
     * sets.
     */
    private void setTransparentBackgroundColor() {
        if (!isDetailBackground) {
            isDetailBackground = true;
            isTransparentBackground = false;
            isWhiteBackground = false;
            mainContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }
    }

    /**
     * Each call builds a new pager, which starts not scrollable until enablePagerScroll or
     * setPagerState allow it; the work mode is applied before the listeners are set.
     */
    private void initPaymentViews() {
        mainPager = new MainPagerView(getContext());
        updateWorkMode();
        mainPager.setListener(this);
        mainPager.setPaymentOptionsListener(this);
        mainPager.setRequirementsListListener(this);
        mainPager.setRequirementsPreOrderListener(this);
        mainPager.setRequirementsListener(this);
        mainPager.setPreOrderListener(this);
        mainPager.setScrollable(false);
        mainPager.refresh();
    }

    /**
     * Used for crew type selection and for drags over the crew detail pager.
     */
    private void setTransparentBackground() {
        if (!isTransparentBackground) {
            isTransparentBackground = true;
            isDetailBackground = false;
            isWhiteBackground = false;
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }

    /**
     * The detector only records the direction; the touch handlers read it.
     */
    private void initTouchDetector() {
        touchDetector = new TouchDetector(getContext()) {
            @Override
            public void onDirectionDetected(TouchDetector.TouchDirection touchDirection) {
                dragListener = touchDirection;
            }
        };
    }

    /**
     * Used by most screen handlers before they place their panel.
     */
    private void setWhiteBackground() {
        if (!isWhiteBackground) {
            isWhiteBackground = true;
            isDetailBackground = false;
            isTransparentBackground = false;
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    /**
     * Reports getMenuHeight once, after the next global layout, then removes itself.
     */
    private void notifyMenuHeightOnLayout() {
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

    /**
     * True when the order has a comment, isNotWaiting is set, or the selected type has at least
     * one requirement; a null list counts as none.
     */
    private boolean hasRequirements() {
        CrewType tariff = CrewTypeManager.getInstance().getSelectedType();
        boolean hasComment = OrderManager.getInstance().isOrderWithComment();
        boolean notWaiting = OrderManager.getInstance().isNotWaiting();
        List<Requirement> list = CrewRepository.getInstance().getRequirements(tariff);
        return hasComment || notWaiting || list != null && !list.isEmpty();
    }

    private boolean isMenuExpandable(boolean ignoreDraggableFlag) {
        int minHeight = dragAnimator.getMinHeight();
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        // ignoreDraggableFlag bypasses isDraggableFlag. Either way, it needs a detected DOWN
        // direction and a container currently taller than the animator's minimum height.
        return (ignoreDraggableFlag || !isDraggableFlag) && dragListener == TouchDetector.TouchDirection.DOWN && layoutParams.height > minHeight;
    }

    /**
     * Cash enabled and special transport available; getCrewGroupDetailView then uses
     * crewTypeSelectView.
     */
    private boolean isCrewPreOrderAvailable() {
        return OrderManager.getInstance().isCashEnabled() && CrewTypeManager.getInstance().isSpecialTransportAvailable();
    }

    // True when both offsets from the stored touch point are under 30 px.
    private boolean isWithinTouchSlop(float rawY, float rawX) {
        boolean within = false;
        // -1 is written after each UP or CANCEL, and with it the result is false.
        if (touchStartRawX != -1.0F && touchStartRawY != -1.0F) {
            float dx = Math.abs(touchStartRawX - rawX);
            float dy = Math.abs(touchStartRawY - rawY);
            // Example: DOWN at (100, 500) and UP at (110, 520) gives dx 10 and dy 20, both under
            // 30, so it counts as a tap.
            if (dx < 30.0F && dy < 30.0F) {
                within = true;
            }
        }
        return within;
    }

    private boolean isDirectionDetected() {
        TouchDetector.TouchDirection direction = this.dragListener;
        return direction != null && direction != TouchDetector.TouchDirection.NOT_DETECTED;
    }

    private boolean hasActiveOrder() {
        OrderForm orderForm = OrderManager.getInstance().getOrderForm();
        return orderForm != null && orderForm.isActive();
    }

    /**
     * Picks what the address button container does on click. Building it for
     * SELECTING_ARRIVAL_ADDRESS, SELECTING_DEPARTURE_ADDRESS or EDITING_ALL_ADDRESS also calls
     * closeAddressesEdit at once, which may log the close event; SELECTING_ARRIVAL_ADDRESS then
     * gets no handler, as do unlisted types such as NOTHING_SELECTED and PRE_SCREEN.
     */
    private View.OnClickListener getClickListenerForType(MenuDisplayingType state) {
        if (state == null) {
            return null;
        }
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        switch (state) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                return this::onComboAddressesBackgroundClick;
            case SELECTING_ARRIVAL_ADDRESS:
                closeAddressesEdit();
                break;
            case SELECTING_DEPARTURE_ADDRESS:
                closeAddressesEdit();
                return this::onTrackListCloseClick;
            case SELECTING_REQUIREMENTS:
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
                return this::onPagerBackgroundClick;
            case SELECTING_CREW_TYPE:
                // With cash on and no group selected, the click dismisses crewTypeSelectView;
                // otherwise it confirms in crewGroupDetailPager.
                return orderManager.isCashEnabled() && !crewTypeManager.isGroupSelected()
                        ? this::onCrewTypesClick
                        : this::onCrewGroupInfoClick;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                return this::onCommentViewClick;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                return this::onAddressListBackgroundClick;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                return this::onAddressSearchBackgroundClick;
            case ADDING_SPECIAL_TRANSPORT:
                return this::onSecondAddressBackgroundClick;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                return this::onBonusPanelClick;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                return this::onAddressSelectionClick;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                return this::onTrackListInfoClick;
            case ADDING_COMMENT:
            case ADDING_PHONE:
                return this::onCommentClick;
            case EDITING_ALL_ADDRESS:
                closeAddressesEdit();
                return this::onTrackListEditClick;
            case PARTNER:
                return this::onPartnerClick;
            case SELECTING_CREW:
                return this::onCrewClick;
            case CODE_INPUT:
                return this::onCodeInputClick;
            case BONUS_SELECT:
                return this::onBonusBackgroundClick;
            case ADDING_ENTRANCE:
                return this::onEntranceCommentBackgroundClick;
        }
        return null;
    }

    /**
     * Upward drag is allowed when the detector saw UP and the container is below the target
     * height; with checkForTransition false a running transition also blocks it. The target leaves
     * out the extra height when the track list is the view to show. Example: a 1132 px target and
     * a 900 px container give true.
     */
    private boolean canDragMainContainerUp(boolean checkForTransition) {
        int newHeight = calculateMenuHeight(getViewToShow() instanceof MenuTrackListView);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        return (checkForTransition || !transitionRunning)
                && dragListener == TouchDetector.TouchDirection.UP
                && params.height < newHeight;
    }

    /**
     * A drag is on when the detector saw either vertical direction.
     */
    private boolean isDraggingMainContainer() {
        return dragListener != null && (dragListener == TouchDetector.TouchDirection.DOWN
                || dragListener == TouchDetector.TouchDirection.UP);
    }

    // Hides the container and shows it again fully transparent
    private void resetAddressButtonContainer() {
        addressButtonContainer.setVisibility(View.GONE);
        addressButtonContainer.setAlpha(0.0f);
        addressButtonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Touch listener of the draggable container. It returns true, so the container consumes each
     * event; on special-transport screens events are consumed without effect. A downward drag on
     * the pre-screen is kept from the drag animator.
     */
    private boolean onMainTouch(View view, MotionEvent event) {
        if (!isNotSpecialTransportState() || event == null) {
            return true;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            backEnabled = true;
            if (dragListener != TouchDetector.TouchDirection.DOWN ||
                    displayingType != MenuDisplayingType.PRE_SCREEN) {
                dragAnimator.handleTouch(createTouchEvent(event), this);
            }
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            backEnabled = true;
            draggingMainContainer = false;
            // stopDrag runs on each UP or CANCEL, even when the final event is withheld from
            // handleTouch.
            dragAnimator.stopDrag(mainContainer);
            if (dragListener != TouchDetector.TouchDirection.DOWN || displayingType != MenuDisplayingType.PRE_SCREEN) {
                dragAnimator.handleTouch(createTouchEvent(event), this);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (listener != null && !draggingMainContainer) {
                draggingMainContainer = true;
                listener.onArrivalSet();
            }
            if (backEnabled) {
                if (dragListener != TouchDetector.TouchDirection.DOWN ||
                        displayingType != MenuDisplayingType.PRE_SCREEN) {
                    // Passing true skips the transition check and the isDraggableFlag check, so
                    // from here a drag works even during a transition.
                    if (canDragMainContainerUp(true) || isMenuExpandable(true)) {
                        dragAnimator.handleTouch(createTouchEvent(event), this);
                    }
                }
            }
        }
        // The detector sees the event after it is handled, so a direction detected on this event
        // affects the checks only from the next one.
        touchDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Touch listener of the main container. On special-transport screens the event goes straight
     * to the panel. Otherwise DOWN goes to both the draggable container and the panel, a MOVE goes
     * to one of them depending on direction and limits (before any direction is detected, to
     * neither), and UP goes to the draggable container and to the panel after a tap or after the
     * panel had moves. Returning false lets the container handle the event afterwards.
     */
    private boolean onContainerTouch(View view, MotionEvent event) {
        if (!isNotSpecialTransportState() || event == null) {
            if (event != null) {
                dispatchTouchToMainContainer(event);
            }
            return false;
        }

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // The raw start point of the gesture is kept here and read back by isWithinTouchSlop on
            // UP.
            touchStartRawY = event.getRawY();
            touchStartRawX = event.getRawX();
            dispatchTouchToDraggableContainer(event);
            dispatchTouchToMainContainer(event);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dispatchTouchToDraggableContainer(event);
            if (isPagerShown || isWithinTouchSlop(event.getRawY(), event.getRawX())) {
                dispatchTouchToMainContainer(event);
            }
            // Resets the per-gesture state for the next DOWN.
            dragListener = TouchDetector.TouchDirection.NOT_DETECTED;
            isCrewLocked = false;
            isPagerShown = false;
            touchStartRawY = -1;
            touchStartRawX = -1;
            draggingFlag = false;
        } else if (action == MotionEvent.ACTION_MOVE && isDirectionDetected()) {
            if (isDraggingMainContainer()) {
                // Moves that can resize the menu go to the draggable container, unless the panel
                // has already taken over this gesture.
                if (canDragMainContainerUp(false) || isMenuExpandable(false)) {
                    if (!isCrewLocked) {
                        if (dragAnimator.getDraggedView() instanceof CrewGroupDetailInfoPagerView) {
                            isCrewLocked = true;
                            setTransparentBackground();
                        }
                    }
                    if (!draggingFlag) {
                        dispatchTouchToDraggableContainer(event);
                    }
                } else if ((dragListener == TouchDetector.TouchDirection.UP && transitionRunning)
                        || (dragListener == TouchDetector.TouchDirection.DOWN && draggingByUser)) {
                    // An upward move during a transition, or a downward one while the user scrolls
                    // the panel, goes to the panel for the rest of the gesture.
                    draggingFlag = true;
                    dispatchTouchToMainContainer(event);
                    isPagerShown = true;
                }
            } else {
                // A detected sideways move goes to the panel.
                dispatchTouchToMainContainer(event);
                isPagerShown = true;
            }
        }
        touchDetector.onTouchEvent(event);
        return false;
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, so the list reports its natural height regardless of
     * the parent.
     */
    private void measureFooterHeight() {
        crewTypeSelectorView.measure(0, 0);
        pendingPage = crewTypeSelectorView.getMeasuredHeight();
        updateContainerHeight();
    }

    /**
     * Marks the three heights unknown and measures them again in posted calls;
     * updateContainerHeight emits nothing until enough are known.
     */
    private void resetViewHeights() {
        crewHeight = -1;
        orderHeight = -1;
        pendingPage = -1;
        measureViewsAfterLayout();
    }

    /**
     * Same as measureFooterHeight, for addressView into crewHeight.
     */
    private void measureCrewHeight() {
        addressView.measure(0, 0);
        crewHeight = addressView.getMeasuredHeight();
        updateContainerHeight();
    }

    /**
     * Saves the comment typed in menuCommentView, then opens the special-transport request or the
     * requirements, depending on configuration.
     */
    private void saveCommentAndOpenRequirements() {
        OrderManager.getInstance().setComment(menuCommentView.getOrderComment());
        setDisplayedType(AppConfig.getInstance().isSpecialTransportEnabled() ?
                DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST :
                DisplayingType.SELECTING_REQUIREMENTS);
    }

    private BaseView getCrewGroupDetailView() {
        return isCrewPreOrderAvailable() ? crewTypeSelectView : crewGroupDetailPager;
    }

    /**
     * ScreenUtils.dpToPx(120) when the menu can be shown, dpToPx(60) otherwise.
     */
    private int getMainContainerHeight() {
        return ScreenUtils.dpToPx(OrderManager.getInstance().canShowMenu() ? 120 : 60);
    }

    /**
     * Example: a 2000 px screen with a 60 px status bar and a 150 px header gives 1790.
     */
    private int getMenuExpandedHeight() {
        int statusBarHeight = ScreenUtils.getStatusBarHeight();
        int headerHeight = (int) TaxophoneApplication.instance()
                .getResources()
                .getDimension(R.dimen.header_view_height_small);
        return ScreenUtils.getScreenHeight() - statusBarHeight - headerHeight;
    }

    /**
     * With cash and no requirements, payment is on the secondary page index; otherwise on the
     * current page index.
     */
    private int getPaymentPagerIndex() {
        if (OrderManager.getInstance().isCashEnabled()) {
            return CrewRepository.getInstance().hasRequirements()
                    ? mainPager.getPagerAdapter().currentPageIndex
                    : mainPager.getPagerAdapter().secondaryPageIndex;
        }
        return mainPager.getPagerAdapter().currentPageIndex;
    }

    /**
     * requirements_selected is the string "true" when the selected type has requirements for the
     * two flags passed, and "false" for a null or empty list.
     */
    private Bundle getRequirementsEventBundle() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedType();
        List<Requirement> requirements = CrewRepository.getInstance()
                .getRequirements(crewType, true, true);
        Bundle params = new Bundle();
        params.putString("requirements_selected",
                requirements == null || requirements.isEmpty() ? "false" : "true");
        return params;
    }

    private int getTargetMainScreenHeight() {
        // Сначала считаем суммарную высоту контейнера
        int screenHeight = getMainContainerHeight();
        // Example: dpToPx(120) giving 240, a prepaid order with a 150 px crew type list and a 200
        // px bottom view give 590.
        if (orderState.isPrepaid()) {
            screenHeight += AnimationUtils.getViewHeight(crewTypeSelectorView);
        }
        // плюс высота нижней панели
        return screenHeight + AnimationUtils.getViewHeight(bottomView);
    }

    /**
     * With an active order the track list is the view to show; otherwise combo addresses.
     */
    private View getViewToShow() {
        if (hasActiveOrder())
            return trackListView;

        return comboAddressesView;
    }

    private void measureOrderHeight() {
        bottomView.measure(0, 0);
        orderHeight = AnimationUtils.getViewHeight(bottomView);
        updateContainerHeight();
    }

    private void resetDisplayingType() {
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
    }

    private void setCrewViewsEnabled(boolean enabled) {
        addressView.setItemsEnabled(enabled);
    }

    /**
     * The first call logs the event and starts the debounce; later calls do nothing until it ends.
     */
    private void closeAddressesEdit() {
        if (dragEnabled) {
            dragEnabled = false;
            startSearchDebounce();
            Analytics.getInstance().logEvent(
                    EVENT_ON_ADDRESSES_EDIT_CLOSE,
                    new Bundle()
            );
        }
    }

    /**
     * Pre-screen secondary choice: combo addresses for arrival at the top position, with the
     * bottom tabs left on NOTHING_SELECTED. The type is set without refresh, so no transition
     * starts here.
     */
    private void showArrivalAddressSelection() {
        clearContainer(R.id.main_view_container);
        // After the clear comboAddressesView has no parent, so it is focused and added here.
        if (!isShownInContainer(R.id.main_view_container, comboAddressesView)) {
            comboAddressesView.focusAddressInput();
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            showInContainer(R.id.main_view_container, comboAddressesView);
        }
        addressButtonContainer.setVisibility(View.VISIBLE);
        preScreenView.setAlpha(1.0f);
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        dragAnimator.moveTo(BaseDragAnimator.Position.TOP_POSITION);
        Analytics.getInstance()
                .logEvent(EVENT_ON_PRE_SCREEN_WHERE_CLICK,
                        new Bundle());
        Analytics.getInstance().trackWhereClick();
        comboAddressesView.setFocusable(true);
        if (listener != null) listener.onDetailsClosed();
        setNeedToUseAnimation(true);
    }

    /**
     * Pushes the menu height to the subject when enough is known. On PRE_SCREEN only crewHeight
     * and the corner count. Elsewhere crewHeight and orderHeight must be measured, and the sum is
     * pushed when the crew types panel is off or its height is known. Example: 300 + 200 + 150 +
     * 24 = 674.
     */
    private void updateContainerHeight() {
        int cornerRadius = (int) getResources()
                .getDimension(R.dimen.main_screen_default_corner_radius);
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            if (crewHeight != -1) {
                visibilitySubject.onNext(crewHeight + cornerRadius);
            }
            return;
        }
        if (crewHeight == -1 || orderHeight == -1) {
            return;
        }
        if (!orderState.isCrewTypesPanelEnabled() || pendingPage != -1) {
            visibilitySubject.onNext(crewHeight + orderHeight + pendingPage + cornerRadius);
        }
    }

    /**
     * A null view changes nothing, and a view already at child 0 is left in place.
     */
    private void setMainContainerView(View view) {
        if (view == null) return;
        if (mainContainer.getChildCount() == 0) {
            showInContainer(R.id.main_view_container,
                    view);
            return;
        }
        View currentView = mainContainer.getChildAt(0);
        if (currentView != view) {
            showInContainer(R.id.main_view_container,
                    view);
        }
    }

    private void onCrewTypesClick(View view) {
        if (crewTypeSelectView != null) {
            crewTypeSelectView.requestDismiss();
        }
    }

    private void logPaymentOptionsOpen() {
        Analytics.getInstance()
                .logEvent(EVENT_ON_PAYMENT_OPTIONS_OPEN,
                        new Bundle());
    }

    /**
     * Adds the tabs under the crew types when they have at least two features and shrinks the main
     * container by their height, or removes them and grows it back when they no longer do. The
     * height is crewTypeSelectorView's original height, or the tabs' own when that is 0. Example:
     * a 900 px container and 120 px tabs give 780 when the tabs are added.
     */
    private void updateCrewTypesContainer() {
        ViewGroup.LayoutParams params;
        int newHeight;
        if (tabsMenuView.hasAtLeastTwoFeatures() &&
                !isShownInContainer(R.id.crew_types_view_container,
                        tabsMenuView)) {
            showInContainer(R.id.crew_types_view_container,
                    tabsMenuView);
            int height = crewTypeSelectorView.getViewOriginalHeight();
            if (height == 0) {
                height = AnimationUtils.getViewHeight(tabsMenuView);
            }
            params = mainContainer.getLayoutParams();
            newHeight = params.height - height;
        } else if (!tabsMenuView.hasAtLeastTwoFeatures() &&
                isShownInContainer(R.id.crew_types_view_container,
                        tabsMenuView)) {
            int height = crewTypeSelectorView.getViewOriginalHeight();
            if (height == 0) {
                height = AnimationUtils.getViewHeight(tabsMenuView);
            }
            clearContainer(R.id.crew_types_view_container);
            params = mainContainer.getLayoutParams();
            newHeight = params.height + height;
        } else {
            return;
        }
        params.height = newHeight;
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    private void onCrewGroupInfoClick(View view) {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.confirmSelection();
        }
    }

    /**
     * Logs requirements open when there is something to show, else pre-order open for a prepaid
     * order, else nothing.
     */
    private void logRequirementsOrPreOrderOpen() {
        if (hasRequirements()) {
            Analytics.getInstance()
                    .logEvent(EVENT_ON_REQUIREMENTS_OPEN,
                            getRequirementsEventBundle());
        } else if (OrderManager.getInstance().isOrderPrepaid()) {
            Analytics.getInstance()
                    .logEvent(EVENT_ON_PRE_ORDER_OPEN,
                            new Bundle());
        }
    }

    /**
     * The draggable container's touches go to onMainTouch.
     */
    private void setupMainTouchListener() {
        bottomContainer.setOnTouchListener((view, event) ->
                onMainTouch(view, event)
        );
    }

    private void onTrackListInfoClick(View view) {
        if (bottomPanel != null) {
            bottomPanel.confirmSelection();
        }
    }

    private void logPreOrderOpen() {
        if (OrderManager.getInstance().isOrderPrepaid()) {
            Analytics.getInstance()
                    .logEvent(EVENT_ON_PRE_ORDER_OPEN,
                            new Bundle());
        }
    }

    /**
     * The main container's touches go to onContainerTouch.
     */
    private void setupContainerTouchListener() {
        mainContainer.setOnTouchListener((view, event) ->
                onContainerTouch(view, event)
        );
    }

    private void onCommentClick(View view) {
        if (commentView != null) {
            commentView.submitComment();
        }
    }

    /**
     * Stores bottomView's height in its tag only when no tag is set; restoreState clears the tag
     * first so it is taken again.
     */
    private void showOrderTag() {
        if (bottomView.getTag() == null) {
            setViewTag(AnimationUtils.getViewHeight(bottomView), bottomView);
        }
    }

    /**
     * Posting lets each view measure after the current layout work.
     */
    private void measureViewsAfterLayout() {
        crewTypeSelectorView.post(this::measureFooterHeight);
        addressView.post(this::measureCrewHeight);
        bottomView.post(this::measureOrderHeight);
    }

    private void onTrackListEditClick(View view) {
        if (trackListView != null) {
            trackListView.finishEditing();
            Analytics.getInstance().trackAddressesEdit();
        }
    }

    /**
     * Only departure and arrival change the type; any other saved type leaves it as is. No refresh
     * runs here.
     */
    private void updateDisplayingTypeFromAddress() {
        OrderPanelCallback rejectReason = SavedAddressesProvider.getInstance().getSelectedAddressType();
        MenuDisplayingType newDisplayingType;
        if (rejectReason == OrderPanelCallback.DEPARTURE) {
            newDisplayingType = MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS;
        } else if (rejectReason == OrderPanelCallback.ARRIVAL) {
            newDisplayingType = MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS;
        } else {
            return;
        }
        setDisplayingType(newDisplayingType);
    }

    /**
     * False on the six special-transport screens, where the touch handlers hand touches straight
     * to the panel and the draggable container's first child is hidden.
     */
    private boolean isNotSpecialTransportState() {
        return displayingType != MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT &&
                displayingType != MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT &&
                displayingType != MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME &&
                displayingType != MenuDisplayingType.ADDING_SPECIAL_TRANSPORT &&
                displayingType != MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE &&
                displayingType != MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ATTRS;
    }

    private void onTrackListCloseClick(View view) {
        if (trackListView != null) {
            trackListView.finishEditing();
        }
    }

    private void showFooterTag() {
        if (crewTypeSelectorView.getTag() == null) {
            setViewTag(AnimationUtils.getViewHeight(crewTypeSelectorView), crewTypeSelectorView);
        }
    }

    private void onPartnerClick(View view) {
        if (commentaryView != null) {
            commentaryView.confirmSelection();
        }
    }

    /**
     * Runs at the end of each refresh: when the selected type has no requirements set and defaults
     * exist, the defaults are stored; existing requirements are kept.
     */
    private void syncRequirementsForCrewType() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedType();
        List<Requirement> oldRequirements = CrewRepository.getInstance().getRequirements(crewType, false, false);
        List<Requirement> newRequirements = CrewRepository.getInstance().getDefaultRequirements(crewType);
        if ((oldRequirements == null || oldRequirements.isEmpty()) && newRequirements != null
                && !newRequirements.isEmpty()) {
            CrewRepository.getInstance().setRequirements(crewType, newRequirements);
        }
    }

    private void onCrewClick(View view) {
        if (crewGroupsView != null) {
            crewGroupsView.confirmSelection();
        }
    }

    /**
     * Sets both the menu type and the bottom tabs to NOTHING_SELECTED without refreshing.
     */
    private void resetToNothingSelected() {
        MenuDisplayingType state = MenuDisplayingType.NOTHING_SELECTED;
        setDisplayingType(state);
        setTabsAndButtonDisplayingType(state);
    }

    /**
     * Code input done: the code is applied in bonusView and the bottom view is told.
     */
    private void onCodeInputClick(View view) {
        if (bonusView != null) {
            bonusView.applyCode();
        }
        if (bottomView != null) {
            bottomView.sendCodeDoneEvent();
        }
    }

    /**
     * Picks EDITING_ALL_ADDRESS with an active order, arrival from suggested when leaving the
     * pre-screen, and departure from suggested otherwise.
     */
    private void switchToSuggestedAddressType() {
        previousDisplayingType2 = displayingType;
        setDisplayingType(
                hasActiveOrder() ?
                        MenuDisplayingType.EDITING_ALL_ADDRESS :
                        previousDisplayingType2 == MenuDisplayingType.PRE_SCREEN ?
                                MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED :
                                MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
        );
    }

    /**
     * true gives the height without the extra container (the track list case), false the full
     * height.
     */
    private void setMainContainerTargetHeight(boolean isMaxHeight) {
        int newHeight = calculateMenuHeight(isMaxHeight);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        params.height = newHeight;
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    /**
     * Maps menu types to the address view's mode; NOTHING_SELECTED counts as departure and any
     * other type leaves the mode as is.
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
     * Translates to the bottom view's own enum. Most names carry over;
     * SELECTING_SPECIAL_TRANSPORT_OPTIONS becomes SELECTING_SPECIAL_TRANSPORT_REQUEST, the
     * special-transport work types drop their prefix, and NOTHING_SELECTED, PRE_SCREEN,
     * FRAME_PARTNER and the address and suggested types become NOTHING_SELECTED.
     */
    private void setTabsAndButtonDisplayingType(@Nullable MenuDisplayingType type) {
        if (type == null) return;
        DisplayingType tabsType;
        switch (type) {
            case SELECTING_REQUIREMENTS:
                tabsType = DisplayingType.SELECTING_REQUIREMENTS;
                break;
            case SELECTING_CREW_TYPE:
                tabsType = DisplayingType.SELECTING_CREW_TYPE;
                break;
            case SELECTING_PAYMENT_OPTIONS:
                tabsType = DisplayingType.SELECTING_PAYMENT_OPTIONS;
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                tabsType = DisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT;
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                tabsType = DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST;
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                tabsType = DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                break;
            case ADDING_SPECIAL_TRANSPORT:
                tabsType = DisplayingType.ADDING_SPECIAL_TRANSPORT;
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                tabsType = DisplayingType.SELECTING_WORK_TYPE;
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                tabsType = DisplayingType.SELECTING_WORK_ATTRS;
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                tabsType = DisplayingType.SELECTING_WORK_TIME;
                break;
            case SELECTING_PRE_ORDER_TIME:
                tabsType = DisplayingType.SELECTING_PRE_ORDER_TIME;
                break;
            case ADDING_COMMENT:
                tabsType = DisplayingType.ADDING_COMMENT;
                break;
            case ADDING_PHONE:
                tabsType = DisplayingType.ADDING_PHONE;
                break;
            case EDITING_ALL_ADDRESS:
                tabsType = DisplayingType.EDITING_ALL_ADDRESS;
                break;
            case PARTNER:
                tabsType = DisplayingType.PARTNER;
                break;
            case SELECTING_CREW:
                tabsType = DisplayingType.SELECTING_CREW;
                break;
            case CODE_INPUT:
                tabsType = DisplayingType.CODE_INPUT;
                break;
            case BONUS_SELECT:
                tabsType = DisplayingType.BONUS_SELECT;
                break;
            case ADDING_ENTRANCE:
                tabsType = DisplayingType.ADDING_ENTRANCE;
                break;
            default:
                tabsType = DisplayingType.NOTHING_SELECTED;
                break;
        }
        bottomView.setDisplayingType(tabsType);
    }

    /**
     * Keeps the crew type list in step with the type: on PRE_SCREEN it is attached while it has no
     * height tag; on NOTHING_SELECTED it is attached when orderState has crew types and no
     * transition runs; without crew types its container is emptied and hidden.
     */
    private void updateCrewTypesView() {
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            if (crewTypeSelectorView.getTag() == null) {
                showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
                showContainerView(R.id.crew_types_view_container);
            }
        } else if (!isShownInContainer(R.id.crew_types_view_container, crewTypeSelectorView) && orderState.hasCrewTypes() && !hasPendingTransition() && displayingType == MenuDisplayingType.NOTHING_SELECTED) {
            showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
        } else if (!orderState.hasCrewTypes()) {
            crewTypesContainer.removeAllViews();
            AnimationUtils.hide(crewTypesContainer);
        }
    }

    private void onBonusBackgroundClick(View view) {
        if (menuBonusView != null) {
            menuBonusView.onOutsideClick();
        }
        if (bottomView != null) {
            bottomView.onOutsideClick();
        }
    }

    /**
     * With neither mode the pager keeps its current mode.
     */
    private void updateWorkMode() {
        if (OrderManager.getInstance().isFastWorkMode()) {
            mainPager.setWorkMode(MainPagerView.WorkMode.FAST);
        } else if (OrderManager.getInstance().isFullWorkMode()) {
            mainPager.setWorkMode(MainPagerView.WorkMode.FULL);
        }
    }

    /**
     * Turns the stored type into panels; called only from refresh. The height is reported and
     * partial selection turned off before any handler runs.
     */
    private void applyDisplayingType() {
        if (displayingType == null) {
            return;
        }
        StateLogger.getInstance().log(MainMenuView.class, displayingType.name());
        if (listener != null) {
            listener.onMenuHeightChanged(getMenuHeight());
        }
        if (crewTypeSelectorView != null) {
            crewTypeSelectorView.setPartialSelectable(false);
        }
        overlayPanelShown = crewTypeSelectView != null && crewTypeSelectView.isAttachedToWindow()
                && crewTypeSelectView.getVisibility() == View.VISIBLE;
        switch (displayingType) {
            // The pager cases pass the page: requirements on the secondary index, payment from
            // getPaymentPagerIndex, pre-order on visiblePageCount.
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                stateHandler.showMainViewState();
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                stateHandler.expandMainPosition();
                break;
            case NOTHING_SELECTED:
                stateHandler.showMainMenu();
                break;
            case SELECTING_REQUIREMENTS:
                stateHandler.showPager(MenuDisplayingType.SELECTING_REQUIREMENTS,
                        mainPager.getPagerAdapter().secondaryPageIndex);
                break;
            case SELECTING_CREW_TYPE:
                stateHandler.showCrewDetail();
                break;
            case SELECTING_PAYMENT_OPTIONS:
                stateHandler.showPager(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS, getPaymentPagerIndex());
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                specialTransportNavigator.showCommentView();
                break;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                specialTransportNavigator.showSpecialTransportMenu();
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                specialTransportNavigator.showSpecialTransportOptions();
                break;
            case ADDING_SPECIAL_TRANSPORT:
                specialTransportNavigator.showAddSpecialTransport();
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                specialTransportNavigator.showPaymentSelection();
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                specialTransportNavigator.showVehicleSelection();
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                specialTransportNavigator.showSpecialTransportWorkTime();
                break;
            case SELECTING_PRE_ORDER_TIME:
                stateHandler.showPager(MenuDisplayingType.SELECTING_PRE_ORDER_TIME,
                        mainPager.getPagerAdapter().visiblePageCount);
                break;
            case ADDING_COMMENT:
                stateHandler.animateFavoriteView(MenuDisplayingType.ADDING_COMMENT, menuCommentView);
                break;
            case ADDING_PHONE:
                stateHandler.animateFavoriteView(MenuDisplayingType.ADDING_PHONE, phoneToDialView);
                break;
            case EDITING_ALL_ADDRESS:
                stateHandler.animateEditingAddresses();
                break;
            case PARTNER:
                stateHandler.animatePartnerSelection();
                break;
            case SELECTING_CREW:
                stateHandler.animateCrewSelection();
                break;
            case CODE_INPUT:
                stateHandler.animateViewForState(MenuDisplayingType.CODE_INPUT, bonusView);
                break;
            case BONUS_SELECT:
                stateHandler.animateViewForState(MenuDisplayingType.BONUS_SELECT, menuBonusView);
                break;
            case ADDING_ENTRANCE:
                // ADDING_ENTRANCE has two handlers, chosen by whether special transport is
                // enabled.
                if (AppConfig.getInstance().isSpecialTransportEnabled()) {
                    specialTransportNavigator.showEntranceAddition();
                } else {
                    stateHandler.animateEntranceAddition();
                }
                break;
            case PRE_SCREEN:
                stateHandler.showPreScreen();
                break;
            case FRAME_PARTNER:
                stateHandler.animateFramePartnerSelection();
                break;
            default:
                break;
        }
    }

    private void onEntranceCommentBackgroundClick(View view) {
        if (entranceCommentView != null) {
            entranceCommentView.onDonePressed();
        }
    }

    /**
     * The indicator is visible for crew type detail in fast work mode, INVISIBLE (keeping its
     * space) in other modes, and GONE for every other type.
     */
    private void updatePagerVisibility() {
        if (displayingType != null) {
            int visibility;
            if (displayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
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
     * Like updateCrewTypesView, for bottomView and without the crew type condition.
     */
    private void updateBottomView() {
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            if (bottomView.getTag() == null) {
                showInContainer(R.id.bottom_view_container, bottomView);
                showContainerView(R.id.bottom_view_container);
            }
        } else if (!isShownInContainer(R.id.bottom_view_container, bottomView) && !hasPendingTransition()
                && displayingType == MenuDisplayingType.NOTHING_SELECTED) {
            showInContainer(R.id.bottom_view_container, bottomView);
        }
    }

    private void onComboAddressesBackgroundClick(View view) {
        if (comboAddressesView != null) {
            comboAddressesView.completeAddressInput();
        }
    }

    // Keeps the measured height of the view in its tag
    private void setViewTag(int height, View view) {
        // Code elsewhere checks getTag() == null to know whether a height was taken yet.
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
     * On the pre-screen the crew type list is attached the first time, then its height is tagged
     * after layout and, still on PRE_SCREEN, its container is shown.
     */
    private void attachCrewTypesView() {
        if (orderState.hasCrewTypes() && !isShownInContainer(R.id.crew_types_view_container, crewTypeSelectorView)
                && crewTypeSelectorView.getTag() == null) {
            updateCrewTypesView();
            ViewTreeObserver viewTreeObserver = crewTypeSelectorView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // Remembers the height once the view has been laid out
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        crewTypeSelectorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = AnimationUtils.measureHeight(crewTypeSelectorView);
                        setViewTag(height, crewTypeSelectorView);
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

    private void showDragContainer() {
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as attachCrewTypesView, for bottomView.
     */
    private void attachBottomView() {
        if (!isShownInContainer(R.id.bottom_view_container, bottomView) && bottomView.getTag() == null) {
            updateBottomView();
            ViewTreeObserver viewTreeObserver = bottomView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // Remembers the height once the view has been laid out
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = AnimationUtils.measureHeight(bottomView);
                        setViewTag(height, bottomView);
                        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                            showContainerView(R.id.bottom_view_container);
                        }
                    }
                });
            }
        }
    }

    private void onSecondAddressBackgroundClick(View view) {
        if (secondaryAddressView != null) {
            secondaryAddressView.onOutsideClick();
        }
    }

    private void showWorkTypeNotSelectedError(int message) {
        // Shown only when the context is a OrderCheckActivity. In any other context the error is
        // dropped silently.
        if (getContext() instanceof OrderCheckActivity) {
            OrderCheckActivity activity = (OrderCheckActivity) getContext();
            WorkTypeNotSelectedDialog dialog = new WorkTypeNotSelectedDialog();
            dialog.setMessage(message);
            dialog.show(activity.getSupportFragmentManager(), "WORK_TYPE_NOT_SELECTED_ERROR_DIALOG_TAG", activity);
        }
    }

    /**
     * Child panel requests such as this one set the type and refresh at once.
     */
    @Override
    public void openCommentEditor() {
        setDisplayingType(MenuDisplayingType.ADDING_COMMENT);
        refresh();
    }

    @Override
    public void onBottomViewReady() {
        if (listener != null) {
            listener.onAddressSelected(bottomView);
        }
    }

    public void setBottomButtonEnabled(boolean enabled) {
        if (bottomView != null) {
            bottomView.setFooterButtonState(enabled);
        }
    }

    @Override
    public void onMenuReset() {
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        if (listener != null) {
            listener.onSearchStarted();
        }
    }

    /**
     * True only on NOTHING_SELECTED and PRE_SCREEN; hideAllViews uses it to decide whether the
     * tabs stay.
     */
    @Override
    public boolean canOpenSpecialTransport() {
        return displayingType == MenuDisplayingType.NOTHING_SELECTED || displayingType == MenuDisplayingType.PRE_SCREEN;
    }

    @Override
    public void onMapRequested() {
        if (listener != null) {
            listener.onAddressPicked();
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
    public void animateTransition(View view, View view1, View view2, View[] views, int value,
            AnimationCallbacks.Callback transitionListener) {
        if (listener != null) {
            listener.animateTransition(view, view1, view2, views, value, transitionListener);
        }
    }

    /**
     * Pre-order tab, in full work mode only. Opening selects the page, sets the type without
     * refresh and stops interception; pressing it again returns to NOTHING_SELECTED with a
     * refresh.
     */
    @Override
    public void onPreOrderTabClick() {
        if (OrderManager.getInstance().isFullWorkMode() && mainPager != null) {
            if (displayingType != MenuDisplayingType.SELECTING_PRE_ORDER_TIME) {
                mainPager.setSelectedPage(mainPager.getPagerAdapter().visiblePageCount);
                setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
                setDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
                setMainContainerDraggingState(false);
            } else {
                setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                refresh();
            }
        }
    }

    public void setBottomProgressVisible(boolean visible) {
        bottomView.setFooterLoading(visible);
    }

    public void reloadCrewGroups() {
        if (crewGroupsView != null) {
            crewGroupsView.reload();
        }
    }

    @Override
    public void onBonusClick() {
        setDisplayingType(MenuDisplayingType.BONUS_SELECT);
        refresh();
    }

    @Override
    public void showFullModePanel() {
        // When the expansion ends, onMenuExpanded sets the container to calculateMenuHeight(true).
        dragAnimator.animateToState(BaseDragAnimator.State.EXPANDED).thenRun(() -> onMenuExpanded());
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
        // Runs its transition once per CrewTypesAnimator.showPreScreen, which sets the flag; later
        // calls only clear backEnabled.
        if (preScreenPending) {
            preScreenPending = false;
            dragAnimator.setPosition(BaseDragAnimator.Position.PRE_POSITION);
            AnimationUtils.hide(mainContainer);
            if (!isShownInContainer(R.id.main_view_container, preScreenView)) {
                showInContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(View.VISIBLE);
            }
            if (preScreenView.getAlpha() != 1.0F) {
                // Fades the pre-screen in over 150 ms when it is not fully opaque.
                preScreenView.animate().alpha(1.0F).setDuration(150L).start();
            }
            if (isShownInContainer(R.id.bottom_view_container, bottomView)) {
                showContainerView(R.id.bottom_view_container);
            }
            if (isShownInContainer(R.id.crew_types_view_container, crewTypeSelectorView)) {
                showContainerView(R.id.crew_types_view_container);
            }
            dragAnimator.animateToState(BaseDragAnimator.State.PRE_SCREEN);
        }
        // Cleared on each call, whether or not the pre-screen was pending.
        backEnabled = false;
    }

    @Override
    public void onStopAddedFromTrack() {
        // Example: with 3 stops the selected index becomes 2, the last stop.
        expandedLayout = true;
        OrderManager.getInstance().getAddressList().setPendingAddress(null);
        int count = OrderManager.getInstance().getAddressList().getStopCount();
        OrderManager.getInstance().setSelectedAddressIndex(count - 1);
        refreshAddresses();
        Analytics.getInstance().trackStopAdded();
        Analytics.getInstance().logEvent("on_stop_add_from_track", new Bundle());
    }

    @Override
    public void clearPreOrderTime() {
        if (tabsMenuView != null) {
            tabsMenuView.refreshMenu();
        }
        if (bottomView != null) {
            bottomView.refreshMenu();
        }
    }

    public void resetBottomView() {
        bottomView.reset();
    }

    @Override
    public void onMoreClick() {
        if (listener != null) {
            listener.onCrewTypeSelected();
        }
    }

    public void refreshPager() {
        if (mainPager != null) {
            mainPager.refresh();
        }
    }

    @Override
    public void resetSpecialTransport() {
        if (bottomView != null) {
            bottomView.refreshMenu();
        }
        if (tabsMenuView != null) {
            tabsMenuView.refreshMenu();
        }
    }

    @Override
    public boolean shouldShowEmptyEntranceError() {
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
    public void openCodeInput() {
        setDisplayingType(MenuDisplayingType.CODE_INPUT);
        refresh();
    }

    @Override
    public void openEditAddress() {
        // The flag is set first so the refresh animates to arrival selection.
        setNeedToUseAnimation(true);

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refresh();

        if (listener != null) {
            listener.onAddressEditFinished();
        }
    }

    @Override
    public void onAddressesUpdated() {}

    @Override
    public void onVisibilityChanged(boolean isShown) {}

    @Override
    public void openEntrancePage() {
        // The flag is set before the type so the refresh below animates.
        setNeedToUseAnimation(true);
        MenuDisplayingType entranceType = MenuDisplayingType.ADDING_ENTRANCE;
        setDisplayingType(entranceType);
        setTabsAndButtonDisplayingType(entranceType);
        refresh();

        if (listener != null) {
            listener.onGoBack();
        }
    }

    @Override
    public void openPhoneInput() {
        setDisplayingType(MenuDisplayingType.ADDING_PHONE);
        refresh();
    }

    @Override
    public void showPreScreenTransition() {
        if (listener != null) {
            listener.onDraggingChanged(false);
        }
        // Dragging is off for the listener until showMainScreen runs at the end of the MAIN_SCREEN
        // animation.
        dragAnimator.animateToState(BaseDragAnimator.State.MAIN_SCREEN)
                .thenRun(this::showMainScreen);
        Analytics.getInstance().logEvent("on_pre_screen_switch", new Bundle());
    }

    @Override
    public void onBonusConfirmed() {
        setDisplayedType(DisplayingType.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onFavoriteRequested() {
        FavoriteAddressActivity.start(getContext());
    }

    /**
     * Returns true when the back press was consumed by the menu or one of its panels.
     */
    public boolean handleBackPress() {
        // Back from direct address selection returns to the suggested list, and showFastModePanel
        // then chooses expansion or the main screen.
        if (displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
            setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
            showFastModePanel();

            if (listener != null) {
                listener.onBackPressed();
            }

            return true;
        }

        if (displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
            showFastModePanel();

            if (listener != null) {
                listener.onBackPressed();
            }

            return true;
        }

        // The panels are asked in this order and the first that consumes back ends the search, so
        // the order sets priority when several are active.
        if (crewTypeSelectView != null && crewTypeSelectView.requestDismiss()) {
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

        if (secondaryAddressView != null && secondaryAddressView.handleBackPress()) {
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

        // The comment view's back handling runs before the mode checks; the press counts as
        // consumed only when it returns true in compact mode with a comment on the order.
        if (menuCommentView != null && menuCommentView.handleBackPress() && AppSettings.getInstance().isCompactMode()
                && OrderManager.getInstance().isOrderWithComment()) {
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

        if (menuBonusView != null && menuBonusView.handleBackPress()) {
            return true;
        }

        // Finishing address input counts as back, and the next screen change animates.
        if (comboAddressesView != null && comboAddressesView.completeAddressInput()) {
            setNeedToUseAnimation(true);
            return true;
        }

        return entranceCommentView != null && entranceCommentView.handleBackPress();
    }

    @Override
    public void onCrewTypeDoubleClick(CrewType type) {
        // Opens detail for the double-clicked type unless setSelectionEnabled(false) turned this
        // off.
        if (animationEnabled) {
            crewGroupDetailPager.setSelectedCrewType(type);
            setDisplayingType(MenuDisplayingType.SELECTING_CREW_TYPE);
            setNeedToUseAnimation(true);
            refresh();
            Analytics.getInstance().logCrewTypeDetailsOpen();
        }
    }

    @Override
    public void refresh() {
        // Runs only when isViewReady. The steps run in order: crew types, the screen handler,
        // indicator, bottom view, tabs and keyboard, then a pending height report and requirement
        // defaults.
        if (isViewReady()) {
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

    /**
     * Ends the panels' own subscriptions, then this view's, including a pending debounce.
     */
    public void releaseResources() {
        if (bottomView != null) {
            bottomView.clearSubscriptions();
        }

        if (mainPager != null) {
            mainPager.release();
        }

        if (crewTypeSelectorView != null) {
            crewTypeSelectorView.unsubscribe();
        }

        disposables.clear();
    }

    @Override
    public void onMenuClosed() {
        // Acts only while address input holds the layout. On other screens the views fade back to
        // full opacity and the lock stays; on NOTHING_SELECTED or PRE_SCREEN the lock is released
        // and the layout is rebuilt around the view to show.
        if (isMainLocked) {
            View viewToShow = getViewToShow();
            MenuDisplayingType currentType = displayingType;
            MenuDisplayingType nothingSelected = MenuDisplayingType.NOTHING_SELECTED;

            if (currentType != nothingSelected && currentType != MenuDisplayingType.PRE_SCREEN) {
                ViewPropertyAnimator animator;

                // Leaving crew type detail: switch to address editing and refresh the crew list
                // 500 ms later on the calling thread's looper.
                if (currentType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    showAllAddressEditing();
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

                    // The crew types content fades back only on the crew list screen.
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

                // Away from the top the view to show replaces the current panel; at the top the
                // current panel only fades in.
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

                // Combo addresses drop the bottom panel; the track list keeps it in compact mode
                // with interception off.
                if (viewToShow instanceof MenuComboAddressesView) {
                    clearContainer(ru.zenrenix.taxophone.R.id.bottom_view_container);
                    setTabsAndButtonDisplayingType(nothingSelected);
                } else {
                    setTabsAndButtonDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
                    bottomView.setCompactMode(true);
                    setMainContainerDraggingState(false);
                }

                bottomView.refreshMenu();
                crewTypeSelectorView.setAlpha(1.0F);
                bottomView.setAlpha(1.0F);
                addressButtonContainer.animate().alpha(1.0F).setDuration(150L).start();

                if (listener != null) {
                    listener.onDetailsClosed();
                }

                // Ends at TOP_POSITION with the animation flag set for the next change.
                updateContainersState();
                dragAnimator.setPosition(topPosition);
                orderState.onDisplayingTypeChanged(displayingType);
                setNeedToUseAnimation(true);
                transitionRunning = false;
                draggingByUser = false;
            }
        }

        backEnabled = false;
    }

    public void resetBookingView() {
        if (crewTypeSelectorView != null) {
            crewTypeSelectorView.resetList();
        }
    }

    /**
     * Maps the tapped page to a type: currentPageIndex is payment (tab 1), secondaryPageIndex
     * requirements (tab 0), and visiblePageCount pre-order (tab 2) for a prepaid order; any other
     * page only refreshes the bottom view.
     */
    @Override
    public void onPagerTabSelected(int position) {
        if (position == mainPager.getPagerAdapter().currentPageIndex) {
            MenuDisplayingType paymentType = MenuDisplayingType.SELECTING_PAYMENT_OPTIONS;
            setTabsAndButtonDisplayingType(paymentType);
            setDisplayingType(paymentType);
            logPaymentOptionsOpen();

            if (tabsMenuView != null) {
                tabsMenuView.setSelectedTab(1);
            }

            // Interception follows PaymentSettings.isDraggable.
            if (!PaymentSettings.getInstance().isDraggable()) {
                setMainContainerDraggingState(false);
            } else {
                setMainContainerDraggingState(true);
            }
        } else if (position != mainPager.getPagerAdapter().secondaryPageIndex) {
            if (position == mainPager.getPagerAdapter().visiblePageCount
                    && OrderManager.getInstance().isOrderPrepaid()) {
                MenuDisplayingType preOrderType = MenuDisplayingType.SELECTING_PRE_ORDER_TIME;
                setTabsAndButtonDisplayingType(preOrderType);
                setDisplayingType(preOrderType);

                if (tabsMenuView != null) {
                    tabsMenuView.setSelectedTab(2);
                }

                setMainContainerDraggingState(false);
                logPreOrderOpen();
            }
        } else {
            MenuDisplayingType requirementsType = MenuDisplayingType.SELECTING_REQUIREMENTS;
            setTabsAndButtonDisplayingType(requirementsType);
            setDisplayingType(requirementsType);
            logRequirementsOrPreOrderOpen();

            if (tabsMenuView != null) {
                tabsMenuView.setSelectedTab(0);
            }

            // Interception is switched on only when the requirements list is not scrollable;
            // otherwise it stays as it was.
            if (!RequirementsManager.getInstance().isListScrollable()) {
                setMainContainerDraggingState(true);
            }
        }

        bottomView.refreshMenu();
    }

    public boolean isPreScreenShown() {
        return OrderManager.getInstance().isPreScreenEnabled()
                && displayingType == MenuDisplayingType.PRE_SCREEN;
    }

    @Override
    public void onMenuRefresh() {
        // Releases the address-input lock and returns the whole menu to NOTHING_SELECTED at
        // MAIN_POSITION, fading panels back and cancelling container animations. When not locked,
        // only backEnabled is cleared.
        if (isMainLocked) {
            isMainLocked = false;

            // Finishes address input with setCanSendFinishViewEvent off around the call, then
            // turns it back on; the entrance view is handled the same way.
            if (comboAddressesView != null) {
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.completeAddressInput();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }

            if (entranceCommentView != null) {
                entranceCommentView.setCanSendFinishViewEvent(false);
                entranceCommentView.handleBackPress();
                entranceCommentView.setCanSendFinishViewEvent(true);
            }

            if (OrderManager.getInstance().getDraftOrder() != null) {
                OrderManager.getInstance().resetPendingChanges();
            }

            if (OrderManager.getInstance().isCompactBottomView()) {
                bottomView.setCompactMode(false);
            }

            // From here previousDisplayingType2 holds the type being left; the checks below read
            // previousDisplayingType, the value saved by animateToCollapsed.
            resetToNothingSelected();
            resetPanelsState();
            AnimationUtils.cancelAnimations(mainContainer);
            AnimationUtils.cancelAnimations(crewTypesContainer);
            AnimationUtils.cancelAnimations(extraContainer);
            crewTypeSelectorView.updateLayoutHeight();
            // showMainPosition runs 250 ms later through the list's message queue.
            crewTypeSelectorView.postDelayed(this::showMainPosition, 250L);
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
                crewTypeSelectorView.animate().alpha(1.0F).setDuration(150L).start();
                // Animates to the larger of the measured and original heights; 140 measured and
                // 160 original give 160.
                int targetHeight = Math.max(AnimationUtils.measureHeight(crewTypeSelectorView),
                        crewTypeSelectorView.getViewOriginalHeight());
                AnimationUtils.animateHeight(crewTypeSelectorView, targetHeight);
            }

            // With a compact bottom view and extra options, the group is made visible when coming
            // back from one of the listed screens, and is then faded and grown to its measured
            // height in either case.
            if (OrderManager.getInstance().isCompactBottomView()
                    && OrderManager.getInstance().hasAdditionalOptions()) {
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

            // A prepaid order coming back from a pager tab gets the separator back at the
            // corner-radius height.
            if (OrderManager.getInstance().isOrderPrepaid()) {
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

            if (orderState.shouldShowCrewTypes()
                    && !isShownInContainer(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypeSelectorView)) {
                showInContainer(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypeSelectorView);
            }

            if (!orderState.shouldShowCrewTypes() && OrderManager.getInstance().isOrderPrepaid()) {
                crewTypesContainer.removeAllViews();
            }

            if (!isShownInContainer(ru.zenrenix.taxophone.R.id.bottom_view_container, bottomView)) {
                showInContainer(ru.zenrenix.taxophone.R.id.bottom_view_container, bottomView);
            }

            // Everything is made visible and set to MAIN_POSITION before addressView goes in.
            bottomContainer.setVisibility(View.VISIBLE);
            crewTypeSelectorView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            MenuDragAnimator animator = dragAnimator;
            BaseDragAnimator.Position mainPosition = BaseDragAnimator.Position.MAIN_POSITION;
            animator.setPosition(mainPosition);
            bottomView.refreshMenu();

            // Checked after bottomView.refreshMenu(), so the address view is placed only if the
            // position is still MAIN_POSITION.
            if (dragAnimator.getPosition() == mainPosition) {
                setMainContainerView(addressView);
            }

            setMainContainerDraggingState(true);
            orderState.onDisplayingTypeChanged(displayingType);

            if (listener != null) {
                listener.onCrewSelectionRequested();
                listener.onDetailsClosed();
            }

            transitionRunning = false;
            draggingByUser = false;
        }

        backEnabled = false;
    }

    /**
     * False on the pre-screen and during direct departure or arrival selection.
     */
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
        crewTypeSelectorView.setSelectable(enabled);
    }

    public boolean isTopPosition() {
        return dragAnimator.getPosition() == BaseDragAnimator.Position.TOP_POSITION;
    }

    /**
     * Expanded layout: the current panel and bottom view go transparent and the menu expands,
     * becoming opaque again when that ends. Otherwise the menu returns to NOTHING_SELECTED without
     * animation, container animations are cancelled and it animates to the main screen. In both
     * cases a collapse ending in showBottomPosition is also requested.
     */
    @Override
    public void showFastModePanel() {
        MenuDragAnimator animator;
        AnimationCallbacks.Callback onAnimationEnd;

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
            AnimationUtils.cancelAnimations(mainContainer);
            AnimationUtils.cancelAnimations(extraContainer);
            AnimationUtils.cancelAnimations(crewTypesContainer);
            setNeedToUseAnimation(false);
            refresh();
            animator = dragAnimator.animateToState(BaseDragAnimator.State.MAIN_SCREEN);
            onAnimationEnd = this::onCollapseAnimationEnd;
        }

        animator.thenRun(onAnimationEnd);
        dragAnimator.animateToState(BaseDragAnimator.State.COLLAPSE).thenRun(this::showBottomPosition);
    }

    /**
     * True on the two FROM_SUGGESTED screens, crew type detail, requirements and payment options.
     */
    public boolean isSelectingFromSuggested() {
        return displayingType == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
                || displayingType == MenuDisplayingType.SELECTING_CREW_TYPE
                || displayingType == MenuDisplayingType.SELECTING_REQUIREMENTS
                || displayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS;
    }

    /**
     * Pre-screen choice: PRIMARY switches to the main screen, SECONDARY opens arrival selection,
     * and any other item stores its value on the order and then switches; null does nothing.
     */
    public void handleSelectedState(PreScreenItem item) {
        if (item != null) {
            if (item == PreScreenItem.PRIMARY) {
                onPrimaryItemSelected();
            } else if (item == PreScreenItem.SECONDARY) {
                onSecondaryItemSelected();
            } else {
                OrderManager.getInstance().setPreScreenValue(item.getValue());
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
        return displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS
                || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                || dragAnimator.getPosition() == BaseDragAnimator.Position.BOTTOM_POSITION;
    }

    public void refreshViews() {
        // Crew group detail is reset only when not on screen and compact mode is off;
        // crewTypeSelectorView gets both refresh and refreshCrewTypes.
        if (crewGroupDetailPager != null && displayingType != MenuDisplayingType.SELECTING_CREW_TYPE
                && !AppSettings.getInstance().isCompactMode()) {
            crewGroupDetailPager.reset();
            crewGroupDetailPager.refresh();
        }

        if (crewTypeSelectorView != null) {
            crewTypeSelectorView.refresh();
        }

        if (bottomView != null) {
            bottomView.refreshMenu();
        }

        if (crewTypeSelectorView != null) {
            crewTypeSelectorView.refreshCrewTypes();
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

    @Override
    public void onScrolled(final boolean fromUser, final boolean byUser) {
        // fromUser goes to transitionRunning and byUser to draggingByUser; the main container
        // intercepts while either is set.
        transitionRunning = fromUser;
        draggingByUser = byUser;
        setMainContainerDraggingState(draggingByUser || transitionRunning);
    }

    @Override
    public void showAddressHint() {
        resetDisplayingType();
        setNeedToUseAnimation(true);
        refresh();

        if (listener != null) {
            listener.onCrewSelectionRequested();
        }
    }

    public void restoreState() {
        // Rebuilds the menu after settings load and returns at once when there are none. Panels
        // are reset, height tags cleared, the crew types container filled or emptied by
        // availability, and the menu refreshed without animation on NOTHING_SELECTED.
        if (SettingsHolder.getInstance().getSettings() == null) {
            return;
        }

        final OrderManager orderManager = OrderManager.getInstance();
        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        updateWorkMode();

        if (mainPager != null) {
            mainPager.resetPages();
            mainPager.refresh();
        }

        if (crewTypeSelectorView != null) {
            crewTypeSelectorView.refresh();
            crewTypeSelectorView.setTag(null);
        }

        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetDetails();
            crewGroupDetailPager.refresh();
        }

        if (bottomView != null) {
            AnimationUtils.cancelAnimations(bottomView);
            bottomView.setTag(null);
        }

        if (extraContainer != null) {
            AnimationUtils.cancelAnimations(extraContainer);
        }

        // Route with an additional group shows it in place of the separator; without route the
        // separator shows.
        if (orderManager.isRouteEnabled()) {
            if (orderState.hasAdditionalGroup()) {
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                bottomView.getBottomSeparator().setVisibility(View.GONE);
            }
        } else {
            bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
        }

        if (crewTypeSelectView != null && orderManager.isCashEnabled()) {
            crewTypeSelectView.setSuperGroup(null);
        }

        if (comboAddressesView != null) {
            comboAddressesView.reloadAddresses(false);
        }

        if (mainContainer != null) {
            mainContainer.setTag(null);
        }

        if (crewTypeManager.isSelectionAvailable(orderManager.isCashEnabled()) || crewTypeManager.hasSuperGroups()) {

            // An empty crew types container gets a freshly built list while crew selection or
            // super groups are available; with neither it is emptied.
            if (crewTypesContainer.getChildCount() == 0) {
                AnimationUtils.cancelAnimations(crewTypesContainer);
                crewTypesContainer = findViewById(R.id.crew_types_view_container);

                crewTypeSelectorView = new CrewTypeSelectorView(getContext());
                crewTypeSelectorView.setListener(this);
                crewTypeSelectorView.refresh();

                showInContainer(R.id.crew_types_view_container, crewTypeSelectorView);
            }

        } else {
            AnimationUtils.cancelAnimations(crewTypesContainer);
            crewTypesContainer.removeAllViews();
        }

        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        // The tags cleared above are taken again from the current views.
        showFooterTag();
        showOrderTag();

        setNeedToUseAnimation(false);
        resetViewHeights();
        refresh();
    }

    @Override
    public void onEmptyAction() {

    }

    @Override
    public void onCancelRequested() {
        // Same sequence as showAddressHint: back to NOTHING_SELECTED with animation, then the
        // listener.
        resetDisplayingType();
        setNeedToUseAnimation(true);
        refresh();

        if (listener != null) {
            listener.onCrewSelectionRequested();
        }
    }

    @Override
    public void onStopSelected() {
        // The stop slot goes after the existing stops, then combo addresses switch to stop input
        // on the arrival-from-suggested screen.
        prepareStopSelection();
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }

        refresh();

        if (listener != null) {
            listener.onDestinationSet();
        }
    }

    public void showCrewSelection() {
        setDisplayingType(MenuDisplayingType.SELECTING_CREW);
        refresh();
    }

    @Override
    public void onPaymentTabClick() {
        // Payment tab, with cash only. Opening selects the page and sets the type without refresh;
        // pressing it again returns to NOTHING_SELECTED with a refresh.
        if (!OrderManager.getInstance().isCashEnabled()) {
            return;
        }

        if (mainPager != null) {
            if (displayingType != MenuDisplayingType.SELECTING_PAYMENT_OPTIONS) {
                mainPager.setSelectedPage(mainPager.getPagerAdapter().currentPageIndex);
                setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            } else {
                setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                refresh();
            }
        }
    }

    @Override
    public void setDisplayedType(final DisplayingType displayType) {
        // Entry point for panels using the bottom view's enum. Most cases set the menu type,
        // refresh and return on their own; SELECTING_SPECIAL_TRANSPORT_REQUEST,
        // SELECTING_AVAILABLE_SPECIAL_TRANSPORT, ADDING_SPECIAL_TRANSPORT and SELECTING_WORK_TIME
        // fall through to the shared refresh at the end. Types without a case do nothing.
        boolean useAnimation = true;
        setNeedToUseAnimation(true);

        switch (displayType) {
            case NOTHING_SELECTED: {
                // NOTHING_SELECTED goes through onFinish, which refreshes and tells the listener.
                onFinish();
                return;
            }

            case SELECTING_PAYMENT_OPTIONS: {
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                refresh();
                tabsMenuView.setSelectedTab(1);
                logPaymentOptionsOpen();
                return;
            }

            case SELECTING_REQUIREMENTS: {
                hideKeyboard(this);
                setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
                mainPager.showRequirements();
                refresh();
                tabsMenuView.setSelectedTab(0);
                return;
            }

            case SELECTING_CREW_TYPE: {
                setDisplayingType(MenuDisplayingType.SELECTING_CREW_TYPE);
                refresh();
                return;
            }

            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                // Checked after setDisplayingType, so previousDisplayingType2 is the screen being
                // left: coming back from work type, work time or the comment screen, the options
                // list appears without animation.
                if (previousDisplayingType2 == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE
                        || previousDisplayingType2 == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME
                        || previousDisplayingType2 == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT) {
                    useAnimation = false;
                }
                break;

            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT: {
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                // This case, the work type and the attributes cases open without animation
                // although the flag was set above.
                setNeedToUseAnimation(false);
                refresh();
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
                refresh();
                return;
            }

            case SELECTING_WORK_ATTRS: {
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setNeedToUseAnimation(false);
                refresh();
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
                    mainPager.setSelectedPage(mainPager.getPagerAdapter().visiblePageCount);
                } else if (OrderManager.getInstance().isRouteEnabled()) {
                    if (mainPager != null) {
                        mainPager.setSelectedPage(mainPager.getPagerAdapter().secondaryPageIndex);
                    }
                }

                if (mainPager != null) {
                    mainPager.setSelectedPage(1);
                }

                refresh();
                tabsMenuView.setSelectedTab(2);
                return;
            }

            case PARTNER: {
                setDisplayingType(MenuDisplayingType.PARTNER);
                refresh();
                return;
            }

            case FRAME_PARTNER: {
                setDisplayingType(MenuDisplayingType.FRAME_PARTNER);
                refresh();
                return;
            }

            case CODE_INPUT:
            case BONUS_SELECT: {
                // Code input and bonus selection both open payment options.
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                refresh();
                return;
            }

            case ADDING_PHONE: {
                setDisplayingType(MenuDisplayingType.ADDING_PHONE);
                refresh();
                return;
            }

            default:
                return;
        }

        // Shared tail for the cases that break out of the switch.
        setNeedToUseAnimation(useAnimation);
        refresh();
    }

    @Override
    public void setSelectionEnabled(final boolean enabled) {
        animationEnabled = enabled;
    }

    public void animateToCollapsed() {
        // Saved for animateToExpanded; a running animation is cancelled before the collapse.
        previousDisplayingType = displayingType;

        dragAnimator.cancel();
        dragAnimator.animateToState(BaseDragAnimator.State.COLLAPSE)
                .thenRun(() -> MainMenuView.this.showBottomPositionWithoutAnimation());
    }

    @Override
    public void onDismissRequested() {
        if (listener != null) {
            listener.onClearRequested();
        }
    }

    @Override
    public void onEntranceInputStarted() {
        if (displayingType != MenuDisplayingType.ADDING_ENTRANCE) {
            setDisplayingType(MenuDisplayingType.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            refresh();
        }
    }

    @Override
    public void onLayoutChanged() {
        saveCommentAndOpenRequirements();
    }

    public void animateToExpanded() {
        // Pair of animateToCollapsed: expands, then restores the saved type.
        dragAnimator.cancel();
        dragAnimator.animateToState(BaseDragAnimator.State.EXPANDED)
                .thenRun(() -> MainMenuView.this.restoreDisplayingType());
    }

    @Override
    public void onFinish() {
        resetDisplayingType();
        refresh();

        if (listener != null) {
            listener.onCrewSelectionRequested();
        }
    }

    @Override
    public void onCrewTypeChanged() {
        if (listener != null) {
            listener.onMenuDisplayed();
        }

        if (commentaryView != null) {
            final CrewType crewType = CrewTypeManager.getInstance().getSelectedType();

            if (crewType != null && crewType.isSpecial()) {
                commentaryView.setCrewType(crewType);

                if (addressView != null) {
                    addressView.refreshAddressFields();
                }
            }
        }
    }

    @Override
    public void onSuggestionSelected(final Crew crew) {
        // Needs both a crew and a listener; a new order UUID, the deferred flag and the crew are
        // set, then the menu returns to NOTHING_SELECTED.
        if (crew != null && listener != null) {
            OrderManager.getInstance().createOrderUuid();
            OrderManager.getInstance().setDeferred(true);
            OrderManager.getInstance().getOrderForm().setCrew(crew);
            setDisplayedType(DisplayingType.NOTHING_SELECTED);
            listener.onAddressCleared();
        }
    }

    public int getChildViewsHeight() {
        // Sum of the measured heights of the address view, bottom view, crew type list and
        // draggable container; an unmeasured view adds 0.
        int fullHeight = 0;

        if (addressView != null) {
            fullHeight += addressView.getMeasuredHeight();
        }

        if (bottomView != null) {
            fullHeight += bottomView.getMeasuredHeight();
        }

        if (crewTypeSelectorView != null) {
            fullHeight += crewTypeSelectorView.getMeasuredHeight();
        }

        if (bottomContainer != null) {
            fullHeight += bottomContainer.getMeasuredHeight();
        }

        return fullHeight;
    }

    public int getCrewTypeViewHeight() {
        return crewTypeSelectorView != null ? crewTypeSelectorView.getViewOriginalHeight() : 0;
    }

    public MenuDisplayingType getDisplayingType() {
        return displayingType;
    }

    public BehaviorSubject<Integer> getHeightMeasureSubject() {
        return visibilitySubject;
    }

    public int getMenuHeight() {
        // The same four views, summed through AnimationUtils.getFullHeight instead of
        // getMeasuredHeight.
        int fullHeight = 0;

        if (addressView != null) {
            fullHeight += AnimationUtils.getFullHeight(addressView);
        }

        if (bottomView != null) {
            fullHeight += AnimationUtils.getFullHeight(bottomView);
        }

        if (crewTypeSelectorView != null) {
            fullHeight += AnimationUtils.getFullHeight(crewTypeSelectorView);
        }

        if (bottomContainer != null) {
            fullHeight += AnimationUtils.getFullHeight(bottomContainer);
        }

        return fullHeight;
    }

    public View getMenuTabsAndButtonView() {
        return bottomView;
    }

    public MainMenuView2 getTabsAndButtonView() {
        return bottomView;
    }

    @Override
    public void onAddressCleared() {
        if (listener != null) {
            listener.onHeaderClicked();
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
            listener.onFinished();
        }

        if (secondaryAddressView != null) {
            secondaryAddressView.onHideRequested();
        }
    }

    @Override
    public void onBonusChanged() {
        bottomView.refreshFooterState();
    }

    @Override
    public void onPreScreenTemplateClick(final Order template, final boolean templateEdit) {
        // Applies the template when both form and template exist, logs, and hides the menu while
        // it animates to the main screen; showCrewsScreen shows it again.
        final OrderForm orderForm = OrderManager.getInstance().getOrderForm();
        if (orderForm != null && template != null) {
            orderForm.applyTemplate(template);
        }

        if (templateEdit) {
            Analytics.getInstance().logTemplateEdit();
        }

        Analytics.getInstance().logEvent("on_pre_screen_template_click", new Bundle());

        dragAnimator.animateToState(BaseDragAnimator.State.MAIN_SCREEN)
                .thenRun(() -> MainMenuView.this.showCrewsScreen());
        menuContainer.setVisibility(View.GONE);
    }

    @Override
    public void onArrivalSelected() {
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        refresh();

        if (listener != null) {
            listener.onCommentAdded();
        }
    }

    @Override
    public void onRequirementsChanged() {
        // Only cash mode rebuilds the pager pages and tabs.
        if (OrderManager.getInstance().isCashEnabled()) {
            if (mainPager != null) {
                mainPager.resetPages();
            }

            if (tabsMenuView != null) {
                tabsMenuView.refreshMenu();
            }
        }
    }

    @Override
    public void onInitialized() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void notifyChanged() {
        if (tabsMenuView != null) {
            tabsMenuView.refreshMenu();
        }
    }

    @Override
    public void clearSpecialTransport() {
        bottomPanel.clearSelection();
    }

    @Override
    public void onPaymentMethodChanged() {
        // The pager is rebuilt and sent to the payment page; with cash, updateCrewTypesContainer
        // adds or removes the tabs and resizes the main container.
        if (mainPager != null) {
            mainPager.resetPages();
            mainPager.refresh();
            mainPager.setSelectedPage(mainPager.getPagerAdapter().currentPageIndex);
        }

        if (OrderManager.getInstance().isCashEnabled()) {
            updateCrewTypesContainer();

            if (tabsMenuView != null) {
                tabsMenuView.refreshMenu();
            }
        }

        if (listener != null) {
            listener.onMapReady();
        }
    }

    @Override
    public void onPhoneToDialApplied() {
        // An empty number clears the phone to dial; an invalid one opens the error dialog when the
        // context is an AppCompatActivity and stays on this screen; a valid one is stored. Both
        // non-error cases go on to requirements.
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

        setDisplayedType(DisplayingType.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onRequirementsTabClick() {
        if (!OrderManager.getInstance().isCashEnabled()) {
            return;
        }

        if (mainPager != null) {
            if (displayingType != MenuDisplayingType.SELECTING_REQUIREMENTS) {
                mainPager.setSelectedPage(mainPager.getPagerAdapter().secondaryPageIndex);
                setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
                setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
            } else {
                setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                refresh();
            }
        }
    }

    @Override
    public void onPayAfterOrder() {

    }

    @Override
    public void onHeightMeasured(final int height) {
        // The animator's main-screen and expanded heights are set from the current views on every
        // call.
        dragAnimator.setMainScreenHeight(getTargetMainScreenHeight());
        dragAnimator.setExpandedHeight(getMenuExpandedHeight());

        // The rest needs a listener: the height is tagged on the main container on the pre-screen
        // and posted into crewHeight.
        if (listener != null) {
            if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                setViewTag(height, mainContainer);
            }

            preScreenView.post(() -> MainMenuView.this.setMenuHeightValue(height));
        }
    }

    @Override
    public void onSearch(final OrderPanelCallback action, final String value) {
        if (listener != null) {
            listener.onAddressEditStarted(action, value);
        }
    }

    @Override
    public void disablePagerScroll() {
        mainPager.setScrollable(false);
    }

    @Override
    public void onCommentChanged() {
        menuCommentView.refresh();
    }

    @Override
    public void onAddressSelectorTypeChanged(final AddressSelectorType addressSelectorType) {

    }

    @Override
    public boolean isWorkTypeSelected() {
        // -1 makes the method report true; any other value opens the error dialog with that value
        // and reports false.
        final int position = addressListView.getNotSelectedWorkTypePosition();
        if (position != -1) {
            showWorkTypeNotSelectedError(position);
        }
        return position == -1;
    }

    @Override
    public void onSelectionUpdated() {
        // Rebuilds the pager and tabs and refreshes panels after the selection changed;
        // special-transport panels are refreshed unless a direct departure or arrival address is
        // being selected.
        initPaymentViews();
        initCrewScreen();

        if (bottomView != null) {
            bottomView.setUseAnimation(true);
            bottomView.refreshMenu();
        }

        if (addressView != null) {
            addressView.updateAddresses();
        }

        if (listener != null) {
            listener.onMenuDisplayed();
        }

        if (mainPager != null) {
            mainPager.resetPages();
        }

        final AppConfig appConfig = AppConfig.getInstance();
        final OrderManager orderManager = OrderManager.getInstance();
        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        if (appConfig.isSpecialTransportEnabled()) {
            addressListView.reloadRequest();

            if (displayingType != MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                    && displayingType != MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                updateSpecialTransportViews();
            }
        }

        CrewType crewType = crewTypeManager.getSelectedType();

        if (crewType != null && (crewType.isSpecialTransportGroup() || crewType.isSpecial())) {
            if (displayingType != MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                    && displayingType != MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                updateSpecialTransportViews();
            }
        }

        if (commentaryView != null && crewType != null && crewType.isSpecial()) {
            commentaryView.setCrewType(crewType);
        }

        if (crewTypeSelectView != null
                && (crewType != null && !crewType.isSpecial() && !crewType.isSpecialTransportGroup()
                || crewType != null && crewType.isGroup())) {
            // From here crewType is the super group, and the checks below use it.
            crewType = crewTypeManager.getSuperGroup(crewType);
            crewTypeSelectView.setSuperGroup(crewType);

            if (orderManager.isCashEnabled() && !appConfig.isSpecialTransportEnabled() && crewType != null
                    && !crewTypeManager.getGroupedCrewTypes(crewType).isEmpty()) {
                setDisplayedType(DisplayingType.SELECTING_CREW_TYPE);
            }
        }

        if (crewGroupsView != null) {
            crewGroupsView.setSelectable(false);
            crewGroupsView.refreshGroups();
        }

        if (commentaryView != null && crewType != null && crewType.isSpecial()) {
            commentaryView.setCrewType(crewType);

            if (addressView != null) {
                addressView.refreshAddressFields();
            }
            // A special type returns here, before the draggable container's child visibility is
            // set.
            return;
        }

        if (addressView != null) {
            addressView.refreshAddressFields();
        }

        setNeedToUseAnimation(true);
        // The draggable container's first child is INVISIBLE on special-transport screens and
        // VISIBLE elsewhere.
        bottomContainer.getChildAt(0).setVisibility(!isNotSpecialTransportState() ? View.INVISIBLE : View.VISIBLE);
    }

    public void setScreenHeight(int screenHeight) {
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(screenHeight);
        }
    }

    @Override
    public void onSuggestedDepartureClicked() {
        // The animation flag must be set before refresh, or the panel change is applied
        // without animation.
        setNeedToUseAnimation(true);

        setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
        refresh();

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }

        if (listener != null) {
            listener.onMenuDisplayed();
        }
    }

    @Override
    public void onAddressInputStarted() {
        // Locks the layout for address input; from the bottom, main or no position the combo view
        // switches to departure.
        isMainLocked = true;

        setWhiteBackground();

        if (dragAnimator.getPosition() == BaseDragAnimator.Position.BOTTOM_POSITION
                || dragAnimator.getPosition() == BaseDragAnimator.Position.MAIN_POSITION
                || dragAnimator.getPosition() == BaseDragAnimator.Position.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    @Override
    public void onCloseRequested() {
        onFinish();
    }

    @Override
    public void onEditAddressesClicked() {
        setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        refresh();
    }

    @Override
    public void onAddressSelected() {
        if (listener != null) {
            listener.onAddressSelected(bottomView);
        }
    }

    @Override
    public void onEditAllAddresses() {
        setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(true);

        setTabsAndButtonDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);

        refresh();
    }

    @Override
    public void onSelectionClosed() {
        // The order form's selected option is cleared after the return to NOTHING_SELECTED.
        resetDisplayingType();

        setNeedToUseAnimation(true);
        refresh();

        if (OrderManager.getInstance().getOrderForm() != null) {
            OrderManager.getInstance().getOrderForm().setSelectedOption(null);
        }

        if (listener != null) {
            listener.onMenuOpened();
        }
    }

    public void markPendingCrewUpdate() {
        // Read by the next entrance transition, which then focuses the entrance input.
        isTrackShown = true;
    }

    @Override
    public void onViewsRefreshRequested() {
        if (bottomView != null) {
            bottomView.refreshMenu();
        }

        if (tabsMenuView != null) {
            tabsMenuView.refreshMenu();
        }

        if (listener != null) {
            listener.onBackRequested();
        }
    }

    @Override
    public void onSelectionDone() {
        resetDisplayingType();

        // The type goes to crew type detail only while animating is set.
        if (animating) {
            setDisplayingType(MenuDisplayingType.SELECTING_CREW_TYPE);
        }

        refresh();

        if (listener != null) {
            listener.onMenuOpened();
        }
    }

    public void refreshSavedAddresses() {
        addressSearchView.refresh();
        comboAddressesView.reloadAddresses(true);
    }

    public void resetCommentView() {
        menuCommentView.clearComment();
    }

    public void clearPanelSelection() {
        setDisplayedType(DisplayingType.NOTHING_SELECTED);
    }

    @Override
    public void animateSlide(View container, View currentView, View newView, View[] additionalViews, int direction, int displacement, AnimationCallbacks.Callback additionalCallback) {
        if (listener != null) {
            listener.animateSlide(container, currentView, newView,
                    additionalViews, direction, displacement, additionalCallback);
        }
    }

    @Override
    public void onPaymentOptionsClicked() {
        setDisplayedType(DisplayingType.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onPanelCollapsed() {
        if (listener != null) {
            listener.onBonusPanelOpened();
        }
    }

    @Override
    public void onCommentAdded() {
        if (listener != null) {
            listener.onCommentAdded();
        }
    }

    /**
     * The comment panel's done: the comment is added, as the old comment view's done adds it.
     */
    @Override
    public void onDoneClick() {
        onCommentAdded();
        // Then saves the typed comment and moves on to requirements or the special-transport
        // request.
        onLayoutChanged();
    }

    @Override
    public void onCrewTypesDismissed() {
        if (listener != null) {
            listener.onDismiss();
        }

        if (crewTypeSelectorView != null) {
            crewTypeSelectorView.resetList();
        }
    }

    public void setNeedToMeasureView(boolean needMeasure) {
        needToMeasureView = needMeasure;
    }

    @Override
    public void setMainContainerDraggingState(boolean isDraggable) {
        // Every dragging-state change in this class ends here, as the main container's
        // interceptable flag.
        mainContainer.setInterceptable(isDraggable);

    }

    @Override
    public void onEntranceDoneClicked() {
        if (entranceCommentView != null) {
            // When the entrance cannot be left, the empty-entrance dialog is shown instead.
            if (entranceCommentView.canLeaveEntrance()) {
                entranceCommentView.onDonePressed();
            } else {
                entranceCommentView.showEmptyEntranceDialog();
            }
        }
    }

    @Override
    public void onRequirementsReset() {
        // The order street and comment are cleared before requirements reopen.
        OrderManager.getInstance().setOrderStreet(null);
        OrderManager.getInstance().setOrderComment(null);

        setDisplayedType(DisplayingType.SELECTING_REQUIREMENTS);
    }

    public void setSuggestedAddressClicked(boolean suggestedAddressClicked) {

    }

    public void resetCrewPager() {
        if (mainPager != null) {
            mainPager.resetPages();
        }
    }

    // Crew views are only toggled while no panel other than address selection is open
    public void updateCrewViewsEnabled(boolean enabled) {
        // The enable change is posted so it runs after the current work.
        if (addressView != null) {
            if (displayingType == null
                    || displayingType == MenuDisplayingType.NOTHING_SELECTED
                    || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                    || displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                addressView.post(() -> setCrewViewsEnabled(enabled));
            }
        }
    }

    public void showSpecialTransportIfEnabled() {
        // Opens available special transport once; a repeated call on that screen does nothing.
        if (AppConfig.getInstance().isSpecialTransportEnabled() &&
                displayingType != MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
            setDisplayingType(MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            refresh();
        }
    }

    @Override
    public void onResetRequested() {
        // Resets panels and addresses, returns to NOTHING_SELECTED, rebuilds the pager, and on
        // special-transport screens makes the draggable container and its first child INVISIBLE,
        // keeping their space.
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetPager();
        }

        if (addressView != null) {
            addressView.resetAddresses();
        }

        if (listener != null) {
            listener.onDestinationSet();
        }

        onFinish();

        if (AppConfig.getInstance().isSpecialTransportEnabled()) {
            addressListView.refreshSpecialTransport();
        }

        initPaymentViews();

        setNeedToUseAnimation(true);

        bottomContainer.getChildAt(0).setVisibility(isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
        bottomContainer.setVisibility(isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The footer's order: the host places it.
     */
    @Override
    public void showMenu() {
        if (listener != null) {
            listener.onCrewsShown();
        }
    }

    @Override
    public void showPreviousPage() {
        handleBackPress();
    }

    @Override
    public void openCrewTypes() {
        setDisplayedType(DisplayingType.SELECTING_CREW_TYPE);
    }

    @Override
    public void openPreOrderTime() {
        setDisplayedType(DisplayingType.SELECTING_PRE_ORDER_TIME);
    }

    @Override
    public void showPreOrderDialog() {
        openPreOrderTime();
    }

    @Override
    public void onRouteResult(RouteResult resultData) {
        OrderManager.getInstance().sendCostRequest();
        bottomView.refreshMenu();
    }

    @Override
    public void onFinishedWithAddress() {
        refreshAddresses();
        onFinish();
    }

    @Override
    public void onSwapped() {
        // Swapping addresses asks for a new cost and reloads the address fields.
        OrderManager.getInstance().sendCostRequest();
        refreshAddresses();
    }

    /**
     * The host opens the form on an address's input: the form keeps it until closed.
     */
    @Override
    public void onMenuOpened() {
        isMainLocked = true;
    }

    private void onExpandAnimationEnd() {
        // End of the expansion in showFastModePanel: the panel and bottom view made transparent
        // there become opaque again.
        View contentView = mainContainer.getChildAt(0);
        if (contentView != null) {
            contentView.setAlpha(1.0F);
        }
        bottomView.setAlpha(1.0F);
    }

    private void onCollapseAnimationEnd() {
        // End of the main-screen animation in showFastModePanel: the main container is laid out
        // for the current position.
        dragAnimator.applyTo(mainContainer);
    }

    /**
     * Puts the view in the container (id) and shows the container: in the main one in place of the
     * panel there, in the others beside what they hold, in place of a view of its kind.
     */
    private void showInContainer(int containerId, View view) {
        // The view is first removed from any other parent, since an Android view can have only
        // one.
        ViewGroup container = findViewById(containerId);
        if (view.getParent() != container) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Walks backwards so removeViewAt does not shift the indices still to visit; in the
            // main container every child goes, elsewhere only children of the view's class.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                if (containerId == R.id.main_view_container || container.getChildAt(i).getClass() == view.getClass()) {
                    container.removeViewAt(i);
                }
            }
            container.addView(view);
        }
        // The container is made visible even when the view was already in it.
        container.setVisibility(VISIBLE);
    }

    private boolean isShownInContainer(int containerId, View view) {
        // A null view counts as not shown.
        return view != null && view.getParent() == findViewById(containerId);
    }

    private void clearContainer(int containerId) {
        ((ViewGroup) findViewById(containerId)).removeAllViews();
    }

    private void showContainerView(int containerId) {
        findViewById(containerId).setVisibility(VISIBLE);
    }

    // The main container, which each panel is shown in
    private void showContainer() {
        mainContainer.setVisibility(VISIBLE);
    }

    private void setNeedToUseAnimation(boolean needToUseAnimation) {
        this.needToUseAnimation = needToUseAnimation;
    }

    // True when the next panel comes in through its transition rather than at once
    private boolean isFlowActive() {
        return needToUseAnimation;
    }

    private boolean hasPendingTransition() {
        return transitionRunning;
    }

    // Brings back the panel that the last transition faded out
    private void resetFadingView() {
        View view = mainContainer.getChildAt(0);
        if (view != null) {
            view.setAlpha(1f);
        }
    }

    private void setCurrentView(View view) {
        view.setVisibility(VISIBLE);
    }

    private void updateTransitionState(MainMenuView view) {
        // Clears both transition flags and stops interception.
        view.onScrolled(false, false);
    }

    // The special transport panels report to the view given
    private void attachListener(MainMenuView view) {
        addressSearchView.setListener(view);
        addressListView.setListener(view);
        addressSelectionView.setListener(view);
        bonusPanel.setListener(view);
        bottomPanel.setListener(view);
        secondaryAddressView.setListener(view);
    }

    // The containers show again, the bottom panel faded in (a panel brought back is added faded out)
    private void restoreContainers(MainMenuView view) {
        view.mainContainer.setVisibility(VISIBLE);
        view.crewTypesContainer.setVisibility(VISIBLE);
        view.extraContainer.setVisibility(VISIBLE);
        view.bottomContainer.setVisibility(VISIBLE);
        view.bottomView.animate().alpha(1.0F).setDuration(150L).start();
    }

    private void updateContainersState() {
        restoreContainers(this);
    }

    private void updateSpecialTransportViews() {
        // Called from onSelectionUpdated for the three special-transport panels.
        addressSearchView.refresh();
        addressListView.refreshSpecialTransport();
        bottomPanel.refresh();
    }

    private void updateCrewView() {
        crewTypeSelectorView.refreshCrewTypes();
    }

    private void closeCurrentState() {
        onFinish();
    }

    /**
     * Hides what the state shown has no use for: on the form itself, the keyboard; else the tabs,
     * which the form shows, up to date, under the tariffs when they have two features at least.
     */
    private void hideAllViews() {
        // canOpenSpecialTransport is true only on NOTHING_SELECTED and PRE_SCREEN, so on every
        // other screen the tabs are detached.
        if (!canOpenSpecialTransport()) {
            ((ViewGroup) findViewById(R.id.crew_types_view_container)).removeView(tabsMenuView);
        } else if (tabsMenuView.hasAtLeastTwoFeatures()) {
            hideKeyboard(this);
            showInContainer(R.id.crew_types_view_container, tabsMenuView);
            tabsMenuView.refreshMenu();
        } else {
            hideKeyboard(this);
        }
    }

    private void onMenuExpanded() {
        // Marks the layout expanded and sets the container to calculateMenuHeight(true).
        expandedLayout = true;
        setMainContainerTargetHeight(true);
    }

    private void onPrimaryItemSelected() {
        showPreScreenTransition();
    }

    private void onSecondaryItemSelected() {
        showArrivalAddressSelection();
    }

    private void onItemApplied() {
        showPreScreenTransition();
    }

    private void prepareBottomPosition() {
        dragAnimator.applyTo(mainContainer);
    }

    // A new stop goes after the addresses that the route has
    private void prepareStopSelection() {
        // Example: with two stops the index becomes 2, one past the last stop.
        OrderManager.getInstance().setSelectedAddressIndex(OrderManager.getInstance().getAddressList().getStopCount());
    }

    private void refreshAddresses() {
        addressView.refreshAddressFields();
        comboAddressesView.reloadAddresses(false);
    }

    private void resetPanelsState() {
        bottomPanel.clearSelection();
        crewGroupDetailPager.reset();
    }

    // The form's height, once measured, goes to the host
    private void setupDragListeners() {
        // The subscription is kept in disposables, so releaseResources stops the forwarding.
        disposables.add(visibilitySubject.subscribe(height -> {
            if (listener != null) {
                listener.onMenuHeightChanged(height);
            }
        }));
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    public void setPagerVisibility(int visibility) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }

    @Override
    public void setPagerState(boolean isEnabled) {
        mainPager.setScrollable(isEnabled);
    }

    public void setDisplayingType(MenuDisplayingType displayingType) {
        // Stores the type without touching panels; refresh applies it. The replaced value goes to
        // previousDisplayingType2 first, then the address mode, address view, bottom tabs and
        // address-button click handler follow the new type, and the listener hears last. Building
        // the click handler may call closeAddressesEdit.
        previousDisplayingType2 = this.displayingType;
        this.displayingType = displayingType;

        if (displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
            SavedAddressesProvider.getInstance().setMode(OrderPanelCallback.ARRIVAL);
        } else if (displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS) {
            SavedAddressesProvider.getInstance().setMode(OrderPanelCallback.DEPARTURE);
        }

        setSelectedAddressType(displayingType);
        setTabsAndButtonDisplayingType(displayingType);

        if (addressButtonContainer != null) {
            addressButtonContainer.setOnClickListener(getClickListenerForType(this.displayingType));
        }

        if (listener != null) {
            listener.onDisplayingTypeSet(displayingType);
        }
    }
}
