/*
 * Drives the order screen from crew choice to the end of the trip. onCreate calls chooseOrderMode,
 * which reads OrderManager and AppSettings, then builds the panels, places them in the map, main
 * and bottom containers and starts a five-second poll of the order. Each poll goes through
 * handleOrderStatus, which turns the server status into a pair of current and previous CrewState
 * values. dispatchOrderState sends that pair to one handler per state; the handler swaps panels,
 * picks the map's marker mode and raises dialogs, snackbars or the shared alert panel. Panel moves
 * are animation queues built by ComplexAnimatorController and played by animationQueue, while
 * touches on the containers are routed by hand. Subscriptions go into CompositeDisposables that
 * onDestroy clears, and static weak callbacks tell the history screen when this one is done.
 */
package ru.zenrenix.taxophone.view.activities;

import static ru.zenrenix.taxophone.view.view.OrderSlidingPanel.DisplayState.HIDDEN;
import static ru.zenrenix.taxophone.view.view.OrderSlidingPanel.DisplayState.VISIBLE;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import analytics.Analytics;

import auth.AuthManager;

import callbacks.ScreenCallback;

import clients.ClientManager;

import config.AppConfig;

import cost.CostProvider;

import crew.Crew;

import crewhistory.CrewTypeHistory;

import crewtypes.CrewTypeManager;

import dialer.PhoneDialer;

import dialoghelpers.DialogUtils;

import dialogs.ConfirmChangesDialog;
import dialogs.DialogRef;
import dialogs.OrderActionListener;
import dialogs.OrderChangeListener;
import dialogs.OrderCrewListener;
import dialogs.OrderEventListener;
import dialogs.OrderPaymentSubscriber;
import dialogs.OrderStateListener;
import dialogs.OrderTimer;
import dialogs.OrderUpdateListener;
import dialogs.WarningDialog;

import eh.ViewUtils;

import errors.ErrorHandlers;
import errors.OrderError;

import fg.MessageInfo;

import events.Event;

import flow.OrderFlowState;

import formatting.DateFormatter;

import gf.AppLogger;

import animation.PanelAnimation;

import ic.SessionManager;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import lf.CrewRepository;

import location.LocationService;

import maps.MapViewFactory;

import markers.CrewPanelMarkers;

import nf.MapState;

import oh.OrderDelegate;

import ordermap.MarkerInfo;

import orders.OrderManager;

import org.reactivestreams.Publisher;

import panel.OrderPanelCallback;

import payment.PaymentManager;

import pf.RoadEventItem;

import requests.OrderRequestManager;

import rh.FundsRefillDialog;
import rh.HoldConfirmDialog;
import rh.InsufficientFundsDialog;
import rh.OrderCancelListener;
import rh.OrderFinishListener;
import rh.OrderPriceDialog;
import rh.RoadEventDialog;

import roadevents.RoadEventsProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreationState;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRequestErrors.CrewPhoneException;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.MapTouchMover;
import ru.zenrenix.taxophone.utils.animation_utils.ViewFadeAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.OrderSlidingPanel;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchDetector;
import ru.zenrenix.taxophone.view.view.map.maps.MapFragmentView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewSelectListener;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

import screen.ScreenUtils;

import screens.ScreenName;

import services.SelectCrewsService;

import session.OrderSession;

import settings.AppSettings;
import settings.Settings;
import settings.SettingsHolder;

import sh.BaseDialogFragment;

import sharing.LocationShareManager;

import xh.CrewTab;

import touch.ZoneTouchInfo;

import xf.SettingsReader;

import xh.CrewSelectionState;
import xh.CrewState;
import xh.OrderItem;
import xh.OrderPanelAnimator;
import xh.OrderPanelState;

/**
 * Order screen that keeps crew, chat, cancel and acceleration panels in step with the current
 * order; it is registered as the listener and callback for many views and dialogs, so their events
 * arrive here.
 * <p>
 * Screen that tracks an order from crew search to trip end. It is the callback target for its
 * panels, the map, its dialogs and the order state, update, event, change and action listeners.
 * Most handlers null-check views, because callbacks can arrive before or after the views exist.
 * <p>
 * Screen for the current order: crew list, map, control buttons, alert panel and payment
 * snackbars. Most fields are view references or one-off flags that keep a panel or message from
 * being shown twice.
 * <p>
 * Screen for choosing a crew and following an order on the map. orderMode, picked in
 * chooseOrderMode, decides which panels setupOrderView and setupBottomView attach.
 * <p>
 * This is the crew selection screen for an order. It handles map touches, the bottom order panels,
 * chat, cancel and payment flows through the listener interfaces below.
 * <p>
 * Screen where the user picks a crew for an order and follows it. It receives callbacks from its
 * panels, the map and the order listeners, and keeps flags so that one-time steps run only once
 * per instance.
 * <p>
 * The activity is the callback for its own panels, the map layer and several order dialogs, so
 * most public methods here are invoked from those views rather than from the activity's lifecycle.
 */
public class SelectCrewActivity extends MenuActivity implements
        CrewListView.OrderCrewsListener,
        OrderContentView.OrderContentListener,
        MapFragmentView.Listener,
        MapViewTouchableLayer.TouchListener,
        OrderControlView.Listener,
        OrderSlidingPanel.PanelListener,
        ChatPanelView.Listener,
        ChatPanelView.Callback,
        OrderCancelListener.Callback,
        OrderStateListener.Listener,
        OrderUpdateListener.Listener,
        OrderEventListener.Listener,
        OrderChangeListener.Listener,
        OrderCrewListener.Listener,
        ChatView.ChatListener,
        CrewSelectListener.Callback,
        ScreenCallback,
        OrderActionListener.Callback {

    /**
     * Decides whether the crews sheet opens or closes. It stays UNKNOWN until initCrewsChoice
     * resolves it once from two AppSettings switches, and later calls keep the first answer.
     */
    @Keep
    private enum CrewsChoice {
        /**
         * showCrewsSheet opens the sheet for AVAILABLE and closes it for UNAVAILABLE; UNKNOWN does
         * neither. initCrewsChoice also shows the queue panel for UNAVAILABLE.
         */
        AVAILABLE, UNAVAILABLE, UNKNOWN
    }

    /**
     * Period in seconds of both the order poll and the chat reload, each built by
     * createRefreshTimer. The first tick comes at once, then one every five seconds.
     */
    private static final long ORDER_REFRESH_SECONDS = 5L;
    private static boolean isScreenOpened;

    private static WeakReference<OrdersHistoryActivity.OnFinishCallback> orderHistoryListener;
    private static WeakReference<OrdersHistoryActivity.OnFinishCallback> repeatOrderListener;
    /**
     * Bar around the crew count. updateCrewCountBadge hides it when the total is zero or there is
     * no order data, and enableSubmitView and disableSecondaryButton switch it on and off while an
     * order request is in flight.
     */
    private View bottomBarView;
    /**
     * Set once a move in the bottom panel has been passed to the main container's child. On
     * ACTION_UP it decides, together with the tap test, whether the up is passed on too; the up
     * handler resets it.
     */
    private boolean isMoved;
    /**
     * Tab strip for the crew lists. setButtonVisible switches it between VISIBLE and INVISIBLE,
     * and restorePanelsAfterTransition hides it with GONE.
     */
    private TabLayout tabLayout;
    private ViewGroup tabsContainer;
    private View tabsDivider;
    /**
     * Read only through isMapPaddingEnabled, together with isMapReady, before
     * onCrewAssignedRefresh sets the map's bottom padding.
     */
    private boolean isLayoutReady;
    /**
     * Receives the status line that updateToolbar builds from the order's state through
     * titleStates.
     */
    private TextView titleView;
    /** Gives the title the taxi order's state as the crew card and the current orders tell it. */
    private CrewInfoView titleStates;
    private TextView subtitleView;

    /**
     * Static, so the flag is shared by every instance of this activity; restoreMainLayout clears
     * it.
     * Static, so it is shared by every instance of this screen and survives recreation within the
     * process. updateChatVisibility reads it to force the chat open.
     * Static, so the flag is shared by every instance of this screen and outlives recreate();
     * while it is set, onConfirmShown does not bring up the order control bar.
     */
    private static boolean fundsCheckPending;
    /**
     * Hint line under the panels. showReservedOrderInfo fills it for reserved orders, and
     * hideStatusView hides it before panel animations and status refreshes.
     */
    private TextView hintView;
    /**
     * Stays null when chooseOrderMode matches none of its cases. onCreate then shows only the
     * launch type dialog and skips building the panels, so the setup methods that read this field
     * run only when it is set.
     */
    private OrderFlowState orderMode;
    /**
     * Cleared by onOrderStatusRefresh. While it is false, onResumeOrderState releases the chosen
     * crew and resets the control bar.
     */
    private boolean isChatVisible;
    private ViewGroup.LayoutParams mapLayoutParams;
    /**
     * Set and cleared by onLoadingStarted and onLoadingFinished as the listener reports them.
     */
    private boolean isOrderLoaded;
    /**
     * Set by setChatShown: true when the chat reports itself opened, false when updateScreenState
     * refreshes the screen.
     */
    private boolean isChatOpened;
    private boolean isPaused;
    /**
     * One of the four snackbars that dismissSnackbars closes when the order session is reset.
     */
    private Snackbar errorSnackbar;

    /**
     * Height of the main container, taken just before the acceleration, cancel or chat panel
     * expands. buildOrderAnimationState hands it to the animator so the container can be put back
     * at that height.
     */
    private int bottomOffset;
    /**
     * Height of the map container, taken at the same moments as bottomOffset.
     * restorePanelsAfterTransition animates the map container back to it when a sliding panel
     * closes.
     */
    private int collapsedHeight;
    private Snackbar connectionSnackbar;
    private int expandedHeight;
    private boolean isCostShown;
    /**
     * The order poll started by subscribeOrderData. While it is set and not disposed no second
     * poll starts, and hasPendingOrder treats a null or disposed value as "no poll running".
     * disposeSecondarySubscription and stopUpdates end it.
     */
    private Disposable orderDisposable;
    private boolean isCrewShown;
    private Disposable costDisposable;
    private boolean isRatingShown;
    /**
     * The chat reload timer. subscribeChat starts a new one only when this is null or disposed.
     */
    private Disposable chatDisposable;
    private boolean isPaymentShown;
    /**
     * The crew list stream from subscribeOrderCrew. subscribeOrderCrew does nothing while this is
     * non-null, so it must be disposed and nulled, by disposeOrderSubscription or
     * disposeCrewListSubscription, before a new source can be picked.
     */
    private Disposable crewDisposable;
    /**
     * Whether order details were openable at the last poll. Its change from false to true is what
     * makes handleOrderUpdate subscribe the chat and the order data.
     */
    private boolean canOpenDetails;
    private boolean isRestored;
    private boolean isArrivalShown;
    private int screenWidth;
    private Disposable paymentDisposable;
    /**
     * Set when the sheet's Done button runs its action. showBottomSheet reads it as the sheet
     * closes, sending the edits when it is set and discarding them when it is not, then clears it.
     */
    private boolean isDoneClicked;
    private int screenHeight;
    private DialogRef dialogRef;
    private boolean isStateHandled;
    private OrderPaymentSubscriber paymentSubscriber;
    private boolean isCreatingOrder;
    private boolean isCrewAssigned;
    /**
     * A one-time flag: once set, refreshScreenState no longer logs the crew-assigned event for
     * this instance.
     */
    private boolean isAnimating;
    private float panelAlpha;
    /**
     * The state the last handleOrderStatus or other setCrewState call gave the screen.
     * setCrewState moves the old value into previousOrderState first, so the two together describe
     * the latest transition.
     */
    private CrewState currentOrderState;
    private CrewState previousOrderState;
    private OrderTimer orderTimer;
    /**
     * Set by enableMapMarkers once the map reports itself ready. Map clears, refreshes and padding
     * changes are skipped until then.
     */
    private boolean isMapReady;
    private OrderPanelCallback panelCallback;
    /**
     * When set, the next call of createPreliminaryInfoSource loads a fresh cost estimate for the
     * draft order and clears the flag again. updateScreenState sets it the first time the crew is
     * moving to the source address.
     */
    private boolean initialized;
    /**
     * Makes updateScreenState log the moving-to-source event and set initialized only on its first
     * run.
     */
    private boolean isMovingToSourceEventSent;
    private boolean isOrderEdited;
    /**
     * Handler and task of the order refresh that scheduleOrderRefresh posts two seconds ahead.
     * Both are kept so cancelDelayedRunnable can remove the task in onDestroy.
     */
    private Handler delayHandler;
    private ViewGroup rootContainer;
    private Runnable delayedRunnable;
    /**
     * Bottom container that holds either the control bar or the crew list. replaceFragmentView
     * swaps its single child, and onBottomPanelTouch routes the touches it receives.
     */
    private ViewGroup bottomContainer;
    private Handler hintHandler;
    /**
     * Main container for the order card, or for the acceleration or cancel panel while one of
     * those is open. bindViews makes it interceptable; its height is what the panel drags and
     * animations change.
     */
    private InterceptableFrameLayout mainContainer;
    private Runnable hintRunnable;
    /**
     * Map container. It holds the control bar, the chat view or the crews-on-map view, and it is
     * stretched to fill the screen while the chat is open.
     */
    private ViewGroup mapContainer;
    private boolean isDestroyed;
    /**
     * The order card. Most of the screen's layout decisions read its animating state: COLLAPSED,
     * SELECTION, STATUS, EXPANDED or MAXIMIZED.
     */
    private OrderContentView orderContentView;
    private boolean isKeyboardVisible;
    private CrewListView crewListView;
    private boolean isRouteShown;
    private OrderControlView orderControlView;
    /**
     * Makes onOrderStatusRefresh log the crew-on-the-way event only once per instance.
     */
    private boolean isCrewFlowStarted;
    /**
     * Sliding panel for speeding up the crew search. Its VISIBLE display state makes touch
     * routing, back handling and several refreshes treat the screen as covered.
     */
    private OrderSlidingPanel accelerationView;
    private boolean isCallStarted;
    /**
     * Sliding panel for cancelling the order. It keeps the cancel state that the cancel callback
     * and handleCancelState read back.
     */
    private ChatPanelView cancelOrderView;
    private String lastStatus;
    private ChatView chatView;
    private CrewSelectListener availableCrewsView;
    /**
     * Last direction reported by the TouchDetector in currentFragment. onBottomPanelTouch resets
     * it to NOT_DETECTED at the end of each gesture.
     */
    private TouchDetector.TouchDirection touchDirection;
    /**
     * Read by updateMenu on resume to lock or unlock the drawer; restoreMainLayout clears it.
     */
    private boolean drawerLocked;
    private boolean touchEnabled = true;
    private TopBarView topBarView;
    private MapFragmentView mapView;
    /**
     * TouchDetector built by createSelectionController. Both touch handlers feed it every event so
     * that it can report a direction into touchDirection.
     */
    private TouchDetector currentFragment;
    private MapViewTouchableLayer mapTouchLayer;
    /**
     * Marks that a drag on the main container has had its first move, so onMapTouch attaches the
     * mover to the container only once per gesture.
     */
    private boolean isInteractionEnabled;
    /**
     * Dim layer over the map while a panel is expanded. Touching it closes whatever is open, as
     * onOverlayTouch decides, and expand animations fade it in from alpha 0.
     */
    private View overlayView;
    /**
     * Moves and animates the main container as a draggable sheet. Touch handlers and most open and
     * close animations go through it.
     */
    private MapTouchMover animationHelper;
    /**
     * Overlay holding the current-location button; showDoneButton fades it in while an address is
     * picked on the map.
     */
    private View bottomOverlayView;
    /**
     * Builds the prepare and animation queues for each panel move; initControllers gives it the
     * root view after the first layout.
     */
    private ComplexAnimatorController complexAnimator;
    /**
     * Text inside the orders button. It shows the order count, and updateCrewCountBadge writes the
     * crew total into it.
     */
    private TextView crewCountText;
    private CrewPanelMarkers crewPanelMarkers;
    private Vibrator vibrator;
    /**
     * Raw X of the last ACTION_DOWN on the bottom panel, or -1 when no gesture is in progress.
     * Despite the name it holds X: isNearTouchPoint compares it with the up's raw X.
     */
    private float savedTranslationY;
    /**
     * One button shared by several flows: Done while editing, choosing a crew group, or confirming
     * a map position. Each flow sets its own text and click action.
     */
    private Button actionButton;
    /**
     * Raw Y of the last ACTION_DOWN on the bottom panel, or -1 when no gesture is in progress.
     */
    private float lastTranslationY;
    private PinView pinView;
    /**
     * Set once a vertical move on the bottom panel has been handed to the main container's child.
     * From then on the same gesture is no longer sent to the draggable container, until ACTION_UP
     * resets it.
     */
    private boolean dragStarted;
    /**
     * Holds every subscription whose lifetime is the activity's; onDestroy clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable pauseDisposables = new CompositeDisposable();
    /**
     * Cleared by the content view through setDraggable when its own content should take the
     * vertical drag. Each ACTION_DOWN and ACTION_UP on the main container sets it again.
     */
    private boolean canMovePanel = true;
    /**
     * True while an expanded sheet or sliding panel covers the map. It changes which drags may
     * collapse or resize the panel; setSheetState and the panel callbacks keep it current.
     */
    private boolean isBottomOverlayShown = false;
    /**
     * Set through setSheetState together with the overlay's hiding. It lets a downward drag on the
     * bottom panel reach the main container even when the panel cannot shrink.
     */
    private boolean isAutoRefreshEnabled = false;

    /**
     * Cleared by onResumeOrderState, onExpandFinished and restorePanelsAfterTransition.
     */
    private boolean isFirstResume = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    /**
     * Lets onResumeOrderState take the shortcut without animation for a restored order only once;
     * the first use clears it.
     */
    private boolean isSearchEnabled = true;
    private ViewGroup rootLayout;
    /**
     * Handler for the ten-second auto-hide of the alert panel. The family-member notice and the
     * penalty panel share it, so showing one replaces the other's pending hide, and cancelTimer
     * removes whichever is pending.
     */
    private Handler uiHandler;

    /**
     * Marker mode waiting to be applied. Handlers store it here instead of switching the map while
     * the chat covers it or suggestions are pending; restoreMainLayout and setupMapForDeparture
     * apply it later.
     */
    private OrderPanelAnimator markersDisplayType;

    /**
     * True between onPause and onResume. While it is set, the notice, the not-registered dialog,
     * the hold snackbars and dismissActiveDialog are skipped.
     */
    private boolean isDialogShown;
    /**
     * Set by the first run of updateScreenState or refreshScreenState. Until then
     * buildOrderAnimationState hands the order's status to the animator.
     */
    private boolean initialLayoutDone;
    /**
     * Last height of the map container measured by setupBottomPaddingListeners.
     */
    private int bottomPanelHeight;
    /**
     * Last height of the main container measured by setupBottomPaddingListeners. The padding is
     * applied only when both this and bottomPanelHeight are above zero.
     */
    private int stateIndex;
    /**
     * When set, the next handleOrderStatus restores the acceleration panel, re-enables the cancel
     * button and clears the flag.
     */
    private boolean isMapInteractionPaused;
    /**
     * Whether the layout listeners for the map padding are in place for the current state.
     * Handlers clear it on a state change so the padding is measured again, and refreshOnResume
     * registers the listeners when it is false.
     */
    private boolean isCrewPanelShown;
    /**
     * True while a crew or order request is in flight. dispatchOrderState returns without doing
     * anything while it is set, so handlers that clear it decide when states are dispatched again.
     */
    private boolean isCrewRequestPending;

    /**
     * Whether the crew list is shown in the card; the list callbacks and order refreshes keep it
     * current.
     */
    private boolean isCrewListVisible = true;
    /**
     * Read by isAccelerationTimeout: while it is true the acceleration timeout does not fire.
     */
    private boolean isAccelerationRequested;
    /**
     * Most recent five-second timer that clears the map's user-interacted mark after a finger
     * leaves the map.
     */
    private Disposable crewTimeoutDisposable;
    /**
     * Fragment tags for the not-registered dialog and the launch type dialog.
     */
    private static final String CLIENT_NOT_REGISTERED_DIALOG_TAG = "CLIENT_NOT_REGISTERED_DIALOG_TAG";
    private static final String LAUNCH_TYPE_DIALOG_TAG = "LAUNCH_TYPE_DIALOG_TAG";
    /**
     * The pending auto-hide task on uiHandler; it is kept so the hide can be cancelled early.
     */
    private Runnable errorDismissTask;

    /**
     * True while an order update runs through reloadOrderData. It blocks back navigation and panel
     * drags, and the update's end (any result or error) clears it.
     */
    private boolean chatTransitionPending;
    /**
     * Checked first by canShowChat, so clearing it stops every panel drag.
     */
    private boolean isChatEnabled = true;

    // Alert dialog
    private View alertView;
    /**
     * Title, message and action of the shared alert panel. The family-member notice, the queue
     * panel and the penalty panel each fill these before fading them in; their flags say which one
     * is up.
     */
    private TextView alertTitleView;
    private TextView alertMessageView;
    private TextView alertActionView;
    /**
     * Latest hold-confirm dialog; a new one is built on each showPaymentTypeChangedDialog call.
     */
    private HoldConfirmDialog holdConfirmDialog;
    /**
     * Set before the acceleration panel expands or the sheet is set up. It blocks the queue and
     * penalty panels, and restorePanelsAfterTransition and onExpandFinished only do their work
     * while it is set, clearing it as they start.
     */
    private boolean isExpandPending;

    /**
     * One-time guards for the hold-failed snackbar and the hold-required dialog, so the
     * five-second poll shows each at most once per instance.
     */
    private boolean isHoldFailShown;
    private boolean isHoldPendingShown;
    /**
     * The two payment snackbars; their actions dismiss them, and dismissMessages closes both.
     */
    private Snackbar holdSuccessSnackbar;
    private Snackbar paymentChangedSnackbar;
    /**
     * Which message owns the shared alert panel right now. Each show method checks and sets its
     * own flag, and each hide method fades out only when its flag is set.
     */
    private boolean isPenaltyVisible;
    private boolean isQueueVisible;
    private boolean isNoticeVisible;
    /**
     * The one-second ticker from startTicker, disposed by disposeSearchTask before updates and
     * searches.
     */
    private Disposable searchDisposable;
    /**
     * Penalty dialog shown before cancelling. It is built once and kept, so showCrewSelectDialog
     * can check whether it is already showing.
     */
    private OrderPaymentSubscriber crewSelectDialog;
    /**
     * Progress dialog that dismissProgressDialog closes when it is showing; it is null-checked
     * there.
     */
    private OrderTimer crewListController;
    /**
     * Both are set when an order update returns STATUS_UPDATED; onOrderSaved also sets the second.
     */
    private boolean isOrderChanged;
    private boolean isOrderChangeApplied;
    /**
     * The order's status string taken when a cancel or client-inside request starts.
     * sendOrderCancelEvent logs it; the cancel's end and its error clear it.
     */
    private String pendingOrderId;
    /**
     * Payment subscriptions. dismissMessages disposes the container itself, and after that RxJava
     * disposes anything added to it at once.
     */
    private final CompositeDisposable orderSubscriptions = new CompositeDisposable();
    /**
     * Set by the start methods to tell whether the screen was opened for crew choice only.
     */
    private static boolean startSelectCrewOnly;
    /**
     * Weak callbacks from the history screen. runAndClearPrimaryCallback and
     * runAndClearSecondaryCallback run each at most once and then clear it; the weak reference
     * keeps this screen from holding the history screen alive.
     */
    private static WeakReference<OrdersHistoryActivity.OnFinishCallback> historyActivityRef;
    private static WeakReference<OrdersHistoryActivity.OnFinishCallback> historyActivityRefSecond;
    /**
     * The draggable container; sendTapGesture sends synthetic taps into it.
     */
    private ViewGroup contentContainer;
    /**
     * The location sharing stream from subscribeCrewUpdates; while it is set no second stream is
     * started.
     */
    private Disposable crewListDisposable;
    private boolean isOrderRestored;
    /**
     * Address confirm dialog. It is built once, so its confirm action keeps the crew state passed
     * to the first showAddressDialog call.
     */
    private DialogRef orderEditor;
    private Handler handler;
    private boolean isClosing;
    /**
     * Orders button. showShortcuts shows it only when there is more than one order, and
     * setExtraButtonVisible can show or hide it.
     */
    private View ordersButton;
    /**
     * Plays the animation queues built by complexAnimator and then the caller's end callback.
     */
    private CrewPanelMarkers animationQueue;
    /**
     * Cleared by hideOrderScreen once the order card has been taken out of the main container.
     */
    private boolean isOrderScreenVisible = false;
    /**
     * Current-location button. updateLocationButtonVisibility shows it only in the NEW and
     * CREW_AVAILABLE states, and showMapControls ties it to map gestures.
     */
    private View findLocationButton;
    private View penaltyBackground;
    private TextView penaltyHeader;
    private TextView penaltyMessage;
    private TextView penaltyAction;
    private Snackbar snackbar;
    /**
     * Lets updateScreenState and refreshScreenState dispatch their follow-up state only once.
     * startCrewSearch clears it for the next search.
     */
    private boolean isCrewChecked;
    private OrderTimer alertTimer;
    /**
     * Set the first time the order is seen as started or created, so the card's detail reset is
     * requested only once.
     */
    private boolean isOrderCreated;
    private ViewGroup rootView;
    /**
     * Target of dispatchToDraggable; events are forwarded only when it is non-null.
     */
    private ViewGroup draggableContainer;
    private TouchDetector.TouchDirection currentSelectionState;
    private TouchDetector touchDetector;
    private boolean isPanelDragged;
    private View transparentBackground;
    private TextView ordersCountText;
    private float lastTouchY;
    /**
     * Map container layout params saved by expandOrderContainer before the chat stretches it;
     * onMapRestored puts them back.
     */
    private ViewGroup.LayoutParams savedLayoutParams;
    /**
     * Cleared by refreshScreenState and disableMapInteraction.
     */
    private boolean isCancelWarningShown;
    /**
     * A pending geocode; onMapTouch disposes it on ACTION_DOWN so a stale address does not arrive
     * while the map moves.
     */
    private Disposable geocodeDisposable;
    /**
     * Set when a crew is picked on the map. onOrderUpdated logs the pick once and clears it, and
     * the finish paths clear it too.
     */
    private boolean isOrderFinishing;
    /**
     * Set once handleCrewUnavailable has opened the crew tabs and list, so repeated polls in
     * CREW_UNAVAILABLE do not rebuild them. The search, arrival and restore handlers clear it.
     */
    private boolean isCrewSearchActive;
    private OrderDelegate orderDelegate;
    /**
     * Pin shadow, faded out together with the pin by hideMapControls.
     */
    private View pinShadowView;
    private View headerView;
    /**
     * One of the snackbars dismissSnackbars closes.
     */
    private Snackbar lowerSnackbar;
    /**
     * Both are cleared by onOrderUpdated once the update has been applied.
     */
    private boolean isOrderUpdatePending;
    private boolean isOrderChangePending;
    /**
     * Last expanded flag reported by the content view's scrolling; while it is set,
     * showBottomSheetIfNeeded leaves the card as it is.
     */
    private boolean isBottomSheetExpanded;
    /**
     * True from ACTION_DOWN to ACTION_UP on the map. While it is set, onLocationReceived does not
     * move the crews view to the new location.
     */
    private boolean isLocationSearchDone;
    /**
     * Makes onOrderRefresh log the crew-at-place event only once.
     */
    private boolean isFirstLayoutDone;

    private static WeakReference<OrdersHistoryActivity.OnFinishCallback> ordersHistoryCallback;
    /**
     * View that onMapTouch(MotionEvent) forwards raw map touches to; initPanels sets it to the map
     * container.
     */
    private ViewGroup mapTouchTarget;
    /**
     * Set by onCrewListChanged; no shown method reads it back.
     */
    private boolean isCrewListUpdateRequested;
    /**
     * Map zoom saved when a chat or driver-location map opens; showMainMap restores it.
     */
    private float defaultZoom;

    /**
     * Forty percent of the screen height, truncated: a 2000-pixel screen gives 800. It is the map
     * padding used when the content is shorter than 100 pixels, and the height the main container
     * returns to after a sliding panel closes.
     */
    private int getPanelHeight() {
        return (int) (ScreenUtils.getScreenHeight() * 0.4);
    }

    /**
     * True only for UP or DOWN. A null, NOT_DETECTED or horizontal direction gives false, so
     * horizontal moves on the bottom panel skip the resize checks.
     */
    private boolean isVerticalDirection() {
        TouchDetector.TouchDirection direction = this.touchDirection;
        return direction != null && (direction == TouchDetector.TouchDirection.DOWN
                || direction == TouchDetector.TouchDirection.UP);
    }

    /**
     * The creation response is not read. The step only chains the payment availability check, on
     * an io thread; onTerminateDetach drops the references the chain holds once it ends.
     */
    private SingleSource checkFundsAfterCreate(OrderForCreatingResponse response) throws Exception {
        return checkCallRecordingAllowed().onTerminateDetach().subscribeOn(Schedulers.io());
    }

    /**
     * The emitted list is not read; the card and markers refresh from their own sources.
     */
    private void onCrewsLoaded(List list) throws Exception {
        updateCrewsList();
    }

    /**
     * Handler for CREW_IS_ON_THE_WAY, reached through handleOrdersHistoryResult. It stops the crew
     * list stream, asks for a new cost, clears cached crews, moves the card to its status layout
     * when nothing is open, and switches the map to the crew and the arrival address.
     */
    private void onOrderStatusRefresh() {
        disposeOrderSubscription();
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().clear();
        // The card is animated to STATUS only when it is not there already or maximized, the chat
        // is hidden and no crew list or phone editor is open, so the user's open editor is not
        // closed under them.
        if (orderContentView.getAnimatingState() != OrderPanelState.STATUS
                && orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED
                && chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                && !orderContentView.isCrewListShown()
                && !orderContentView.isPhoneEdit()) {
            // The crew check runs only after the status animation ends, so the control bar is
            // swapped in once the card is settled.
            runStatusAnimation(buildOrderAnimationState(null), () -> checkCrewAvailability());
        }
        // The control bar gets whether the state really changed, as isStateChanged judges it,
        // along with the accepted layout.
        if (orderControlView != null)
            orderControlView.showConfirmState(isStateChanged());

        // A real transition clears isStateHandled.
        if (!currentOrderState.equals(previousOrderState))
            isStateHandled = false;
        if (orderContentView != null)
            orderContentView.refreshCrewState();
        // Sets the map padding and the crew-and-arrival markers, and brings the crew panel back if
        // it is not shown.
        refreshArrivalMap();
        // Badges and the chat's order are refreshed only when the order allows chat.
        if (OrderManager.getInstance().canUseChat()) {
            updateChatBadge(false);
            updateMessageBadge(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        isChatVisible = false;
        // Logged once per instance, on the first time the crew is on the way.
        if (!isCrewFlowStarted) {
            isCrewFlowStarted = true;
            sendCrewOnTheWayEvent();
        }
        // The order is past the queue, so the queue message is taken down.
        hideQueuePanel();
    }

    /**
     * Feeds the estimate step of the order poll. Each call yields exactly one estimate: a fresh
     * one when initialized is set, otherwise the cached one, or an empty OrderPreliminaryInfo when
     * there is none. The chain in subscribeOrderData therefore always gets an item.
     */
    private Flowable<OrderPreliminaryInfo> createPreliminaryInfoSource() {
        if (initialized) {
            // Cleared before loading, so only this call pays for a request; later polls reuse the
            // cache.
            initialized = false;
            OrderManager orderManager = OrderManager.getInstance();
            return orderManager.loadPreliminaryCost(orderManager.getDraftOrder()).toFlowable();
        }

        return OrderManager.getInstance().getPreliminaryInfo() != null
                ? Flowable.just(OrderManager.getInstance().getPreliminaryInfo())
                : Flowable.just(new OrderPreliminaryInfo());
    }

    /**
     * Shows the map one second after it is called, on the main thread. Errors go to the shared
     * handler, and the timer is disposed with the activity.
     */
    private void startOrderTimer() {
        Disposable subscription = Completable
                .timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> showMap(), ErrorHandlers.getInstance()::handle);

        disposables.add(subscription);
    }

    /**
     * Crew of the current order, or null when there is no order or it has no crew.
     */
    private Crew getCurrentCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return null;
        }
        return order.getCrew();
    }

    /**
     * Asks the card for the select-crew prompt, but only while no order exists yet; it runs after
     * the card collapses.
     */
    private void showAddressHintIfEmpty() {
        if (OrderManager.getInstance().getCurrentOrder() == null) {
            if (orderContentView != null) {
                orderContentView.showSelectCrewPrompt();
            }
        }
    }

    /**
     * Success consumer that ignores the result.
     */
    private static void onFundsCheckResult(Boolean isOrderAllowed) throws Exception {
    }

    /**
     * Error consumer that only reports the error.
     */
    private static void logFundsError(Throwable error) throws Exception {
        ErrorHandlers.getInstance().handle(error);
    }

    /**
     * Handler for CREW_AVAILABLE. It drops the running search and the crew list stream, puts the
     * control bar in its accepted or cleared state, and refreshes the cost, the cached crews and
     * the markers. The selection animation runs only on a fresh transition into CREW_UNAVAILABLE.
     */
    private void onResumeOrderState() {
        isFirstResume = false;
        cancelPendingRequests();

        OrderManager orderManager = OrderManager.getInstance();
        // When a crew is chosen and the chat is not up, the crew is written back as the order's
        // stop. removeCurrentCrew then takes it out of the crew list and clears the stop again.
        if (orderManager.getCurrentSource() != null && !isChatVisible) {
            orderManager.setOrderStop(orderManager.getCurrentSource());
            removeCurrentCrew();
        }

        if (!isChatVisible) {
            // A restored order with no crews gets a cleared control bar; any other case shows the
            // accepted state.
            if (!orderManager.hasOrderCrews() && orderMode == OrderFlowState.RESTORING_EXISTING_ORDER) {
                orderControlView.clearStatus();
            } else {
                orderControlView.showAcceptedState(isStateChanged());
            }
        }

        orderManager.sendCostRequest();
        CrewRepository.getInstance().clear();
        disposeOrderSubscription();
        updateMapMarkers();

        // Only the step into CREW_UNAVAILABLE counts: previous not CREW_UNAVAILABLE, current
        // CREW_UNAVAILABLE.
        if (previousOrderState != CrewState.CREW_UNAVAILABLE && currentOrderState == CrewState.CREW_UNAVAILABLE) {
            // For a restored order the first such step skips the animation and runs the selection
            // callback directly, which refreshes the order two seconds later. Clearing
            // isSearchEnabled limits this shortcut to once.
            if (isSearchEnabled && orderMode == OrderFlowState.RESTORING_EXISTING_ORDER) {
                isSearchEnabled = false;
                createSelectionCallback().onAnimationEnd();
            } else {
                // The no-crews message is shown only when the crew can still be edited and the
                // crews feature is off.
                if (orderContentView.canEditCrew() && !AppSettings.getInstance().isCrewsEnabled()) {
                    orderContentView.showNoCrewsMessage();
                }
                runSelectAnimation(buildOrderAnimationState(null), createSelectionCallback());
            }
        }

        // The crew list shows its loading state only while a crew is chosen and the card is in
        // SELECTION.
        crewListView.setLoading(OrderManager.getInstance().getCurrentSource() != null &&
                orderContentView.getAnimatingState() == OrderPanelState.SELECTION);

        hideQueuePanel();
    }

    /**
     * Every state change goes through here: the old current state becomes the previous one.
     * isStateChanged and the transition checks compare the two, so setting a state twice in a row
     * makes them equal.
     */
    private void setCrewState(CrewState crewState) {
        this.previousOrderState = this.currentOrderState;
        this.currentOrderState = crewState;
    }

    /**
     * Ends the stream from subscribeOrderCrew, which stopUpdates calls. subscribeOrderCrew returns
     * early while crewDisposable is non-null, so this is what lets a later call pick a new source.
     */
    private void disposeCrewListSubscription() {
        // Nulling the field after dispose() makes a second call do nothing.
        if (crewDisposable != null) {
            crewDisposable.dispose();
            crewDisposable = null;
        }
    }

    /**
     * Returns null while the cancel panel has no state; the panel then has no callback to finish
     * the cancel. Otherwise the callback re-reads the panel's cancel state when it runs, not when
     * it is built.
     */
    private OrderSlidingPanel.CancelCallback createCancelCallback() {
        if (cancelOrderView.getCancelState() != null) {
            return () -> cancelOrderAfterAnimation();
        }
        return null;
    }

    /**
     * Touch listener for the dim overlay, skipped while fundsCheckPending is set. ACTION_DOWN
     * closes only the topmost thing open, checked in this order: the acceleration panel, the
     * cancel panel, the crew editor, the phone editor, any other editor, and finally the expanded
     * card.
     */
    private boolean onOverlayTouch(View v, MotionEvent ev) {
        if (ev != null && !fundsCheckPending) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (accelerationView.getDisplayState().equals(OrderSlidingPanel.DisplayState.VISIBLE)) {
                        // Closing the acceleration panel here hides the map container.
                        hideBottomPanel();
                    } else if (cancelOrderView.getDisplayState().equals(OrderSlidingPanel.DisplayState.VISIBLE)) {
                        // Closes the cancel panel through the crew list transition, then hides the
                        // detail panels without the finish callback.
                        onAnimatedToggle(false);
                    } else {
                        if (orderContentView.isEditing() && orderContentView.canEditCrew()) {
                            // An open crew editor goes back to the SELECTION layout.
                            runSelectAnimation(buildOrderAnimationState(null), null);
                        } else if (orderContentView.isPhoneEdit()) {
                            // A phone edit is applied, not dropped. Both Done flags are cleared
                            // first, so the later sheet close counts this as a tap outside.
                            isDoneClicked = false;
                            orderContentView.setDoneButtonClicked(false);
                            orderContentView.applyEditChanges();
                        } else if (orderContentView.isEditing()) {
                            runStatusAnimation(buildOrderAnimationState(null), null);
                        } else {
                            // With nothing open, the card collapses and, once it has, the
                            // select-crew prompt shows if there is still no order.
                            collapseOrderAnimated(() -> showAddressHintIfEmpty());
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // performClick on the up keeps accessibility services told about the tap.
                    overlayView.performClick();
                    break;
                }
            }
        }
        // Returning false lets the overlay's own touch handling see the event too.
        return false;
    }

    /**
     * Clears the creating flag and the progress dialog before the error is reported.
     */
    private void onOrderCreateError(Throwable error) throws Exception {
        dismissProgressDialog();
        isCreatingOrder = false;
        ErrorHandlers.getInstance().handle(error);
    }

    // Retries unless the error carries code 104
    private boolean shouldRetry(Throwable error) throws Exception {
        // The message is read as a number. A null, empty or non-numeric message carries no code
        // and falls back to the connection check, so a connection error is not retried.
        String message = error.getMessage();
        if (message != null && !error.getMessage().isEmpty()) {
            try {
                // For example, the message "104" gives false, so the stream stops retrying, and
                // "500" gives true.
                return Integer.parseInt(error.getMessage()) != 104;
            } catch (NumberFormatException notACode) {
                // No code: the connection check below decides.
            }
        }
        return !isConnectionError(error);
    }

    /**
     * Resets the control bar and shows its state, marked as changed only when isStateChanged says
     * so.
     */
    private void refreshCancelButton() {
        if (orderControlView != null) {
            orderControlView.resetAndShowState(isStateChanged());
        }
    }

    /**
     * Sum of the main, map and bottom container heights, each as AnimationUtils reports it;
     * refreshArrivalMap uses it as the map's bottom padding.
     */
    private int getTotalPanelHeight() {
        return AnimationUtils.getViewHeight(mainContainer)
                + AnimationUtils.getViewHeight(mapContainer)
                + AnimationUtils.getViewHeight(bottomContainer);
    }

    /**
     * Unread count badge on the control bar. A positive count shows the number. The phone vibrates
     * only when the badge goes from empty to non-empty while the chat is hidden, so each new batch
     * buzzes once. A zero count, or an order without chat, clears the badge to INVISIBLE, which
     * keeps its layout space.
     */
    private void updateMessageBadge(boolean isRemove) {
        if (orderControlView != null) {
            if (OrderManager.getInstance().canUseChat()) {
                // With isRemove set, only the chat view's own count is used and the manager's
                // count is not consulted.
                int unreadedMessages = getUnreadMessageCount(isRemove);
                if (unreadedMessages > 0) {
                    if (orderControlView.getMsgCount().getText() == null || orderControlView.getMsgCount().getText().toString().isEmpty()) {
                        if (chatView != null && chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE) {
                            vibrateShort();
                        }
                    }
                    orderControlView.getMsgCount().setText(String.valueOf(unreadedMessages));
                    orderControlView.getMsgCount().setVisibility(View.VISIBLE);
                    return;
                }
            }
            orderControlView.getMsgCount().setText(null);
            orderControlView.getMsgCount().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Height the collapsed card needs, chosen in this order. With no order: the selection item
     * height when the form has a favourite, else the info text height. A "new" order that cannot
     * be edited uses the info text height. With a chosen crew it uses the item height for the
     * state; anything else uses the selection height.
     */
    private int getOrderPanelHeight() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        OrderForm orderForm = OrderManager.getInstance().getOrderForm();

        if (order == null) {
            if (orderForm != null && orderForm.getFavourite() != null) {
                return orderContentView.getItemHeightForSelection();
            }
            return orderContentView.getInfoTextHeight();
        }
        String status = order.getStatus();
        boolean isEditable = OrderManager.getInstance().canEditOrder();

        if (status != null && status.equals("new") && !isEditable) {
            return orderContentView.getInfoTextHeight();
        }
        if (OrderManager.getInstance().getCurrentSource() != null) {
            return orderContentView.getItemHeightForState();
        }
        return orderContentView.getItemHeightForSelection();
    }

    /**
     * Touch listener on the main container. It moves the sheet only while canShowChat holds, that
     * is, while no full-screen panel is up and no update runs, and it feeds every such event to
     * the direction detector.
     */
    private boolean onMapTouch(View v, MotionEvent ev) {
        if (canShowChat() && ev != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Each gesture starts with dragging allowed; the content view can turn it off
                    // for the rest of the gesture.
                    canMovePanel = true;
                    animationHelper.move(buildOrderAnimationState(ev), this);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The first move of a gesture attaches the mover to the main container;
                    // isInteractionEnabled makes this happen once.
                    if (!isInteractionEnabled) {
                        isInteractionEnabled = true;
                        prepareMapDrag(orderContentView);
                    }
                    // Later moves drag the sheet only while it may move and either can still grow
                    // upward or shrink downward, so a drag at either limit leaves the panel still.
                    if (canMovePanel && (isPanelCollapsible(true) || isInfoOverflowing(true))) {
                        animationHelper.move(buildOrderAnimationState(ev), this);
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    canMovePanel = true;
                    isInteractionEnabled = false;
                    // The running move is cancelled before the final position is sent, so the
                    // mover settles from the finger's last point.
                    animationHelper.cancel(mainContainer);
                    animationHelper.move(buildOrderAnimationState(ev), this);
                    break;
                }
            }
            currentFragment.onTouchEvent(ev);
        }
        // Always true, so the main container's own touch handling never receives these events.
        return true;
    }

    /**
     * Resets the control bar's buttons and then reloads its order status, skipping both when the
     * bar is gone.
     */
    private void resetOrderControls() throws Exception {
        if (orderControlView != null) {
            orderControlView.resetButtons();
            orderControlView.refreshOrderStatus();
        }
    }

    /**
     * The delay argument is not used. The update stream is retried for as long as shouldRetry
     * allows, and is subscribed on an io thread.
     */
    private Publisher requestOrderUpdates(OrderManager orderManager, Long delay) throws Exception {
        return orderManager.getOrderUpdates().retry(error -> shouldRetry(error)).subscribeOn(Schedulers.io());
    }

    /**
     * Handler for IN_QUEUE. It reloads the order, moves the card to STATUS when nothing is open,
     * shows the awaiting state and chat badges, and shows the queue panel. On the first step into
     * the queue while the card is collapsed, it also runs the selection animation and refreshes
     * the queue panel after it.
     */
    private void onQueueStateRefresh() {
        OrderManager.getInstance().reloadCurrentOrder();
        OrderManager.getInstance().reloadCurrentOrder();
        OrderManager.getInstance().reloadCurrentOrder();
        if (orderContentView.getAnimatingState() != OrderPanelState.STATUS
                && orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED
                && chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                && !orderContentView.isCrewListShown()
                && !orderContentView.isPhoneEdit()) {
            runStatusAnimation(buildOrderAnimationState(null), () -> checkCrewAvailability());
        }
        if (orderControlView != null) {
            orderControlView.showAwaitingState(isStateChanged());
        }
        if (OrderManager.getInstance().canUseChat()) {
            updateChatBadge(false);
            updateMessageBadge(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        refreshQueuePosition();
        // Only on the step into IN_QUEUE, and only from the COLLAPSED layout.
        if (previousOrderState != CrewState.IN_QUEUE && currentOrderState == CrewState.IN_QUEUE
                && orderContentView.getAnimatingState() == OrderPanelState.COLLAPSED) {
            runSelectAnimation(buildOrderAnimationState(null), () -> onQueuePanelShown());
        }
        refreshQueueInfo();
    }

    /**
     * Emits the fetched order when there is an id (not -1), the order allows chat, tracking is
     * active and the order is not completed; otherwise it emits the id itself. Either way the
     * flowable has an item.
     */
    private Flowable<Long> createOrderIdSource() {
        OrderManager orderManager = OrderManager.getInstance();
        long orderId = orderManager.getOrderId();
        if (orderId != -1L && orderManager.canUseChat() && AppSettings.getInstance().isTrackingActive() && !orderManager.isOrderCompleted()) {
            return orderManager.requestOrder(orderId).toFlowable();
        }
        return Flowable.just(orderId);
    }

    /**
     * Picks the chat icon with or without the counter from the unread count. Nothing changes when
     * the order allows no chat.
     */
    private void updateChatBadge(boolean isRemove) {
        if (OrderManager.getInstance().canUseChat()) {
            Drawable iconWithoutCounter = BitmapUtils.getDrawable(R.drawable.ic_chat_without_counter);
            Drawable iconWithCounter = BitmapUtils.getDrawable(R.drawable.ic_chat_with_counter);
            int unreadMessageCount = getUnreadMessageCount(isRemove);
            if (unreadMessageCount > 0) {
                if (orderControlView != null) {
                    orderControlView.setChatIcon(iconWithCounter);
                }
            } else {
                if (orderControlView != null) {
                    orderControlView.setChatIcon(iconWithoutCounter);
                }
            }
        }
    }

    /**
     * Makes a Google Pay transaction only for Google Pay orders. Other orders get the empty
     * transaction, so the creation chain in loadCrewsForOrder always has an item to flatMap.
     */
    private Single<GpayTransaction> createGpayTransactionSource() {
        if (OrderManager.getInstance().isGpayPayment()) {
            return PaymentManager.getInstance().createGpayTransaction();
        }
        return Single.just(GpayTransaction.EMPTY_TRAN);
    }

    /**
     * Touch listener on the bottom container. It splits one gesture between the draggable
     * container, which resizes the sheet, and the main container's visible child, which scrolls or
     * taps. While a full-screen panel is up, every event goes to the child. It returns false so
     * the container's own handling runs too.
     */
    private boolean onBottomPanelTouch(View view, MotionEvent ev) {
        if (canShowChat() && ev != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // The down's raw Y and raw X are stored for the tap test in isNearTouchPoint.
                    lastTranslationY = ev.getRawY();
                    savedTranslationY = ev.getRawX();

                    dispatchToDraggable(ev);
                    dispatchToMainChild(ev);

                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Moves are ignored until the detector has reported a direction.
                    if (isTouchDetected()) {
                        if (isVerticalDirection()) {
                            // A vertical move that can still resize the sheet goes to the
                            // draggable container, but only before the child has taken the drag.
                            if (isPanelCollapsible(false) || isInfoOverflowing(false)) {
                                if (!dragStarted)
                                    dispatchToDraggable(ev);
                                break;
                            }
                            // Otherwise a vertical move reaches the child only as an upward drag
                            // over a shown sheet, or a downward drag with the overlay set to hide.
                            if ((touchDirection != TouchDetector.TouchDirection.UP || !isBottomOverlayShown)
                                    && (touchDirection != TouchDetector.TouchDirection.DOWN || !isAutoRefreshEnabled)) {
                                break;
                            }
                            // From here on the gesture belongs to the child, and the draggable
                            // container stops getting moves.
                            dragStarted = true;
                        }
                        dispatchToMainChild(ev);
                        isMoved = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    dispatchToDraggable(ev);

                    // The up reaches the child after a move, or when the finger lifted within 30
                    // pixels of where it went down; a tap without movement therefore still clicks.
                    if (isMoved || isNearTouchPoint(ev.getRawY(), ev.getRawX())) {
                        dispatchToMainChild(ev);
                    }

                    // Resets the gesture: no direction, no move, no down point and no drag.
                    touchDirection = TouchDetector.TouchDirection.NOT_DETECTED;
                    isMoved = false;
                    lastTranslationY = -1.0F;
                    savedTranslationY = -1.0F;
                    dragStarted = false;
                }
                break;
            }
            currentFragment.onTouchEvent(ev);
        } else if (ev != null) {
            dispatchToMainChild(ev);
        }
        return false;
    }

    private static void logTouchError(Throwable error) throws Exception {
        ErrorHandlers.getInstance().handle(error);
    }

    /**
     * Runs on the main thread for each polled order. It updates the subscriptions, maps the status
     * into a state and dispatches it, closes an open acceleration panel, and refreshes the card,
     * the count badge and the toolbar.
     */
    private void handleOrderUpdate(OrderManager orderManager, Order order) throws Exception {
        // Chat and order data are subscribed when details first become openable. order must be
        // non-null, since getChatId is called on it.
        if (!canOpenDetails && orderManager.canOpenOrderDetails()) {
            canOpenDetails = orderManager.canOpenOrderDetails();
            subscribeChat();
            subscribeOrderData();
        } else if (canOpenDetails && order.getChatId() == null) {
            orderManager.clearOrderTime();
        } else {
            canOpenDetails = orderManager.canOpenOrderDetails();
        }

        // The status is read from the manager's current order, not from the emitted one.
        Order currentOrder = orderManager.getCurrentOrder();
        if (currentOrder != null) {
            handleOrderStatus(currentOrder);
        }
        // An acceleration panel still open when a new order arrives is closed and made usable
        // again.
        if (accelerationView != null && accelerationView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            accelerationView.closePanel();
            accelerationView.setCanAccelerate(true);
        }

        if (orderContentView != null) {
            if (orderContentView.isCrewListShown())
                orderContentView.refreshCrewState();
            // Crews are hidden while suggested addresses are pending.
            if (orderContentView.isSuggestedPending()) {
                orderContentView.setCrewsVisible(false);
            }
            orderContentView.refresh();
            // Details are shown when openable, but not over an open editor.
            if (canOpenDetails && !orderContentView.isEditing()) {
                orderContentView.showOrderDetails();
            }
        }
        // The count is the manager's order node count, passed through updateCrewCountBadge's
        // rules.
        updateCrewCountBadge(orderManager.getOrderNodeCount());
        updateToolbar();
    }

    /**
     * Handler for NEW. It stops the crew search, refreshes the markers and crew info, resets the
     * acceleration panel, and shows the declined dialog when the crew had been assigned or had
     * arrived before. It then refreshes the control bar, the map padding, the card and the
     * details.
     */
    private void onCrewAssignedRefresh() {
        stopCrewSearch();
        updateMapMarkers();
        refreshCrewInfo();
        if (accelerationView != null) {
            accelerationView.resetAcceleration();
        }
        isCrewAssigned = false;
        // Falling back to NEW from CREW_AVAILABLE_AND_ASSIGNED,
        // AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS or CREW_ARRIVED_TO_DEPARTURE_ADDRESS means
        // the crew left.
        if (previousOrderState != null && (previousOrderState.equals(CrewState.CREW_AVAILABLE_AND_ASSIGNED)
                || previousOrderState.equals(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                || previousOrderState.equals(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
            onCrewLeft();
        }
        if (orderControlView != null) {
            orderControlView.resetAndShowState(isStateChanged());
        }
        // Padding is set only when both the map and the layout are ready.
        if (mapView != null && isMapPaddingEnabled()) {
            mapView.setBottomPadding(getContentHeight());
        }
        // An acceleration panel that was waiting for this state update is closed and made usable
        // again.
        if (accelerationView != null && accelerationView.isListenOrderStateUpdate()) {
            accelerationView.setListenOrderStateUpdate(false);
            accelerationView.closePanel();
            accelerationView.setCanAccelerate(true);
        }
        if (orderContentView != null) {
            orderContentView.refreshCrewState();
        }
        if (OrderManager.getInstance().isOrderReserved()) {
            showReservedOrderInfo();
        }
        if (OrderManager.getInstance().canOpenOrderDetails()) {
            if (orderContentView != null) {
                orderContentView.showOrderDetails();
            }
        } else {
            if (orderContentView != null) {
                orderContentView.hideOrderDetails();
            }
        }
    }

    /**
     * Colours the requirements count background with the accent colour and sets it on the count
     * text; nothing happens when the drawable cannot be loaded.
     */
    private void updateRequirementsBadge() {
        GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.requirements_count_background, null);
        if (drawable != null) {
            drawable.setColor(ContextCompat.getColor(this, R.color.accent));
            crewCountText.setBackground(drawable);
            crewCountText.postInvalidate();
        }
    }

    /**
     * Resolves the choice once: AVAILABLE only when the crews feature and the crews setting are
     * both on. The result is kept for later calls.
     */
    private void initCrewsChoice() {
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            AppSettings s = AppSettings.getInstance();
            boolean isCrewsEnabled = s.isCrewsFeatureEnabled() && s.isCrewsEnabled();
            crewsChoice = isCrewsEnabled ? CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        }
        if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            showQueuePanel();
        }
    }

    /**
     * Picks the cancel state from the order. An order with no chosen crew gives
     * AUTO_SEARCH_CANCELED. Failing that, a "waiting_confirm" order gives
     * CHECKING_CREW_AVAILABILITY_CANCELED, and anything else, including no order at all, gives
     * ORDER_CANCELED. A "waiting_confirm" order without a crew therefore still gives
     * AUTO_SEARCH_CANCELED, because the first check wins.
     */
    private CrewState getOrderCancelReason()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Crew source = OrderManager.getInstance().getCurrentSource();

        if ((order != null) && (source == null))
        {
            return CrewState.AUTO_SEARCH_CANCELED;
        }
        else if ((order != null) && (order.getStatus() != null) && (order.getStatus().equals("waiting_confirm")))
        {
            return CrewState.CHECKING_CREW_AVAILABILITY_CANCELED;
        }
        else
        {
            return CrewState.ORDER_CANCELED;
        }
    }

    private void hideOverlayView()
    {
        if (overlayView != null)
        {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the map container; showAddressHint calls it after the bottom block collapses.
     */
    private void hideBottomPanel()
    {
        mapContainer.setVisibility(View.GONE);
    }

    /**
     * The order argument is not read. The estimate source is retried as shouldRetry allows and
     * subscribed on an io thread.
     */
    private Publisher subscribeToOrderPreliminaryInfo(Order order) throws Exception
    {
        return createPreliminaryInfoSource()
                .retry(this::shouldRetry)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Refreshes the panels after a crew list change. An editable order goes to the crew check,
     * first animating the card to STATUS when no panel or editor is open. An order that cannot be
     * edited has its card collapsed and hidden when nothing is open. The queue panel is hidden in
     * every case.
     */
    private void refreshCrewPanels()
    {
        if (OrderManager.getInstance().canEditOrder())
        {
            if (orderContentView != null)
            {
                if (orderContentView.getAnimatingState() != OrderPanelState.STATUS)
                {
                    // The status animation runs only with no sliding panel, details or address
                    // editor open and the card out of STATUS and MAXIMIZED; in any other case the
                    // check runs without animation.
                    if ((cancelOrderView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE) &&
                            (chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE) &&
                            (availableCrewsView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE) &&
                            (!orderContentView.isDetailsOpened()) &&
                            (!orderContentView.isAddressEditorOpened()) &&
                            (orderContentView.getAnimatingState() != OrderPanelState.STATUS) &&
                            (orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED))
                    {
                        runStatusAnimation(buildOrderAnimationState(null), this::checkCrewAvailability);
                    }
                    else
                    {
                        checkCrewAvailability();
                    }
                }
                else
                {
                    checkCrewAvailability();
                }
            }
            else
            {
                checkCrewAvailability();
            }
        }
        else
        {
            if (orderContentView != null)
            {
                // The card is hidden only when no editor or sliding panel is open; otherwise it is
                // left alone.
                if (isAllPanelsHidden())
                {
                    if (orderContentView.getAnimatingState() != OrderPanelState.COLLAPSED)
                    {
                        collapseOrderContent(this::hideOrderViews);
                    }
                    else
                    {
                        hideOrderViews();
                    }
                }
            }
        }

        hideQueuePanel();
    }

    /**
     * Five seconds after a finger leaves the map, the map's user-interacted mark is cleared. The
     * field keeps only the newest timer, while every timer stays in disposables until onDestroy.
     */
    private void scheduleCrewTimeout()
    {
        Disposable overlayCompletable = crewTimeoutDisposable = Completable.timer(5L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetUserInteraction);

        disposables.add(overlayCompletable);
    }

    // Applies the bottom map padding once both containers have been measured.
    private void setupBottomPaddingListeners()
    {
        // Set first, so refreshOnResume does not register a second pair of listeners while these
        // wait for layout.
        isCrewPanelShown = true;

        // The listeners are registered only once the map, the control bar and the card all exist.
        if (mapView != null && orderControlView != null && orderContentView != null)
        {
            // Two one-shot listeners each record one height. Whichever fires second sees both
            // heights above zero and applies the padding. For example, the main container reports
            // 600 while bottomPanelHeight is still 0, so nothing happens; then the map container
            // reports 300 and the padding is set.
            ViewTreeObserver orderContentObserver = mainContainer.getViewTreeObserver();
            if (orderContentObserver.isAlive())
            {
                orderContentObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // Each listener removes itself, so it runs once per registration.
                        mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (mainContainer.getMeasuredHeight() == 0)
                        {
                            // measure(0, 0) uses UNSPECIFIED specs, so a container that reported
                            // zero gets its wrap-content height.
                            mainContainer.measure(0, 0);
                        }

                        stateIndex = mainContainer.getMeasuredHeight();

                        if ((stateIndex > 0) && (bottomPanelHeight > 0))
                        {
                            if (mapView != null)
                            {
                                // The padding comes from computeContentOffset, and only while no
                                // editor or sliding panel is open.
                                if (isAllPanelsHidden())
                                {
                                    mapView.setBottomPadding(computeContentOffset());
                                }
                            }
                        }
                    }
                });
            }

            ViewTreeObserver detailsObserver = mapContainer.getViewTreeObserver();

            if (detailsObserver.isAlive())
            {
                detailsObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        mapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // A zero height leaves bottomPanelHeight at its earlier value, so no
                        // padding is computed from it.
                        if (mapContainer.getMeasuredHeight() != 0)
                        {
                            bottomPanelHeight = mapContainer.getMeasuredHeight();

                            if ((stateIndex > 0) && (bottomPanelHeight > 0))
                            {
                                if (mapView != null)
                                {
                                    if (isAllPanelsHidden())
                                    {
                                        mapView.setBottomPadding(computeContentOffset());
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Drops the saved timestamp for the current order's id; nothing happens without an order.
     */
    private void removeCurrentOrder()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null)
        {
            OrderManager.getInstance().clearOrderTimestamp(order.getId());
        }
    }

    /**
     * The notice text with the family member's name filled into the resource's format. It is empty
     * when there is no order or no family members, and isErrorSuppressed treats an empty text as
     * "no notice".
     */
    private String getFamilyMemberInfoMessage()
    {
        String messageText = getResources().getString(R.string.family_member_order_info_msg);
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null && currentOrder.getFamilyMembers() != null && !currentOrder.getFamilyMembers().isEmpty())
        {
            return String.format(messageText, currentOrder.getFamilyMemberName());
        }
        return "";
    }

    /**
     * Makes the card, the control bar and the map container visible, with the bar at alpha 0 so
     * the animation that follows can fade it in, then hides the hint.
     */
    private void showOrderPanels()
    {
        if (orderContentView != null)
        {
            orderContentView.setVisibility(View.VISIBLE);
        }

        if (orderControlView != null)
        {
            orderControlView.setAlpha(0.0f);
            orderControlView.setVisibility(View.VISIBLE);
        }

        if (mapContainer != null)
        {
            mapContainer.setVisibility(View.VISIBLE);
        }

        hideStatusView();
    }

    /**
     * Hides the bottom container and sets the card's detail background. Half a second later
     * onEditCleared makes both backgrounds transparent.
     */
    private void resetDetailPanelState()
    {
        bottomContainer.setVisibility(View.GONE);
        orderContentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        mainContainer.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        new Handler().postDelayed(this::onEditCleared, 500);
    }

    /**
     * The estimate is not read; the check passes when the order has no payment options.
     */
    private boolean checkPreliminaryInfoReady(OrderPreliminaryInfo info) throws Exception
    {

        return isOrderUnpaid();
    }

    /**
     * Ends the order and opens the finish screen ready to process. It hides the penalty panel,
     * refreshes an open chat, clears the cost, crew and order caches, cancels the order remotely,
     * resets the control bar, then completes the order and closes all snackbars.
     */
    private void resetOrderSession()
    {
        hidePenaltyPanel();

        if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE)
        {
            showChatView();
        }

        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().clear();
        OrderManager.getInstance().reloadCurrentOrder();
        OrderManager.getInstance().clearOrderCache();
        OrderManager.getInstance().cancelOrderRemote();
        orderControlView.resetOrderState();
        completeOrder();
        dismissSnackbars();
        hideQueuePanel();
    }

    /**
     * Skipped while paused. Before showing the dialog it marks the crew list visible and flags
     * pending requirements in the manager.
     */
    private void showClientNotRegisteredDialog()
    {
        if (!isDialogShown)
        {
            isCrewListVisible = true;
            OrderManager.getInstance().setPendingRequirements(true);

            OrderActionListener dialog = new OrderActionListener(this);
            dialog.setListener(this);
            dialog.showDialog(getSupportFragmentManager(), CLIENT_NOT_REGISTERED_DIALOG_TAG);
        }
    }

    // Maps the order status reported by the server to the screen state.
    private void handleOrderStatus(Order order)
    {
        // A paused map interaction is resumed first: the acceleration panel comes back and the
        // cancel button works again.
        if (isMapInteractionPaused)
        {
            isMapInteractionPaused = false;
            accelerationView.restorePanel();
            orderControlView.enableCancelButton();
        }

        if (order != null && order.getStatus() != null)
        {
            switch (order.getStatus())
            {
                // Statuses without a case leave the state unchanged and dispatch nothing.
                case "new":
                    setCrewState(CrewState.NEW);
                    isCrewPanelShown = false;
                    dispatchOrderState();
                    break;
                case "in_queue":
                    setCrewState(CrewState.IN_QUEUE);
                    dispatchOrderState();
                    break;
                case "moving_to_source_address":
                    setCrewState(CrewState.MOVING_TO_SOURCE_ADDRESS);
                    dispatchOrderState();
                    break;
                case "crew_assigned":
                    setCrewState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                    dispatchOrderState();
                    break;
                case "driver_refused":
                    // CREW_UNAVAILABLE only when isOrderCompleted() holds; otherwise the
                    // screen goes back to NEW.
                    setCrewState(isOrderCompleted() ? CrewState.CREW_UNAVAILABLE : CrewState.NEW);
                    dispatchOrderState();
                    break;
                case "crew_at_place":
                    setCrewState(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                    dispatchOrderState();
                    break;
                case "waiting_confirm":
                    // Same rule as driver_refused: CREW_AVAILABLE only when isOrderCompleted()
                    // holds, otherwise back to NEW.
                    setCrewState(isOrderCompleted() ? CrewState.CREW_AVAILABLE : CrewState.NEW);
                    dispatchOrderState();
                    break;
                case "client_inside":
                    setCrewState(CrewState.CREW_IS_ON_THE_WAY);
                    dispatchOrderState();
                    break;
                case "pay_type_defined":
                    // These four statuses are dispatched only on entry. The poll repeats the same
                    // status every five seconds, and their handlers leave the screen or show a
                    // message.
                    if (!currentOrderState.equals(CrewState.PAY_TYPE_DEFINED))
                    {
                        setCrewState(CrewState.PAY_TYPE_DEFINED);
                        dispatchOrderState();
                    }
                    break;
                case "finished":
                    if (!currentOrderState.equals(CrewState.TRIP_COMPLETED))
                    {
                        setCrewState(CrewState.TRIP_COMPLETED);
                        dispatchOrderState();
                    }
                    break;
                case "calc_completed":
                    if (!currentOrderState.equals(CrewState.ORDER_CALCULATION_COMPLETED))
                    {
                        setCrewState(CrewState.ORDER_CALCULATION_COMPLETED);
                        dispatchOrderState();
                    }
                    break;
                case "aborted":
                    if (!currentOrderState.equals(CrewState.ORDER_ABORTED))
                    {
                        setCrewState(CrewState.ORDER_ABORTED);
                        dispatchOrderState();
                    }
                    break;
                case "waiting_hold":
                    setCrewState(CrewState.ORDER_STATE_WAITING_HOLD);
                    dispatchOrderState();
                    break;
            }

            if (currentOrderState != null) {
                currentOrderState.name();
                // Logs the state's name at debug level.
                ErrorHandlers.getInstance().logDebug(getClass(), currentOrderState.name());
            }
        }
    }

    /**
     * Runs the Google Pay step only when Google Pay is selected, an order exists, no payment is
     * being processed and a transaction is present. Otherwise the Completable finishes at once, so
     * the cancel chains in createOrder and onClientInside always continue past it.
     */
    private Completable createPaymentCompletable()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        GpayTransaction gpayTransaction = paymentManager.getPaymentOptions().getGpayTransaction();

        if (paymentManager.getPaymentOptions().isGooglePaySelected() && orderManager.getCurrentOrder() != null
                && !paymentManager.isPaymentProcessing() && gpayTransaction != null)
        {
            return paymentManager.processGpayTransaction();
        }

        return Completable.complete();
    }

    private void hideAccelerationView()
    {
        accelerationView.setVisibility(View.GONE);
    }

    /**
     * Runs after the chat panel hides. It restores the panels' alpha and visibility, unlocks the
     * drawer, clears fundsCheckPending, puts the card back in STATUS unless details or the address
     * editor are open, and applies the marker mode deferred while the chat was up.
     */
    private void restoreMainLayout()
    {
        if (orderControlView != null)
        {
            orderControlView.setAlpha(1F);
        }

        if (orderContentView != null)
        {
            orderContentView.setAlpha(1F);
        }

        if (mapContainer != null && orderControlView != null)
        {
            // The control bar goes back under the order's panel, whose container the chat hid
            showPanel(bottomContainer, orderControlView);
            mainContainer.setVisibility(View.VISIBLE);
        }

        // The drawer was locked closed while the chat was expanded.
        if (drawerLayout != null)
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        if (orderControlView != null)
        {
            orderControlView.setVisibility(View.VISIBLE);
        }

        if (orderContentView != null)
        {
            orderContentView.setVisibility(View.VISIBLE);
        }

        drawerLocked = false;
        fundsCheckPending = false;

        if (orderContentView != null && (!orderContentView.isDetailsOpened()) && (!orderContentView.isAddressEditorOpened()))
        {
            orderContentView.setAnimatingContainerState(OrderPanelState.STATUS);
        }

        if (mapView != null)
        {
            mapView.setMarkersDisplayingType(markersDisplayType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refresh();
        }
    }

    /**
     * Neither argument is read; each call loads a fresh estimate for the draft order.
     */
    private static SingleSource<OrderPreliminaryInfo> getPreliminaryCostSingle(DateFormatter dateFormatter, OrderPreliminaryInfo info) throws Exception
    {
        return OrderManager.getInstance().loadPreliminaryCost(OrderManager.getInstance().getDraftOrder());
    }

    /**
     * Runs when the acceleration timeout fires: map gestures and long press are switched off, the
     * order poll is started if it is not running, and the queue panel is hidden.
     */
    private void refreshOrderAndCrew()
    {
        disableMapInteraction();
        subscribeOrderData();
        hideQueuePanel();
    }

    /**
     * Shown when no order mode could be chosen. It cannot be dismissed, so the user has to pick
     * how the order starts.
     */
    private void showLaunchTypeDialog()
    {
        OrderStateListener dialog = new OrderStateListener();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), LAUNCH_TYPE_DIALOG_TAG);
    }

    /**
     * Count shown on the bottom bar. Zero or fewer with a pending order counts as 1, and an order
     * with services adds the configured extra count: 1 crew plus 2 extra shows 3. With no valid
     * draft and no order the bar is hidden whatever the count.
     */
    private void updateCrewCountBadge(int crewCount)
    {
        if (crewCount <= 0 && OrderManager.getInstance().hasPendingOrder())
        {
            crewCount = 1;
        }

        if (hasPendingOrderData())
        {
            int totalCount = isOrderWithServices()
                    ? AppConfig.getInstance().getExtraCount() + crewCount
                    : crewCount;

            bottomBarView.setVisibility(totalCount > 0 ? View.VISIBLE : View.GONE);
            crewCountText.setText(String.valueOf(totalCount));
        }
        else
        {
            bottomBarView.setVisibility(View.GONE);
        }
    }

    private void setupOverlayTouchListener()
    {
        overlayView.setOnTouchListener((view, event) -> onOverlayTouch(view, event));
    }

    /**
     * Runs the Google Pay step on an io thread and ignores its completion; only errors are
     * reported.
     */
    private void schedulePaymentCheck()
    {
        Disposable overlayCompletable = createPaymentCompletable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SelectCrewActivity::noOpAction, ErrorHandlers.getInstance()::handle);

        disposables.add(overlayCompletable);
    }

    private void hideCrewOverlay()
    {
        if (overlayView != null)
        {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the success callback when one was given; null is ignored.
     */
    private static void invokeControlCallback(OrderControlView.SimpleCallback callback) throws Exception
    {
        if (callback != null)
        {
            callback.onCompleted();
        }
    }

    private static void ignoreCrewEvent(Event ignored) throws Exception
    {
    }

    /**
     * Declined dialog with one OK button; showSafely gets the activity to show it against.
     */
    private void showCrewDeclinedDialog()
    {
        WarningDialog warningDialog = new WarningDialog();
        warningDialog.setTitle(getString(R.string.dialog_alert_title));
        warningDialog.setMessage(getString(R.string.order_state_crew_declined));
        warningDialog.setButtonText(getString(R.string.app_ok));
        warningDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * Puts the pin in the right mode for the address being edited. A departure edit uses point 0;
     * an arrival edit uses point 1 for the last address and 2 for a stop in between. For example,
     * with three addresses, editing index 2 gives 1 and index 1 gives 2. Other address types, a
     * null type and a null order leave the pin as it is.
     */
    private void updatePinPoint(OrderPanelCallback actionType, ActiveOrder currentOrder)
    {
        if (currentOrder != null)
        {
            if (actionType != null)
            {
                int currentAddressIndex = currentOrder.getSelectedIndex();
                int lastAddressIndex = currentOrder.getAddresses().size() - 1;

                switch (actionType)
                {
                    case DEPARTURE:
                        pinView.setPoint(0);
                        break;
                    case ARRIVAL:
                        if (currentAddressIndex == lastAddressIndex)
                        {
                            pinView.setPoint(1);
                        }
                        else
                        {
                            pinView.setPoint(2);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setupDetailsTouchListener()
    {
        bottomContainer.setOnTouchListener((view, event) -> onBottomPanelTouch(view, event));
    }

    /**
     * A snapshot of the layout that the animator and the mover work from. The touch event is null
     * for animations that no finger started. Building it also calls markPanelsUpdated on the
     * manager, every time.
     */
    private ZoneTouchInfo buildOrderAnimationState(MotionEvent touchEvent)
    {
        OrderManager orderManager = OrderManager.getInstance();
        Order currentOrder = orderManager.getCurrentOrder();
        OrderForm orderForm = orderManager.getOrderForm();

        ZoneTouchInfo touchInfo = new ZoneTouchInfo();

        touchInfo.rootContainer = rootLayout;
        touchInfo.bottomContainer = bottomContainer;
        touchInfo.mainContainer = mainContainer;
        touchInfo.mapContainer = mapContainer;
        touchInfo.overlayView = overlayView;
        touchInfo.touchEvent = touchEvent;
        touchInfo.contentView = orderContentView;
        touchInfo.hasOrder = currentOrder != null;

        // A waiting_confirm or driver_refused order cannot pick a crew from this layout.
        if (isSheetExpanded())
        {
            touchInfo.canSelectCrew = false;
        }
        else
        {
            touchInfo.canSelectCrew = orderManager.hasSelectedCrew()
                    || (orderForm != null && orderForm.getFavourite() != null);
        }

        // The view that fades during the move: the acceleration panel when it is up, else the
        // cancel panel, else the card's own fade target.
        touchInfo.alphaAnimationView = (accelerationView != null && accelerationView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE)
                ? accelerationView
                : (cancelOrderView != null && cancelOrderView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE)
                ? cancelOrderView
                : orderContentView.getViewToAlphaAnimation();

        // "new" for waiting_confirm and driver_refused orders. Before the first layout of the
        // assigned states it is the order's real status, and after that it is null.
        touchInfo.orderStatus = isSheetExpanded() ? "new"
                : (!initialLayoutDone && currentOrder != null) ? currentOrder.getStatus() : null;

        touchInfo.bottomOffset = bottomOffset;
        touchInfo.collapsedHeight = collapsedHeight;
        touchInfo.displayMode = orderManager.getDisplayMode();
        touchInfo.panelMode = orderContentView.getPanelMode();
        touchInfo.canEditOrder = canEditOrder();

        orderManager.markPanelsUpdated();

        touchInfo.isPreorder = (currentOrder != null) && currentOrder.isPreOrder();

        return touchInfo;
    }

    /**
     * Hides the chat and makes the card, the control bar (at alpha 0 for the fade) and both
     * containers visible again.
     */
    private void showPanelsAfterHide()
    {
        if (chatView != null)
        {
            chatView.setVisibility(View.GONE);
        }

        if (orderContentView != null)
        {
            orderContentView.setVisibility(View.VISIBLE);
        }

        if (orderControlView != null)
        {
            orderControlView.setAlpha(0.0F);
            orderControlView.setVisibility(View.VISIBLE);
        }

        if (mapContainer != null)
        {
            mapContainer.setVisibility(View.VISIBLE);
        }

        if (mainContainer != null)
        {
            mainContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the error to the callback when one was given; null is ignored.
     */
    private static void notifyErrorCallback(OrderControlView.ErrorCallback callback, Throwable throwable) throws Exception
    {
        if (callback != null)
        {
            callback.onError(throwable);
        }
    }

    // The error message may carry a numeric server error code.
    private void handleRequestError(Throwable throwable) throws Exception
    {
        // Code 104 queues a payment check and opens the not-registered dialog. A non-numeric
        // message is reported as the parse error, and in every case the original error is reported
        // as well.
        if (throwable.getMessage() != null && !throwable.getMessage().isEmpty())
        {
            try
            {
                if (Integer.parseInt(throwable.getMessage()) == 104)
                {
                    schedulePaymentCheck();
                    showClientNotRegisteredDialog();
                }
            }
            catch (NumberFormatException numberFormatException)
            {
                ErrorHandlers.getInstance().handle(numberFormatException);
            }
        }

        ErrorHandlers.getInstance().handle(throwable);
    }

    /**
     * Handler for TRIP_COMPLETED and ORDER_CALCULATION_COMPLETED. It clears the order caches,
     * cancels the order remotely, ends tracking, resets the payment flags, opens the finish screen
     * not ready to process, runs the history callback and closes this screen.
     */
    private void finishOrderAndExit()
    {
        hidePenaltyPanel();
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().clear();
        OrderManager.getInstance().reloadCurrentOrder();
        OrderManager.getInstance().clearOrderCache();
        OrderManager.getInstance().cancelOrderRemote();
        stopOrderTracking();

        if (orderContentView != null)
        {
            orderContentView.setOrderState(null);
        }

        PaymentManager.getInstance().resetPaymentFlags();
        FinishOrderActivity.startNotReadyToProcess(this);
        runAndClearPrimaryCallback();
        finish();
        hideQueuePanel();
    }

    /**
     * Picks one of two dialogs by the client's record. Without a valid client, the
     * insufficient-funds dialog returns to the main screen when it closes. With one, the refill
     * dialog either opens the funds screen or returns to the main screen. Both dialogs cannot be
     * dismissed without a choice.
     */
    private void showInsufficientFundsDialog() {
        BaseDialogFragment dialog;
        FragmentManager fm = getSupportFragmentManager();
        String tag;
        if (!isClientInfoValid()) {
            InsufficientFundsDialog preCheckFundsDialog = new InsufficientFundsDialog();
            preCheckFundsDialog.setOnCloseListener(() -> {
                returnToMainActivity();
            });
            dialog = preCheckFundsDialog;
            tag = "INSUFFICIENT_FUNDS_DIALOG_TAG";
        } else {
            FundsRefillDialog postCheckFundsDialog = new FundsRefillDialog();
            postCheckFundsDialog.setListener(new FundsRefillDialog.Listener() {
                @Override
                public void onRefillClicked() {
                    runAndClearPrimaryCallback();
                    OrderManager.getInstance().setOrderStop(null);

                    // When the funds screen ends it runs the second history callback, which this
                    // screen has finished by then.
                    FundsFillingActivity.start(SelectCrewActivity.this, () -> {
                        runAndClearSecondaryCallback();
                    });
                    finish();
                }

                @Override
                public void onCancelClicked() {
                    runAndClearPrimaryCallback();
                    OrderManager.getInstance().setOrderStop(null);

                    MainActivity.start(SelectCrewActivity.this);
                    finish();
                }
            });
            dialog = postCheckFundsDialog;
            tag = "INSUFFICIENT_FUNDS_REFILL_DIALOG_TAG";
        }

        dialog.setCancelable(false);

        dialog.show(fm, tag);
    }

    /**
     * Gives the map container the height ViewUtils reports and hands the chat the current order,
     * before the chat opens without animation.
     */
    private void updateCreatedOrderLayout() {
        int height = ViewUtils.getMapContainerHeight();

        ViewGroup.LayoutParams params = mapContainer.getLayoutParams();
        params.height = height;
        mapContainer.setLayoutParams(params);
        mapContainer.requestLayout();

        Order createdOrder = OrderManager.getInstance().getCurrentOrder();
        chatView.setCreatedOrder(createdOrder);
    }

    /**
     * Routes the main container's touches to onMapTouch(View, MotionEvent).
     */
    private void bindTouchListener() {
        mainContainer.setOnTouchListener((view, event) -> onMapTouch(view, event));
    }

    /**
     * The assigned crew's driver phone, or null when there is no order or no crew.
     */
    private String getCrewPhoneNumber() {
        Crew crew = getCurrentCrew();

        return crew == null ? null : crew.getDriverPhone();
    }

    private void hideCallOverlay() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.GONE);
        }
    }

    /**
     * Location for the chat map: the order and the crews view get it, and the map is shown with
     * CHAT markers.
     */
    private void onLocationUpdated(Location location) {
        OrderManager.getInstance().updateOrderLocation(location);

        if (availableCrewsView != null) {
            availableCrewsView.updateLocation(location);
        }

        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(OrderPanelAnimator.CHAT);
            mapView.refresh();
        }
    }

    /**
     * Called for each location list from the sharing stream. The list's content is not read; it
     * marks orders as loaded in MapState, and the map is refreshed only when the chat is hidden
     * and the map is ready.
     */
    private void onOrdersListLoaded(List list) throws Exception {
        // Отметить, что список ордеров получен
        MapState.getInstance().setOrdersLoaded(true);

        if (mapView != null && chatView != null
                && chatView.getDisplayState() == OrderSlidingPanel.DisplayState.HIDDEN
                && isMapReady) {
            // Перерисовать маркеры на карте
            mapView.refresh();
            mapView.refresh();
        }
    }

    /**
     * Opens the chat on its own when either the static funds flag or a stored chat request is set,
     * an order is active and it is in a final status. The stored request is cleared first so it
     * opens once. Otherwise an already visible chat is only refreshed.
     */
    private void updateChatVisibility() {
        if ((fundsCheckPending || AppLogger.getInstance().isChatOpenRequested())
                && OrderManager.getInstance().hasActiveOrder()) {
            if (chatView != null
                    && chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                    && isOrderInFinalState()) {
                AppLogger.getInstance().setChatOpenRequest(null);

                onChatClick();

                return;
            }
        }

        if (chatView != null && chatView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            showChatView();
        }
    }

    /**
     * Dialog shown when a cancel, price load or state request fails.
     */
    private void showUnableToCancelDialog() {
        WarningDialog warningDialog = new WarningDialog();
        warningDialog.setTitle(getString(R.string.dialog_about_unable_to_cancel_order_title));
        warningDialog.setMessage(getString(R.string.dialog_about_unable_to_cancel_order_msg));
        warningDialog.setButtonText(getString(R.string.app_ok));
        warningDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * Shown on create and on every new intent whenever a referral code is stored.
     */
    private void showReferralWarning() {
        if (hasPreliminaryCrewInfo()) {
            showWarning(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    /**
     * Gives the card the content view's height after the next layout. onStart calls it, so each
     * start registers a fresh one-shot listener.
     */
    private void trackScreenHeight() {
        View content = findViewById(android.R.id.content);

        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int screenHeight = content.getHeight();

                if (orderContentView != null) {
                    orderContentView.setScreenHeight(screenHeight);
                }
            }
        });
    }

    /**
     * Tallest the sheet may be: the root height minus the small header, one corner radius and the
     * bar below. With root 2000, header 120, radius 24 and a bar of 160 it gives 1696; in crew
     * group edit the radius is added back, giving 1720. The bar is the control bar when attached,
     * else the crew list.
     */
    private int computeBottomSheetHeight() {
        int upperHeaderHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int rounding = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

        View controlView = orderControlView.isAttachedToWindow() ? orderControlView : crewListView;
        int bottomLinHeight = controlView.getHeight();

        int bottomSheetHeight;
        int groupEditPeackMode = orderContentView.isCrewGroupEdit()
                ? rounding
                : 0;
        bottomSheetHeight = rootLayout.getMeasuredHeight() - upperHeaderHeight - rounding - bottomLinHeight + groupEditPeackMode;

        return bottomSheetHeight;
    }

    private void hideBannerView() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the map to the location as a drag target, but only while a draft order exists and the
     * location is known.
     */
    private void updateMapLocation(Location location) {
        if (OrderManager.getInstance().getDraftOrder() != null && location != null) {
            OrderItem dragItem = new OrderItem();
            dragItem.setLatitude(location.getLatitude());
            dragItem.setLongitude(location.getLongitude());
            if (mapView != null) {
                mapView.moveToPosition(dragItem, true);
            }
        }
    }

    /**
     * End callback of the semi-expand: the card is marked EXPANDED, the acceleration panel goes
     * into the main container and the overlay is marked shown.
     */
    private void expandInfoContainer() {
        orderContentView.setAnimatingContainerState(OrderPanelState.EXPANDED);
        showPanel(mainContainer, accelerationView);
        onSlidingPanelShown();
    }

    /**
     * Generic creation error; its OK button leaves order creation through exitOrderCreation.
     */
    private void showCreateOrderError() {
        WarningDialog warningDialog = new WarningDialog();
        warningDialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        warningDialog.setMessage(getString(R.string.available_crews_status_create_order_error_message));
        warningDialog.setButtonText(getString(R.string.app_ok));
        warningDialog.setOnButtonClickListener(this::exitOrderCreation);
        warningDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * A 250-millisecond vibration, when the device has a vibrator.
     */
    private void vibrateShort() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(250);
        }
    }

    /**
     * True when the order's status is in the model's list of final states; false when there is no
     * order.
     */
    private boolean isOrderInFinalState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null
                && Order.getFinalStates().contains(order.getStatus());
    }

    /**
     * Map padding for the settled panel: the card's part plus the visible height of the control
     * bar. Not editing with an order, it is the crew info height, or the full measured height for
     * an expanded driver_refused order. Not editing without an order, it is getOrderPanelHeight().
     * While editing it is the crew info height. For example, a crew info height of 400 and a bar
     * of 150 give 550.
     */
    private int computeContentOffset() {
        int contentHeight = 0;

        if (orderContentView != null) {
            if (orderContentView.isNotEditing()) {
                Order order = OrderManager.getInstance().getCurrentOrder();
                if (order != null) {
                    // Особый случай для DRIVER_REFUSED
                    boolean isDriverRefused = order.getStatus() != null
                            && order.getStatus().equals("driver_refused");

                    if (isDriverRefused && orderContentView.getAnimatingState() == OrderPanelState.EXPANDED) {
                        contentHeight += orderContentView.getMeasuredHeight();
                    } else {
                        contentHeight += orderContentView.getCrewInfoHeight();
                    }
                } else {
                    contentHeight += getOrderPanelHeight();
                }

            } else {
                contentHeight += orderContentView.getCrewInfoHeight();
            }
        }

        int bottomPaddingHeight = 0;

        if (orderControlView != null) {
            bottomPaddingHeight = AnimationUtils.getVisibleHeight(orderControlView);
        }

        contentHeight += bottomPaddingHeight;

        return contentHeight;
    }

    /**
     * Sets the collapsed layout without animation, then runs the callback.
     */
    private void runCallbackAfterReset(final AnimationCallbacks.Callback callback) {
        collapseOrderView();
        if (callback != null) {
            callback.onAnimationEnd();
        }
    }

    /**
     * Marks the map ready and refreshes it; onDelayedRefresh calls it 100 ms after the map asks.
     */
    private void enableMapMarkers() {
        isMapReady = true;

        if (mapView != null) {
            mapView.refresh();
            mapView.refresh();
        }
    }

    /**
     * End callback of the full acceleration expand; the same steps as expandInfoContainer.
     */
    private void expandOrderContent() {
        orderContentView.setAnimatingContainerState(OrderPanelState.EXPANDED);
        showPanel(mainContainer, accelerationView);
        onSlidingPanelShown();
    }

    /**
     * The overlay is made visible at alpha 0, so the expand animation that follows can fade it in.
     */
    private void showUpperHeader() {
        overlayView.setAlpha(0f);
        overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Data error variant of the creation error; OK also leaves order creation.
     */
    private void showCreateOrderDataError() {
        WarningDialog warningDialog = new WarningDialog();
        warningDialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        warningDialog.setMessage(getString(R.string.available_crews_status_create_order_data_error_message));
        warningDialog.setButtonText(getString(R.string.app_ok));
        warningDialog.setOnButtonClickListener(this::exitOrderCreation);
        warningDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * True only when chat is enabled, no order update is running, and the chat, the crews-on-map
     * view and the acceleration panel all exist and are not visible. Both touch handlers use it to
     * decide whether the sheet may be dragged.
     */
    private boolean canShowChat() {
        return isChatEnabled &&
                !chatTransitionPending &&
                chatView != null &&
                chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE &&
                availableCrewsView != null &&
                availableCrewsView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE &&
                accelerationView != null &&
                accelerationView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE;
    }

    /**
     * Same as getOrderPanelHeight().
     */
    private int getContentHeight() {
        return getOrderPanelHeight();
    }

    /**
     * Opens the orders list and closes this screen, but only when the chat is not showing.
     */
    private void onChatClosed(View view) {
        if (chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE) {
            runAndClearPrimaryCallback();
            OrdersActivity.start(this);
            finish();
        }
    }

    /**
     * An estimate only updates the card while its requirements editor is open; it also ends the
     * cost loading state there.
     */
    private void onPreliminaryInfoReceived(OrderPreliminaryInfo preliminaryInfo) throws Exception {
        if (orderContentView != null && orderContentView.isRequirementsEdit()) {
            orderContentView.setCostLoading(false);
            orderContentView.updatePreliminaryCost();
        }
    }

    /**
     * Makes the card's text info visible and opaque at once, without animation.
     */
    private void showTextInfo() {
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1f);
    }

    /**
     * Acts on a payment result only when it names an auth type and requires authorisation.
     * "amount" opens a dialog that reports back through onCardAuthAmountEntered; "web_form" stores
     * the auth URL and opens the payment auth screen. Other types are ignored.
     */
    private void handlePaymentResult(PaymentResult paymentInfo) {
        if (paymentInfo == null) {
            return;
        }

        String payType = paymentInfo.getAuthType();

        if (payType == null || TextUtils.isEmpty(payType)) {
            return;
        }

        boolean isHoldConfirmed = paymentInfo.isAuthRequired();

        if (!isHoldConfirmed) {
            return;
        }

        switch (payType) {
            case "amount":
                OrderCancelListener dialog = new OrderCancelListener();
                dialog.setCallback(this);
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
                break;
            case "web_form":
                // A web form without a URL is ignored.
                if (paymentInfo.getAuthUrl() == null || TextUtils.isEmpty(paymentInfo.getAuthUrl())) {
                    return;
                }
                PaymentManager.getInstance().setAuthUrl(paymentInfo.getAuthUrl());
                PaymentAuthActivity.start(this);
                break;
            default:
                return;
        }
    }

    /**
     * Shows the family-member notice on the shared alert panel. It is skipped while suppressed,
     * when the state has not changed, while the address or comment editor is open, and for aborted
     * or cancelled orders.
     */
    private void showErrorDialog() {
        if (isErrorSuppressed()) {
            return;
        }

        if (currentOrderState == previousOrderState
                || orderContentView.isAddressEdit()
                || orderContentView.isCommentEdit()
                || currentOrderState.equals(CrewState.ORDER_ABORTED)
                || currentOrderState.equals(CrewState.ORDER_CANCELED)) {
            return;
        }

        // The texts are refreshed on every qualifying call. The fade-in and the auto-hide timer
        // run only while the notice is not up, guarded by isNoticeVisible.
        alertTitleView.setText(R.string.dialog_alert_title);
        alertMessageView.setText(getFamilyMemberInfoMessage());

        alertActionView.setText(R.string.app_error_dialog_btn);
        alertActionView.setOnClickListener(SelectCrewActivity.this::onCloseClick);

        if (!isNoticeVisible) {
            isNoticeVisible = true;
            ViewFadeAnimator.fade(alertView, true, null);
            ViewFadeAnimator.fade(alertTitleView, true, null);
            ViewFadeAnimator.fade(alertMessageView, true, null);
            ViewFadeAnimator.fade(alertActionView, true, null);

            // The manager is told the notice went up.
            OrderManager.getInstance().setStatusReadyFlag();

            uiHandler = new Handler();
            errorDismissTask = () -> hideNoticePanel();
            // The notice hides itself after ten seconds unless hidden sooner.
            uiHandler.postDelayed(errorDismissTask, 10000L);
        }
    }

    /**
     * True only when the card, chat, acceleration and cancel panels exist, no editor is open, and
     * none of the chat, crews-on-map, acceleration or cancel panels is visible. Map padding
     * changes use it so the padding is not changed under an open panel.
     */
    private boolean isAllPanelsHidden() {
        return orderContentView != null
                && chatView != null
                && accelerationView != null
                && cancelOrderView != null
                && !orderContentView.isCommentEdit()
                && !orderContentView.isAddressEdit()
                && !orderContentView.isPaymentEdit()
                && !orderContentView.isCrewGroupEdit()
                && !orderContentView.isServicesEdit()
                && !orderContentView.isPreorderTimeEdit()
                && !orderContentView.isTariffEdit()
                && !(chatView.getDisplayState() != null && chatView.getDisplayState().equals(OrderSlidingPanel.DisplayState.VISIBLE))
                && !(availableCrewsView.getDisplayState() != null && availableCrewsView.getDisplayState().equals(OrderSlidingPanel.DisplayState.VISIBLE))
                && !(accelerationView.getDisplayState() != null && accelerationView.getDisplayState().equals(OrderSlidingPanel.DisplayState.VISIBLE))
                && !(cancelOrderView.getDisplayState() != null && cancelOrderView.getDisplayState().equals(OrderSlidingPanel.DisplayState.VISIBLE));
    }

    /**
     * The toast is shown only while the activity is active.
     */
    private void showCallRequestSent() throws Exception {
        if (isActivityActive()) {
            Toast toast = Toast.makeText(this, R.string.select_crew_activity_call_request_send, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * A failed estimate ends the card's cost loading state.
     */
    private void onPreliminaryError(Throwable err) throws Exception {
        ErrorHandlers.getInstance().handle(err);

        if (orderContentView != null) {
            orderContentView.setCostLoading(false);
        }
    }

    /**
     * Puts the card in EXPANDED, ends edit mode, and lets the map and the crew list take input
     * again.
     */
    private void expandAndEnableMap() {
        orderContentView.setAnimatingContainerState(OrderPanelState.EXPANDED);
        orderContentView.resetEditMode();
        isAutoRefreshEnabled = false;
        mapTouchLayer.setMapUserInteractionEnabled(true);
        crewListView.setBlocked(false);
    }

    /**
     * Reports the error, shows a toast while active, and tells the payment manager which order
     * failed; 0 is used when there is no order.
     */
    private void onPaymentError(Throwable error) {
        ErrorHandlers.getInstance().handle(error);

        if (isActivityActive()) {
            Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager.getInstance().onPaymentFailed(order != null ? order.getId() : 0);
    }

    /**
     * Hold-confirm dialog shown when the hold is required. Its confirm starts the order payment
     * through subscribeCrewRequest. A new dialog replaces the field on each call, and it cannot be
     * dismissed without confirming.
     */
    private void showPaymentTypeChangedDialog() {
        holdConfirmDialog = new HoldConfirmDialog();
        holdConfirmDialog.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
        holdConfirmDialog.setMessage(R.string.select_crew_status_view_hold_confirm_wait);
        holdConfirmDialog.setButtonText(R.string.select_crew_status_view_hold_confirm_wait_ok_button);
        holdConfirmDialog.setOnConfirmListener(() -> {
            subscribeCrewRequest();
        });
        holdConfirmDialog.setCancelable(false);
        holdConfirmDialog.showDialog(getSupportFragmentManager(), null);
    }

    /**
     * True when the order exists and has no payment info; with no order it is false. onAccelerate
     * goes on only when it is true.
     */
    private boolean hasNoPaymentInfo() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getPaymentInfo() == null;
    }

    /**
     * After the animation ends, the Done button is shown and wired to the action.
     */
    private AnimationCallbacks.Callback wrapInCallback(final Runnable action) {
        return () -> showDoneButton(action);
    }

    /**
     * Error handler for the callback request. A CrewPhoneException falls back to calling: the
     * driver's phone first, then the dispatcher's, and a toast when neither is set. Every error is
     * reported afterwards.
     */
    private void handleCrewPhoneError(final Throwable err) throws Exception {
        if (err instanceof CrewPhoneException) {
            Settings settings = SettingsHolder.getInstance().getSettings();
            String phoneNumber;
            if (!TextUtils.isEmpty(getCrewPhoneNumber())) {
                phoneNumber = getCrewPhoneNumber();
                PhoneDialer.call(this, phoneNumber);
            } else if (!TextUtils.isEmpty(SettingsReader.getInstance().getDispatcherPhone(settings))) {
                phoneNumber = SettingsReader.getInstance().getDispatcherPhone(settings);
                PhoneDialer.call(this, phoneNumber);
            } else {
                if (isActivityActive()) {
                    Toast.makeText(this, R.string.select_crew_no_phone_exits, Toast.LENGTH_SHORT).show();
                }
            }
        }

        ErrorHandlers.getInstance().handle(err);
    }

    /**
     * Resets the control bar and then runs the creation finish, which closes the screen.
     */
    private void resetControlView() {
        orderControlView.resetButtons();
        finishOrderCreation();
    }

    /**
     * End callback of the cancel expand: the card is marked EXPANDED, the cancel panel goes into
     * the main container and the overlay is marked shown.
     */
    private void expandAndRefresh() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(OrderPanelState.EXPANDED);
        }

        if (mainContainer != null && cancelOrderView != null) {
            showPanel(mainContainer, cancelOrderView);
        }

        onCancelPanelShown();
    }

    /**
     * The one place states take effect. While a crew request is pending it does nothing, so the
     * request's result decides the next state. Each call first checks payments, the notice and the
     * location button, then handles the acceleration timeout or dismisses stale dialogs, and then
     * runs the current state's handler.
     */
    private void dispatchOrderState() {
        if (isCrewRequestPending) {
            return;
        }

        checkPaymentState();

        showErrorDialog();
        updateLocationButtonVisibility();

        // A timed-out search restarts the order poll; otherwise any state past NEW, or NEW with a
        // crew, dismisses open dialogs.
        if (isAccelerationTimeout()) {
            refreshOrderAndCrew();
        } else if (isOrderStateActive()) {
            dismissActiveDialog();
        }

        if (currentOrderState != null) {
            // Each state has one handler; a state with none, such as CHECKING_CREW_AVAILABILITY,
            // only gets the common steps above.
            if (currentOrderState.equals(CrewState.ORDER_STATE_WAITING_HOLD)) {
                checkPaymentState();
            } else if (currentOrderState.equals(CrewState.AUTO_SEARCH)) {
                resumeOrderCheck();
            } else if (currentOrderState.equals(CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                resumeOrderCheck();
            } else if (currentOrderState.equals(CrewState.NEW)) {
                // A NEW order that can no longer be edited loses its chosen crew before the
                // refresh.
                if (!OrderManager.getInstance().canEditOrder()) {
                    OrderManager.getInstance().setOrderStop(null);
                }

                onCrewAssignedRefresh();
            } else if (currentOrderState.equals(CrewState.AUTO_SEARCH_CANCELED)) {
                startOrderSubscription();
            } else if (currentOrderState.equals(CrewState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                handleCancelState();
            } else if (currentOrderState.equals(CrewState.CREW_UNAVAILABLE)) {
                handleCrewUnavailable();
            } else if (currentOrderState.equals(CrewState.CREW_AVAILABLE)) {
                onResumeOrderState();
            } else if (currentOrderState.equals(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                // The assigned states first end the history screen's wait through
                // handleOrdersHistoryResult, then run their own handler.
                handleOrdersHistoryResult(this::refreshScreenState);
            } else if (currentOrderState.equals(CrewState.MOVING_TO_SOURCE_ADDRESS)) {
                handleOrdersHistoryResult(this::updateScreenState);
            } else if (currentOrderState.equals(CrewState.CREW_AVAILABLE_AND_ASSIGNED)) {
                handleOrdersHistoryResult(this::onCrewAssigned);
            } else if (currentOrderState.equals(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)){
               handleOrdersHistoryResult(this::onOrderRefresh);
            } else if (currentOrderState.equals(CrewState.CREW_IS_ON_THE_WAY)) {
                handleOrdersHistoryResult(this::onOrderStatusRefresh);
            } else if (currentOrderState.equals(CrewState.ORDER_CALCULATION_COMPLETED)) {
                finishOrderAndExit();
            } else if (currentOrderState.equals(CrewState.PAY_TYPE_DEFINED)) {
                checkPaymentState();
            } else if (currentOrderState.equals(CrewState.TRIP_COMPLETED)) {
                finishOrderAndExit();
            } else if (currentOrderState.equals(CrewState.ORDER_ABORTED)) {
                showCrewDeclinedDialog();
            } else if (currentOrderState.equals(CrewState.ORDER_CANCELED)) {
                refreshOrderData();
            } else if (currentOrderState.equals(CrewState.RESTORE_EXISTING_ORDER)) {
                onRestoreOrder();
            } else if (currentOrderState.equals(CrewState.IN_QUEUE)) {
                onQueueStateRefresh();
            }
        }
    }

    /**
     * A crew taken on from the history screen ends that screen's wait: its callback runs once, then
     * the state's own handler.
     */
    private void handleOrdersHistoryResult(Runnable stateHandler) {
        runAndClearPrimaryCallback();
        stateHandler.run();
    }

    /**
     * Red snackbar shown when the hold failed. It stays until its action is tapped, sits at the
     * top with up to seven lines of text, and vibrates once. It is shown only while the activity
     * is active.
     */
    private void showPaymentTypeChangedSnackbar() {
        dismissProgressDialog();

        if(isActivityActive()) {
            final SelectCrewActivity activity = this;
            paymentChangedSnackbar = Snackbar.make(rootLayout, R.string.select_crew_status_view_payment_type_changed_msg, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.app_error_dialog_btn, view -> {
                        activity.onLowerSnackbarAction(view);
                    });

            View snackbarView = paymentChangedSnackbar.getView();
            TextView snackTextView = (TextView)snackbarView.findViewById(R.id.snackbar_text);
            snackTextView.setMaxLines(7);
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_fail_snack_bar_background_color));
            snackTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
            paymentChangedSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)snackbarView.getLayoutParams();
            params.gravity = Gravity.TOP;
            snackbarView.setLayoutParams(params);

            paymentChangedSnackbar.show();

            vibrateShort();
        }
    }

    /**
     * Valid means a client record exists, is neither blocked nor deleted, and has a phone.
     */
    private boolean isClientInfoValid() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return !(clientInfo == null || clientInfo.isBlocked() || !clientInfo.hasPhone()
                || clientInfo.isDeleted());
    }

    /**
     * Wraps the runnable as an animation end callback.
     */
    private AnimationCallbacks.Callback createAnimationEndAction(Runnable runnable) {
        final SelectCrewActivity activity = this;
        return () -> activity.onAnimationFinished(runnable);
    }

    /**
     * Runs ten seconds after a callback request to make the driver call button usable again.
     */
    private void refreshOrderControl() throws Exception {
        orderControlView.enableDriverCall();
    }

    /**
     * Shows the unable-to-cancel dialog and reports the error.
     */
    private void handleActionError(Throwable error) {
        showUnableToCancelDialog();
        ErrorHandlers.getInstance().handle(error);
    }

    /**
     * The emitted order is not read; each item loads a fresh estimate for the draft on an io
     * thread.
     */
    private static Observable<OrderPreliminaryInfo> observeOrderState(OrderManager orderCreation, ActiveOrder order) throws Exception {
        return orderCreation.loadPreliminaryCost(orderCreation.getDraftOrder())
                .toObservable().subscribeOn(Schedulers.io());
    }

    /**
     * Logs the acceleration with the panel's last acceleration value.
     */
    private void sendAccelerateEvent() {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", accelerationView.getLastAccelerationValue());
        Analytics.getInstance().logEvent("on_accelerate", bundle);
    }

    /**
     * Shows at most one payment message per poll, chosen in order: a failed hold gives the
     * snackbar, a required hold gives the confirm dialog, a succeeded hold gives the success
     * snackbar. Each shows at most once; the first two are guarded by this screen's flags and the
     * last by the manager. Finished orders, and cancelled ones for the first two, get nothing.
     * While paused, the failed and succeeded branches are skipped.
     */
    private void checkPaymentState() {
        if(isActivityActive()) {
            OrderManager orderManager = OrderManager.getInstance();
            Order order = orderManager.getCurrentOrder();
            if(order != null && order.getPaymentInfo() != null) {
                PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
                if(!isDialogShown && options.isHoldFailed()) {
                    if(!isHoldFailShown && !order.isFinishedState() && !order.isCancelledState()) {
                        isHoldFailShown = true;
                        showPaymentTypeChangedSnackbar();
                    }
                }
                else if(options.isHoldRequired()) {
                    if(!isHoldPendingShown && !order.isFinishedState() && !order.isCancelledState()) {
                        isHoldPendingShown = true;
                        showPaymentTypeChangedDialog();
                    }
                }
                else if(!isDialogShown && options.isHoldSucceeded() && !order.isFinishedState()
                        && !orderManager.isHoldSuccessMessageShown()) {
                    // The manager is marked before showing, so a recreated screen does not show it
                    // again.
                    orderManager.markHoldSuccessMessageShown();
                    showHoldSuccessSnackbar();
                }
            }
        }
    }

    /**
     * Ends the one-second ticker and clears the field.
     */
    private void disposeSearchTask() {
        Disposable disposable = searchDisposable;
        if(disposable != null) {
            disposable.dispose();
            searchDisposable = null;
        }
    }

    /**
     * Unread chat messages. It is 0 when chat is unavailable. Otherwise it is the chat view's
     * count, or the manager's when the view reports 0 and force is false. For example, a view
     * count of 0 with a manager count of 3 gives 3, or 0 when forced.
     */
    private int getUnreadMessageCount(boolean force) {
        boolean isChatAvailable = OrderManager.getInstance().isChatAvailable();
        int count = 0;
        if(isChatAvailable) {
            ChatView chatView = this.chatView;
            if(chatView != null) {
                count = chatView.getUnreadCount();
            }
            if(count == 0 && !force) {
                count = OrderManager.getInstance().getUnreadMessagesCount();
            }
        }
        return count;
    }

    /**
     * Start hook of the acceleration expand: the panel is made visible and opaque.
     */
    private void showOverlay() {
        if(accelerationView != null) {
            accelerationView.setVisibility(View.VISIBLE);
            accelerationView.setAlpha(1.0f);
        }
    }

    /**
     * The cancel price has arrived: the cancel button works again, and the price decides what
     * cancelling shows.
     */
    private void applyPriceUpdate(Double price) throws Exception {
        OrderControlView controlView = orderControlView;
        if(controlView != null) {
            controlView.enableCancelButton();
        }

        requestCrewForPrice(price);
    }

    /**
     * Consumer that ignores the estimate.
     */
    private static void applyPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) throws Exception {

    }

    private void sendAutoSearchOpenEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_auto_search_open", bundle);
    }

    /**
     * Green snackbar at the top, shown for the long duration, confirming the hold; its action
     * dismisses it.
     */
    private void showHoldSuccessSnackbar() {
        dismissProgressDialog();

        if(isActivityActive()) {
            final SelectCrewActivity activity = this;
            holdSuccessSnackbar = Snackbar.make(rootLayout, R.string.success_hold_dialog_msg, Snackbar.LENGTH_LONG)
                    .setAction(R.string.app_error_dialog_btn, view -> {
                        activity.onPrimarySnackbarAction(view);
                    });

            View snackbarView = holdSuccessSnackbar.getView();
            TextView snackTextView = (TextView)snackbarView.findViewById(R.id.snackbar_text);
            snackTextView.setMaxLines(7);
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));
            snackTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
            holdSuccessSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)snackbarView.getLayoutParams();
            params.gravity = Gravity.TOP;
            snackbarView.setLayoutParams(params);

            holdSuccessSnackbar.show();
        }
    }

    /**
     * Shows the penalty panel when the order has a penalty. With the acceleration panel up, it is
     * animated away and the callback runs a second later; otherwise the callback runs at once.
     */
    private void closePanelsForHistory(OrdersHistoryActivity.OnFinishCallback onFinishCallback) {
        if(OrderManager.getInstance().hasPenalty()) {
            showPenaltyPanel();
        }

        if(accelerationView != null && accelerationView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            onOrderHistorySelected(onFinishCallback);
        }
        else if(onFinishCallback != null) {
            onFinishCallback.onFinish();
        }
    }

    /**
     * TRUE unless the order needs a payment check, in which case the payment manager decides.
     */
    private Single<Boolean> checkCallRecordingAllowed() {
        if(OrderManager.getInstance().requiresPaymentCheck()) {
            return PaymentManager.getInstance().checkPaymentAvailable();
        }
        return Single.just(Boolean.TRUE);
    }

    /**
     * End hook of expand animations: the card and map container are hidden, with their alpha reset
     * to 1 so they show opaque next time.
     */
    private void hideOverlayViews() {
        if(orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1.0f);
        }

        if(mapContainer != null)
            mapContainer.setVisibility(View.GONE);

        if(orderControlView != null) {
            orderControlView.setAlpha(1.0f);
        }
    }

    /**
     * The cancel price failed: the cancel button works again and the unable-to-cancel dialog
     * shows.
     */
    private void handleOrderLoadError(Throwable error) throws Exception {
        OrderControlView controlView = orderControlView;
        if(controlView != null) {
            controlView.enableCancelButton();
        }
        showUnableToCancelDialog();
        ErrorHandlers.getInstance().handle(error);
    }

    private void showMap() throws Exception {
        MapFragmentView mapView = this.mapView;
        if(mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void sendAccelerateButtonClickEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_accelerate_btn_click", bundle);
    }

    /**
     * Cancelled-order dialog. It shows the server's cancel message or, when that is empty, the
     * default text, and OK leaves order creation.
     */
    private void showOrderCancelledDialog() {
        WarningDialog warningDialog = new WarningDialog();
        warningDialog.setTitle(getString(R.string.finish_order_cancelled_warning_title));
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        String _msg = currentOrder != null ? currentOrder.getCancelMessage() : "";

        if(TextUtils.isEmpty(_msg)) {
            warningDialog.setMessage(getString(R.string.finish_order_cancelled_warning_msg));
        }
        else {
            warningDialog.setMessage(_msg);
        }

        warningDialog.setButtonText(getString(R.string.app_ok));
        warningDialog.setOnButtonClickListener(this::onWarningDismissed);
        warningDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * Clears the payment state, data and cache kept for the current order's id; nothing happens
     * without an order.
     */
    private void clearOrderLocalData() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().clearPaymentState(order.getId());
            PaymentManager.getInstance().clearPaymentData(order.getId());
            PaymentManager.getInstance().clearPaymentCache(order.getId());
        }
    }

    /**
     * Skipped while the screen is paused.
     */
    private void dismissActiveDialog() {
        if(!isDialogShown) {
            DialogUtils.dismissAll(getSupportFragmentManager());
        }
    }

    /**
     * Start hook of the bottom block expand: the map container is emptied and made visible.
     */
    private void clearOverlayContainer() {
        if(mapContainer != null) {
            mapContainer.removeAllViews();
            mapContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Success of the cancel request. With a null callback nothing at all happens, including the
     * control bar's reset. Otherwise the one-time crew type is flagged for reset and the card and
     * bar go INVISIBLE, keeping their space. The callback runs, then the event is logged with
     * pendingOrderId, which is cleared only after that, since the event reads it.
     */
    private void finishOrderCancel(OrderControlView.SimpleCallback callback) throws Exception {
        if(callback == null)
            return;

        orderControlView.clearButtonsAndOrder();
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();

        if(currentCrewType != null && currentCrewType.isOneTime()) {
            CrewTypeManager.getInstance().setResetRequired(true);
        }

        OrderContentView orderContentView = this.orderContentView;
        if(orderContentView != null) {
            orderContentView.updateCrewInfo();
            orderContentView.setVisibility(View.INVISIBLE);
            orderContentView.hideSelectionViews();
        }

        OrderControlView orderControlView = this.orderControlView;
        if(orderControlView != null) {
            orderControlView.setVisibility(View.INVISIBLE);
        }

        callback.onCompleted();
        sendOrderCancelEvent();

        pendingOrderId = null;
    }

    private void handleOrderUpdateResult(boolean clearChanges, OrderManager orderManager,
            ActiveOrder.UpdateResult result) throws Exception {
        int code = result.code;
        // STATUS_UPDATED: tracking starts, the change request is dropped when the addresses were
        // part of the change, the card and acceleration panel are told, and the map is refreshed
        // when the manager asks.
        if(code == ActiveOrder.STATUS_UPDATED) {
            AppSettings.getInstance().startTracking();
            if(clearChanges) {
                orderManager.setOrderChangeRequest(null);
            }
            isOrderChanged = true;
            isOrderChangeApplied = true;
            accelerationView.onOrderUpdated();
            // The acceleration panel now waits for the next order state update, which closes it.
            accelerationView.setListenOrderStateUpdate(true);
            orderContentView.onOrderUpdated();
            if(mapView != null && orderManager.isMapUpdateRequired()) {
                orderManager.resetMapUpdateRequired();
                mapView.refresh();
            }
        }
        else {
            // The changed order has to be confirmed by the user first
            if(code == ActiveOrder.STATUS_CONFIRMATION_REQUIRED) {
                // In edit mode the changes dialog cannot be dismissed without a choice.
                final OrderCreationState creationState = OrderManager.getInstance().getCreationState();
                showOrderChangesDialog(result.details, creationState != null && creationState.isEditMode(),
                        new ConfirmChangesDialog.Listener() {
                    @Override
                    public void onConfirmed() {
                        ActiveOrder order = orderManager.getDraftOrder();
                        if(order != null) {
                            // A confirmed change records the draft's crew type in the history.
                            CrewType type = order.getCrewType();
                            CrewTypeHistory.getInstance().add(type);
                        }
                        SelectCrewActivity.this.dismissUpdateProgress();
                        SelectCrewActivity.this.orderContentView.setOrderUpdatedNow(false);
                        SelectCrewActivity.this.resumeOrderUpdates();
                        SelectCrewActivity.this.orderContentView.setProgressVisible(false);
                        SelectCrewActivity.this.orderContentView.setOrderUpdatedNow(false);
                        SelectCrewActivity.this.chatTransitionPending = false;
                    }

                    @Override
                    public void onDeclined() {
                        // The order keeps its values: the draft is the order again, and the update ends
                        orderManager.discardChanges();
                        SelectCrewActivity.this.dismissUpdateProgress();
                        SelectCrewActivity.this.resumeOrderUpdates();
                        SelectCrewActivity.this.chatTransitionPending = false;
                        OrderCreationState state = creationState;
                        if(state != null && state.isEditMode()) {
                            ActiveOrder order = orderManager.getDraftOrder();
                            if(order != null) {
                                order.setEditMode(false);
                                SelectCrewActivity.this.reloadOrderData();
                            }
                        }
                    }
                });
                // The shared tail is skipped here. onConfirmed does its own progress dismissal and
                // resume, and ends the update as onDeclined does.
                return;
            }
            // Any other code shows the update error and falls through to the shared tail.
            showUpdateOrderError();
        }
        // Shared tail: drop progress, refresh the views and resume updates. Clearing
        // chatTransitionPending last allows another update to start.
        dismissUpdateProgress();
        updateOrderViews();
        orderContentView.setOrderUpdatedNow(false);
        resumeOrderUpdates();
        chatTransitionPending = false;
    }

    private void sendOnCallEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_call", bundle);
    }

    /**
     * Routes a cancel by its price. Above zero, the penalty dialog asks first. At zero, the cancel
     * panel with reasons opens when reasons are on; otherwise the cancel is dispatched at once. A
     * price of 150 gives the dialog, 0 with reasons gives the panel. The cancel state comes from
     * getOrderCancelReason on each call.
     */
    private void requestCrewForPrice(double price) {
        if(price > 0.0) {
            showCrewSelectDialog(getOrderCancelReason());
        }
        else if(AppConfig.getInstance().isCancelReasonsEnabled()) {
            showCancelState(getOrderCancelReason());
        }
        else {
            finishOrderCancellation(getOrderCancelReason());
        }
    }

    /**
     * Flips location tracking between started and stopped.
     */
    private void toggleLocationTracking() {
        if(AppSettings.getInstance().isTrackingActive()) {
            AppSettings.getInstance().stopTracking();
        }
        else {
            AppSettings.getInstance().startTracking();
        }
    }

    /**
     * Fades the alert panel out only while the notice owns it. The flag and the timer are cleared
     * together, and only when both the handler and its task are present.
     */
    private void hideNoticePanel() {
        if(isNoticeVisible) {
            ViewFadeAnimator.fade(alertView, false, null);
            ViewFadeAnimator.fade(alertTitleView, false, null);
            ViewFadeAnimator.fade(alertMessageView, false, null);
            ViewFadeAnimator.fade(alertActionView, false, null);

            Handler handler = uiHandler;
            if(handler != null) {
                Runnable task = errorDismissTask;
                if(task != null) {
                    handler.removeCallbacks(task);
                    uiHandler = null;
                    errorDismissTask = null;
                    isNoticeVisible = false;
                }
            }
        }
    }

    /**
     * Puts the control bar back into the map container at the end of the bottom block expand.
     */
    private void showOverlayContainer() {
        showPanel(mapContainer, orderControlView);
    }

    /**
     * A failed cancel is passed to the caller's callback and the pending status is dropped.
     */
    private void onOrderCancelError(OrderControlView.ErrorCallback callback, Throwable error) throws Exception {
        if(callback != null) {
            callback.onError(error);
        }
        pendingOrderId = null;
    }

    /**
     * A failed update ends like the result path: progress off, the acceleration panel told, the
     * error shown and reported, the poll resumed and chatTransitionPending cleared so another
     * update can start.
     */
    private void handleOrderUpdateError(Throwable error) throws Exception {
        orderContentView.setProgressVisible(false);
        accelerationView.onOrderUpdateFailed(error);
        orderContentView.setOrderUpdatedNow(true);
        showUpdateOrderError();
        dismissUpdateProgress();
        ErrorHandlers.getInstance().handle(error);
        resumeOrderUpdates();
        chatTransitionPending = false;
    }

    private void sendCrewAssignedEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_status_crew_assigned", bundle);
    }

    /**
     * Queue message on the shared alert panel. It is not shown while an acceleration expand is
     * pending, while already up, or once the manager says it was shown. Its action refreshes the
     * bottom views, and the manager is told the panel is up.
     */
    private void showQueuePanel() {
        if(!isExpandPending && !isQueueVisible && !OrderManager.getInstance().isQueueMessageShown()) {
            alertTitleView.setText(R.string.dialog_alert_title);
            alertMessageView.setText(R.string.order_in_queue_snackbar_msg);
            alertActionView.setText(R.string.app_error_dialog_btn);

            final SelectCrewActivity activity = this;
            alertActionView.setOnClickListener(v -> {
                activity.onRefreshClick(v);
            });

            alertActionView.setTextColor(ContextCompat.getColor(this, R.color.accent));

            if(!isQueueVisible) {
                isQueueVisible = true;

                ViewFadeAnimator.fade(alertView, true, null);
                ViewFadeAnimator.fade(alertTitleView, true, null);
                ViewFadeAnimator.fade(alertMessageView, true, null);
                ViewFadeAnimator.fade(alertActionView, true, null);

                OrderManager.getInstance().onInfoPanelShown();
            }
        }
    }

    /**
     * Resets the order's payment and clears its data; nothing happens without an order.
     */
    private void clearOrderSecondaryData() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().resetOrderPayment(order.getId());
            PaymentManager.getInstance().clearOrderData(order.getId());
        }
    }

    /**
     * Fades the panel out only when the queue message owns it, and tells the manager it went down.
     */
    private void hideQueuePanel() {
        if(isQueueVisible) {
            isQueueVisible = false;
            OrderManager.getInstance().onInfoPanelHidden();

            ViewFadeAnimator.fade(alertView, false, null);
            ViewFadeAnimator.fade(alertTitleView, false, null);
            ViewFadeAnimator.fade(alertMessageView, false, null);
            ViewFadeAnimator.fade(alertActionView, false, null);
        }
    }

    /**
     * Start hook of the cancel expand: the cancel panel is made visible and opaque.
     */
    private void showSearchOverlay() {
        if(cancelOrderView != null) {
            cancelOrderView.setVisibility(View.VISIBLE);
            cancelOrderView.setAlpha(1.0f);
        }
    }

    /**
     * Clears the control bar's buttons, then ends the order flow.
     */
    private void finishOrderTracking() {
        orderControlView.clearButtons();
        finishOrderFlow();
    }

    /**
     * Resolves an order link returned from another screen. It is parsed on an io thread and opened
     * on the main thread; an intent without data does nothing.
     */
    private void handleOrderLinkIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        Uri data = intent.getData();
        if(data == null) {
            return;
        }
        final SelectCrewActivity activity = this;
        Disposable disposable = OrderManager.getInstance().parseOrderLink(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orderId -> activity.onOrderLinkResolved(orderId), ErrorHandlers.getInstance()::handle);
        disposables.add(disposable);
    }

    private void sendCrewAtPlaceEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_status_crew_at_place", bundle);
    }

    /**
     * Update error dialog; OK only dismisses it.
     */
    private void showUpdateOrderError() {
        WarningDialog warningDialog = new WarningDialog();
        warningDialog.setTitle(getString(R.string.dialog_alert_title));
        warningDialog.setMessage(getString(R.string.update_order_error_message));
        warningDialog.setButtonText(getString(R.string.app_ok));
        warningDialog.setOnButtonClickListener(warningDialog::dismiss);
        warningDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * Closes the progress dialog when it exists and is showing.
     */
    private void dismissProgressDialog() {
        if(crewListController != null && crewListController.isShowing())
            crewListController.dismiss();
    }

    /**
     * Fades the panel out only while the penalty owns it, and cancels the shared auto-hide timer.
     */
    private void hidePenaltyPanel() {
        if(isPenaltyVisible) {
            isPenaltyVisible = false;
            ViewFadeAnimator.fade(alertView, false, null);
            ViewFadeAnimator.fade(alertTitleView, false, null);
            ViewFadeAnimator.fade(alertMessageView, false, null);
            ViewFadeAnimator.fade(alertActionView, false, null);

            cancelTimer();
        }
    }

    /**
     * The card and the map container are hidden, with alpha reset to 1 for their next showing.
     */
    private void hideOrderViews() {
        if(orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1.0f);
        }

        if(mapContainer != null)
            mapContainer.setVisibility(View.GONE);

        if(orderControlView != null) {
            orderControlView.setAlpha(1.0f);
        }
    }

    private void handleOrderStateError(Throwable error) {
        showUnableToCancelDialog();
        ErrorHandlers.getInstance().handle(error);
    }

    /**
     * Hides the map; onPause calls it.
     */
    private void hideMap() {
        MapFragmentView mapView = this.mapView;
        if(mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    private void sendCrewOnTheWayEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_status_crew_on_the_way", bundle);
    }

    /**
     * The dialog is built once and reused on later calls. Its listener and payment mode are
     * refreshed on every call.
     */
    private void showCrewSelectDialog(final CrewState order) {
        if (crewSelectDialog == null) {
            crewSelectDialog = new OrderPaymentSubscriber();
        }
        crewSelectDialog.setListener(new OrderPaymentSubscriber.Listener() {
            @Override
            public void onConfirm() {
                // With cancel reasons on, the cancel panel opens; otherwise the cancel state is
                // dispatched at once.
                if (!AppConfig.getInstance().isCancelReasonsEnabled()) {
                    SelectCrewActivity.this.updateOrderState(order);
                } else {
                    SelectCrewActivity.this.showCancelState(order);
                }
            }

            @Override
            public void onDismiss() {
            }
        });

        crewSelectDialog.setPaymentEnabled(AppConfig.getInstance().isPaymentEnabled());

        // Checking both isShowing and isAdded keeps repeated calls from adding the fragment twice;
        // the show event is logged only when it actually opens.
        if (!crewSelectDialog.isShowing() && !crewSelectDialog.isAdded()) {
            crewSelectDialog.showDialog(getSupportFragmentManager(), null);
            sendPenaltyDialogShowEvent();
        }
    }

    /**
     * Closes the progress dialog and both payment snackbars, and disposes the payment
     * subscriptions.
     */
    private void dismissMessages() {
        dismissProgressDialog();
        if(!orderSubscriptions.isDisposed()) {
            orderSubscriptions.dispose();
        }
        if(holdSuccessSnackbar != null) {
            holdSuccessSnackbar.dismiss();
        }
        if(paymentChangedSnackbar != null) {
            paymentChangedSnackbar.dismiss();
        }
    }

    /**
     * Hides the crew list and the bottom bar.
     */
    private void hideCrewPanels() {
        crewListView.setVisibility(View.GONE);
        bottomBarView.setVisibility(View.GONE);
    }

    /**
     * Handler for CHECKING_CREW_AVAILABILITY_CANCELED. It ends the screen according to the cancel
     * state saved in the cancel panel: creation finish for an auto-search cancel, flow finish for
     * a checking cancel, and a full cancel otherwise.
     */
    private void handleCancelState() {
        switch(cancelOrderView.getCancelState()) {
            case AUTO_SEARCH_CANCELED:
                finishOrderCreation();
                break;
            case CHECKING_CREW_AVAILABILITY_CANCELED:
                finishOrderFlow();
                break;
            default:
                finishOrderCancel();
                break;
        }
    }

    /**
     * Clears the control bar's buttons and order, then ends the order flow.
     */
    private void stopOrderTracking() {
        orderControlView.clearButtonsAndOrder();
        finishOrderFlow();
    }

    private void sendDriverCallEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_driver_call", bundle);
    }

    /**
     * Penalty message on the shared alert panel. It shows only while active, with no acceleration
     * expand pending, when not already up, and once the manager says it has not been shown.
     */
    private void showPenaltyPanel() {
        if(isActivityActive() && !isExpandPending && !isPenaltyVisible && !OrderManager.getInstance().isPenaltyMessageShown()) {
            alertTitleView.setText(R.string.dialog_alert_title);
            alertMessageView.setText(R.string.penalty_snackbar_msg);
            alertActionView.setText(R.string.app_error_dialog_btn);
            alertActionView.setTextColor(ContextCompat.getColor(this, R.color.penalty_sneck_action_color));

            final SelectCrewActivity activity = this;
            alertActionView.setOnClickListener(v -> {
                activity.onPenaltyActionClick(v);
            });

            if(!isPenaltyVisible) {
                isPenaltyVisible = true;

                ViewFadeAnimator.fade(alertView, true, null);
                ViewFadeAnimator.fade(alertTitleView, true, null);
                ViewFadeAnimator.fade(alertMessageView, true, null);
                ViewFadeAnimator.fade(alertActionView, true, null);

                OrderManager.getInstance().onInfoPanelShown();

                // The penalty panel hides itself after ten seconds
                uiHandler = new Handler();
                errorDismissTask = () -> activity.hidePenaltyPanel();
                uiHandler.postDelayed(errorDismissTask, 10000L);
            }
        }
    }

    /**
     * Collapses an open acceleration or cancel panel. The prepare queue hides the overlay; the
     * collapse animation has showOrderPanels and hideStatusView as its two hooks; the caller's
     * callback comes last.
     */
    private void animateCrewListTransition(ZoneTouchInfo touchInfo, final AnimationCallbacks.Callback sourceState) {
        Queue<PanelAnimation> first = complexAnimator.buildPrepareQueue(touchInfo, false, this::hideOverlayView);
        Queue<PanelAnimation> second = complexAnimator.buildAnimationQueue(
                touchInfo,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                this::showOrderPanels,
                this::hideStatusView
        );
        animationQueue.play(second, first, sourceState);
    }

    /**
     * Before the funds dialog, every container is hidden and the overlay stays visible behind the
     * dialog.
     */
    private void hideBottomViews() {
        mapContainer.setVisibility(View.GONE);
        mainContainer.setVisibility(View.GONE);
        contentContainer.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);
    }

    // Intentionally empty.
    private static void noOpAction() throws Exception {
    }

    /**
     * Closes the progress dialog and reports the error.
     */
    private void handleLoadingError(Throwable throwable) {
        dismissProgressDialog();
        ErrorHandlers.getInstance().handle(throwable);
    }

    /**
     * Expands the chat over the screen. A card that is already MAXIMIZED is left alone. While the
     * card is moving or being dragged, no prepare steps run and the overlay is not faded in. At
     * the end all panels hide and the chat is marked visible.
     */
    private void animateChatExpand(final ZoneTouchInfo touchInfo, final AnimationCallbacks.Callback sourceState) {

        if (orderContentView.getAnimatingState() == OrderPanelState.MAXIMIZED) {
            return;
        }

        Queue<PanelAnimation> first;
        if (orderContentView.isInTransition() || orderContentView.isDragging()) {
            first = complexAnimator.emptyQueue();
        } else {
            showUpperHeader();
            first = complexAnimator.buildPrepareQueue(touchInfo, true, null);
        }

        Queue<PanelAnimation> second = complexAnimator.buildAnimationQueue(
                touchInfo,
                ComplexAnimatorController.Animation.CHAT_EXPAND,
                this::showChatLayout,
                () -> {
                    hideAllPanels();
                    setChatPanelVisible(true);
                }
        );
        animationQueue.play(second, first, sourceState);
    }

    private void sendStatusMovingToSourceEvent() {
        Analytics.getInstance().logEvent("on_status_moving_to_source_address", new Bundle());
    }

    /**
     * The confirm action is bound when the dialog is built, so it keeps the crew state of the
     * first call; later calls only show the same dialog again.
     */
    private void showAddressDialog(final CrewState state) {
        if (orderEditor == null) {
            orderEditor = new DialogRef();
            orderEditor.setOnConfirmAction(() -> onCrewStateChanged(state));
        }

        if (!orderEditor.isShowing() && !orderEditor.isAdded()) {
            orderEditor.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Collapses the bottom block; it is skipped when the map container is already gone.
     */
    private void animateCollapseBottomBlock(final ZoneTouchInfo touchInfo, final AnimationCallbacks.Callback sourceState) {
        if (mapContainer.getVisibility() == View.GONE) {
            return;
        }

        Queue<PanelAnimation> first = complexAnimator.emptyQueue();
        Queue<PanelAnimation> second = complexAnimator.buildAnimationQueue(touchInfo, ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK);
        animationQueue.play(second, first, sourceState);
    }

    /**
     * The panel reports acceleration completion back to this screen.
     */
    private void initAccelerationView() {
        accelerationView = new OrderSlidingPanel(this);
        accelerationView.setAccelerationCompletedListener(this);
    }

    /**
     * Drops an address picked for an order update, once the pin has faded in.
     */
    private void clearAddressForUpdatingOrder() {
        if (pinView.isAddressUpdateMode() && pinView.getAddressForUpdatingOrder() != null) {
            pinView.applyAddress(null);
        }
    }

    /**
     * Runs two seconds after a restore outside restoring mode.
     */
    private void setAwaitingDepartureState() {
        this.setCrewState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        dispatchOrderState();

    }

    /**
     * Whether the last transition counts as a change for the control bar. Falling back to NEW from
     * AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS, RESTORE_EXISTING_ORDER or
     * CREW_ARRIVED_TO_DEPARTURE_ADDRESS does not count. Any other pair of different states does,
     * for example NEW to IN_QUEUE. Equal states, or a null on either side, give false.
     */
    private boolean isStateChanged() {
        if (this.previousOrderState != null && currentOrderState != null) {
            if ((this.previousOrderState == CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS || this.previousOrderState == CrewState.RESTORE_EXISTING_ORDER)
                    && currentOrderState == CrewState.NEW) {
                return false;
            }
        }
        if (this.previousOrderState != null && currentOrderState != null) {
            if (this.previousOrderState == CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS && this.currentOrderState == CrewState.NEW) {
                return false;
            }
        }

        if (this.previousOrderState != null && this.currentOrderState != null) {
            return !this.previousOrderState.equals(this.currentOrderState);
        }

        return false;
    }

    /**
     * Logs the cancel with the saved order status and flushes analytics at once; nothing is logged
     * when no status was saved.
     */
    private void sendOrderCancelEvent() {
        if (pendingOrderId != null && !pendingOrderId.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("order_state", pendingOrderId);
            Analytics.getInstance().logEvent("on_order_cancel", bundle);
            Analytics.getInstance().flush();
        }
    }

    /**
     * Opens the screen for an order from history. The callback is held weakly and runs once when
     * this screen is done with the order.
     */
    public static void startFromHistory(Context packageContext, OrdersHistoryActivity.OnFinishCallback callback) {
        Intent intent = new Intent(packageContext, SelectCrewActivity.class);
        startSelectCrewOnly = false;

        historyActivityRef = new WeakReference<>(callback);
        packageContext.startActivity(intent);
    }

    /**
     * Collapses the acceleration panel into the order card; no prepare steps run while the card is
     * moving or being dragged.
     */
    private void animateCrewSelection(final ZoneTouchInfo touchInfo, final AnimationCallbacks.Callback sourceState) {
        Queue<PanelAnimation> first;
        if (orderContentView.isInTransition() || orderContentView.isDragging()) {
            first = complexAnimator.emptyQueue();
        } else {
            first = complexAnimator.buildPrepareQueue(touchInfo, false, this::showPanelsAfterHide);
        }
        Queue<PanelAnimation> second = complexAnimator.buildAnimationQueue(
                touchInfo,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                this::onCrewSelectionCollapsed,
                this::hideCallOverlay
        );
        animationQueue.play(second, first, sourceState);
    }

    /**
     * Picks the flow from the order data. A live order is restored. With crew selection available,
     * manual choice gives a new order, and otherwise a ready-to-submit form starts an auto search.
     * Without crew selection only a ready form starts an auto search. The ready flag is cleared
     * when used, so a recreated screen does not submit again. With no match the mode stays null.
     */
    private void chooseOrderMode() {
        OrderManager orderManager = OrderManager.getInstance();
        AppSettings appSettings = AppSettings.getInstance();

        if (orderManager.hasLiveOrder()) {
            orderMode = OrderFlowState.RESTORING_EXISTING_ORDER;
            return;
        }

        if (orderManager.getOrderForm().isCrewSelectionAvailable()) {
            if (appSettings.isCrewSelectionEnabled() && appSettings.isManualCrewChoiceAllowed()) {
                orderMode = OrderFlowState.CREATING_NEW_ORDER;
            } else if (orderManager.isReadyToSubmit()) {
                orderManager.setReadyToSubmit(false);
                orderMode = OrderFlowState.CREATING_AUTO_SEARCH_ORDER;
            }
        } else if (orderManager.isReadyToSubmit()) {
            orderManager.setReadyToSubmit(false);
            orderMode = OrderFlowState.CREATING_AUTO_SEARCH_ORDER;
        }
    }

    /**
     * The flag is set after the callback, so the callback itself still sees the earlier value.
     */
    private void onDoneClicked(Runnable callback, View view) {
        if (callback != null) {
            callback.run();
        }
        isDoneClicked = true;
    }

    /**
     * Success of the client-inside request: the order poll stops, its timestamp is dropped and the
     * order flow resets.
     */
    private void refreshOrderViews() throws Exception {
        disposeSecondarySubscription();
        removeCurrentOrder();
        resetOrderFlow();
    }

    /**
     * True when an order exists and no poll is running; onResume starts one then.
     */
    private boolean hasPendingOrder() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        return (currentOrder != null &&
                (orderDisposable == null || orderDisposable.isDisposed()));
    }

    private void sendOrderEditOpenEvent() {
        Analytics.getInstance().logEvent("on_order_edit_open", new Bundle());
    }

    /**
     * Like startFromHistory with a second callback, which runs when the funds screen opened from
     * here ends.
     */
    public static void startWithHistory(Context packageContext, OrdersHistoryActivity.OnFinishCallback cbk1, OrdersHistoryActivity.OnFinishCallback cbk2) {
        Intent intent = new Intent(packageContext, SelectCrewActivity.class);
        startSelectCrewOnly = false;

        historyActivityRef = new WeakReference<>(cbk1);
        historyActivityRefSecond = new WeakReference<>(cbk2);

        packageContext.startActivity(intent);
    }

    /**
     * Collapses the card. It does nothing when the card is gone or already collapsed. The action
     * button hides and map gestures stop during the move, then the collapsed layout is set and the
     * caller's callback runs.
     */
    private void collapseOrderAnimated(final AnimationCallbacks.Callback secondState) {
        if (orderContentView == null ||
                orderContentView.getAnimatingState() == OrderPanelState.COLLAPSED) {
            return;
        }

        actionButton.setVisibility(View.GONE);
        mapTouchLayer.setMapUserInteractionEnabled(false);

        Queue first = complexAnimator.buildPrepareQueue(
                buildOrderAnimationState(null),
                false,
                SelectCrewActivity.this::hideBannerView
        );

        Queue second = complexAnimator.buildAnimationQueue(
                buildOrderAnimationState(null),
                ComplexAnimatorController.Animation.COLLAPSE
        );

        animationQueue.play(second, first, () -> runCallbackAfterReset(secondState));
    }

    /**
     * The layout listener is registered before the controller exists. It fires after onCreate's
     * first layout pass, by which time complexAnimator is set.
     */
    private void initControllers() {
        final ViewTreeObserver observer = rootLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                complexAnimator.setRootView(rootLayout);
            }
        });

        complexAnimator = new ComplexAnimatorController();
        animationQueue = new CrewPanelMarkers();
        animationHelper = new MapTouchMover();
    }

    /**
     * Shows the Done button for an address pick. When the map container is hidden, the bottom
     * block slides back in and the main container shrinks to make room. The pin and location
     * overlay fade in, and the button runs the action.
     */
    private void showDoneButton(final Runnable runnable) {
        actionButton.setVisibility(View.VISIBLE);

        if (mapContainer.getVisibility() == View.GONE) {
            animateBottomIn();
            adjustMainContainerHeight();
        }

        ViewFadeAnimator.fade(pinView, true, this::clearAddressForUpdatingOrder);
        ViewFadeAnimator.fade(bottomOverlayView, true, null);

        if (mapView != null) {
            mapView.refresh();
        }

        actionButton.setOnClickListener(view -> onDoneClicked(runnable, view));
    }

    /**
     * A failed client-inside request is reported and shown as a toast while active.
     */
    private void handleFinishOrderError(Throwable throwable) throws Exception {
        ErrorHandlers.getInstance().handle(throwable);
        if (isActivityActive()) {
            Toast.makeText(this, R.string.finish_order_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when the order has no payment options; false without an order.
     */
    private boolean isOrderUnpaid() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        return currentOrder != null && currentOrder.getPaymentOptions() == null;
    }

    private void sendPenaltyDialogShowEvent() {
        Analytics.getInstance().logEvent("on_penalty_dialog_show", new Bundle());
    }

    /**
     * Opens the screen for crew choice only, with no history callbacks.
     */
    public static void startSelectCrew(Context packageContext) {
        Intent intent = new Intent(packageContext, SelectCrewActivity.class);
        startSelectCrewOnly = true;
        packageContext.startActivity(intent);
    }

    /**
     * An existing order can be edited only when editing is neither blocked nor hidden and it has
     * no crew with a code. Without an order, the new-order block applies as well.
     */
    private boolean canEditOrder() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        if (currentOrder != null) {
            Crew crew = currentOrder.getCrew();
            boolean orderEditingBlocked = AppSettings.getInstance().isOrderEditingBlocked();
            boolean orderEditingHidden = AppSettings.getInstance().isOrderEditingHidden();

            return !orderEditingBlocked
                    && !orderEditingHidden
                    && (crew == null || TextUtils.isEmpty(crew.getCrewCode()));
        }

        boolean orderEditingBlocked = AppSettings.getInstance().isOrderEditingBlocked();
        boolean orderEditingHidden = AppSettings.getInstance().isOrderEditingHidden();
        boolean newOrderEditingBlocked = AppSettings.getInstance().isNewOrderEditingBlocked();
        return !orderEditingBlocked
                && !orderEditingHidden
                && !newOrderEditingBlocked;
    }

    /**
     * The chat starts in STATE mode with this screen as its listener.
     */
    private void initChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    /**
     * Same as onDoneClicked, used by setupMapForDeparture.
     */
    private void onCrewDoneClicked(Runnable runnable, View view) {
        if (runnable != null) {
            runnable.run();
        }
        isDoneClicked = true;
    }

    private void refreshOrderContent() {
        orderContentView.refresh();
    }

    /**
     * True when the form has an address list.
     */
    private boolean hasOrderRoute() {
        OrderForm orderForm = OrderManager.getInstance().getOrderForm();
        return orderForm != null && orderForm.getAddresses() != null;
    }

    /**
     * Logs the screen view on each resume.
     */
    private void openOrderEditor() {
        Analytics.getInstance().logScreen(this, ScreenName.SELECT_CREW, getClass(), new Bundle());
    }

    /**
     * Picks one crew source. With crew selection on and no new order pending, it is the order's
     * crews when an order exists, else the available crews. Otherwise it is the nearby crews,
     * unless crews are hidden. With no source nothing is subscribed.
     */
    private void subscribeOrderCrew() {
        if (crewDisposable != null) {
            return;
        }
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        Flowable<? extends List<?>> flowable = null;
        AppSettings settings = AppSettings.getInstance();

        if (settings.isCrewSelectionEnabled() && !isNewOrderPending()) {
            flowable = currentOrder != null ? settings.getOrderCrews() : settings.getAvailableCrews();
        } else if (!settings.isCrewsHidden()) {
            flowable = settings.getNearbyCrews();
        }

        if (flowable != null) {
            Disposable d = crewDisposable = flowable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onCrewsLoaded, SelectCrewActivity::onCrewsLoadError);
            disposables.add(d);
        }
    }

    /**
     * The factory may return null, and then the map setup is skipped. Long press is enabled only
     * when location sharing is. The initial padding is the content height, or 40% of the screen
     * when that is under 100 pixels: a 60-pixel card on a 2000-pixel screen gives 800.
     */
    private void initMapFragment() {
        mapView = new MapViewFactory().create(this, this);

        if (mapView != null) {
            addToContainer(R.id.select_crew_activity_map_container, mapView);

            mapTouchLayer.setListener(this);
            mapTouchLayer.setMapUserInteractionEnabled(true);

            boolean shouldShowSendLocationButton = LocationShareManager.getInstance().isEnabled();
            mapTouchLayer.setLongPressable(shouldShowSendLocationButton);

            mapView.setShouldUseCoordinatesCorrection(true);
            if (isAllPanelsHidden()) {
                int height = getContentHeight();
                if (height < 100) {
                    height = getPanelHeight();
                }
                mapView.setBottomPadding(height);
            }
        }
    }

    /**
     * The location button runs moveMapToCurrentPosition and gets the tinted pointer icon.
     */
    private void initCurrentLocationButton() {
        View overlay = bottomOverlayView;
        overlay
                .findViewById(R.id.current_location_button_clickable)
                .setOnClickListener(this::onCurrentLocationClick);

        Drawable image = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(image);
    }

    /**
     * The Done button is bound even when the map part returns early. The ripple and
     * departure-with-crews modes turn off map gestures and long press; any other saved mode turns
     * them on. The saved mode is then applied.
     */
    private void setupMapForDeparture(Runnable runnable) {

        actionButton.setOnClickListener(v -> onCrewDoneClicked(runnable, v));

        OrderPanelAnimator mapPanel = markersDisplayType;
        if (mapPanel == null || mapView == null) return;

        boolean isBusyWithAnimation = mapPanel == OrderPanelAnimator.RIPPLE_ANIMATION
                || mapPanel == OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
        mapTouchLayer.setMapUserInteractionEnabled(!isBusyWithAnimation);
        mapTouchLayer.setLongPressable(!isBusyWithAnimation);

        mapView.setMarkersDisplayingType(markersDisplayType);
        mapView.setAddressTypeToSelectByMoving(null);
        mapView.refresh();
    }

    /**
     * Marks Done on the screen and on the card before the action runs.
     */
    private void onDoneButtonClicked(Runnable runnable, View view) {
        isDoneClicked = true;
        if (orderContentView != null) {
            orderContentView.setDoneButtonClicked(true);
        }
        runnable.run();
    }

    private void sendCrewSelectOnMapEvent() {
        Analytics.getInstance().logEvent("on_crew_select_on_map", new Bundle());
    }

    /**
     * Starts the order poll when it is not running, clearing the map first when it is ready. Each
     * five-second tick takes one order update, handles it on the main thread, gets one estimate,
     * keeps it only when it has a crew list, reloads the draft's cost on an io thread and stores
     * it. Errors end the poll, and a later call restarts it.
     */
    private void subscribeOrderData() {
        if (mapView != null && isMapReady) {
            mapView.clearMap();
        }

        if (orderDisposable != null && !orderDisposable.isDisposed()) {
            return;
        }
        final OrderManager orderManager = OrderManager.getInstance();
        final DateFormatter formatter = DateFormatter.getInstance();

        Disposable orderPriceDisposable = orderDisposable = createRefreshTimer()
                .flatMap(tick -> requestOrderInfo(orderManager, tick))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(order -> handleOrderUpdate(orderManager, order))
                .flatMap(order -> createPreliminaryInfoSource())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter(this::isPreliminaryInfoValid)
                .flatMapSingle(v -> getPreliminaryCostSingle(formatter, v))
                .subscribe(SelectCrewActivity::onPreliminaryCostLoaded, this::onOrderInfoError);

        disposables.add(orderPriceDisposable);
    }

    /**
     * Puts the card into the main container and sets its state by order mode. Only
     * CREATING_NEW_ORDER shows the overlay over an expanded card and logs the screen event. A mode
     * outside the three returns before the final refresh.
     */
    private void setupOrderView() {
        orderContentView.setListener(this);
        orderContentView.initViews();
        updatePlaceHolders();

        showPanel(mainContainer, orderContentView);

        if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            updateOrderStatus();
            orderContentView.setOrderState(CrewSelectionState.UPDATING_CREATED_ORDER_STATE);
        } else if (orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            updateCrewPanel();
            orderContentView.setOrderState(CrewSelectionState.ORDER_AUTO_SEARCH);
        } else if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            updateCrewPanel();
            orderContentView.setOrderState(CrewSelectionState.SELECTING_AVAILABLE_CREW);

            if (orderContentView.getAnimatingState().equals(OrderPanelState.EXPANDED)) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1f);
            }
            sendSelectCrewScreenOpenEvent();
        } else return;

        orderContentView.refresh();
    }

    /**
     * The crews-on-map view reports back to this screen.
     */
    private void initCrewListView() {
        availableCrewsView = new CrewSelectListener(this);
        availableCrewsView.setListener(this);
    }

    private void onCurrentLocationClick(View view) {
        moveMapToCurrentPosition();
    }

    /**
     * Takes the card out, brings back the default views, hides the acceleration panel and all
     * panels, and marks the order screen as hidden.
     */
    private void hideOrderScreen() {
        removeFromLayout(mainContainer, orderContentView);
        restoreDefaultViews();

        accelerationView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        hideAllPanels();

        isOrderScreenVisible = false;
    }

    private void sendSelectCrewScreenOpenEvent() {
        Analytics.getInstance().logEvent("on_select_crew_screen_open", new Bundle());
    }

    /**
     * Starts the location sharing stream only when signed in, sharing is enabled and no stream is
     * running. IO errors are retried.
     */
    private void subscribeCrewUpdates() {
        if (!AuthManager.getInstance().isAuthorized()) return;

        final LocationShareManager config = LocationShareManager.getInstance();
        if (!config.isEnabled()) return;
        if (crewListDisposable == null) {
            Disposable d = crewListDisposable = config
                    .getApi()
                    .observeLocations()
                    .subscribeOn(Schedulers.io())
                    .compose(config.getTransformer())
                    .retry(SelectCrewActivity::isConnectionError)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onOrdersListLoaded, ErrorHandlers.getInstance()::handle);
            disposables.add(d);

        }
    }

    /**
     * The count text starts at "0" and is then set from the manager.
     */
    private void setupOrdersButton() {
        View button = ordersButton;
        button.findViewById(R.id.orders_clickable).setOnClickListener(this::onOrdersButtonClick);
        crewCountText.setText("0");

        updateOrdersCount();

        Drawable image = BitmapUtils.getTintedDrawable(R.drawable.ic_orders, R.color.map_buttons_color);
        ((ImageView) button.findViewById(R.id.orders_img)).setImageDrawable(image);
    }

    /**
     * The cancel panel reports both closing and its actions back here.
     */
    private void initOrderCloseView() {
        cancelOrderView = new ChatPanelView(this);
        cancelOrderView.setViewCloseListener(this);
        cancelOrderView.setListener(this);
    }

    private void collapseOrderContent() {
        orderContentView.setAnimatingContainerState(OrderPanelState.COLLAPSED);
        layoutOrderContainers();
    }

    /**
     * The history callback runs a second after the panels are hidden.
     */
    private void restoreFromHistory(OrdersHistoryActivity.OnFinishCallback callback) {
        removeFromLayout(mainContainer, orderContentView);
        accelerationView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        hideAllPanels();

        Handler handler = new Handler();
        handler.postDelayed(() -> runIfPresent(callback), 1000);
    }

    /**
     * Clears the top constraints of the main and draggable containers and the bottom container's
     * top margin, so the containers lay out from the bottom. A restored order's card restores its
     * own layout too.
     */
    private void layoutOrderContainers() {
        ConstraintLayout parent = (ConstraintLayout) rootLayout;
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.clone(parent);

        constraintSet.clear(R.id.select_crew_activity_main_container, ConstraintSet.TOP);
        constraintSet.clear(R.id.draggable_container, ConstraintSet.TOP);

        constraintSet.applyTo(parent);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomContainer.getLayoutParams();
        params.topMargin = 0;
        bottomContainer.setLayoutParams(params);
        bottomContainer.requestLayout();

        mainContainer.requestLayout();
        mapContainer.requestLayout();

        if (orderMode == OrderFlowState.RESTORING_EXISTING_ORDER && orderContentView != null) {
            orderContentView.restoreLayout();
        }
    }

    /**
     * The crew list goes into the bottom container only for a new order.
     */
    private void setupBottomView() {
        crewListView.setListener(this);

        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            addToContainer(R.id.select_crew_activity_bottom_container, crewListView);
        }
    }

    /**
     * Dispatches the state and refreshes whether the control bar offers acceleration.
     */
    private void updateOrderState(CrewState crewState) {
        setCrewState(crewState);
        dispatchOrderState();

        if (orderControlView != null) {
            orderControlView.updateAccelerationVisibility();

        }
    }

    private void collapseOrderAnimation() {
        animationHelper.animateClose(buildOrderAnimationState(null), this::collapseOrderContent);
    }

    private static void invokeAction(OrdersHistoryActivity.OnFinishCallback action) {
        if (action != null) {
            action.onFinish();
        }
    }

    /**
     * Saves the order's id as the last one; ids of 0 or less are skipped.
     */
    private void saveLastOrderId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getId() > 0L) {
            OrderManager.getInstance().setLastOrderId(String.valueOf(order.getId()));
        }
    }

    /**
     * Restoring and auto-search modes put the control bar in the bottom container and dispatch
     * their starting state; a new order has its crew list placed by setupBottomView instead.
     * Restoring also checks whether the chat should open.
     */
    private void setupBottomContainer() {
        orderControlView.setListener(this);
        if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            replaceFragmentView(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, orderControlView);
            setCrewState(CrewState.RESTORE_EXISTING_ORDER);
            dispatchOrderState();
            updateChatVisibility();
        } else if (orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            replaceFragmentView(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, orderControlView);
            setCrewState(CrewState.AUTO_SEARCH);
            dispatchOrderState();
            sendAutoSearchOpenEvent();
        }
    }

    /**
     * Hides the pin, resetting it to update-order mode and lowered.
     */
    private void hidePinView() {
        if (pinView != null) {
            pinView.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
            pinView.setRaised(false);
            pinView.setVisibility(View.GONE);
        }
    }

    private void expandOrderContent2() {
        orderContentView.setAnimatingContainerState(OrderPanelState.EXPANDED);
        layoutOrderContainers();
    }

    /**
     * End of closing the acceleration or cancel panel. The card goes back into the main container,
     * an order without crew shows its auto-search state, and both panels are marked hidden. With
     * isCallback set, the panels are then restored through restorePanelsAfterTransition.
     */
    private void hideDetailPanels(boolean isCallback) {
        showPanel(mainContainer, orderContentView);
        if (!hasOrderDetails()) {
            showAutoSearchState2();
        }
        if (accelerationView != null) {
            accelerationView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        }
        if (accelerationView != null) {
            cancelOrderView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        }
        adjustResizeForInput();
        isBottomOverlayShown = false;
        if (isCallback) {
            OrderSlidingPanel.FinishCallback callback = getAnimationCallback();
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /**
     * Result of creating the order with a chosen crew. Each branch ends the pending request first.
     * A free crew gives CREW_AVAILABLE. Otherwise: low funds hide the panels and show the funds
     * dialog; a busy crew or reached limit gives CREW_UNAVAILABLE and crew selection; payment and
     * data errors get their dialogs; a required finish asks about the previous order; anything
     * else shows the generic error.
     */
    private void handleOrderResponse(OrderForCreatingResponse response) {
        enableSubmitView();
        isCrewRequestPending = false;
        CrewState state;
        if (!response.isCrewAvailable()) {
            if (response.isInsufficientFunds()) {
                hideCrewPanels();
                hideBottomViews();
                showInsufficientFundsDialog();
            } else if ((response.isCrewBusy()) || response.isCrewLimitReached()) {
                disposeOrderSubscription();
                OrderManager.getInstance().setOrderAlert(true);
                orderContentView.setOrderState(CrewSelectionState.SELECTING_AVAILABLE_CREW);
                state = CrewState.CREW_UNAVAILABLE;
                setCrewState(state);
                dispatchOrderState();
            } else if (response.isPaymentError()) {
                showInsufficientFundsDialog();
            } else if (response.isDataError()) {
                showCreateOrderDataError();
            } else if (response.isFinishRequired()) {
                OrderManager.getInstance().setOrderStateFromResponse(response);
                final OrderCreationState creationState = OrderManager.getInstance().getCreationState();
                // Asks whether to finish the previous order or to continue with it
                showFinishOrderDialog(response.getMessage(), creationState != null && creationState.isCanCreate(),
                        new OrderFinishListener.Callback() {
                            @Override
                            public void onConfirm() {
                                OrderManager.getInstance().setOrderStop(null);
                                SelectCrewActivity.this.runAndClearPrimaryCallback();
                                MainActivity.start(SelectCrewActivity.this);
                                SelectCrewActivity.this.finish();
                            }

                            @Override
                            public void onCancel() {
                                // Continuing keeps the previous order: its saved favourite crew is
                                // restored and crews are loaded again.
                                OrderManager.getInstance().setOrderFinishing(false);
                                SelectCrewActivity.this.applyRestoredOrder(creationState);
                            }
                        });
            } else {
                showCreateOrderError();
            }
        } else {
            OrderManager.getInstance().setOrderAlert(false);
            state = CrewState.CREW_AVAILABLE;
            setCrewState(state);
            dispatchOrderState();
        }
    }

    /**
     * Removes the pending auto-hide, whichever panel posted it.
     */
    private void cancelTimer() {
        if (uiHandler != null && errorDismissTask != null) {
            uiHandler.removeCallbacks(errorDismissTask);
            uiHandler = null;
            errorDismissTask = null;
        }
    }

    /**
     * Starts the order's payment when payments are enabled and an order exists; the result goes to
     * handlePaymentResult.
     */
    private void subscribeCrewRequest() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.isPaymentEnabled()) {
            return;
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        SelectCrewActivity activity = this;
        Disposable subscription = paymentManager.startOrderPayment(order, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(activity::handlePaymentResult,
                        activity::onPaymentError);
        orderSubscriptions.add(subscription);
    }

    /**
     * Placeholder for the card. A restored order shows ORDER_STATE when it has a status, else
     * PRE_ORDER or, for a "new" type, AUTO_SEARCH. New and auto-search orders use PRE_ORDER or
     * AUTO_SEARCH by the form's preorder flag. A restoring mode with no order shows nothing.
     */
    private void updatePlaceHolders() {
        OrderManager manager = OrderManager.getInstance();
        OrderForm orderForm = manager.getOrderForm();
        Order order = manager.getCurrentOrder();
        OrderContentView.PlaceHoldersType placeHoldersType;
        if (orderMode == OrderFlowState.RESTORING_EXISTING_ORDER) {
            if (order == null) return;
            if (order.getStatus() != null) {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.ORDER_STATE);
            } else {
                if (order.isPreOrder()) {
                    orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
                } else if (order.getOrderType() != null && order.getOrderType().equals("new"))
                    orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        } else if (orderMode == OrderFlowState.CREATING_NEW_ORDER) {
            if (!orderForm.isPreOrder()) {
                placeHoldersType = OrderContentView.PlaceHoldersType.AUTO_SEARCH;
            } else {
                placeHoldersType = OrderContentView.PlaceHoldersType.PRE_ORDER;
            }
            orderContentView.showPlaceholder(placeHoldersType);
        } else if (orderMode == OrderFlowState.CREATING_AUTO_SEARCH_ORDER) {
            if (!orderForm.isPreOrder()) {
                placeHoldersType = OrderContentView.PlaceHoldersType.AUTO_SEARCH;
            } else {
                placeHoldersType = OrderContentView.PlaceHoldersType.PRE_ORDER;
            }
            orderContentView.showPlaceholder(placeHoldersType);
        }
    }

    private void collapseOrderContent2() {
        orderContentView.setAnimatingContainerState(OrderPanelState.COLLAPSED);
        layoutOrderContainers();
    }

    /**
     * A null result shows the creation error. True restarts the order poll, flips tracking and
     * dispatches the state again. False is ignored.
     */
    private void handleBooleanResult(Boolean result) throws Exception {
        if (result == null) {
            showCreateOrderError();
        } else if (result) {
            disposeOrderSubscription();
            toggleLocationTracking();
            subscribeOrderData();
            dispatchOrderState();
        }
    }

    /**
     * Without a saved favourite crew, or without a state, the crew list shows its empty state.
     * Otherwise the order is restored with that crew and crews are loaded again.
     */
    private void applyRestoredOrder(OrderCreationState state) {
        if (state != null && state.getFavourite() == null || state == null || state.getFavourite() == null) {
            crewListView.showEmptyState();
        } else {
            AppSettings.getInstance().setRestoringExistingOrder(true);
            OrderManager.getInstance().setOrderStop(state.getFavourite());
            orderContentView.refreshContent();
            loadOrderCrewsWithCallbacks();
        }
    }

    /**
     * Takes the chosen crew out of the list AppSettings returns, changing that list in place, then
     * clears the chosen crew.
     */
    private void removeCurrentCrew() {
        Crew source = OrderManager.getInstance().getCurrentSource();
        List<Crew> list = AppSettings.getInstance().getCrews();
        if (list != null && !list.isEmpty() && source != null) {
            list.remove(source);
        }
        OrderManager.getInstance().setOrderStop(null);
    }

    /**
     * Sends the callback request. Success shows a toast; failure goes to the phone fallback.
     */
    private void subscribeOrderLoading() {
        SelectCrewActivity activity = this;
        Disposable subscription = OrderManager.getInstance()
                .prepareDraftOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(activity::showCallRequestSent, activity::handleCrewPhoneError);
        disposables.add(subscription);
    }

    /**
     * The detector reports each detected direction into touchDirection.
     */
    private void createSelectionController() {
        currentFragment = new TouchDetector(this) {
            @Override
            public void onDirectionDetected(TouchDetector.TouchDirection state) {
                SelectCrewActivity.this.touchDirection = state;
            }
        };
    }

    /**
     * Opens the sheet for AVAILABLE and closes it for UNAVAILABLE; UNKNOWN does nothing.
     */
    private void showCrewsSheet() {
        if (crewsChoice == CrewsChoice.AVAILABLE) {
            animationHelper.animateOpen(buildOrderAnimationState(null), this::expandOrderContent2);
        } else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            animationHelper.animateClose(buildOrderAnimationState(null), this::collapseOrderContent2);
        }
    }

    private static void logError(Throwable throwable) throws Exception {
        ErrorHandlers.getInstance().handle(throwable);
    }

    /**
     * Opens a dialog for each road event whose id matches the marker's item id. Nothing happens
     * for a null marker, an id of -1 or an empty event list.
     */
    private void showRoadEventDialog(MarkerInfo event) {
        if (event == null || event.getId() == -1L) return;
        final List<RoadEventItem> roadEvents = RoadEventsProvider.getInstance().getRoadEvents();
        if (roadEvents.isEmpty()) return;

        for (RoadEventItem roadEvent : roadEvents) {
            if (roadEvent != null && roadEvent.getId() == event.getItemId()) {
                final RoadEventDialog roadEventDialog = new RoadEventDialog();
                roadEventDialog.setItem(roadEvent);
                roadEventDialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG");
            }
        }
    }

    /**
     * Removes the delayed order refresh when one is pending.
     */
    private void cancelDelayedRunnable() {
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }
    }

    /**
     * The driver call button works again after ten seconds.
     */
    private void scheduleRetry() {
        Disposable subscription = Completable.timer(10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshOrderControl);
        disposables.add(subscription);
    }

    /**
     * Finds the views and builds the card, crew list and control bar. The containers are found
     * first, because initPanels copies mapContainer into mapTouchTarget.
     */
    private void bindViews() {
        rootLayout = findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_root_view);
        contentContainer = findViewById(ru.zenrenix.taxophone.R.id.draggable_container);
        mapContainer = findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_map_container);
        mapTouchLayer = findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_map_touchable_layer);
        mainContainer = findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_main_container);
        mainContainer.setInterceptable(true);
        bottomContainer = findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container);
        initPanels();
        pinView = findViewById(ru.zenrenix.taxophone.R.id.map_position_pin);
        findLocationButton = findViewById(ru.zenrenix.taxophone.R.id.find_current_location_button);
        tabLayout = findViewById(ru.zenrenix.taxophone.R.id.indicator);
        ordersButton = findViewById(ru.zenrenix.taxophone.R.id.orders_button);
        crewCountText = findViewById(ru.zenrenix.taxophone.R.id.orders_count);
        topBarView = findViewById(ru.zenrenix.taxophone.R.id.top_bar_view);
        transparentBackground = findViewById(ru.zenrenix.taxophone.R.id.transparent_black_background);
        actionButton = findViewById(ru.zenrenix.taxophone.R.id.universal_action_button);
        actionButton.setText(ru.zenrenix.taxophone.R.string.fragment_referral_code_checked_button);
        orderContentView = new OrderContentView(this);
        crewListView = new CrewListView(this);
        orderControlView = new OrderControlView(this);
        alertView = findViewById(ru.zenrenix.taxophone.R.id.penalty_background);
        alertTitleView = findViewById(ru.zenrenix.taxophone.R.id.penalty_header);
        alertMessageView = findViewById(ru.zenrenix.taxophone.R.id.penalty_msg);
        alertActionView = findViewById(ru.zenrenix.taxophone.R.id.penalty_action);
    }

    /**
     * A refused order outside restoring mode goes to SELECTION, anything else to STATUS; then the
     * containers are laid out again.
     */
    private void updateContainerState() {
        OrderPanelState state;
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isDriverRefused() && orderMode != OrderFlowState.RESTORING_EXISTING_ORDER) {
            state = OrderPanelState.SELECTION;
        } else {
            state = OrderPanelState.STATUS;
        }
        orderContentView.setAnimatingContainerState(state);
        layoutOrderContainers();
    }

    /**
     * Start hook of the semi-expand: the acceleration panel is made visible and opaque.
     */
    private void showStatusPanel() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.VISIBLE);
            accelerationView.setAlpha(1.0f);
        }
    }

    /**
     * Checks the order's state once more and hands the result to handleBooleanResult; errors are
     * only reported.
     */
    private void observeCrewState() {
        isInteractionEnabled = false;
        SelectCrewActivity activity = this;
        Disposable subscription = OrderManager.getInstance()
                .getOrderChatStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(activity::handleBooleanResult, SelectCrewActivity::logError);
        disposables.add(subscription);
    }

    /**
     * Starts the order poll one second from now.
     */
    private void startTicker() {
        searchDisposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::subscribeOrderData);
        disposables.add(searchDisposable);
    }

    /**
     * Collapses the card after the next layout.
     */
    private void scheduleCrewsUpdate() {
        SelectCrewActivity activity = this;
        runAfterLayout(activity::collapseOrderAnimation);
    }

    /**
     * Opens the sheet and then sets the container state.
     */
    private void scheduleContainerUpdate() {
        SelectCrewActivity activity = this;
        animationHelper.animateOpen(buildOrderAnimationState(null), activity::updateContainerState);
    }

    /**
     * Hides the card and the bottom container and resets the card's and the control bar's alpha.
     */
    private void hideBottomViews2() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
        }
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        if (orderControlView != null) {
            orderControlView.setAlpha(1.0f);
            orderContentView.setAlpha(1.0f);
        }
    }

    /**
     * Works because disposeOrderSubscription nulls crewDisposable, which subscribeOrderCrew
     * checks.
     */
    private void resubscribeOrderCrew() {
        disposeOrderSubscription();
        subscribeOrderCrew();
    }

    /**
     * Sends the event to the first visible child of the main container only.
     */
    private void dispatchToMainChild(MotionEvent event) {
        int childCount = mainContainer.getChildCount();
        if (event != null && mainContainer != null && childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = mainContainer.getChildAt(i);
                if (child != null && child.getVisibility() == View.VISIBLE) {
                    child.dispatchTouchEvent(event);
                    break;
                }
            }
        }
    }

    /**
     * Opens or closes the crews sheet after the next layout.
     */
    private void scheduleCrewsSheet() {
        SelectCrewActivity activity = this;
        runAfterLayout(activity::showCrewsSheet);
    }

    /**
     * Shows the chat with the chosen crew's info and reloads it.
     */
    private void showChatView() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setDisplayState(OrderSlidingPanel.DisplayState.VISIBLE);
            chatView.setCrewInfo(OrderManager.getInstance().getCurrentSource());
            chatView.refreshChat();
        }
    }

    /**
     * Runs two seconds after the selection callback. An active order the manager lists closes the
     * sheet and saves its id; otherwise the crew-unavailable handling runs. A form with a
     * favourite crew also unblocks the list.
     */
    private void refreshOrderView(OrderManager model) {
        orderControlView.clearStatus();
        orderContentView.getItemHeightForState();

        Order order = model.getCurrentOrder();

        if (model.isOrderActive() && order != null && model.isOrderIdInList(String.valueOf(order.getId()))) {
            closeBottomSheet();
            saveLastOrderId();
        } else {
            handleCrewUnavailable();
        }

        isCrewListVisible = true;
        if (crewListView != null) {
            OrderForm orderForm = model.getOrderForm();
            if (orderForm != null && orderForm.getFavourite() != null) {
                crewListView.refresh();
                crewListView.setBlocked(false);
            }
        }
    }

    /**
     * Slides the bottom block in by the mover's offset; an offset of zero or less does nothing.
     */
    private void animateBottomIn() {
        int offset = animationHelper.getSlideOffset(bottomContainer);
        if (offset > 0) {
            bottomContainer.setAlpha(1f);
            orderControlView.setAlpha(1f);
            AnimationUtils.slide(bottomContainer, offset);
            bottomContainer.setVisibility(View.VISIBLE);
            orderControlView.setVisibility(View.VISIBLE);
        }
    }

    private void dispatchToDraggable(MotionEvent event) {
        if (event != null && draggableContainer != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    private void scheduleContainerAnimation() {
        SelectCrewActivity activity = this;
        runAfterLayout(activity::scheduleContainerUpdate);
    }

    /**
     * Fills the card's phone field.
     */
    private void setOrderText(String phone) throws Exception {
        if (orderContentView != null) {
            orderContentView.setPhoneNumber(phone);
        }
    }

    /**
     * Refreshes the order two seconds later. The handler and task are kept so onDestroy can cancel
     * them.
     */
    private void scheduleOrderRefresh() {
        OrderManager manager = OrderManager.getInstance();
        delayHandler = new Handler();
        SelectCrewActivity activity = this;
        delayedRunnable = () -> activity.refreshOrderView(manager);
        delayHandler.postDelayed(delayedRunnable, 2000L);
    }

    /**
     * Handler for MOVING_TO_SOURCE_ADDRESS. It refreshes the order and crews, shows the assigned
     * state and the crew with the departure address, re-registers the padding listeners on a
     * change, and moves the card to STATUS when nothing is open.
     */
    private void updateScreenState() {
        disposeOrderSubscription();
        OrderManager.getInstance().reloadCurrentOrder();
        CrewRepository.getInstance().clear();

        if (!isOrderCreated) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            // The detail reset is requested once, the first time the order is seen as started.
            if (order != null && (isOrderCreated = order.isOrderStarted())) {
                orderContentView.requestDetailReset();
            }
        }

        if (!currentOrderState.equals(previousOrderState)) {
            requestCrewsUpdate();
        }

        if (orderControlView != null) {
            orderControlView.showAssignedState();
        }

        if (!initialLayoutDone) {
            initialLayoutDone = true;
            // The first run also puts the control bar in the bottom container.
            onConfirmShown();
        }

        showCrewsAndDeparture();

        // isCrewChecked is set before this dispatch, so the nested call of this same handler skips
        // this block and does not loop.
        if (!isCrewChecked && !OrderManager.getInstance().isDraftCommitted()) {
            isCrewChecked = true;
            setCrewState(CrewState.MOVING_TO_SOURCE_ADDRESS);
            dispatchOrderState();
        }

        if (!currentOrderState.equals(previousOrderState)) {
            isCrewPanelShown = false;
            setupBottomPaddingListeners();
        }

        if (OrderManager.getInstance().canUseChat()) {
            setCrewsPanelShown(false);
            setChatShown(false);

            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }

        isInteractionEnabled = false;

        // The first run logs the event and sets initialized, so the next estimate is loaded fresh.
        if (!isMovingToSourceEventSent) {
            isMovingToSourceEventSent = true;
            initialized = true;
            sendStatusMovingToSourceEvent();
        }

        // An open cancel panel is closed.
        if (cancelOrderView != null && cancelOrderView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE)
            onAnimatedToggle(false);


        final boolean adjust = orderContentView.getAnimatingState() != OrderPanelState.STATUS;
        if (
                adjust &&

                        cancelOrderView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                        && chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                        && availableCrewsView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                        && !orderContentView.isDetailShown()
                        && !orderContentView.isEditing()
                        && orderContentView.getAnimatingState() != OrderPanelState.STATUS
                        && orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED) {
            SelectCrewActivity activity = this;
            runStatusAnimation(buildOrderAnimationState(null), activity::checkCrewAvailability);
        }
        hideQueuePanel();
    }

    /**
     * Shrinks the main container by the bottom block's slide offset: a height of 800 and an offset
     * of 200 give 600. Nothing happens without an offset or a measured height.
     */
    private void adjustMainContainerHeight() {
        int translation = animationHelper.getSlideOffset(bottomContainer);
        if (translation > 0) {
            int mainHeight = mainContainer.getMeasuredHeight();
            if (mainHeight > 0) {
                AnimationUtils.slide(mainContainer, mainHeight - translation);
            }
        }
    }

    /**
     * Auto-search layout. An order with an id gets AUTO_SEARCH_FOR_EXISTING_ORDER, one without
     * gets AUTO_SEARCH, and that state is dispatched. The map switches to the ripple with gestures
     * off, or the mode is saved for later while the chat or suggestions cover it.
     */
    private void showAutoSearchState2() {
        if (orderContentView != null) {
            orderContentView.setOrderState(CrewSelectionState.ORDER_AUTO_SEARCH);
            orderContentView.requestOrderReset();
            orderContentView.refreshView();
        }
        if (orderControlView != null) {
            replaceFragmentView(R.id.select_crew_activity_bottom_container, orderControlView);
            Order order = OrderManager.getInstance().getCurrentOrder();
            setCrewState(order != null && order.getId() != 0 ? CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER : CrewState.AUTO_SEARCH);
            dispatchOrderState();
        }

        if (mapView != null) {
            if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.HIDDEN && !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.RIPPLE_ANIMATION);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.RIPPLE_ANIMATION;
            }
        }

        // With an order, its state is checked once more.
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            observeCrewState();
        }
    }

    /**
     * End of the chat expand. The chat goes into the map container and is refreshed 300 ms later,
     * the map container stops taking clicks, and the card is marked MAXIMIZED.
     */
    private void expandOrderContainer() {
        showPanel(mapContainer, chatView);
        chatView.postDelayed(SelectCrewActivity.this::showChatView, 300);

        mapContainer.setClickable(false);
        mapContainer.setFocusable(false);
        // keep the drawer locked closed while the chat is expanded
        drawerLayout.setDrawerLockMode(1);
        touchEnabled = false;
        orderContentView.setAnimatingContainerState(OrderPanelState.MAXIMIZED);
        // The current params are saved before being replaced with MATCH_PARENT in both directions,
        // so the container's earlier size can be put back.
        savedLayoutParams = mapContainer.getLayoutParams();
        mapContainer.setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Redraws the pin.
     */
    private void hidePinView2() {
        pinView.refresh();
    }

    /**
     * End of the selection animation. With crews, the selection view and the refreshed list show
     * (the list only when the form has addresses). Without crews, the list hides and the card
     * shows no crews or the auto search. The map takes gestures again, then the callback runs.
     */
    private void restoreSelectionState(AnimationCallbacks.Callback callback) {
        if (orderContentView != null) {
            orderContentView.clearEdit();
            orderContentView.setAnimatingContainerState(OrderPanelState.SELECTION);
        }
        if (OrderManager.getInstance().hasOrderCrews()) {
            if (orderContentView != null) {
                orderContentView.showCrewSelectionView();
            }
            if (crewListView != null) {
                OrderForm orderForm = OrderManager.getInstance().getOrderForm();
                if (orderForm != null && orderForm.getAddresses() != null) {
                    crewListView.refresh();
                    crewListView.setListVisible(true);
                }
            }
        } else {
            if (crewListView != null) {
                crewListView.setListVisible(false);
            }
            if (orderContentView != null) {
                orderContentView.updateCrewViews();
                orderContentView.showNoCrewsOrAutoSearch();
            }
        }
        isBottomOverlayShown = false;
        if (mapTouchLayer != null) {
            mapTouchLayer.setMapUserInteractionEnabled(true);
        }
        if (callback != null) {
            callback.onAnimationEnd();
        }
    }

    /**
     * Handler for ORDER_CANCELED. It clears the order's local and payment data, saves its id and
     * sends the cancel to the server. With card payment enabled, tracking stops and the crew
     * panels hide. Otherwise the cancelled dialog opens and the control bar finishes the order.
     */
    private void refreshOrderData() {
        hidePenaltyPanel();
        if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            onChatClosed();
        }
        clearOrderLocalData();
        clearOrderSecondaryData();
        saveLastOrderId();
        OrderManager.getInstance().reloadCurrentOrder();
        OrderManager.getInstance().clearOrderCache();
        OrderManager.getInstance().cancelOrderRemote();
        OrderManager.getInstance().saveCurrentOrder();
        OrderManager.getInstance().cancelOrderEvent();
        OrderManager.getInstance().cancelOrderFlag();
        OrderManager.getInstance().sendOrderEvent();
        OrderManager.getInstance().sendOrderAck();
        OrderManager.getInstance().sendOrderAction();
        boolean preorder = PaymentManager.getInstance().isCardPaymentEnabled();
        showBottomSheetIfNeeded();
        if (preorder) {
            clearOrderSecondaryData();
            stopOrderTracking();
            hideCrewPanels();
        } else {
            showOrderCancelledDialog();

            clearOrderSecondaryData();
            Analytics.getInstance().logOrderCancelled();
            stopOrderTracking();
            orderControlView.finishOrder();
        }
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().clear();
        hideQueuePanel();
    }

    /**
     * Collapses the card when crews are off or the order is a preorder; otherwise it opens or
     * closes the crews sheet.
     */
    private void updateCrewPanel() {
        if (AppSettings.getInstance().isCrewDisabled() || OrderManager.getInstance().isOrderPreorder()) {
            scheduleCrewsUpdate();
        } else {
            scheduleCrewsSheet();
        }
    }

    /**
     * Moves the card into the updating state and the control bar into the bottom container. The
     * state is set without being dispatched: CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER for an
     * order with an id, otherwise CHECKING_CREW_AVAILABILITY. The pending bar is skipped while a
     * crew is assigned, coming, at the place or queued. Auto search is switched off either way.
     */
    private void checkCrewAvailability() {
        if (isOrderFinishing) {
            isOrderFinishing = false;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(CrewSelectionState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refreshView();
        }
        if (orderControlView != null) {

            boolean preorder = OrderManager.getInstance().canEditOrder();
            Order order = OrderManager.getInstance().getCurrentOrder();
            if ((order != null ? order.getId() : 0) != 0) {
                setCrewState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (order.getStatus() != null) {
                    if (!order.getStatus().equals("crew_assigned")
                            && !order.getStatus().equals("moving_to_source_address")
                            && !order.getStatus().equals("crew_at_place")
                            && !order.getStatus().equals("in_queue")
                    ) {
                        orderControlView.showPendingState(isStateChanged(), preorder);
                    }
                }
                if (OrderManager.getInstance().getOrderForm() != null) {
                    OrderManager.getInstance().getOrderForm().setAutoSearch(false);
                }
            } else {
                setCrewState(CrewState.CHECKING_CREW_AVAILABILITY);
                orderControlView.showPendingState(isStateChanged(), preorder);
                if (OrderManager.getInstance().getOrderForm() != null) {
                    OrderManager.getInstance().getOrderForm().setAutoSearch(false);
                }
            }
            showDepartureWithCrews();

            replaceFragmentView(R.id.select_crew_activity_bottom_container, orderControlView);
        }
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * True while the acceleration panel reports itself expanded; false when there is no panel.
     */
    private boolean isChatDisplayed() {
        return accelerationView != null && accelerationView.isExpanded();
    }

    private void showChatLayout() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setAlpha(1.0f);
        }
    }

    private void hideLoadingView() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Handler for CREW_AVAILABLE_AND_ASSIGNED: the search progress ends, auto search is switched
     * on in the form, the bar shows the awaiting state and the card shows the auto-search layout.
     */
    private void onCrewAssigned() {
        hideSearchProgress();
        if (OrderManager.getInstance().getOrderForm() != null) {
            OrderManager.getInstance().getOrderForm().setAutoSearch(true);
        }
        orderControlView.showAwaitingState(isStateChanged());
        showAutoSearchState();
        hideQueuePanel();
    }

    /**
     * Restored order setup. A non-"new" order whose sheet is not expanded, or any editable order,
     * opens the container; otherwise the card collapses. An order without a status does neither.
     */
    private void updateOrderStatus() {
        if (orderContentView.canEditCrew() && !AppSettings.getInstance().isTutorialShown()) {
            orderContentView.showNoCrewsOrAutoSearch();
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getStatus() != null) {
            if (!order.getStatus().equals("new") && !isSheetExpanded() || OrderManager.getInstance().canEditOrder()) {
                scheduleContainerAnimation();
            } else {
                scheduleCrewsUpdate();
            }
        }
    }

    /**
     * The saved-order flag is persisted before resubscribing. Both pending flags are cleared
     * before the views refresh. Then, as in checkCrewAvailability, the crew check starts again.
     */
    private void onOrderUpdated() {
        if (OrderManager.getInstance().shouldShowOrderHint()) {
            showTextInfo();
        }
        OrderManager controller = OrderManager.getInstance();
        AppSettings.getInstance().setHasSavedOrder(controller.hasSavedOrder());
        subscribeOrderData();
        controller.sendCostRequest();
        CrewRepository.getInstance().clear();
        isOrderChangePending = false;
        if (orderControlView != null) {
            boolean cancelAllowed = OrderManager.getInstance().isCancelAllowed();
            orderControlView.showPendingState(isStateChanged(), cancelAllowed);
        }
        isOrderUpdatePending = false;
        updateOrdersCount();
        if (!currentOrderState.equals(previousOrderState)) {
            isCrewPanelShown = false;
            setupBottomPaddingListeners();
        }
        OrderContentView contentView = orderContentView;
        if (contentView != null) {
            contentView.refresh();
        }
        refreshBottomViews();
        // From here until the search or order request returns, dispatchOrderState ignores calls.
        isCrewRequestPending = true;
        if (isOrderFinishing) {
            Analytics.getInstance().flush();
            sendCrewSelectOnMapEvent();
            isOrderFinishing = false;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(CrewSelectionState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refreshView();
        }
        if (orderControlView != null) {
            boolean preorder = OrderManager.getInstance().canEditOrder();
            Order order = OrderManager.getInstance().getCurrentOrder();
            // For an order with an id, the crew is looked up again through the order creation
            // chain; without one, a fresh availability search starts.
            if ((order != null ? order.getId() : 0) != 0) {
                setCrewState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (order.getStatus() != null) {
                    if (!order.getStatus().equals("crew_assigned")
                            && !order.getStatus().equals("moving_to_source_address")
                            && !order.getStatus().equals("crew_at_place")
                            && !order.getStatus().equals("in_queue")
                    ) {
                        orderControlView.showPendingState(isStateChanged(), preorder);
                    }
                }
                if (OrderManager.getInstance().getOrderForm() != null) {
                    OrderManager.getInstance().getOrderForm().setAutoSearch(false);
                }
                loadCrewsForOrder();
            } else {
                setCrewState(CrewState.CHECKING_CREW_AVAILABILITY);
                orderControlView.showPendingState(isStateChanged(), preorder);
                if (OrderManager.getInstance().getOrderForm() != null) {
                    OrderManager.getInstance().getOrderForm().setAutoSearch(false);
                }
                startCrewSearch();
            }

            showDepartureWithCrews();


            replaceFragmentView(R.id.select_crew_activity_bottom_container, orderControlView);
        }
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * Whether a "new" order without a crew is pending. With no state yet it needs the status
     * "new"; with a state it needs NEW and any status. subscribeOrderCrew then does not use the
     * order's crew list.
     */
    private boolean isNewOrderPending() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (currentOrderState == null) {
            return order != null && order.getCrew() == null && order.getStatus() != null && order.getStatus().equals("new");
        }
        return currentOrderState.equals(CrewState.NEW) && order != null && order.getCrew() == null && order.getStatus() != null;
    }

    /**
     * Hides the card, the control bar and the main container, with alpha reset to 1.
     */
    private void hideAllPanels() {
        if (orderContentView != null) {
            orderContentView.setAlpha(1.0f);
            orderContentView.setVisibility(View.GONE);
        }
        if (orderControlView != null) {
            orderControlView.setVisibility(View.GONE);
            orderControlView.setAlpha(1.0f);
        }
        if (mainContainer != null) {
            mainContainer.setVisibility(View.GONE);
        }
    }

    private void hideProgressView() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Auto-search handler: when the form exists, auto search is switched on and a search starts
     * unless one is active.
     */
    private void resumeOrderCheck() {
        if (OrderManager.getInstance().getOrderForm() != null) {
            OrderManager.getInstance().getOrderForm().setAutoSearch(true);
            resumeCrewSearch();
        }
        hideQueuePanel();
    }

    /**
     * Runs the callback once after the next layout. When the observer is no longer alive nothing
     * is registered and the callback never runs.
     */
    private void runAfterLayout(OrdersHistoryActivity.OnFinishCallback callback) {
        if (rootLayout.getViewTreeObserver().isAlive()) {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (callback != null) {
                        callback.onFinish();
                    }
                }
            });
        }
    }

    /**
     * Sets the collapsed layout without animation: the crew list hides, the map takes gestures,
     * the bottom block slides back and the bar's flap hides.
     */
    private void collapseOrderView() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(OrderPanelState.COLLAPSED);
            orderContentView.updateSelectionState();
        }
        isBottomOverlayShown = false;
        if (crewListView != null) {
            crewListView.setListVisible(false);
        }
        if (mapTouchLayer != null) {
            mapTouchLayer.setMapUserInteractionEnabled(true);
        }
        animateBottomIn();
        if (orderControlView != null) {
            orderControlView.hideFlap();
        }
    }

    /**
     * Whether a downward drag may shrink the panel. It needs DOWN and a container taller than the
     * minimum: 300 pixels with a chosen crew, say, and a container of 500 gives true. Unless
     * forced, an overlay set to hide blocks it.
     */
    private boolean isInfoOverflowing(boolean force) {
        int offset = (OrderManager.getInstance().getCurrentSource() != null) ? orderContentView.getItemHeight() : orderContentView.getInfoTextHeight();
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        return (force || !isAutoRefreshEnabled) && touchDirection == TouchDetector.TouchDirection.DOWN && (params.height > offset);
    }

    /**
     * The transaction is not read; the order is created on an io thread.
     */
    private static SingleSource<OrderForCreatingResponse> requestGpayTransaction(GpayTransaction transaction) throws Exception {
        return OrderManager.getInstance().createOrder()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Animates the card's text info in. A missing text view is skipped.
     */
    private void showTextInfo2() {
        if (orderContentView != null) {
            try {
                AnimationUtils.animateView(orderContentView.getTextInfoView());
                orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
                orderContentView.getTextInfoView().setAlpha(1.0f);
            } catch (NullPointerException error) {
                return;
            }
        }
    }

    /**
     * Handler for AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS. It refreshes the order and crews,
     * shows the crew-assigned bar and the crew with the departure address, and moves the card to
     * STATUS when nothing is open. It logs the assigned event once.
     */
    private void refreshScreenState() {
        hideStatusPanel();
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().clear();
        if (!isOrderCreated) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null && order.isCreated()) {
                isOrderCreated = true;
                if (orderContentView != null) {
                    orderContentView.requestDetailReset();
                }
            }
        }

        if (orderContentView != null && orderContentView.getAnimatingState() != OrderPanelState.STATUS
                && cancelOrderView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                && this.chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                && availableCrewsView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE
                && !orderContentView.isCrewSelectionShown()
                && !orderContentView.isEditing()
                && orderContentView.getAnimatingState() != OrderPanelState.STATUS
                        && orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED) {
            SelectCrewActivity activity = SelectCrewActivity.this;
            runStatusAnimation(buildOrderAnimationState(null), () -> activity.checkCrewAvailability());
        }
        if (!currentOrderState.equals(previousOrderState)) {
            showUpperHeader();
        }

        if (orderControlView != null) {
            orderControlView.showCrewAssignedState(isStateChanged());
        }
        if (!initialLayoutDone) {
            initialLayoutDone = true;
            // The first run decides whether the orders button shows.
            showShortcuts();
        }
        showCrewsAndDeparture();
        // The first run dispatches CREW_AVAILABLE_AND_ASSIGNED once, whose handler shows the
        // auto-search layout.
        if (!isCrewChecked && !OrderManager.getInstance().isDraftCommitted()) {
            isCrewChecked = true;
            setCrewState(CrewState.CREW_AVAILABLE_AND_ASSIGNED);
            dispatchOrderState();
        }

        if (!currentOrderState.equals(previousOrderState)) {
            isCrewPanelShown = false;
            setupBottomPaddingListeners();
        }
        if (OrderManager.getInstance().canUseChat()) {
            setOrderPanelsEnabled(false);
            setCrewListEnabled(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }

        isCancelWarningShown = false;
        if (!isAnimating) {
            isAnimating = true;
            sendCrewAssignedEvent();
        }
        hideQueuePanel();
    }

    /**
     * Saves now as the order's start time when none is saved (-1); isAccelerationTimeout counts
     * from it.
     */
    private void markOrderStartTime() {
        if (OrderManager.getInstance().getSavedOrderTime() == -1) {
            OrderManager.getInstance().setSavedOrderTime(System.currentTimeMillis());
        }
    }

    /**
     * Runs the second history callback at most once per reference, clearing it after the run.
     */
    private void runAndClearSecondaryCallback() {
        if (historyActivityRefSecond != null) {
            OrdersHistoryActivity.OnFinishCallback callback = historyActivityRefSecond.get();
            if (callback != null) {
                callback.onFinish();
                historyActivityRefSecond.clear();
            }
        }
    }

    /**
     * Tap test with a 30-pixel margin. The caller passes raw Y as x and raw X as y, and each is
     * compared with the matching stored coordinate: savedTranslationY holds the down's raw X and
     * lastTranslationY its raw Y. A down at (100, 500) and an up at (120, 510) give deltas of 20
     * and 10, which is a tap. Either stored value at -1 gives false.
     */
    private boolean isNearTouchPoint(float x, float y) {
        if (savedTranslationY == -1 || lastTranslationY == -1) {
            return false;
        }
        float deltaX = Math.abs(savedTranslationY - y);
        float deltaY = Math.abs(lastTranslationY - x);
        return deltaX < 30 && deltaY < 30;
    }

    /**
     * The response is not read; the payment availability check runs on an io thread.
     */
    private SingleSource<Boolean> createOrderRequest(OrderForCreatingResponse response) throws Exception {
        return checkCallRecordingAllowed().onTerminateDetach().subscribeOn(Schedulers.io());
    }

    /**
     * End of the status animation: editors close, the card goes to STATUS with the crew info, the
     * overlay flag clears and the callback runs. A missing view inside the card stops it quietly.
     */
    private void showStatusState(AnimationCallbacks.Callback callback) {
        if (orderContentView == null) {
            return;
        }
        try {
            orderContentView.clearEdit();
            orderContentView.setAnimatingContainerState(OrderPanelState.STATUS);
            orderContentView.showCrewInfoState();
            isBottomOverlayShown = false;
            if (callback != null) {
                callback.onAnimationEnd();
            }
        } catch (NullPointerException e) {
            return;
        }
    }

    /**
     * Clears the order caches, cancels the order remotely and opens the finish screen not ready to
     * process.
     */
    private void resetOrderFlow() {
        hidePenaltyPanel();
        if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            onChatClosed();
        }
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().clear();

        OrderManager.getInstance().reloadCurrentOrder();
        OrderManager.getInstance().clearOrderCache();
        OrderManager.getInstance().cancelOrderRemote();

        orderControlView.clearOrderState();
        cancelOrderAndFinish();
        clearOrderSecondaryData();
    }

    /**
     * The order's status, or "" without an order; used as the cancel event's value.
     */
    private String getOrderState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null ? order.getStatus() : "";
    }

    /**
     * Turns off map gestures and long press when the map exists.
     */
    private void disableMapInteraction() {
        if (mapView != null) {
            mapTouchLayer.setMapUserInteractionEnabled(false);
            mapTouchLayer.setLongPressable(false);
        }
        isCancelWarningShown = false;
    }

    /**
     * Opens the news screen when that is enabled at start, gets the vibrator, resets the cost
     * controller and loads the settings.
     */
    private void initServicesAndNews() {
        if (AppLogger.getInstance().isNewsOnStartEnabled()) {
            NewsActivity.start(this, true, -1, -1, false);
        }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        OrderManager.getInstance().resetCostController();
        SettingsHolder.getInstance().loadSettings();
    }

    /**
     * True when the order has a crew.
     */
    private boolean hasOrderDetails() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getCrew() != null;
    }

    /**
     * End of the order creation chain: tracking flips and the pending request ends.
     */
    private void onOrderLoaded(Boolean result) throws Exception {
        hideStatusPanel();
        toggleLocationTracking();
        isCrewRequestPending = false;
    }

    /**
     * Called by the five-second timer after a touch on the map.
     */
    private void resetUserInteraction() throws Exception {
        mapView.setUserInteracted(false);
    }

    /**
     * Handler for AUTO_SEARCH_CANCELED. The order is saved, its events acknowledged and its data
     * cleared. Then the cancel request runs, and on success the creation finish closes the screen.
     */
    private void startOrderSubscription() {
        hidePenaltyPanel();
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().clear();

        OrderManager.getInstance().saveCurrentOrder();
        OrderManager.getInstance().cancelOrderEvent();
        OrderManager.getInstance().sendOrderAck();
        OrderManager.getInstance().sendOrderAction();
        clearOrderLocalData();
        clearOrderSecondaryData();
        SelectCrewActivity activity = SelectCrewActivity.this;
        createOrder(() -> activity.resetControlView(), error -> activity.handleError(error));
    }

    /**
     * Runs the history callback at most once per reference set by the start methods, clearing it
     * after the run.
     */
    private void runAndClearPrimaryCallback() {
        if (historyActivityRef != null) {
            OrdersHistoryActivity.OnFinishCallback callback = historyActivityRef.get();
            if (callback != null) {
                callback.onFinish();
                historyActivityRef.clear();
            }
        }
    }

    /**
     * True once the detector has reported any direction.
     */
    private boolean isTouchDetected() {
        return touchDirection != null && touchDirection != TouchDetector.TouchDirection.NOT_DETECTED;
    }

    /**
     * A failed creation chain shows the error, brings back the acceleration panel and ends the
     * pending request.
     */
    private void onOrderError(Throwable error) throws Exception {
        showCreateOrderError();
        showOverlay();
        ErrorHandlers.getInstance().handle(error);
        isCrewRequestPending = false;
    }

    private void onCloseClick(View view) {
        closeScreen();
    }

    /**
     * Cancels the order and closes the screen after clearing every order cache and sending its
     * events.
     */
    private void subscribeOrderUpdates() {
        hidePenaltyPanel();
        if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            onChatClosed();
        }
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().clear();

        OrderManager.getInstance().reloadCurrentOrder();

        OrderManager.getInstance().clearOrderCache();
        OrderManager.getInstance().cancelOrderRemote();

        OrderManager.getInstance().saveCurrentOrder();
        OrderManager.getInstance().cancelOrderEvent();
        OrderManager.getInstance().cancelOrderFlag();
        OrderManager.getInstance().sendOrderEvent();
        OrderManager.getInstance().sendOrderAck();
        OrderManager.getInstance().sendOrderAction();
        SelectCrewActivity activity = SelectCrewActivity.this;
        createOrder(() -> activity.resetControlView(), error -> activity.handleError(error));
        hideQueuePanel();
    }

    /**
     * After a resume, the card refreshes unless a request is pending or the map is locked, and the
     * map redraws when ready. The padding listeners are registered when they are not in place.
     */
    private void refreshOnResume() {
        if (orderContentView != null && !isCrewRequestPending && !AppSettings.getInstance().isMapLocked()) {
            orderContentView.refreshView();
        }
        if (mapView != null && !isCrewRequestPending && isMapReady) {
            mapView.clearMap();
            mapView.refresh();
        }
        if (!isCrewPanelShown) {
            setupBottomPaddingListeners();
        }
    }

    /**
     * Full acceleration expand: the panel is marked visible, the overlay fades in, the panel
     * shows, and the card and map container hide at the end.
     */
    private void animateOrderCreation(ZoneTouchInfo zone, AnimationCallbacks.Callback callback) {
        accelerationView.setDisplayState(OrderSlidingPanel.DisplayState.VISIBLE);
        showUpperHeader();

        Queue<PanelAnimation> prepareQueue = complexAnimator.buildPrepareQueue(zone, true, null);
        SelectCrewActivity activity = SelectCrewActivity.this;
        Queue<PanelAnimation> expandQueue = complexAnimator.buildAnimationQueue(zone, ComplexAnimatorController.Animation.ACCELERATE_EXPAND,
                () -> activity.showOverlay(), () -> activity.hideOverlayViews());
        animationQueue.play(expandQueue, prepareQueue, callback);
    }

    /**
     * True for any state other than NEW, or for NEW with an assigned crew; a null state also
     * counts as active.
     */
    private boolean isOrderStateActive() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        return currentOrderState != CrewState.NEW ||
                (order != null && order.getCrew() != null);
    }

    private void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    private void onLowerSnackbarAction(View view) {
        paymentChangedSnackbar.dismiss();
    }

    /**
     * Cancels the order after clearing its payment data, then ends tracking on success.
     */
    private void restartOrderFlow() {
        hidePenaltyPanel();
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().clear();
        clearOrderLocalData();
        clearOrderSecondaryData();

        createOrder(() -> finishOrderTracking(), e -> handleError(e));
    }

    /**
     * Semi acceleration expand. The panel is marked visible, it shows at the start, and at the end
     * the card goes to STATUS and the card and map container hide.
     */
    private void runSemiExpandAnimation(ZoneTouchInfo zoneInfo, AnimationCallbacks.Callback callback) {
        accelerationView.setDisplayState(OrderSlidingPanel.DisplayState.VISIBLE);
        showUpperHeader();
        Queue<PanelAnimation> setupActions = complexAnimator.buildPrepareQueue(
                zoneInfo, true, null
        );

        Queue<PanelAnimation> animationActions = complexAnimator.buildAnimationQueue(
                zoneInfo,
                ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND,
                () -> showStatusPanel(),
                () -> finishSemiExpand()
        );

        animationQueue.play(animationActions, setupActions, callback);
    }

    /**
     * Expands the bottom block; it is skipped when the map container is already visible.
     */
    private void runExpandBottomBlockAnimation(ZoneTouchInfo zoneInfo, AnimationCallbacks.Callback callback) {
        if (mapContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        Queue<PanelAnimation> setupActions = complexAnimator.emptyQueue();

        Queue<PanelAnimation> animationActions = complexAnimator.buildAnimationQueue(
                zoneInfo,
                ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK,
                () -> clearOverlayContainer(),
                () -> showOverlayContainer()
        );

        animationQueue.play(animationActions, setupActions, callback);
    }

    /**
     * Whether the crew search has run past the configured minutes. Orders with a crew, preliminary
     * or shared orders never time out, and 0 minutes turns the check off. Three minutes gives
     * 180000 ms, so an order saved at T times out from T plus 180000. It must also be NEW, free,
     * not already accelerated and allowed to pick a crew.
     */
    private boolean isAccelerationTimeout() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getCrew() != null) {
            return false;
        }

        if (order != null && order.isPreliminary()) {
            return false;
        }

        if (OrderManager.getInstance().isOrderShared()) {
            return false;
        }

        final int minutes = OrderManager.getInstance().getOrderCount();
        final int MILLIS_PER_MINUTE = 1000 * 60;
        final int timeoutMillis = minutes * MILLIS_PER_MINUTE;
        if (timeoutMillis == 0) {
            return false;
        }

        final long creationTime = OrderManager.getInstance().getSavedOrderTime();
        final long currentTime = System.currentTimeMillis();
        return currentOrderState == CrewState.NEW &&
                (currentTime >= creationTime + timeoutMillis) &&
                OrderManager.getInstance().isOrderFree() &&
                !isAccelerationRequested &&
                isCrewSelectAllowed();
    }

    /**
     * Consumer that ignores the result.
     */
    private static void handleEmptyPayment(PaymentResult paymentInfo) throws Exception {
    }

    private void onPrimarySnackbarAction(View view) {
        holdSuccessSnackbar.dismiss();
    }

    /**
     * Result of creating the order from the crew list, checked in order: success restarts the
     * poll; a payment error hides the panels before the funds dialog; a generic error, low funds
     * and a data error get their dialogs; a required confirmation asks about the price. Anything
     * else shows the generic error.
     */
    private void handleOrderCreatingResponse(OrderForCreatingResponse response) {
        enableSubmitView();
        isCrewRequestPending = false;

        if (response.isSuccessful()) {
            subscribeOrderData();
            return;
        }

        if (response.isPaymentError()) {
            hideCrewPanels();
            hideBottomViews();
            showInsufficientFundsDialog();
            return;
        }

        if (response.isError()) {
            showCreateOrderError();
            return;
        }

        if (response.isInsufficientFunds()) {
            showInsufficientFundsDialog();
            return;
        }

        if (response.isDataError()) {
            showCreateOrderDataError();
            return;
        }

        if (response.isConfirmationRequired()) {
            OrderManager.getInstance().setOrderStateFromResponse(response);
            OrderCreationState creationState = OrderManager.getInstance().getCreationState();
            // A free order gets the zero-price message instead of the server's.
            boolean needZeroMessage = creationState != null && creationState.isFree();
            showOrderConfirmDialog(response.getMessage(), needZeroMessage, new OrderPriceDialog.Listener() {
                @Override
                public void onDecline() {
                    OrderManager.getInstance().setOrderStop(null);
                    runAndClearPrimaryCallback();
                    MainActivity.start(SelectCrewActivity.this);
                    finish();
                }

                @Override
                public void onAccept() {
                    OrderManager.getInstance().setOrderWaiting(false);
                    applyRestoredOrder(creationState);
                }
            });
            return;
        }

        showCreateOrderError();
    }

    /**
     * The callback refreshes the order two seconds after the selection animation.
     */
    private AnimationCallbacks.Callback createSelectionCallback() {
        return () -> scheduleOrderRefresh();
    }

    /**
     * Clears the map on pause.
     */
    private void resetMapState() {
        MapFragmentView mapView = this.mapView;
        if (mapView != null) {
            mapView.clearMap();
            this.mapView.clearMap();
        }
    }

    /**
     * Cancel panel expand. The panel is marked visible, it shows at the start, and at the end the
     * card and map container hide.
     */
    private void runCancelExpandAnimation(ZoneTouchInfo zoneInfo, AnimationCallbacks.Callback callback) {
        cancelOrderView.setDisplayState(OrderSlidingPanel.DisplayState.VISIBLE);
        showUpperHeader();
        Queue<PanelAnimation> setupActions = complexAnimator.buildPrepareQueue(
                zoneInfo, true, null
        );

        Queue<PanelAnimation> animationActions = complexAnimator.buildAnimationQueue(
                zoneInfo,
                ComplexAnimatorController.Animation.CANCEL_EXPAND,
                () -> showSearchOverlay(),
                () -> hideOverlayViews()
        );

        animationQueue.play(animationActions, setupActions, callback);
    }

    /**
     * True with a valid draft or an existing order.
     */
    private boolean hasPendingOrderData() {
        return (OrderManager.getInstance().hasOrderDraft() && OrderManager.getInstance().isDraftValid()) ||
                hasActiveOrder();
    }

    /**
     * Result of the availability search: true gives CREW_AVAILABLE, false gives CREW_UNAVAILABLE,
     * null shows the error. The pending flag is cleared last.
     */
    private void onCrewAvailabilityResult(Boolean available) throws Exception {
        if (available == null) {
            showCreateOrderError();
        } else {
            setCrewState(available ? CrewState.CREW_AVAILABLE : CrewState.CREW_UNAVAILABLE);
            dispatchOrderState();
        }
        isCrewRequestPending = false;
    }

    private void onRefreshClick(View view) {
        refreshBottomViews();
    }

    /**
     * Handler for CREW_ARRIVED_TO_DEPARTURE_ADDRESS. It moves the card to STATUS unless it is in
     * motion, shows the client-coming bar, switches the map to the crew and departure address and
     * logs the crew-at-place event once.
     */
    private void onOrderRefresh() {
        OrderManager.getInstance().sendCostRequest();
        CrewRepository.getInstance().clear();

        // Coming from CREW_AVAILABLE is not shown as a change on the bar.
        boolean isStateChanging = previousOrderState != CrewState.CREW_AVAILABLE;
        boolean hasStateDiff = isStateChanging && isStateChanged();

        if (orderContentView.getAnimatingState() != OrderPanelState.STATUS &&
                orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED &&
                this.chatView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE &&
                !orderContentView.isDragging() &&
                !orderContentView.isSettling()) {
            runStatusAnimation(buildOrderAnimationState(null), () -> checkCrewAvailability());
        }

        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.showClientComingState(hasStateDiff);
        }

        refreshDepartureMap();

        if (!currentOrderState.equals(previousOrderState)) {
            isCrewPanelShown = false;
            setupBottomPaddingListeners();
        }

        if (OrderManager.getInstance().canUseChat()) {
            setChatPanelVisible(false);
            setOrderDetailsVisible(false);

            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }

        isCrewSearchActive = false;
        if (!isFirstLayoutDone) {
            isFirstLayoutDone = true;
            sendCrewAtPlaceEvent();
        }

        refreshBottomViews();
    }

    /**
     * Moves the card to SELECTION. It does nothing when the card is there already. Map gestures
     * stop during the move, and the queue panel hides first.
     */
    private void runSelectAnimation(ZoneTouchInfo zoneInfo, AnimationCallbacks.Callback callback) {
        if (orderContentView == null || orderContentView.getAnimatingState() == OrderPanelState.SELECTION) {
            return;
        }

        mapTouchLayer.setMapUserInteractionEnabled(false);
        Queue<PanelAnimation> setupActions = complexAnimator.buildPrepareQueue(
                zoneInfo, false, () -> hideQueuePanel()
        );

        Queue<PanelAnimation> animationActions = complexAnimator.buildAnimationQueue(
                zoneInfo, ComplexAnimatorController.Animation.SELECT
        );

        animationQueue.play(animationActions, setupActions, () -> restoreSelectionState(callback));
    }

    /**
     * Ends the crew list stream held in crewDisposable and nulls it; the order poll in
     * orderDisposable is not touched here.
     */
    private void disposeOrderSubscription() {
        if (crewDisposable != null && !crewDisposable.isDisposed()) {
            crewDisposable.dispose();
            crewDisposable = null;
        }
    }

    /**
     * Moves the card to EXPANDED. It does nothing when the card is there already; map gestures
     * stop and the overlay fades in.
     */
    private void runExpandAnimation(ZoneTouchInfo zoneInfo, AnimationCallbacks.Callback callback) {
        if (orderContentView == null || orderContentView.getAnimatingState() == OrderPanelState.EXPANDED) {
            return;
        }

        mapTouchLayer.setMapUserInteractionEnabled(false);
        showUpperHeader();

        Queue<PanelAnimation> setupActions = complexAnimator.buildPrepareQueue(
                zoneInfo, true, null
        );

        Queue<PanelAnimation> animationActions = complexAnimator.buildAnimationQueue(
                zoneInfo, ComplexAnimatorController.Animation.EXPAND
        );

        animationQueue.play(animationActions, setupActions, callback);
    }

    /**
     * True when there is no order or it is in a finished state.
     */
    private boolean isOrderCompleted() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        return order == null || order.isFinishedState();
    }

    /**
     * Ends the pending request after reporting.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        ErrorHandlers.getInstance().handle(throwable);
        isCrewRequestPending = false;
    }

    private void onBackClick(View view) {
        hidePenaltyPanel();
    }

    /**
     * Handler for RESTORE_EXISTING_ORDER. Outside restoring mode, the awaiting state is set two
     * seconds later; in restoring mode, at once.
     */
    private void onRestoreOrder() {
        if (orderMode != OrderFlowState.RESTORING_EXISTING_ORDER) {
            if (orderControlView != null) {
                orderControlView.resetAndShowState(false);
            }

            OrderManager.getInstance().sendCostRequest();
            CrewRepository.getInstance().clear();

            new Handler().postDelayed(() -> setAwaitingDepartureState(), 2000);
        } else {
            setCrewState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            dispatchOrderState();
        }

        isCrewSearchActive = false;
        refreshBottomViews();
    }

    /**
     * Moves the card to STATUS. It does nothing when the card is there already. The prepare step
     * that hides the overlay runs only while the overlay is showing, and the text info is animated
     * in.
     */
    private void runStatusAnimation(ZoneTouchInfo zoneInfo, AnimationCallbacks.Callback callback) {
        if (orderContentView == null || orderContentView.getAnimatingState() == OrderPanelState.STATUS) {
            return;
        }

        Queue<PanelAnimation> setupActions;
        if (overlayView.getVisibility() != View.GONE) {
            setupActions = complexAnimator.buildPrepareQueue(
                    zoneInfo, false, () -> hideProgressView()
            );
        } else {
            setupActions = complexAnimator.emptyQueue();
        }

        Queue<PanelAnimation> animationActions = complexAnimator.buildAnimationQueue(
                zoneInfo, ComplexAnimatorController.Animation.STATUS, () -> showTextInfo2()
        );

        animationQueue.play(animationActions, setupActions, () -> showStatusState(callback));
    }

    /**
     * Ends the order poll and nulls it so subscribeOrderData can start another.
     */
    private void disposeSecondarySubscription() {
        if (orderDisposable != null) {
            orderDisposable.dispose();
            orderDisposable = null;
        }
    }

    /**
     * ACCELERATION_USED when the order's crew type, or failing that the default type, has
     * requirements; otherwise ACCELERATION_NOT_USED.
     */
    private OrderActionListener.AccelerationState getAccelerationState() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        CrewType orderType = null;
        if (order != null) {
            int typeId = order.getCrewTypeId();
            if (typeId > 0) {
                orderType = CrewTypeManager.getInstance().getCrewType(typeId);
            }
        }

        if (orderType != null) {
            List<Requirement> requirements = CrewRepository.getInstance().getRequirements(orderType);
            if (requirements != null && !requirements.isEmpty()) {
                return OrderActionListener.AccelerationState.ACCELERATION_USED;
            }
        }

        CrewType defaultType = CrewTypeManager.getInstance().getDefaultCrewType();
        List<Requirement> requirements = CrewRepository.getInstance().getRequirements(defaultType);
        if (requirements != null && !requirements.isEmpty()) {
            return OrderActionListener.AccelerationState.ACCELERATION_USED;
        }

        return OrderActionListener.AccelerationState.ACCELERATION_NOT_USED;
    }

    /**
     * Whether an upward drag may grow the panel. It needs UP and a container shorter than the
     * sheet's maximum; unless the call comes from the swipe, a shown sheet blocks it.
     */
    private boolean isPanelCollapsible(boolean calledFromSwipe) {
        int totalHeight = computeBottomSheetHeight();
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();

        return (calledFromSwipe || !isBottomOverlayShown) &&
                touchDirection == TouchDetector.TouchDirection.UP &&
                layoutParams.height < totalHeight;
    }

    private static SingleSource<OrderForCreatingResponse> loadPaymentSingle(GpayTransaction transaction) throws Exception {
        return OrderManager.getInstance()
                .createOrder()
                .subscribeOn(Schedulers.io());
    }

    private void onCrewStateChanged(CrewState state) {
        updateOrderState(state);
    }

    /**
     * Sends the event to the draggable container.
     */
    private void dispatchTouchToContainer(MotionEvent event) {
        contentContainer.dispatchTouchEvent(event);
    }

    /**
     * Keeps the estimate current for each order the manager emits, but only when estimates are
     * enabled; the results are not used here.
     */
    private void subscribeToOrderUpdates() {
        OrderManager controller = OrderManager.getInstance();
        if (!controller.isPreliminaryInfoEnabled()) {
            return;
        }

        Disposable disposable = controller.observeOrders()
                .flatMap(order -> observeOrderState(controller, order))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        orderState -> applyPreliminaryInfo(orderState),
                        ErrorHandlers.getInstance()::handle
                );

        disposables.add(disposable);
    }

    /**
     * Opens the acceleration panel, but only when the panel exists and the order has no payment
     * info. The map container's height is saved so the panel can put it back. The main container's
     * height is saved only when the card is not editing or being dragged.
     */
    @Override
    public void onAccelerate() {
        if (accelerationView == null || !hasNoPaymentInfo()) {
            return;
        }

        collapsedHeight = mapContainer.getHeight();
        // The panels hidden for the acceleration panel are given back when it closes
        isExpandPending = true;
        if (!orderContentView.isInEditMode() && !orderContentView.isDragging()) {
            bottomOffset = mainContainer.getHeight();
        }

        // The semi-expanded panel and the full one use different animations.
        if (accelerationView.isSemiExpanded()) {
            runSemiExpandAnimation(buildOrderAnimationState(null), () -> expandInfoContainer());
        } else {
            animateOrderCreation(buildOrderAnimationState(null), () -> expandOrderContent());
        }
    }

    @Override
    public void onEmptyCallback() {
    }

    /**
     * Tells the map which crew tab is selected.
     */
    @Override
    public void onTabChanged(CrewTab tab) {
        MapFragmentView mapView = this.mapView;
        if (mapView != null) {
            mapView.setSelectedListTab(tab);
            this.mapView.refresh();
        }
    }

    /**
     * The update flag is set first. In STATUS or MAXIMIZED the list is checked directly; in any
     * other state the transition animation runs before the hide handler.
     * In between, the crew list or the order settings are shown.
     */
    @Override
    public void onCrewListChanged() {
        isCrewListUpdateRequested = true;
        if (OrderManager.getInstance().isCrewListAvailable()) {
            orderContentView.resetState();
            showCrewList();
        } else {
            showOrderSettings();
        }
        if (orderContentView.getAnimatingState() != OrderPanelState.STATUS &&
                orderContentView.getAnimatingState() != OrderPanelState.MAXIMIZED) {
            animateCrewListTransition(buildOrderAnimationState(null), () -> onCrewListHidden());
        } else {
            checkCrewAvailability();
        }
    }

    @Override
    public void onDefaultScreenRequested() {
        showDefaultScreen();
    }

    /**
     * With requirements, acceleration opens and is logged; without them, cancel starts.
     */
    @Override
    public void onAccelerationChoice() {
        final OrderActionListener.AccelerationState choice = getAccelerationState();
        if (choice == OrderActionListener.AccelerationState.ACCELERATION_USED) {
            onAccelerate();
            sendAccelerateButtonClickEvent();
        } else if (choice == OrderActionListener.AccelerationState.ACCELERATION_NOT_USED) {
            onCancel();
        }
    }

    /**
     * A map point becomes the order's location. The crews view gets it only when no finger is on
     * the map, and a point without coordinates is ignored.
     */
    @Override
    public void onLocationReceived(OrderItem item) {
        if (item == null || !item.hasCoordinates()) {
            return;
        }

        Location location = new Location("");
        location.setLatitude(item.getLatitude());
        location.setLongitude(item.getLongitude());
        OrderManager.getInstance().updateOrderLocation(location);

        if (availableCrewsView != null && !isLocationSearchDone) {
            availableCrewsView.setLocation(location);
            availableCrewsView.setFinishButtonEnabled(true);
        }
    }

    /**
     * The map is marked ready 100 ms after it asks.
     */
    @Override
    public void onDelayedRefresh() {
        new Handler().postDelayed(() -> enableMapMarkers(), 100);
    }

    /**
     * Clears the order and session state. A new order closes the screen; a restored one goes back
     * to the main screen. Auto-search returns without closing.
     */
    @Override
    public void onOrderCancelled() {
        OrderManager.resetOrderState();
        OrderManager.resetOrderData();
        SessionManager.getInstance().reset();
        runAndClearPrimaryCallback();
        if (!orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            if (!orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
                return;
            }
            OrderManager.getInstance().setOrderStop(null);
            MainActivity.start(this);
        }
        finish();
    }

    /**
     * Stops map updates and geocoding, fades out the pin and its shadow, closes the sheet and then
     * shows the Done button for the action.
     */
    @Override
    public void hideMapControls(Runnable runnable) {
        MapFragmentView mapView = this.mapView;
        if (mapView != null) {
            mapView.stopUpdates();
            this.mapView.setCanGeocodeFromCurrentPosition(false);
            this.mapView.setCanGeocodeFromMapPosition(false);
        }
        ViewFadeAnimator.fade(pinView, false, null);
        ViewFadeAnimator.fade(pinShadowView, false, null);
        animationHelper.animateClose(buildOrderAnimationState(null), wrapInCallback(runnable));
    }

    @Override
    public void onMapRefreshRequested() {
        MapFragmentView mapView = this.mapView;
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * Scales visible bars to full size or to zero over 250 ms.
     */
    public void updateOverlayVisibility(boolean isVisible) {
        if (topBarView.getVisibility() == View.VISIBLE) {
            animateViewScale(topBarView, isVisible);
        }

        if (bottomBarView.getVisibility() == View.VISIBLE) {
            animateViewScale(bottomBarView, isVisible);
        }
    }

    /**
     * Opens the sheet with the info part shown or hidden, then refreshes the bottom views.
     */
    @Override
    public void setInfoVisible(boolean visible) {
        ZoneTouchInfo zoneInfo = buildOrderAnimationState(null);
        zoneInfo.infoVisible = visible;
        animationHelper.animateOpen(zoneInfo, this::onInfoAnimationEnd);
    }

    /**
     * Opens the chat. Both container heights are saved so they can be put back. With the funds
     * flag set the chat opens at once; otherwise the chat expand animates first.
     */
    public void restoreLayoutState() {
        if (chatView == null) {
            return;
        }

        collapsedHeight = mapContainer.getHeight();
        bottomOffset = mainContainer.getHeight();
        if (fundsCheckPending) {
            updateCreatedOrderLayout();
            expandOrderContainer();
        } else {
            animateChatExpand(buildOrderAnimationState(null), () -> expandOrderContainer());
        }
    }

    /**
     * Collapses the bottom block, then hides the map container.
     */
    @Override
    public void showAddressHint() {
        animateCollapseBottomBlock(
                buildOrderAnimationState(null), () -> hideBottomPanel());
    }

    /**
     * The same event object is sent twice, as ACTION_DOWN and then ACTION_UP, so the container
     * sees a tap.
     */
    @Override
    public void sendTapGesture(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchTouchToContainer(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchTouchToContainer(event);
    }

    /**
     * Collapses the panel, then hides the detail panels and restores the layout when selected is
     * true.
     */
    @Override
    public void onAnimatedToggle(boolean selected) {
        animateCrewListTransition(
                buildOrderAnimationState(null), () -> hideDetailPanels(selected));
    }

    /**
     * Collapses the panel, then runs the history callback a second later.
     */
    public void onOrderHistorySelected(OrdersHistoryActivity.OnFinishCallback callback) {
        animateCrewListTransition(
                buildOrderAnimationState(null), () -> restoreFromHistory(callback));
    }

    /**
     * Puts the layout back after a sliding panel closes; the main part runs only while an expand
     * is pending. The card returns to SELECTION, STATUS or COLLAPSED by its order status, the main
     * container animates to 40% of the screen, the map container returns to its saved height, and
     * the overlay fades out. A form with a favourite crew refreshes the list in every case.
     */
    @Override
    public void restorePanelsAfterTransition() {
        if (isExpandPending) {
            isExpandPending = false;
            orderContentView.restoreContent();
            if (orderContentView.hasOrderStatus()) {
                if (orderContentView.isSelectionMode()) {
                    orderContentView.setAnimatingContainerState(OrderPanelState.SELECTION);
                    orderContentView.showSelection();
                } else {
                    orderContentView.setAnimatingContainerState(OrderPanelState.STATUS);
                    orderContentView.showStatus();
                }
            } else {
                orderContentView.setAnimatingContainerState(OrderPanelState.COLLAPSED);
                orderContentView.showCollapsed();
            }

            orderContentView.updateLayout();
            orderContentView.refresh();

            int panelOffset = getPanelHeight();
            if (panelOffset > 0) {
                AnimationUtils.animateHeight(mainContainer, panelOffset);
            }

            ZoneTouchInfo zoneInfo = buildOrderAnimationState(null);
            View bottomOffsetView = zoneInfo.bottomView;
            if (bottomOffsetView != null) {
                bottomOffsetView.animate()
                        .alpha(1.0f)
                        .setDuration(150)
                        .start();
            }

            // With either sliding panel still marked visible, the card goes back into the main
            // container and both panels are marked hidden.
            if (accelerationView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE
                    || cancelOrderView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE
            ) {
                AnimationUtils.animateHeight(mapContainer, collapsedHeight);
                mapContainer.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);
                showPanel(mainContainer, orderContentView);
                accelerationView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
                cancelOrderView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
            }
            crewListView.setRouteVisible(hasOrderRoute());
            isBottomOverlayShown = false;
            overlayView.animate()
                    .alpha(0.0f)
                    .setDuration(150)
                    .withEndAction(() -> hideOverlay())
                    .start();

            actionButton.setVisibility(View.GONE);
            orderControlView.setStatusViewCollapsed(true);
            tabLayout.setVisibility(View.GONE);

            // A hidden bottom container comes back at the corner radius's height.
            if (bottomContainer.getVisibility() == View.GONE) {
                int radius = (int) getResources().getDimension(
                        R.dimen.main_screen_default_corner_radius);
                AnimationUtils.animateHeight(bottomContainer, radius);
                bottomContainer.setAlpha(1.0f);
                bottomContainer.setVisibility(View.VISIBLE);
            }

            if (mapContainer.getVisibility() == View.GONE) {
                animateBottomIn();
            }
        }

        if (crewListView != null) {
            OrderForm orderForm = OrderManager.getInstance().getOrderForm();
            if (orderForm != null && orderForm.getFavourite() != null) {
                crewListView.refresh();
                crewListView.setRouteVisible(true);
            }
        }
        isFirstResume = false;
    }

    /**
     * Sliding enabled expands the status view and hides the divider; disabled collapses it and
     * shows the divider at half alpha.
     */
    @Override
    public void setSlideEnabled(boolean enabled) {
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView == null) {
            return;
        }

        if (enabled) {
            orderControlView.setStatusViewCollapsed(false);
            this.orderControlView.topDivider.setAlpha(0.0f);
        } else {
            orderControlView.setStatusViewCollapsed(true);
            this.orderControlView.topDivider.setAlpha(0.5f);
        }
    }

    /**
     * Marker tap. When the id matches an ordered crew, that crew becomes the chosen one, the lists
     * and map refresh, the card moves to SELECTION and the pick is logged. The road-event marker
     * id opens the event's dialog when road events are enabled.
     */
    @Override
    public void onCrewSelectionChanged(MarkerInfo selection) {
        List<Crew> orderedCrews = AppSettings.getInstance().getOrderedCrews();
        if (orderedCrews != null && !orderedCrews.isEmpty() && selection != null) {
            Integer selectedId = selection.getId();
            if (selectedId != null && selection.getId() > 0) {
                for (Crew crew : orderedCrews) {
                    if (crew != null && crew.getId() == selectedId) {
                        orderContentView.setListItemSelected(true);
                        OrderManager.getInstance().setOrderStop(crew);
                        crewListView.refresh();
                        orderContentView.applyCrewSelection();
                        orderContentView.refresh();
                        mapView.refresh();
                        isOrderFinishing = true;
                        runSelectAnimation(buildOrderAnimationState(null), null);
                        Analytics.getInstance().sendCrewSelectedEvent();
                        sendCrewSelectOnMapEvent();
                    }
                }
            }
        }
        if (!RoadEventsProvider.getInstance().getRoadEvents().isEmpty() && selection != null
                && selection.getId() != null && selection.getId() == MarkerInfo.ROAD_EVENT_ID
                && RoadEventsProvider.getInstance().isEnabled()) {
            showRoadEventDialog(selection);
        }
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * Sends the entered amount with the order's pending payment id. It is skipped when payments
     * are off, the amount is empty, there is no order or no pending id; the result goes through
     * handlePaymentResult.
     */
    @Override
    public void onCardAuthAmountEntered(String address) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.isPaymentEnabled()) {
            return;
        }
        if (address == null || TextUtils.isEmpty(address)) {
            return;
        }
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder == null) {
            return;
        }
        String tariffId = paymentManager.getPendingPaymentId(currentOrder.getId());
        if (tariffId == null || TextUtils.isEmpty(tariffId)) {
            return;
        }
        Disposable paymentDisposable = paymentManager.confirmCardAuth(tariffId, address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(paymentInfo -> handlePaymentResult(paymentInfo), this::onPaymentError);
        orderSubscriptions.add(paymentDisposable);
    }

    /**
     * Tells the server the client is coming; on success the bottom views refresh.
     */
    @Override
    public void onClientComing() {
        Disposable notifyDisposable = OrderManager.getInstance().saveOrderRemote()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onOrderSaved(), SelectCrewActivity::logPaymentError);
        disposables.add(notifyDisposable);
    }

    @Override
    public void setCrewListVisible(boolean visible) {
        isCrewListVisible = visible;
    }

    /**
     * Finishes an expand. It runs only while an expand is pending and clears the flag. The card
     * goes to EXPANDED at the sheet's maximum height. An order that cannot be cancelled shows its
     * status while dragging is allowed; otherwise the editor opens, scrolled down when the sheet
     * sits at the bottom. The open sliding panel and the overlay fade in over 150 ms.
     */
    @Override
    public void onExpandFinished() {
        if (!isExpandPending) {
            isFirstResume = false;
            return;
        }
        isExpandPending = false;
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(OrderPanelState.EXPANDED);
            int contentHeight = computeBottomSheetHeight();
            AnimationUtils.animateHeight(mainContainer, contentHeight);
            if (!OrderManager.getInstance().isCancelable() && canShowChat()) {
                orderContentView.showStatus();
            } else {
                boolean atBottom = animationHelper.getSide() == MapTouchMover.Side.BOTTOM;
                if (atBottom) {
                    orderContentView.scrollToBottom();
                }
                orderContentView.onPanelExpanded(atBottom);
                sendOrderEditOpenEvent();
            }
        }
        if (crewListView != null) {
            crewListView.setPanelHidden(false);
        }
        if (accelerationView != null &&
                accelerationView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            accelerationView.animate().alpha(1.0f).setDuration(150L).start();
        } else if (cancelOrderView != null &&
                cancelOrderView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
            cancelOrderView.animate().alpha(1.0f).setDuration(150L).start();
        }
        if (overlayView != null) {
            overlayView.animate().alpha(1.0f).setDuration(150L).start();
        }
        isFirstResume = false;
    }

    /**
     * Calls by priority: a callback request for an assigned crew, then the driver's phone, then
     * the dispatcher's. A requested callback is cleared and the call button works again after ten
     * seconds. A "new" order logs the call event, any other status the driver call event.
     */
    @Override
    public void onDriverCall() {
        Crew assignedCrew = OrderManager.getInstance().getCurrentSource();
        if (orderControlView.isCallbackRequested() && assignedCrew != null) {
            subscribeOrderLoading();
        } else if (orderControlView.hasDriverPhone()) {
            String driverPhone = getCrewPhoneNumber();
            PhoneDialer.call(this, driverPhone);
        } else if (orderControlView.hasDispatchNumber()) {
            Settings appSettings = SettingsHolder.getInstance().getSettings();
            String vehiclePhone = SettingsReader.getInstance().getDispatcherPhone(appSettings);
            PhoneDialer.call(this, vehiclePhone);
        }
        if (orderControlView.isCallbackRequested()) {
            orderControlView.clearCallbackRequest();
            scheduleRetry();
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String state = order.getStatus();
            if (state != null) {
                if ("new".equals(state)) {
                    sendOnCallEvent();
                } else {
                    sendDriverCallEvent();
                }
            }
        }
    }

    /**
     * In driver location mode the map shows the driver. Otherwise the view stops updating and a
     * location is requested for the chat map.
     */
    @Override
    public void applyDriverLocationMode() {
        if (availableCrewsView.getWorkMode() == CrewSelectListener.WorkMode.DRIVER_LOCATION) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.DRIVER_LOCATION);
                mapView.refresh();
            }
        } else {
            availableCrewsView.setUpdating(false);
            LocationService.getInstance().requestLocation(location -> onLocationUpdated(location), true);
        }
    }

    @Override
    public void onOverlayHidden() {

    }

    @Override
    public void onOverlayShown() {

    }

    /**
     * Makes the main container and the card white.
     */
    public void applyWhiteBackground() {
        mainContainer.setBackgroundColor(ContextCompat
                .getColor(this, ru.zenrenix.taxophone.R.color.white));
        orderContentView.setBackgroundColor(ContextCompat
                .getColor(this, ru.zenrenix.taxophone.R.color.white));
    }

    @Override
    public void onChatDismissed() {

    }

    /**
     * Loads the cancel price for the current order; the price decides what cancelling shows next.
     */
    @Override
    public void loadPriceEstimate() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            Disposable disposable = CostProvider.getInstance()
                    .loadOrderCost(currentOrder.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(price -> applyPriceUpdate(price), e -> handleOrderLoadError(e));
            disposables.add(disposable);
        }
    }

    /**
     * Stores both flags and lets the main container intercept touches when either is set.
     */
    @Override
    public void setSheetState(boolean showSheet, boolean hideOverlay) {
        isBottomOverlayShown = showSheet;
        isAutoRefreshEnabled = hideOverlay;
        mainContainer.setInterceptable(hideOverlay || showSheet);
    }

    @Override
    public void onBackToMain() {

    }

    /**
     * Stops the session and leaves: a restored order goes back to the main screen first.
     */
    @Override
    public void onCancelOrder() {
        runAndClearPrimaryCallback();
        OrderSession.getInstance().stop();
        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setOrderStop(null);
            MainActivity.start(this);
            finish();
        } else if (orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }
        isOrderFinishing = false;
    }

    /**
     * Calls the dispatcher when a number is configured.
     */
    @Override
    public void onPhoneCall() {
        Settings appSettings = SettingsHolder.getInstance().getSettings();
        String dispatcherPhone = SettingsReader.getInstance().getDispatcherPhone(appSettings);
        if (dispatcherPhone != null) {
            PhoneDialer.call(this, dispatcherPhone);
        }
    }

    /**
     * Makes the backgrounds white, opens the sheet, then resets the detail panel.
     */
    @Override
    public void onOrderCardShown() {
        applyWhiteBackground();
        animationHelper.animateOpen(buildOrderAnimationState(null), () -> resetDetailPanelState());
    }

    /**
     * Called from onPause.
     */
    public void setSoftInputAdjustPan() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(3);
        }
    }

    @Override
    public void disableActionButton() {
        actionButton.setEnabled(false);
    }

    /**
     * Leaves the screen. The payment restore flag is read before the session stops and written
     * back after it, so stopping does not change it.
     */
    @Override
    public void onFinishFlow() {
        runAndClearPrimaryCallback();
        boolean restoreEnabled = PaymentManager.getInstance().isRestoreEnabled();
        OrderSession.getInstance().stop();
        saveLastOrderId();
        if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setOrderStop(null);
            MainActivity.start(this);
        }
        PaymentManager.getInstance().setRestoreEnabled(restoreEnabled);
        finish();
    }

    /**
     * Creates the order with the chosen crew. It runs the Google Pay step when needed, waits half
     * a second, handles the response on the main thread, then checks payment availability. The end
     * clears the pending request; an error shows the creation error.
     */
    public void loadCrewsForOrder() {
        disableSecondaryButton();

        Disposable disposable = createGpayTransactionSource()
                .flatMap(transaction -> requestGpayTransaction(transaction))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(orderData -> handleOrderCreatingResponse(orderData))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(orderData -> createOrderRequest(orderData))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onOrderLoaded(response), error -> onOrderError(error));
        disposables.add(disposable);
    }

    @Override
    public void onResumeOrderFlow() {
        resetDisplayState();
        subscribeCrewUpdates();
    }

    /**
     * Collapses the panel, then hides the order screen.
     */
    @Override
    public void onOrderClosed() {
        animateCrewSelection(buildOrderAnimationState(null), () -> hideOrderScreen());
    }

    /**
     * The chat is marked offline, the crew-at-place event is logged unless acceleration is
     * expanded, and the order poll stops.
     */
    @Override
    protected void onStateLost() {
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        if (!isChatDisplayed()) {
            sendCrewAtPlaceEvent();
        }
        disposeSecondarySubscription();
    }

    /**
     * Marks a crew request pending and checks availability again after two seconds; the result
     * sets CREW_AVAILABLE or CREW_UNAVAILABLE.
     */
    public void startCrewSearch() {
        isCrewRequestPending = true;
        isCrewChecked = false;

        Disposable disposable = OrderManager.getInstance().getOrderChatStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .delay(2000L, TimeUnit.MILLISECONDS)
                .subscribe(sessionHash -> onCrewAvailabilityResult(sessionHash), error -> onLoadError(error));
        disposables.add(disposable);
    }

    /**
     * Shows the auto-search layout. The map switches to the ripple with gestures off when it is
     * not covered; otherwise the mode is saved for later. The location button is enabled only with
     * the card settled, no editor or sliding panel open, and auto search not limited to the map.
     */
    public void showAutoSearchState() {
        AppSettings appSettings = AppSettings.getInstance();
        if (mapView != null) {
            if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.HIDDEN
                    && !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.RIPPLE_ANIMATION);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                if (isAllPanelsHidden()) {
                    int bottomPadding = getContentHeight();
                    mapView.setBottomPadding(bottomPadding);
                }
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.RIPPLE_ANIMATION;
            }
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(CrewSelectionState.ORDER_AUTO_SEARCH);
            orderContentView.refresh();
        }
        if (orderContentView != null &&
                orderContentView.getAnimatingState() != OrderPanelState.COLLAPSED &&
                !orderContentView.isSearchExpanded() &&
                !orderContentView.isEditing() &&
                accelerationView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE &&
                cancelOrderView.getDisplayState() != OrderSlidingPanel.DisplayState.VISIBLE &&
                (!appSettings.isAutoSearchEnabled() || !appSettings.isAutoSearchMapOnly())) {
            setLocationButtonEnabled();
        }
    }

    /**
     * SOFT_INPUT_ADJUST_RESIZE: the window resizes to keep the focused field visible instead of
     * panning.
     */
    @Override
    public void setSoftInputAdjustResize() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Opens the sheet with the crew list hidden.
     */
    @Override
    public void onTrackListShown() {
        showTrackPanel(buildOrderAnimationState(null), null);
    }

    /**
     * Like loadCrewsForOrder, but the response goes to handleOrderResponse and errors to
     * handleRequestError; the request is marked pending from the start.
     */
    public void loadOrderCrewsWithCallbacks() {
        isCrewRequestPending = true;
        disableSecondaryButton();

        Disposable disposable = createGpayTransactionSource()
                .flatMap(transaction -> loadPaymentSingle(transaction))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(orderData -> handleOrderResponse(orderData))
                .subscribeOn(Schedulers.io())
                .flatMap(orderData -> createOrderRequest(orderData))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onPaymentChecked(response), error -> handleRequestError(error));
        disposables.add(disposable);
    }

    /**
     * Saves the order's id, logs completion, clears the current order and its work copy, stops the
     * session and allows payment restore. It then leaves: a restored order goes back to the main
     * screen first.
     */
    public void finishOrderCreation() {
        saveLastOrderId();
        Analytics.getInstance().logOrderCompleted();
        OrderManager.clearCurrentOrder();
        OrderManager.clearOrderWorkCopy();
        OrderSession.getInstance().stop();
        PaymentManager.getInstance().setRestoreEnabled(true);

        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setOrderStop(null);
            runAndClearPrimaryCallback();
            MainActivity.start(this);
            finish();
        } else if (orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }

        isOrderFinishing = false;
    }

    /**
     * Raw map touch, forwarded to the map container. ACTION_DOWN stops crew location updates and
     * any geocode, marks the map as moved and, in address pick mode, raises the pin while
     * geocoding. ACTION_UP starts the five-second timer that clears the moved mark.
     */
    @Override
    public void onMapTouch(MotionEvent event) {
        mapTouchTarget.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isLocationSearchDone = true;
            if (availableCrewsView != null && chatView.getDisplayState() == OrderSlidingPanel.DisplayState.VISIBLE) {
                availableCrewsView.setFinishButtonEnabled(false);
            }
            if (geocodeDisposable != null && !geocodeDisposable.isDisposed()) {
                geocodeDisposable.dispose();
            }
            mapView.setUserInteracted(true);
            if (orderContentView != null && orderContentView.isAddressPickMode() && mapView != null) {
                mapView.setCanGeocodeFromMapPosition(true);
                if (pinView != null && !pinView.isRaised()) {
                    pinView.setGeocodeInProgress(true);
                    pinView.setRaised(true);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            isLocationSearchDone = false;
            scheduleCrewTimeout();
        }
    }

    /**
     * The chat goes online and reloads, the pin's geocode state is reset, and the crew list stream
     * is ended two seconds later.
     */
    @Override
    protected void onStateRestored() {
        new Handler().postDelayed(() -> disposeOrderSubscription(), 2000L);
        resetPinGeocode();
        if (chatView != null) {
            chatView.setInternetAvailable(true);
            chatView.reloadMessages();
        }
    }

    /**
     * Cancels the alert timer, switches the map to the crew and the departure address (or saves
     * the mode while covered), and shows the ordered crew unless the card is selecting.
     */
    public void showCrewsAndDeparture() {
        cancelTimer();
        if (mapView != null) {
            if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.HIDDEN
                    && !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapTouchLayer.setMapUserInteractionEnabled(true);
                mapTouchLayer.setLongPressable(RoadEventsProvider.getInstance().isEnabled());
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        if (orderContentView != null) {
            orderContentView.refresh();
            if (orderContentView.getAnimatingState() != OrderPanelState.SELECTION) {
                orderContentView.showOrderedCrew();
            }
        }
    }

    /**
     * Opens the map for picking an address. The current marker mode is saved so it can be
     * restored, the map and pin get the order's work copy and the address type, and the sheet
     * opens with the Done button.
     */
    @Override
    public void openAddressSearch(OrderPanelCallback addressType, ActiveOrder order, Runnable callback) {
        if (mapView != null) {
            markersDisplayType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(order);
            mapView.setMarkersDisplayingType(OrderPanelAnimator.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(addressType);
            mapView.refresh();
        }
        if (mapTouchLayer != null) {
            mapTouchLayer.setMapUserInteractionEnabled(true);
            mapTouchLayer.setLongPressable(true);
        }
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(order);
            updatePinPoint(addressType, order);
            pinView.refresh();
        }

        animationHelper.animateOpen(buildOrderAnimationState(null), wrapInCallback(callback));
    }

    /**
     * Reports the error; true only for an IO error.
     */
    @Override
    public boolean handleError(Throwable error) {
        return processError(error);
    }

    /**
     * Cancels the alert timer, clears the card state, runs the history callback and opens the
     * finish screen not ready to process.
     */
    public void cancelOrderAndFinish() {
        cancelTimer();
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        runAndClearPrimaryCallback();
        PaymentManager.getInstance().resetPaymentFlags();
        FinishOrderActivity.startNotReadyToProcess(this);
        finish();
    }

    /**
     * Switches the map to the departure address with available crews and gestures off, or saves
     * the mode while covered.
     */
    public void showDepartureWithCrews() {
        if (mapView != null) {
            if (chatView.getDisplayState() == OrderSlidingPanel.DisplayState.HIDDEN
                    && !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    /**
     * Runs the history callback, clears the chosen crew and goes to the main screen.
     */
    public void returnToMainActivity() {
        runAndClearPrimaryCallback();
        OrderManager.getInstance().setOrderStop(null);
        MainActivity.start(this);
        finish();
    }

    /**
     * Clears the order and its work copy, saves its id and stops the session. It then leaves: a
     * restored order goes back to the main screen first, and the history callback runs last.
     */
    public void finishOrderFlow() {
        OrderManager.clearCurrentOrder();
        OrderManager.clearOrderWorkCopy();
        saveLastOrderId();
        OrderSession.getInstance().stop();
        if (orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)
                || orderMode.equals(OrderFlowState.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setOrderStop(null);
            MainActivity.start(this);
            finish();
        }
        runAndClearPrimaryCallback();
        isOrderFinishing = false;
    }

    /**
     * Runs as the chat closes. The map container gets back the params saved before the chat
     * stretched it, the overlay returns unless the card hides it, and the main layout is restored
     * after the chat hides.
     */
    @Override
    public void onMapRestored() {
        if (!orderContentView.isOverlayHidden()) {
            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
            }
        }
        if (mapContainer != null) {
            mapContainer.setLayoutParams(savedLayoutParams);
            mapContainer.requestLayout();
        }
        if (chatView != null) {
            chatView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        }
        animateChatHiding(buildOrderAnimationState(null), () -> restoreMainLayout());
        if (OrderManager.getInstance().canUseChat()) {
            setCrewsVisible(true);
            setBottomBarVisible(true);
        }
    }

    /**
     * Geocodes from the current position and moves the map there once a location arrives.
     */
    public void moveMapToCurrentPosition() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        LocationService.getInstance().requestLocation(location -> updateMapLocation(location), true);
    }

    public void enableSubmitView() {
        bottomBarView.setEnabled(true);
    }

    /**
     * Opens the chat or driver-location map: the bars shrink, the map is reset with free gestures
     * and geocoding, and the current zoom is saved for showMainMap. The crews-on-map view fills
     * the map container in the matching mode.
     */
    @Override
    public void onDisplayModeChanged(OrderPanelAnimator displayMode) {
        updateOverlayVisibility(false);
        if (mapView != null) {
            mapTouchLayer.setMapUserInteractionEnabled(true);
            mapView.setShouldUseCoordinatesCorrection(false);
            mapView.setMarkersDisplayingType(displayMode);
            mapView.setMapVisible(false);
            mapView.refresh();
            defaultZoom = mapView.getCurrentZoom();
            mapView.refresh();
            mapView.clearMap();
            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setCanGeocodeFromMapPosition(true);
        }
        mapTouchLayer.setMapUserInteractionEnabled(true);
        overlayView.setVisibility(View.GONE);
        if (availableCrewsView != null) {
            if (displayMode == OrderPanelAnimator.CHAT) {
                availableCrewsView.setTopBarTitle(ru.zenrenix.taxophone.R.string.chat_msg_map_header);
                availableCrewsView.setWorkMode(CrewSelectListener.WorkMode.CHAT);
                availableCrewsView.refresh();
            } else if (displayMode == OrderPanelAnimator.DRIVER_LOCATION) {
                availableCrewsView.setTopBarTitle(ru.zenrenix.taxophone.R.string.chat_msg_driver_coords_header);
                availableCrewsView.setWorkMode(CrewSelectListener.WorkMode.DRIVER_LOCATION);
                availableCrewsView.refresh();
            }
            showPanel(mapContainer, availableCrewsView);
            mapContainer.setBackground(null);
            availableCrewsView.setDisplayState(OrderSlidingPanel.DisplayState.VISIBLE);
        }
    }

    public void requestCrewsUpdate() {
        if (mapView != null) {
            mapView.setCrewsVisible(true);
        }
    }

    public void disableSecondaryButton() {
        bottomBarView.setEnabled(false);
    }

    /**
     * Despite its name, this cancels the current order request, then runs the Google Pay step. The
     * order's status is saved first for the cancel event.
     */
    @Override
    public void createOrder(OrderControlView.SimpleCallback onSuccess, OrderControlView.ErrorCallback onError) {
        pendingOrderId = getOrderState();

        Disposable disposable = OrderManager.getInstance().cancelCurrentOrderRequest()
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(this::createPaymentCompletable))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> finishOrderCancel(onSuccess),
                        throwable -> onOrderCancelError(onError, throwable)
                );

        disposables.add(disposable);
    }

    @Override
    public void adjustResizeForInput() {
        final Window w = getWindow();
        if (w != null) {
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Switches the map to the crew and the departure address, or saves the mode while covered. It
     * closes the cancel panel unless a cancel request is pending, and shows the updating state for
     * an order with a work copy.
     */
    public void refreshDepartureMap() {
        disposeOrderSubscription();
        if (mapView != null) {
            final OrderSlidingPanel.DisplayState chatDisplayState = chatView.getDisplayState();
            final boolean chatDisabled = chatDisplayState == HIDDEN;
            if (chatDisabled && !orderContentView.isExpanded()) {
                mapTouchLayer.setMapUserInteractionEnabled(true);
                boolean longPressEnabled = RoadEventsProvider.getInstance().isEnabled();
                mapTouchLayer.setLongPressable(longPressEnabled);
                mapView.setMarkersDisplayingType(OrderPanelAnimator.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        if (cancelOrderView != null && cancelOrderView.getDisplayState() == VISIBLE
                && !OrderManager.getInstance().hasCancelRequest()) {
            showCancelView(false);
        }

        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        ActiveOrder orderWorkCopy = currentOrder != null ? currentOrder.getWorkCopy() : null;
        if (orderWorkCopy != null && orderContentView != null) {
            orderContentView.setOrderState(CrewSelectionState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        }
    }

    /**
     * Opens the chat with the crew's info when the order allows chat.
     */
    @Override
    public void onChatClick() {
        if (OrderManager.getInstance().canUseChat()) {
            if (chatView != null) {
                chatView.setCrewInfo(OrderManager.getInstance().getCrewInfo());
                restoreLayoutState();
            }
        }
    }

    /**
     * Sends the client-inside request and then the Google Pay step; success resets the order
     * screen.
     */
    @Override
    public void onClientInside() {
        pendingOrderId = getOrderState();

        Disposable disposable = OrderManager.getInstance().cancelFormOrder()
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(this::createPaymentCompletable))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        this::refreshOrderViews,
                        this::handleFinishOrderError
                );

        disposables.add(disposable);
    }

    /**
     * Stops the poll and the crews service and leaves: a restored order goes back to the main
     * screen first.
     */
    public void exitOrderCreation() {
        disposeSecondarySubscription();
        SelectCrewsService.getInstance().stop();

        if (!orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
                OrderManager.getInstance().setOrderStop(null);
                MainActivity.start(this);
            }
        }
        finish();
    }

    /**
     * Only an OK result for request 422 is handled, as an order link.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            if (requestCode == 422) {
                handleOrderLinkIntent(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        final OrderManager orderManager = OrderManager.getInstance();
        final Order currentOrder = orderManager.getCurrentOrder();

        // While the order is being saved, back navigation is ignored
        if (chatTransitionPending) {
            return;
        }

        // Back closes the topmost thing only, in order: acceleration panel, cancel panel,
        // crews-on-map view, chat, editor, unsaved changes. Only with none of these does it leave
        // the screen.
        final OrderSlidingPanel.DisplayState displayState = accelerationView.getDisplayState();
        final OrderSlidingPanel.DisplayState visible = VISIBLE;

        if (displayState == visible) {
            hideAccelerationView();
        } else
        if (cancelOrderView.getDisplayState() == visible) {
            showCancelView(false);
        } else
        if (availableCrewsView.getDisplayState() == visible) {
            showMainMap();
        } else
        if (chatView.getDisplayState() == visible) {
            onChatClosed();
        } else
        if (orderContentView.isEditing()) {
            isDoneClicked = false;
            orderContentView.setDoneButtonClicked(false);
            orderContentView.cancelEditing();
        } else
        if (orderContentView.hasChanges()) {
            if (currentOrder != null && currentOrder.getWorkCopy() != null) {
                collapseUpdatedOrder(buildOrderAnimationState(null), null);
            } else {
                collapseOrderAnimated(null);
            }
        } else {
            if (currentOrder != null) {
                // The action is set before super runs, so the screen closing reports to the
                // manager.
                onBackPressedAction = orderManager::onOrderScreenClosed;
                super.onBackPressed();
            } else {
                OrderManager.clearOrder();
                finish();  // order doesn't exist any more
            }
        }
    }

    /**
     * The order mode is chosen before any setup, since the setup methods read it. Without a mode
     * only the crew panels hide and the launch dialog shows. Otherwise the panels are built and
     * attached, then listeners, observers and subscriptions start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityType(MenuActivity.ActivityType.SELECT_CREW_ACTIVITY);

        chooseOrderMode();
        setContentLayout(R.layout.activity_select_crew);

        bindViews();
        initControllers();
        subscribeOrderCrew();
        subscribeToOrderUpdates();

        if (orderMode == null) {
            hideCrewPanels();
            showLaunchTypeDialog();
        } else {
            initAccelerationView();
            initChatView();
            initCrewListView();
            initOrderCloseView();
            setupOrdersButton();
            initMapFragment();
            setupOrderView();
            setupBottomView();
            setupBottomContainer();
            showReferralWarning();
            hidePinView();
            initCurrentLocationButton();
            createSelectionController();
            initListeners();
            initObservers();
            initSubscriptions();
            initServicesAndNews();
        }
    }

    /**
     * Clears subscriptions and pending tasks, releases the views, drops them, frees Glide's memory
     * cache and stops updates before the super call.
     */
    @Override
    protected void onDestroy() {
        disposables.clear();
        cancelDelayedRunnable();
        cancelTimer();

        if (orderContentView != null) {
            orderContentView.releaseViews();
            orderContentView = null;
        }
        if (orderControlView != null) {
            orderControlView.clearListener();
            orderControlView = null;
        }
        if (mapView != null) {
            mapView.release();
            mapView.setListener(null);
            mapView = null;
        }
        if (chatView != null) {
            chatView.release();
            chatView = null;
        }
        if (availableCrewsView != null) {
            availableCrewsView = null;
        }
        Glide.get(this).clearMemory();
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Glide.get(this).clearMemory();
        System.gc();
        super.onLowMemory();
    }

    /**
     * A pending order recreates the screen; the referral warning and the chat check run either
     * way.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        if (OrderManager.getInstance().hasPendingOrder()) {
            recreate();
        }
        showReferralWarning();
        updateChatVisibility();
    }

    /**
     * Clears and hides the map, stops the poll and the crew list stream, and blocks dialogs until
     * resume.
     */
    @Override
    protected void onPause() {
        resetMapState();
        hideMap();
        stopUpdates();
        isDialogShown = true;
        setSoftInputAdjustPan();
        super.onPause();
    }

    /**
     * Restarts the poll when an order has none running and, with a mode, the sharing stream,
     * drawer and toolbar. Dialogs are allowed again and stale ones dismissed once the order is
     * past NEW.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (hasPendingOrder()) {
            subscribeOrderData();
        }
        if (orderMode != null) {
            subscribeCrewUpdates();
            updateMenu();
            updateToolbar();
        }
        isDialogShown = false;
        startUpdates();

        openOrderEditor();

        if (isOrderStateActive()) {
            dismissActiveDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registers a one-shot height listener on each start.
        trackScreenHeight();
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.stopUpdates();
        }
        super.onStop();
    }

    /**
     * Loads an estimate for the edited order when updates are allowed, showing the card's progress
     * while it loads.
     */
    @Override
    public void setUpdatedOrder(ActiveOrder orderWorkCopy) {
        OrderManager orderManager = OrderManager.getInstance();

        if (orderManager.canUpdateOrder()) {
            if (orderContentView != null) {
                orderContentView.showProgress(true);
            }
            Disposable disposable = orderManager.loadPreliminaryCost(orderWorkCopy)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onPreliminaryInfoReceived,
                            this::onPreliminaryError
                    );

            disposables.add(disposable);
        }
    }

    /**
     * Stops the poll and the crew list stream, resets the views and analytics, clears the order
     * and leaves: a restored order goes back to the main screen first.
     */
    public void finishOrderCancel() {
        disposeSecondarySubscription();
        resetOrderViews();
        disposeOrderSubscription();
        Analytics.getInstance().resetState();
        OrderManager.clearOrder();
        OrderManager.clearOrderData();
        SelectCrewsService.getInstance().stop();

        if (!orderMode.equals(OrderFlowState.CREATING_NEW_ORDER)) {
            if (orderMode.equals(OrderFlowState.RESTORING_EXISTING_ORDER)) {
                OrderManager.getInstance().setOrderStop(null);
                MainActivity.start(this);
            }
        }

        finish();
        isOrderFinishing = false;
    }

    @Override
    public void showMessage(OrderError error) {}

    /**
     * With road events enabled, a long press opens the event creation dialog at the pressed map
     * point.
     */
    @Override
    public void onLongPressOnMap(MotionEvent event) {
        if (RoadEventsProvider.getInstance().isEnabled()) {
            OrderItem item = mapView.getPointAt(event.getX(), event.getY());
            OrderUpdateListener dialog = new OrderUpdateListener();
            dialog.setListener(this);
            dialog.setPoint(item);
            dialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG");
        }
    }

    /**
     * Shows the crew panel when it is not shown, closes an open cancel panel and refreshes crew
     * info. The map gets the total container height as padding once ready, and switches to the
     * crew and arrival address or saves that mode while covered.
     */
    public void refreshArrivalMap() {
        disposeOrderSubscription();
        if (!isCrewPanelShown) {
            showCrewPanel();
        }
        if (orderContentView != null) {
            if (cancelOrderView != null && (cancelOrderView.getDisplayState() == VISIBLE)) {
                showCancelView(false);
            }
            orderContentView.refreshCrewInfo();
        }
        if (mapView != null) {
            if (isMapReady) {
                mapView.setBottomPadding(getTotalPanelHeight());
            }
            if (chatView.getDisplayState() == HIDDEN && !orderContentView.isExpanded()) {
                mapTouchLayer.setMapUserInteractionEnabled(true);
                final boolean longPressEnabled = RoadEventsProvider.getInstance().isEnabled();
                mapTouchLayer.setLongPressable(longPressEnabled);
                mapView.setMarkersDisplayingType(OrderPanelAnimator.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    @Override
    public void setButtonVisible(boolean visible) {
        tabLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Stops the crew list stream and the poll, clears the card state and payment flags, and opens
     * the finish screen ready to process.
     */
    public void completeOrder() {
        disposeOrderSubscription();

        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }

        disposeSecondarySubscription();
        PaymentManager.getInstance().resetPaymentFlags();
        FinishOrderActivity.startReadyToProcess(this);
        finish();
    }

    @Override
    public void setActionButtonText(String text) {
        actionButton.setText(text);
    }

    @Override
    public void setMainContainerDraggingState(boolean isDraggable) {
        mainContainer.setInterceptable(isDraggable);
    }

    public void showKey(View focusedView) {
        showKeyboard(focusedView);
    }

    /**
     * The animation starts on its own on the next frame, as ViewPropertyAnimator does.
     */
    public void animateViewScale(View view, boolean isVisible) {
        final ViewPropertyAnimator animator = view.animate();
        final float scale = isVisible ? 1.0f : 0.0f;
        animator.scaleX(scale)
                .scaleY(scale)
                .setDuration(250L);
    }

    /**
     * Stops the crew search and the crew list stream, then switches the map to the departure
     * address with available crews or saves that mode while covered.
     */
    public void showDepartureWithAvailableCrews() {
        isCrewSearchActive = false;

        disposeOrderSubscription();
        if (mapView != null) {
            final boolean chatDisabled = chatView.getDisplayState() == HIDDEN;
            if (chatDisabled && !orderContentView.isExpanded()) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.refresh();
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    /**
     * Prepares the sheet for the card's editor: an expand is pending, the backgrounds turn white,
     * the alert panels go, the mover takes the main container and the card collapses its details
     * and measures itself.
     */
    @Override
    public void setupBottomSheet() {
        isExpandPending = true;
        applyWhiteBackground();
        hidePenaltyPanel();
        hideStatusPanelDelayed();
        animationHelper.attach(mainContainer);
        orderContentView.collapseDetails();
        orderContentView.updateHeight();

        // Snap the panel to the top when it takes more than three quarters of the screen
        if (mainContainer.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75)) {
            animationHelper.moveTo(MapTouchMover.Position.TOP);
        } else {
            animationHelper.moveTo(MapTouchMover.Position.BOTTOM);
        }
    }

    /**
     * Puts the control bar in the bottom container unless the cancel panel or chat is up or the
     * funds check is pending. An order with a work copy shows the updating state.
     */
    @Override
    public void onConfirmShown() {
        if (orderControlView != null
                && cancelOrderView.getDisplayState() != VISIBLE
                && chatView.getDisplayState() != VISIBLE
                && !SelectCrewActivity.fundsCheckPending) {
            replaceFragmentView(R.id.select_crew_activity_bottom_container, orderControlView);
        }

        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        ActiveOrder orderWorkCopy = currentOrder != null ? currentOrder.getWorkCopy() : null;
        if (orderWorkCopy != null && orderContentView != null) {
            orderContentView.setOrderState(CrewSelectionState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refresh();
        }
    }

    /**
     * Sends the edits when there are changes that can be saved, or while acceleration is expanded.
     * The poll stops for the update, and the ticker is disposed. chatTransitionPending blocks back
     * and drags until the result or error clears it.
     */
    @Override
    public void reloadOrderData() {
        final OrderManager manager = OrderManager.getInstance();
        if ((manager.hasChanges(ActiveOrder.Section.ALL) && manager.canSaveChanges()) || isChatDisplayed()) {
            chatTransitionPending = true;
            // Read before the update, since the result handler drops the change request only when
            // addresses changed.
            final boolean updateAddresses = manager.hasChanges(ActiveOrder.Section.ADDRESSES);
            orderContentView.setLoading(true);
            orderContentView.setOrderUpdatedNow(true);
            prepareOrderUpdate();
            if (isChatDisplayed()) {
                sendAccelerateEvent();
            }
            disposeSearchTask();
            Disposable disposable = manager.updateOrder()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            result -> handleOrderUpdateResult(updateAddresses, manager, result),
                            this::handleOrderUpdateError
                    );
            disposables.add(disposable);
        }
    }

    /**
     * Handler for CREW_UNAVAILABLE; it does nothing in any other state. The first call opens the
     * crew tabs on NEAREST, shows crews on the map, puts the crew list in the bottom container and
     * opens the crew panel, and isCrewSearchActive keeps later polls from redoing this. The map
     * shows the departure address with crews, or saves that mode while covered.
     */
    public void handleCrewUnavailable() {
        final CrewState orderState = currentOrderState;
        if (!orderState.equals(CrewState.CREW_UNAVAILABLE)) {
            return;
        }

        if (orderContentView != null){
            orderContentView.setOrderState(CrewSelectionState.SELECTING_AVAILABLE_CREW);
            orderContentView.resetSelection();
            if (!isCrewSearchActive) {
                isCrewSearchActive = true;
                isCrewRequestPending = false;
                orderContentView.showCrewTabs();
                orderContentView.setCurrentTabsState(CrewTab.NEAREST);
                AppSettings.getInstance().setAutoSelect(false);
                orderContentView.setListItemSelected(false);
                boolean shouldShowMap = true;
                showCrewsOnMap(shouldShowMap);

                if (crewListView != null) {
                    replaceFragmentView(R.id.select_crew_activity_bottom_container, crewListView);
                }
                List<Crew> crews = AppSettings.getInstance().getCrews();
                if (crews != null && !crews.isEmpty()) {
                    if (!AppSettings.getInstance().isListMode()) {
                        ZoneTouchInfo touchInfo = buildOrderAnimationState(null);
                        showCrewPanelAnimated(touchInfo, this::onCrewListShown);
                    } else {
                        ZoneTouchInfo touchInfo = buildOrderAnimationState(null);
                        showCrewPanelAnimated(touchInfo, this::onCrewPanelShown);
                    }
                } else {
                    ZoneTouchInfo touchInfo = buildOrderAnimationState(null);
                    showCrewPanelAnimated(touchInfo, null);
                }
            }
            orderContentView.refresh();
        }
        if (mapView != null) {
            final OrderSlidingPanel.DisplayState chatDisplayState = chatView.getDisplayState();
            final boolean chatDisabled = chatDisplayState == HIDDEN;
            if (chatDisabled && !orderContentView.isExpanded()) {
                mapView.setMarkersDisplayingType(OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapTouchLayer.setMapUserInteractionEnabled(true);
                boolean longPressEnabled = RoadEventsProvider.getInstance().isEnabled();
                mapTouchLayer.setLongPressable(longPressEnabled);
                mapView.refresh();
            } else {
                markersDisplayType = OrderPanelAnimator.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    /**
     * True only for an order in waiting_confirm or driver_refused that is not completed.
     */
    @Override
    public boolean isSheetExpanded() {
        final OrderManager orderManager = OrderManager.getInstance();
        final Order currentOrder = orderManager.getCurrentOrder();
        if (currentOrder != null) {
            boolean shouldAccelerate = false;
            final String orderState = currentOrder.getStatus();
            if (!isOrderCompleted() && orderState != null) {
                if (orderState.equals("waiting_confirm")
                        || orderState.equals("driver_refused")) {
                    shouldAccelerate = true;
                }
            }
            return shouldAccelerate;
        } else {
            return false;
        }
    }

    /**
     * An EXPANDED or SELECTION card collapses first; otherwise the auto-search layout shows at
     * once.
     */
    @Override
    public void closeBottomSheet() {
        if (orderContentView.getAnimatingState() == OrderPanelState.EXPANDED
                || orderContentView.getAnimatingState() == OrderPanelState.SELECTION) {
            collapseOrderAnimated(this::showAutoSearchState);
        } else {
            showAutoSearchState();
        }
    }

    @Override
    public void onRefreshRequested() {
        dismissActiveDialog();
    }

    /**
     * Opens the cancel panel for the state, when cancelling is allowed. The container heights are
     * saved so closing can put them back.
     */
    public void showCancelState(CrewState orderState) {
        if (cancelOrderView == null || !OrderManager.getInstance().isCancelAllowed()) {
            return;
        }

        cancelOrderView.setCancelState(orderState);
        cancelOrderView.setCancelCallback(createCancelCallback());
        collapsedHeight = mapContainer.getHeight();
        bottomOffset = mainContainer.getHeight();
        runCancelExpandAnimation(buildOrderAnimationState(null), this::expandAndRefresh);
    }

    /**
     * Makes the crew the order's choice and redraws the map.
     */
    @Override
    public void setSelectedCrew(Crew selectedCrew) {
        OrderManager.getInstance().setOrderStop(selectedCrew);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * Ends the pin's geocode, enables the action button and lowers a raised pin.
     */
    @Override
    public void onGeocodeFinished() {
        pinView.setGeocodeInProgress(false);
        actionButton.setEnabled(true);
        if (pinView.isRaised()) {
            pinView.lower(this::onPinAnimationEnd);
        }
    }

    /**
     * Shows or hides the sheet's button. As the sheet hides, edits are sent when Done was tapped
     * or a refresh is needed. Otherwise unsaved edits are discarded and the map and pin go back to
     * the card's work copy. The Done flag is always cleared at the end.
     */
    @Override
    public void showBottomSheet(boolean isSheetVisible, Runnable callback, boolean refreshNeeded) {
        actionButton.setVisibility(isSheetVisible ? View.VISIBLE : View.GONE);
        if (callback != null) {
            actionButton.setOnClickListener(view -> onDoneClicked(callback, view));
        } else {
            actionButton.setOnClickListener(null);
        }
        if (!isSheetVisible) {
            if (mapView != null) {
                mapView.refresh();
            }

            if (!refreshNeeded && !isDoneClicked) {
                if (orderContentView != null) {
                    if (!orderContentView.isOrderSaved()) {
                        OrderManager.getInstance().discardChanges();
                        orderContentView.resetFields();
                        orderContentView.refreshViews();
                    }
                    if (mapView != null) {
                        mapView.setUpdatedOrderWorkCopy(orderContentView.getUpdatedOrderWorkCopy());
                        mapView.refresh();
                    }
                    if (pinView != null){
                        pinView.setUpdatedOrderWorkCopy(orderContentView.getUpdatedOrderWorkCopy());
                        pinView.refresh();
                    }
                }
            } else {
                reloadOrderData();
            }
        }
        isDoneClicked = false;
    }

    /**
     * Restores the main map and layout and reloads the chat.
     */
    @Override
    public void onChatClosed() {
        showMainMap();
        onMapRestored();

        if (chatView != null) {
            chatView.reloadMessages();
        }
    }

    /**
     * Sends the order request and reports to whichever callback was given.
     */
    @Override
    public void sendOrderRequest(OrderControlView.SimpleCallback onSuccess, OrderControlView.ErrorCallback onError) {
        Disposable disposable = OrderRequestManager.getInstance().sendRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> invokeControlCallback(onSuccess),
                        throwable -> notifyErrorCallback(onError, throwable)
                );

        disposables.add(disposable);
    }

    @Override
    public void onEmptyEvent() {}

    /**
     * Back to the order map: location controls, default zoom and a white map container. Map
     * gestures and geocoding are off, the chat is taken out and the chat crew cleared.
     */
    @Override
    public void showMainMap() {
        showMapControls(true);
        if (mapView != null) {
            mapTouchLayer.setMapUserInteractionEnabled(false);
            boolean canGeocode = false;
            mapView.setCanGeocodeFromCurrentPosition(canGeocode);
            mapView.setCanGeocodeFromMapPosition(canGeocode);
            mapView.refresh();
            boolean shouldCorrect = true;
            mapView.setShouldUseCoordinatesCorrection(shouldCorrect);
            mapView.refresh();
            mapView.setZoom(defaultZoom);
        }
        mapContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        overlayView.setVisibility(View.VISIBLE);

        if (chatView != null) {
            removeFromLayout(mapContainer, chatView);
            availableCrewsView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        }
        OrderManager.getInstance().setChatCrew(null);
    }

    /**
     * Makes both backgrounds transparent.
     */
    @Override
    public void onEditCleared() {
        if (orderContentView == null) {
            return;
        }
        mainContainer.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    public void onCancel() {
        // The cancel price decides: a penalty asks first, none opens the reasons or cancels.
        loadPriceEstimate();
    }

    @Override
    public void onCancelConfirmed() {
        finishOrderCancel();
    }

    /**
     * The order's cancel state is dispatched as the order's: a cancelled order is cancelled on the
     * server, one still searching ends its search.
     */
    private void finishOrderCancellation(CrewState state) {
        cancelOrderView.setCancelState(state);
        updateOrderState(state);
    }

    private void cancelOrderAfterAnimation() {
        finishOrderCancellation(cancelOrderView.getCancelState());
    }

    /**
     * Puts the view into the container, taking it out of the one that held it before.
     */
    private void showPanel(ViewGroup container, View view) {
        // A view already inside the container is left where it is.
        if (container == null || view == null || view.getParent() == container) {
            return;
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Map and main containers give the view full height; any other container wraps it.
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                container == mapContainer || container == mainContainer ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void removeFromLayout(ViewGroup container, View view) {
        if (container != null && view != null) {
            container.removeView(view);
        }
    }

    private void addToContainer(int containerId, View view) {
        showPanel(findViewById(containerId), view);
    }

    /**
     * Empties the container first when the view is not already in it, so the container holds only
     * this view.
     */
    private void replaceFragmentView(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (view.getParent() != container) {
            container.removeAllViews();
            showPanel(container, view);
        }
    }

    /**
     * Starts the order poll and the location sharing stream.
     */
    private void startUpdates() {
        subscribeOrderData();
        subscribeCrewUpdates();
    }

    /**
     * Stops the crew list stream and the order poll.
     */
    private void stopUpdates() {
        disposeOrderSubscription();
        disposeCrewListSubscription();
        if (orderDisposable != null) {
            orderDisposable.dispose();
            orderDisposable = null;
        }
    }

    /**
     * Clears the payment subscriptions, stops updates and cancels the alert timer.
     */
    private void releaseResources() {
        orderSubscriptions.clear();
        stopUpdates();
        cancelTimer();
    }

    /**
     * Reports the error and returns true only for an IO error.
     */
    private boolean processError(Throwable error) {
        ErrorHandlers.getInstance().handle(error);
        return isConnectionError(error);
    }

    /**
     * IO errors count as connection errors; requestOrderUpdates and the sharing stream retry on
     * them.
     */
    private static boolean isConnectionError(Throwable error) {
        return error instanceof java.io.IOException;
    }

    /**
     * Hides the hint and clears the notice flag.
     */
    private void hideStatusPanel() {
        hideStatusView();
        isNoticeVisible = false;
    }

    /**
     * Hides the status panel two seconds later.
     */
    private void hideStatusPanelDelayed() {
        new Handler().postDelayed(this::hideStatusPanel, 2000L);
    }

    private void hideStatusView() {
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
    }

    private void hideSearchProgress() {
        disposeSearchTask();
        hideProgressView();
    }

    /**
     * Ends the crew request and search and removes the search progress.
     */
    private void stopCrewSearch() {
        isCrewRequestPending = false;
        isCrewSearchActive = false;
        hideSearchProgress();
    }

    /**
     * Starts a search unless one is active.
     */
    private void resumeCrewSearch() {
        if (!isCrewSearchActive) {
            startCrewSearch();
        }
    }

    /**
     * Disposes the ticker and the crew list stream.
     */
    private void cancelPendingRequests() {
        disposeSearchTask();
        disposeOrderSubscription();
    }

    private void updateMapMarkers() {
        if (mapView != null && isMapReady) {
            mapView.refresh();
        }
    }

    /**
     * Shows or hides crews on the map and redraws it when ready.
     */
    private void showCrewsOnMap(boolean show) {
        if (mapView != null) {
            mapView.setCrewsVisible(show);
            updateMapMarkers();
        }
    }

    private void updateCrewsList() {
        if (orderContentView != null) {
            orderContentView.refreshCrewState();
            // The lists follow each estimate, shown again where a refresh before it (no crews yet) hid them
            orderContentView.refresh();
        }
        updateMapMarkers();
    }

    /**
     * Gives the chat the chosen crew and updates the crews panel.
     */
    private void refreshCrewInfo() {
        if (chatView != null) {
            chatView.setCrewInfo(OrderManager.getInstance().getCurrentSource());
        }
        updateCrewPanel();
    }

    /**
     * Refreshes the card, the acceleration option and the order count.
     */
    private void refreshBottomViews() {
        if (orderContentView != null) {
            orderContentView.refresh();
        }
        updateOrderViews();
    }

    private void updateOrderViews() {
        if (orderControlView != null) {
            orderControlView.updateAccelerationVisibility();
        }
        updateOrdersCount();
    }

    private void refreshQueuePosition() {
        refreshQueueInfo();
    }

    /**
     * The queue panel shows only in IN_QUEUE and hides otherwise.
     */
    private void refreshQueueInfo() {
        if (currentOrderState == CrewState.IN_QUEUE) {
            showQueuePanel();
        } else {
            hideQueuePanel();
        }
    }

    private void onQueuePanelShown() {
        refreshQueueInfo();
    }

    /**
     * A crew leaving shows the declined dialog.
     */
    private void onCrewLeft() {
        showCrewDeclinedDialog();
    }

    private void showCancelView(boolean show) {
        cancelOrderView.setDisplayState(show ? OrderSlidingPanel.DisplayState.VISIBLE : OrderSlidingPanel.DisplayState.HIDDEN);
    }

    private void onCancelPanelShown() {
        isBottomOverlayShown = true;
    }

    private void onSlidingPanelShown() {
        isBottomOverlayShown = true;
    }

    private void dismissUpdateProgress() {
        if (orderContentView != null) {
            orderContentView.setLoading(false);
        }
    }

    private void resumeOrderUpdates() {
        subscribeOrderData();
    }

    private void prepareOrderUpdate() {
        stopUpdates();
    }

    /**
     * Closes the progress dialog, the payment snackbars and the four other snackbars.
     */
    private void dismissSnackbars() {
        dismissMessages();
        for (Snackbar bar : new Snackbar[]{errorSnackbar, connectionSnackbar, lowerSnackbar, snackbar}) {
            if (bar != null) {
                bar.dismiss();
            }
        }
    }

    /**
     * Runs the history callback and closes the screen.
     */
    private void closeScreen() {
        runAndClearPrimaryCallback();
        finish();
    }

    private void showDefaultScreen() {
        MainActivity.start(this);
        finish();
    }

    private void onOrdersButtonClick(View view) {
        OrdersActivity.start(this);
    }

    private void updateOrdersCount() {
        if (crewCountText != null) {
            crewCountText.setText(String.valueOf(OrderManager.getInstance().getOrderNodeCount()));
        }
    }

    private void runIfPresent(OrdersHistoryActivity.OnFinishCallback callback) {
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Locks the drawer closed while drawerLocked is set.
     */
    private void updateMenu() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(drawerLocked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * The status view is built once and then reused.
     */
    private void updateToolbar() {
        if (titleView != null) {
            if (titleStates == null) {
                titleStates = new CrewInfoView(this);
            }
            titleView.setText(titleStates.resolveStatusText(getOrderState(), OrderManager.getInstance().getCurrentOrder(), "%s %s"));
        }
    }

    /**
     * Ticks at once and then every five seconds.
     */
    private Flowable<Long> createRefreshTimer() {
        return Flowable.interval(0L, ORDER_REFRESH_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Finds the overlays and text views, and uses the map container as the target for raw map
     * touches.
     */
    private void initPanels() {
        overlayView = findViewById(R.id.select_crew_activity_overlay);
        bottomOverlayView = findViewById(R.id.select_crew_activity_bottom_overlay);
        bottomBarView = findViewById(R.id.select_crew_activity_bottom_bar);
        hintView = findViewById(R.id.select_crew_activity_hint);
        titleView = findViewById(R.id.select_crew_activity_title);
        pinShadowView = findViewById(R.id.map_position_pin_shadow);
        mapTouchTarget = mapContainer;
    }

    /**
     * Wires the touch listeners of the three containers and the control bar's listener.
     */
    private void initListeners() {
        bindTouchListener();
        setupOverlayTouchListener();
        setupDetailsTouchListener();
        orderControlView.setListener(this);
    }

    private void initObservers() {
        mapTouchLayer.setListener(this);
        mapView.setListener(this);
    }

    /**
     * Starts the poll, the sharing stream and the chat reload.
     */
    private void initSubscriptions() {
        startUpdates();
        subscribeChat();
    }

    /**
     * Reloads the chat every five seconds, starting only when no reload timer is running.
     */
    private void subscribeChat() {
        if (chatDisposable == null || chatDisposable.isDisposed()) {
            chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            chatDisposable = createRefreshTimer()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> chatView.reloadMessages(), ErrorHandlers.getInstance()::handle);
            disposables.add(chatDisposable);
        }
    }

    /**
     * Marks the change applied and refreshes the bottom views.
     */
    private void onOrderSaved() {
        isOrderChangeApplied = true;
        refreshBottomViews();
    }

    /**
     * Closes the progress dialog and restarts the poll.
     */
    private void onPaymentChecked(Object response) {
        dismissProgressDialog();
        subscribeOrderData();
    }

    private boolean hasActiveOrder() {
        return OrderManager.getInstance().getCurrentOrder() != null;
    }

    /** A friend's referral code waits for the current order's end, where it is used. */
    private boolean hasPreliminaryCrewInfo() {
        return !TextUtils.isEmpty(AuthManager.getInstance().getReferralCode());
    }

    /**
     * True when the order lists at least one service.
     */
    private boolean isOrderWithServices() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getServices() != null && !order.getServices().isEmpty();
    }

    /**
     * Crews may be picked only in NEW or CREW_AVAILABLE.
     */
    private boolean isCrewSelectAllowed() {
        return currentOrderState == CrewState.NEW || currentOrderState == CrewState.CREW_AVAILABLE;
    }

    /** Also while the notice would have nothing to tell: the order is no family member's. */
    private boolean isErrorSuppressed() {
        return isOrderFinishing || isDialogShown || getFamilyMemberInfoMessage().isEmpty();
    }

    private boolean isMapPaddingEnabled() {
        return isMapReady && isLayoutReady;
    }

    /**
     * End hook of the semi-expand.
     */
    private void finishSemiExpand() {
        orderContentView.setAnimatingContainerState(OrderPanelState.STATUS);
        hideOverlayViews();
    }

    private OrderSlidingPanel.FinishCallback getAnimationCallback() {
        return this::restorePanelsAfterTransition;
    }

    /**
     * The list is marked hidden and the order panels show.
     */
    private void onCrewListHidden() {
        isCrewListVisible = false;
        showOrderPanels();
    }

    private void showCrewList() {
        isCrewListVisible = true;
        showCrewPanel();
    }

    private void showOrderSettings() {
        orderContentView.showOrderSettings();
    }

    /**
     * Puts the crew list into the bottom container and shows it.
     */
    private void showCrewPanel() {
        isCrewPanelShown = true;
        addToContainer(R.id.select_crew_activity_bottom_container, crewListView);
        crewListView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the card unless the sheet reports itself expanded.
     */
    private void showBottomSheetIfNeeded() {
        if (orderContentView != null && !isBottomSheetExpanded) {
            orderContentView.setVisibility(View.VISIBLE);
        }
    }

    private void showReservedOrderInfo() {
        hintView.setText(R.string.select_crew_reserved_order_info);
        hintView.setVisibility(View.VISIBLE);
    }

    /**
     * The orders button shows only with more than one order.
     */
    private void showShortcuts() {
        if (ordersButton != null) {
            ordersButton.setVisibility(OrderManager.getInstance().getOrderNodeCount() > 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows or hides the location button and switches map gestures on or off.
     */
    private void showMapControls(boolean show) {
        findLocationButton.setVisibility(show ? View.VISIBLE : View.GONE);
        mapTouchLayer.setMapUserInteractionEnabled(show);
    }

    private void setLocationButtonEnabled() {
        findLocationButton.setEnabled(true);
        findLocationButton.setVisibility(View.VISIBLE);
    }

    /**
     * Location button only in NEW or CREW_AVAILABLE.
     */
    private void updateLocationButtonVisibility() {
        findLocationButton.setVisibility(currentOrderState == CrewState.NEW || currentOrderState == CrewState.CREW_AVAILABLE
                ? View.VISIBLE : View.GONE);
    }

    private void resetPinGeocode() {
        if (pinView != null) {
            pinView.setGeocodeInProgress(false);
        }
    }

    /**
     * Hides both sliding panels and restores the default views.
     */
    private void resetDisplayState() {
        accelerationView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        cancelOrderView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        restoreDefaultViews();
    }

    /**
     * Map controls, map container and bottom container back to visible.
     */
    private void restoreDefaultViews() {
        showMapControls(true);
        mapContainer.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
    }

    private void resetOrderViews() {
        if (orderControlView != null) {
            orderControlView.resetButtons();
        }
        if (orderContentView != null) {
            orderContentView.resetState();
        }
    }

    private void setChatShown(boolean shown) {
        isChatOpened = shown;
    }

    private void setChatPanelVisible(boolean visible) {
        if (chatView != null) {
            chatView.setDisplayState(visible ? OrderSlidingPanel.DisplayState.VISIBLE : OrderSlidingPanel.DisplayState.HIDDEN);
        }
    }

    /** The order's details below the crew card, not the card. */
    private void setOrderDetailsVisible(boolean visible) {
        if (visible) {
            orderContentView.showOrderDetails();
        } else {
            orderContentView.hideOrderDetails();
        }
    }

    private void setCrewsPanelShown(boolean shown) {
        isCrewPanelShown = shown;
    }

    private void setCrewsVisible(boolean visible) {
        crewListView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setBottomBarVisible(boolean visible) {
        if (bottomBarView != null) {
            bottomBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setCrewListEnabled(boolean enabled) {
        crewListView.setBlocked(!enabled);
    }

    private void setOrderPanelsEnabled(boolean enabled) {
        orderContentView.setEnabled(enabled);
        orderControlView.setEnabled(enabled);
    }

    @Override
    public void onCardAuthCanceled() {
        onOrderCancelled();
    }

    @Override
    public void onRoadEventPointChosen(OrderItem point) {
        RoadEventsProvider.getInstance().createEvent(point);
    }

    /**
     * In edit mode the dialog cannot be dismissed without a choice.
     */
    private void showOrderChangesDialog(String details, boolean editMode, ConfirmChangesDialog.Listener listener) {
        ConfirmChangesDialog dialog = new ConfirmChangesDialog();
        dialog.setDetails(details);
        dialog.setListener(listener);
        dialog.setCancelable(!editMode);
        dialog.showDialog(getSupportFragmentManager(), "ORDER_CHANGES_DIALOG_TAG");
    }

    /**
     * Price dialog that cannot be dismissed; a free order gets the zero-price text.
     */
    private void showOrderConfirmDialog(String message, boolean needZeroMessage, OrderPriceDialog.Listener listener) {
        OrderPriceDialog dialog = new OrderPriceDialog();
        dialog.setMessage(needZeroMessage ? getString(R.string.order_price_zero_msg) : message);
        dialog.setListener(listener);
        dialog.setCancelable(false);
        dialog.showDialog(getSupportFragmentManager(), "ORDER_PRICE_DIALOG_TAG");
    }

    /**
     * Cannot be dismissed when a new order may be created, so a choice is needed.
     */
    private void showFinishOrderDialog(String message, boolean canCreate, OrderFinishListener.Callback callback) {
        OrderFinishListener dialog = new OrderFinishListener();
        dialog.setMessage(message);
        dialog.setListener(callback);
        dialog.setCancelable(!canCreate);
        dialog.showDialog(getSupportFragmentManager(), "ORDER_FINISH_DIALOG_TAG");
    }

    @Override
    public void onChatOpened() {
        setChatShown(true);
    }

    @Override
    public void onLoadingStarted() {
        isOrderLoaded = false;
    }

    @Override
    public void onLoadingFinished() {
        isOrderLoaded = true;
    }

    @Override
    public void onChatUpdated() {
        updateMessageBadge(false);
    }

    /**
     * Switches the map to the given marker mode.
     */
    @Override
    public void onCoordsClick(OrderPanelAnimator animator) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(animator);
            mapView.refresh();
        }
    }

    @Override
    public boolean onError(Throwable t) {
        return handleError(t);
    }

    /**
     * One poll of the order's state, with its track merged.
     */
    private Flowable<Order> requestOrderInfo(OrderManager orderManager, Long tick) throws Exception {
        return Flowable.fromPublisher((Publisher<Order>) requestOrderUpdates(orderManager, tick)).take(1);
    }

    /**
     * Runs the runnable after the animation.
     */
    private void onAnimationFinished(Runnable runnable) {
        runnable.run();
    }

    private void onPenaltyActionClick(View view) {
        hidePenaltyPanel();
    }

    /**
     * Only the main container is attached; the content argument is not read.
     */
    private void prepareMapDrag(View content) {
        animationHelper.attach(mainContainer);
    }

    /**
     * The chat is marked hidden before the sheet closes.
     */
    private void animateChatHiding(ZoneTouchInfo zone, AnimationCallbacks.Callback callback) {
        setChatPanelVisible(false);
        animationHelper.animateClose(zone, callback);
    }

    /**
     * An order with changes goes into the updating state as the sheet closes; without a callback,
     * the panels are restored.
     */
    private void collapseUpdatedOrder(ZoneTouchInfo zone, AnimationCallbacks.Callback callback) {
        orderContentView.setOrderState(CrewSelectionState.UPDATING_CREATED_ORDER_STATE);
        animationHelper.animateClose(zone, callback != null ? callback : this::restorePanelsAfterTransition);
    }

    /**
     * Shows the crew panel and opens the sheet, with an empty callback when none is given.
     */
    private void showCrewPanelAnimated(ZoneTouchInfo zone, AnimationCallbacks.Callback callback) {
        showCrewPanel();
        animationHelper.animateOpen(zone, callback != null ? callback : () -> { });
    }

    /**
     * Hides the crew list and opens the sheet.
     */
    private void showTrackPanel(ZoneTouchInfo zone, AnimationCallbacks.Callback callback) {
        setCrewsVisible(false);
        animationHelper.animateOpen(zone, callback != null ? callback : () -> { });
    }

    // The content view's listener members.

    @Override
    public void onScrolled(boolean expanded, boolean smallStepScroll) {
        // Stores the expanded flag that showBottomSheetIfNeeded reads.
        isBottomSheetExpanded = expanded;
    }

    @Override
    public void setDraggable(boolean draggable) {
        // Lets the content view take the vertical drag for the rest of the gesture.
        canMovePanel = draggable;
    }

    @Override
    public void setSlidingAllowed(boolean slidingAllowed) {
        // Lets the main container intercept touches only when sliding is allowed.
        mainContainer.setInterceptable(slidingAllowed);
    }

    @Override
    public void setExtraButtonVisible(boolean visible) {
        ordersButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSuggestedAddressesShown() {
        showMapControls(false);
    }

    @Override
    public void showActionButton() {
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * The shared button takes the choose-crew text.
     */
    @Override
    public void showCrewGroupActionButton() {
        actionButton.setText(R.string.select_crew_choose_button);
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * The sheet's button as the content view's editor shows it: shown, it runs the action; hidden as
     * the editor closes, the edits are sent after Done, else dropped.
     */
    @Override
    public void setDoneAction(boolean visible, Runnable onDone, boolean doneButtonClicked) {
        showBottomSheet(visible, onDone, doneButtonClicked);
        // An editor opened: the panel opens, expanded to the sheet's height, as at the end of its drag
        if (visible) {
            // The sheet snaps to the top; an expand that is not done yet is finished at once.
            animationHelper.attach(mainContainer);
            animationHelper.moveTo(MapTouchMover.Position.TOP);
            if (!orderContentView.isExpanded()) {
                isExpandPending = true;
                onExpandFinished();
            }
        }
    }

    @Override
    public void onCrewGroupRestored() {
        // The list and markers refresh after a crew group is restored.
        updateCrewsList();
    }

    /** A crew chosen from the lists is the order's crew. */
    @Override
    public void onCrewPicked() {
        onSelectedCrewChanged();
    }

    @Override
    public void onSelectedCrewChanged() {
        // The list and markers follow the new choice.
        crewListView.refresh();
        updateMapMarkers();
        // A new order goes to the server once its crew is chosen.
        if (orderMode == OrderFlowState.CREATING_NEW_ORDER && !hasActiveOrder()) {
            loadCrewsForOrder();
        }
    }

    /**
     * Shows the message as a short toast.
     */
    @Override
    public void onMessage(MessageInfo messageInfo) {
        Toast.makeText(this, messageInfo.getText(), Toast.LENGTH_SHORT).show();
    }

    /**
     * The listener runs when the screen closes on back.
     */
    @Override
    public void setOnHideEndListener(Runnable listener) {
        onBackPressedAction = listener;
    }

    /** Changed options of the live order are sent as its update. */
    @Override
    public void onRequirementsChanged(ActiveOrder activeOrder) {
        // The changed options become the draft, and reloadOrderData sends them when they can be
        // saved.
        OrderManager.getInstance().setDraftOrder(activeOrder);
        reloadOrderData();
    }

    /**
     * Sets the collapsed layout, then runs the next step.
     */
    private void collapseOrderContent(Runnable then) {
        collapseOrderContent();
        then.run();
    }

    /**
     * OK on the cancelled dialog leaves order creation.
     */
    private void onWarningDismissed() {
        exitOrderCreation();
    }

    /**
     * The order panels show again and the hint hides.
     */
    private void onCrewSelectionCollapsed() {
        showOrderPanels();
        hideStatusView();
    }

    private void onCrewListShown() {
        isCrewListVisible = true;
    }

    private void onCrewPanelShown() {
        isCrewPanelShown = true;
    }

    private void onInfoAnimationEnd() {
        refreshBottomViews();
    }

    private void onPinAnimationEnd() {
        pinView.refresh();
    }

    /**
     * Reports a failed crew list stream; the stream ends after the error.
     */
    private static void onCrewsLoadError(Throwable error) {
        ErrorHandlers.getInstance().handle(error);
    }

    private static void logPaymentError(Throwable error) {
        ErrorHandlers.getInstance().handle(error);
    }

    /** An estimate with crews or a price is shown; an empty one is not. */
    private boolean isPreliminaryInfoValid(OrderPreliminaryInfo info) {
        // An estimate passes only when it has a crew list; others are dropped before the cost is
        // loaded again.
        return info != null && info.getCrews() != null;
    }

    /**
     * Stores the loaded estimate in the manager, where createPreliminaryInfoSource finds it on the
     * next poll.
     */
    private static void onPreliminaryCostLoaded(Object info) {
        OrderManager.getInstance().setPreliminaryInfo((OrderPreliminaryInfo) info);
    }

    /**
     * Reports a failed poll; the poll ends with the error.
     */
    private void onOrderInfoError(Throwable error) {
        processError(error);
    }

    /**
     * Refreshes the linked order and its client, then starts the poll when none is running.
     */
    private void onOrderLinkResolved(Long orderId) {
        OrderManager.getInstance().refreshOrderAndClient(orderId);
        subscribeOrderData();
    }
}
