package ru.zenrenix.taxophone.view.view.main_menu;

import ai.AddressDialogView;
import ai.AddressInputView;
import ai.BottomPanelView;
import ai.BottomSheetView;
import ai.ButtonsView;
import ai.CommentaryView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.order.OrderManager;

import rh.RequirementsDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationRunner;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.DragAnimator;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchDetector;
import ru.zenrenix.taxophone.view.view.base.ViewCallbacks;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import eh.ScreenUtils;

import ac.Analytics;

import g9.Subject;

import hh.OrderState;

import lf.CrewRepository;

import uf.AppConfig;

import wc.CrewTypeManager;

import xh.DisplayedType;
import xh.DisplayingType;
import xh.MenuAction;
import xh.OrderPanelCallback;

public class MainMenuView extends BaseView implements
        AddressView.Listener,
        MainMenuView2.MainMenuListener,
        CrewTypeSelectorView.CrewTypeSelectorListener,
        AddressSearchView.Listener,
        PhoneInputView.Listener,
        AddressInputView.Listener,
        BottomSheetView.Listener,
        AddressDialogView.Listener,
        ViewCallbacks.Listener,
        MainPagerView.Listener,
        MenuSelectRequirementsListView.Listener,
        MenuSelectPreOrderView.PreOrderListener,
        TabsMenuView.TabsListener,
        CommentView.Listener,
        MenuCommentView.Listener,
        MenuTrackListView.Listener,
        RequirementsDialog.Listener,
        PhoneToDialView.Listener,
        ButtonsView.Listener,
        CrewTypeSelectView.CrewTypeSelectListener,
        CommentaryView.Listener,
        BottomPanelView.Listener,
        CrewGroupsView.Listener,
        MenuBonusView.BonusListener,
        BonusPanelView.Listener,
        MainMenuCallbacks,
        MenuPreScreenView.Listener,
        MenuComboAddressesView.AddressListener,
        EntranceCommentView.EntranceCommentListener {

    private static final String EVENT_ON_ADDRESSES_EDIT_CLOSE = "on_addresses_edit_close";
    private static final String EVENT_ON_PRE_SCREEN_WHERE_CLICK = "on_pre_screen_where_click";
    private static final String EVENT_ON_REQUIREMENTS_OPEN = "on_requirements_open";
    private static final String EVENT_ON_PAYMENT_OPTIONS_OPEN = "on_payment_options_open";
    private static final String EVENT_ON_PRE_ORDER_OPEN = "on_pre_order_open";

    private DisplayingType displayingType;
    private Listener listener;
    private TouchDetector touchDetector;
    private DragAnimator dragAnimator;
    private DisplayingType previousDisplayingType2;
    private final Subject<Integer> visibilitySubject = Subject.create();
    /**
     * -1 marks a height that has not been measured yet.
     */
    private int crewHeight = -1;
    private int orderHeight = -1;
    private int pendingPage = -1;
    private OrderState orderState;
    private TouchDetector.TouchDirection dragListener;
    private boolean dragEnabled = true;
    private boolean backEnabled = true;
    private float lastDragOffset;
    private float dragStartY;
    private boolean transitionRunning = false;
    private boolean draggingByUser = false;
    private boolean draggingMainContainer;
    private boolean draggingFlag;
    private boolean isCrewLocked;
    private boolean isPagerShown;

    private InterceptableFrameLayout mainContainer;
    private ViewGroup bottomContainer;
    private ViewGroup addressButtonContainer;
    private ViewGroup extraContainer;

    private AddressView addressView;
    private CrewTypeSelectView cityView;
    private MainMenuView2 bottomView;
    private MenuTrackListView trackListView;
    private TabsMenuView crewTypesView;
    private CommentView commentView;
    private MenuCommentView commentView2;
    private MainPagerView mainPager;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private CrewGroupsView crewGroupsView;
    private CommentaryView commentaryView;
    private BottomPanelView bottomPanel;
    private BonusPanelView bonusView;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView comboAddressesView;
    private CrewTypeSelectorView crewTypesView3;

    public interface Listener {
        void onBottomViewAttached(MainMenuView2 view);

        void animateViews(View first, View second, View third, View[] others, int height,
                AnimationRunner.Callback callback);

        void onMenuClosed();

        void onMenuOpened();

        void onMenuCollapsed();

        void onMenuExpandChanged(boolean expanded);

        void onAddressesEditStarted();

        void onMenuAction(MenuAction action);

        void onOrderRequested();

        void onBackRequested();

        void onSettingsRequested();

        void onLocationRequested();

        void onMapRequested();

        void onMenuHeightChanged(int height);

        void onCommentRequested();

        void onClearRequested();

        void onShown();

        void onHidden();

        void onDragStarted();

        void onDragFinished();

        void onRefreshRequested();

        void onBottomShown();

        void onDisplayingTypeChanged(DisplayingType type);

        void onBottomViewDetached(MainMenuView2 view);

        void onPreScreenShown();

        void onPreScreenHidden();

        void onPaymentRequested();

        void onAddressTypeSelected(OrderPanelCallback addressType, String address);

        void onCancelRequested();

        void onCrewTypeRequested();

        void onPhoneRequested();

        void onBonusRequested();

        void onPartnerRequested();

        void animateViewsWithHeight(View first, View second, View third, View[] others, int startHeight,
                int endHeight, AnimationRunner.Callback callback);
    }

    private boolean hasActiveOrder() {
        Order2 orderForm = OrderManager.getInstance().getOrderForm();
        return orderForm != null && orderForm.isActive();
    }

    /**
     * Some states have a side effect while the listener is being looked up: closeAddressesEdit
     * runs before the return. SELECTING_ARRIVAL_ADDRESS closes the edit and yields null, as does a
     * null state or any unlisted state.
     */
    private View.OnClickListener getClickListenerForType(DisplayingType state) {
        if (state == null) {
            return null;
        }
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        switch (state) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                return this::onComboAddressesClick;
            case SELECTING_ARRIVAL_ADDRESS:
                closeAddressesEdit();
                break;
            case SELECTING_DEPARTURE_ADDRESS:
                closeAddressesEdit();
                return this::onTrackListCloseClick;
            case SELECTING_REQUIREMENTS:
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
                return this::onPagerClick;
            case SELECTING_CREW_TYPE:
                // Crew type state: with cash enabled and no group selected, the click dismisses
                // the crew type view; otherwise it confirms the group selection.
                return orderManager.isCashEnabled() && !crewTypeManager.isGroupSelected()
                        ? this::onCrewTypesClick
                        : this::onCrewGroupInfoClick;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                return this::onCommentViewClick;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                return this::onSpecialClick;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                return this::onOrderTabsClick;
            case ADDING_SPECIAL_TRANSPORT:
                return this::onExtraOptionsClick;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                return this::onComboViewClick;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                return this::onPhoneToDialClick;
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
                return this::onBonusButtonClick;
            case ADDING_ENTRANCE:
                return this::onRequirementsClick;
        }
        return null;
    }

    /**
     * This is true only while dragging up and the container is still shorter than the target
     * height. With checkForTransition true, a running transition does not block it.
     */
    private boolean canDragMainContainerUp(boolean checkForTransition) {
        int newHeight = calculateMenuHeight(getViewToShow() instanceof MenuTrackListView);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        return (checkForTransition || !transitionRunning)
                && dragListener == TouchDetector.TouchDirection.UP
                && params.height < newHeight;
    }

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
     * This always returns true, so the bottom container consumes every event. In special transport
     * states, and for a null event, touches are swallowed without any drag handling or direction
     * detection.
     */
    private boolean onMainTouch(View view, MotionEvent event) {
        if (!isNotSpecialTransportState() || event == null) {
            return true;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            backEnabled = true;
            if (dragListener != TouchDetector.TouchDirection.DOWN ||
                    displayingType != DisplayingType.PRE_SCREEN) {
                // While the detected direction is DOWN on the pre-screen, the drag animator is not
                // fed, so the pre-screen cannot be dragged down.
                dragAnimator.handleTouch(createTouchEvent(event), this);
            }
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            backEnabled = true;
            draggingMainContainer = false;
            dragAnimator.stopDrag(mainContainer);
            if (dragListener != TouchDetector.TouchDirection.DOWN || displayingType != DisplayingType.PRE_SCREEN) {
                dragAnimator.handleTouch(createTouchEvent(event), this);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // onClearRequested fires only on the first move of a gesture. draggingMainContainer is
            // cleared again on UP or CANCEL.
            if (listener != null && !draggingMainContainer) {
                draggingMainContainer = true;
                listener.onClearRequested();
            }
            if (backEnabled) {
                if (dragListener != TouchDetector.TouchDirection.DOWN ||
                        displayingType != DisplayingType.PRE_SCREEN) {
                    // true makes a running transition not block an upward drag here, unlike the
                    // container handler, which passes false.
                    if (canDragMainContainerUp(true) || isMenuExpandable(true)) {
                        dragAnimator.handleTouch(createTouchEvent(event), this);
                    }
                }
            }
        }
        // The detector sees every event, including ones skipped above, so the direction detection
        // stays in step with the gesture.
        touchDetector.onTouchEvent(event);
        return true;
    }

    /**
     * This always returns false, so the container's children still get every event. In special
     * transport states, events are only forwarded to the main container.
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
            // The raw start point of the gesture is kept here and read back by isTouchNearStart on
            // UP.
            lastDragOffset = event.getRawY();
            dragStartY = event.getRawX();
            dispatchTouchToDraggableContainer(event);
            dispatchTouchToMainContainer(event);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dispatchTouchToDraggableContainer(event);
            // UP is forwarded to the main container only if it was already receiving moves, or if
            // the finger ended near where it started.
            if (isPagerShown || isTouchNearStart(event.getRawY(), event.getRawX())) {
                dispatchTouchToMainContainer(event);
            }
            // Per-gesture state is cleared on UP or CANCEL, so the next gesture starts with no
            // direction, no lock and no stored start point.
            dragListener = TouchDetector.TouchDirection.NOT_DETECTED;
            isCrewLocked = false;
            isPagerShown = false;
            lastDragOffset = -1;
            dragStartY = -1;
            draggingFlag = false;
        } else if (action == MotionEvent.ACTION_MOVE && isAnchorDetected()) {
            if (isDraggingMainContainer()) {
                if (canDragMainContainerUp(false) || isMenuExpandable(false)) {
                    // The transparent background is applied at most once per gesture, and only
                    // when the dragged view is the crew group detail pager.
                    if (!isCrewLocked) {
                        if (dragAnimator.getDraggedView() instanceof CrewGroupDetailInfoPagerView) {
                            isCrewLocked = true;
                            setTransparentBackground();
                        }
                    }
                    // Once the gesture has been handed to the main container, the draggable
                    // container gets no more moves until UP.
                    if (!draggingFlag) {
                        dispatchTouchToDraggableContainer(event);
                    }
                } else if ((dragListener == TouchDetector.TouchDirection.UP && transitionRunning)
                        || (dragListener == TouchDetector.TouchDirection.DOWN && draggingByUser)) {
                    draggingFlag = true;
                    dispatchTouchToMainContainer(event);
                    isPagerShown = true;
                }
            } else {
                dispatchTouchToMainContainer(event);
                isPagerShown = true;
            }
        }
        touchDetector.onTouchEvent(event);
        return false;
    }

    /**
     * measure(0, 0) passes an UNSPECIFIED spec, giving the view's natural height. The footer
     * height is kept in pendingPage.
     */
    private void measureFooterHeight() {
        crewTypesView3.measure(0, 0);
        pendingPage = crewTypesView3.getMeasuredHeight();
        updateContainerHeight();
    }

    /**
     * All heights go back to -1 before re-measuring, so no stale value is mixed into the next
     * emitted total.
     */
    private void resetViewHeights() {
        crewHeight = -1;
        orderHeight = -1;
        pendingPage = -1;
        measureViewsAfterLayout();
    }

    private void measureCrewHeight() {
        addressView.measure(0, 0);
        crewHeight = addressView.getMeasuredHeight();
        updateContainerHeight();
    }

    private void saveCommentAndOpenRequirements() {
        OrderManager.getInstance().setComment(commentView2.getOrderComment());
        // The comment is stored before switching, so the next screen sees it. With special
        // transport enabled, the special transport request is shown instead of requirements.
        setDisplayedType(AppConfig.getInstance().isSpecialTransportEnabled() ?
                DisplayedType.SELECTING_SPECIAL_TRANSPORT_REQUEST :
                DisplayedType.SELECTING_REQUIREMENTS);
    }

    private BaseView getCrewGroupDetailView() {
        return isCrewPreOrderAvailable() ? cityView : crewGroupDetailPager;
    }

    /**
     * 120dp when the menu can be shown, otherwise 60dp. At density 2.0 that is 240 or 120 pixels.
     */
    private int getMainContainerHeight() {
        return ScreenUtils.dpToPx(OrderManager.getInstance().canShowMenu() ? 120 : 60);
    }

    /**
     * The height is the screen minus the status bar and the small header, e.g. 2000 - 50 - 150 =
     * 1800 pixels.
     */
    private int getMenuExpandedHeight() {
        int statusBarHeight = ScreenUtils.getStatusBarHeight();
        int headerHeight = (int) TaxophoneApplication.instance()
                .getResources()
                .getDimension(R.dimen.header_view_height_small);
        return ScreenUtils.getScreenHeight() - statusBarHeight - headerHeight;
    }

    /**
     * With cash enabled, the payment page index depends on whether the crew has requirements;
     * otherwise the regular payment index is always used.
     */
    private int getPaymentPagerIndex() {
        if (OrderManager.getInstance().isCashEnabled()) {
            return CrewRepository.getInstance().hasRequirements()
                    ? mainPager.getPagerAdapter().paymentIndex
                    : mainPager.getPagerAdapter().cashPaymentIndex;
        }
        return mainPager.getPagerAdapter().paymentIndex;
    }

    private Bundle getRequirementsEventBundle() {
        CrewType crewType = CrewTypeManager.getInstance().getCrewType();
        List<Requirement> requirements = CrewRepository.getInstance()
                .getRequirements(crewType, true, true);
        Bundle params = new Bundle();
        // A null or empty requirement list is logged as "false", anything else as "true".
        params.putString("requirements_selected",
                requirements == null || requirements.isEmpty() ? "false" : "true");
        return params;
    }

    /**
     * Example: base 240 + footer 80 (only when prepaid) + bottom panel 150 = 470 pixels.
     */
    private int getTargetMainScreenHeight() {
        // Сначала считаем суммарную высоту контейнера
        int screenHeight = getMainContainerHeight();
        if (orderState.isPrepaid()) {
            screenHeight += AnimationUtils.getViewHeight(crewTypesView3);
        }
        // плюс высота нижней панели
        return screenHeight + AnimationUtils.getViewHeight(bottomView);
    }

    /**
     * An active order shows the track list; otherwise the combined address view is shown.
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
        setDisplayingType(DisplayingType.NOTHING_SELECTED);
    }

    private void setCrewViewsEnabled(boolean enabled) {
        addressView.setItemsEnabled(enabled);
    }

    /**
     * dragEnabled guards this block, so the debounce and analytics event run only on the first
     * call while it is true.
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

    private void showArrivalAddressSelection() {
        removeViewFromContainer(R.ViewIds.main_view_container);
        if (!isViewInContainer(R.ViewIds.main_view_container, comboAddressesView)) {
            // Focus and display type are set before the view is placed, so it appears in arrival
            // mode.
            comboAddressesView.focusAddressInput();
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            replaceViewInContainer(R.ViewIds.main_view_container, comboAddressesView);
        }
        addressButtonContainer.setVisibility(View.VISIBLE);
        preScreenView.setAlpha(1.0f);
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        setTabsAndButtonDisplayingType(DisplayingType.NOTHING_SELECTED);
        dragAnimator.moveToPosition(BaseDragAnimator.Position.TOP_POSITION);
        Analytics.getInstance()
                .logEvent(EVENT_ON_PRE_SCREEN_WHERE_CLICK,
                        new Bundle());
        Analytics.getInstance().trackWhereClick();
        comboAddressesView.setFocusable(true);
        if (listener != null) listener.onBottomShown();
        setNeedToUseAnimation(true);
    }

    /**
     * Heights of -1 mean "not measured yet", so nothing is emitted until the needed parts are
     * known. On the pre-screen only the crew height counts. Otherwise it sums crew + order +
     * footer + corner radius, e.g. 200 + 150 + 80 + 16 = 446. When the crew types panel is
     * enabled, it waits until the footer height is measured.
     */
    private void updateContainerHeight() {
        int cornerRadius = (int) getResources()
                .getDimension(R.dimen.main_screen_default_corner_radius);
        if (displayingType == DisplayingType.PRE_SCREEN) {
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
     * The view is replaced only when it is not already the first child, so showing the same view
     * twice does not re-add it.
     */
    private void setMainContainerView(View view) {
        if (view == null) return;
        if (mainContainer.getChildCount() == 0) {
            replaceViewInContainer(R.ViewIds.main_view_container,
                    view);
            return;
        }
        View currentView = mainContainer.getChildAt(0);
        if (currentView != view) {
            replaceViewInContainer(R.ViewIds.main_view_container,
                    view);
        }
    }

    private void onCrewTypesClick(View view) {
        if (cityView != null) {
            cityView.requestDismiss();
        }
    }

    private void logPaymentOptionsOpen() {
        Analytics.getInstance()
                .logEvent(EVENT_ON_PAYMENT_OPTIONS_OPEN,
                        new Bundle());
    }

    /**
     * Adding the crew types view, when it has at least two features, shrinks the main container by
     * its height. Removing it grows the container back. If the original height is 0, the measured
     * height is used instead. In any other case the height is left as it is.
     */
    private void updateCrewTypesContainer() {
        ViewGroup.LayoutParams params;
        int newHeight;
        if (crewTypesView.hasAtLeastTwoFeatures() &&
                !isViewInContainer(R.ViewIds.crew_types_view_container,
                        crewTypesView)) {
            replaceViewInContainer(R.ViewIds.crew_types_view_container,
                    crewTypesView);
            int height = crewTypesView3.getViewOriginalHeight();
            if (height == 0) {
                height = AnimationUtils.getViewHeight(crewTypesView);
            }
            params = mainContainer.getLayoutParams();
            newHeight = params.height - height;
        } else if (!crewTypesView.hasAtLeastTwoFeatures() &&
                isViewInContainer(R.ViewIds.crew_types_view_container,
                        crewTypesView)) {
            int height = crewTypesView3.getViewOriginalHeight();
            if (height == 0) {
                height = AnimationUtils.getViewHeight(crewTypesView);
            }
            removeViewFromContainer(R.ViewIds.crew_types_view_container);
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
     * Requirements take precedence: the pre-order event is logged only when there are no
     * requirements and the order is prepaid.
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
     * The height is tagged once; an existing tag is kept.
     */
    private void showOrderTag() {
        if (bottomView.getTag() == null) {
            setViewTag(AnimationUtils.getViewHeight(bottomView), bottomView);
        }
    }

    /**
     * Measuring is posted so it runs after layout. Each task calls updateContainerHeight, so the
     * total is emitted only once the last required height has arrived.
     */
    private void measureViewsAfterLayout() {
        crewTypesView3.post(this::measureFooterHeight);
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
     * Only DEPARTURE and ARRIVAL change the displaying type; any other selected address type
     * leaves it unchanged.
     */
    private void updateDisplayingTypeFromAddress() {
        OrderPanelCallback rejectReason = SavedAddressesProvider.getInstance().getSelectedAddressType();
        DisplayingType newDisplayingType;
        if (rejectReason == OrderPanelCallback.DEPARTURE) {
            newDisplayingType = DisplayingType.SELECTING_DEPARTURE_ADDRESS;
        } else if (rejectReason == OrderPanelCallback.ARRIVAL) {
            newDisplayingType = DisplayingType.SELECTING_ARRIVAL_ADDRESS;
        } else {
            return;
        }
        setDisplayingType(newDisplayingType);
    }

    /**
     * Both touch handlers skip drag handling in every state listed here.
     */
    private boolean isNotSpecialTransportState() {
        return displayingType != DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT &&
                displayingType != DisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT &&
                displayingType != DisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME &&
                displayingType != DisplayingType.ADDING_SPECIAL_TRANSPORT &&
                displayingType != DisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE &&
                displayingType != DisplayingType.SELECTING_SPECIAL_TRANSPORT_ATTRS;
    }

    private void onTrackListCloseClick(View view) {
        if (trackListView != null) {
            trackListView.finishEditing();
        }
    }

    private void showFooterTag() {
        if (crewTypesView3.getTag() == null) {
            setViewTag(AnimationUtils.getViewHeight(crewTypesView3), crewTypesView3);
        }
    }

    private void onPartnerClick(View view) {
        if (commentaryView != null) {
            commentaryView.confirmSelection();
        }
    }

    /**
     * Default requirements are written only when the crew type has no stored ones and the defaults
     * are non-empty. An existing selection is never overwritten.
     */
    private void syncRequirementsForCrewType() {
        CrewType crewType = CrewTypeManager.getInstance().getCrewType();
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

    private void resetToNothingSelected() {
        DisplayingType state = DisplayingType.NOTHING_SELECTED;
        setDisplayingType(state);
        setTabsAndButtonDisplayingType(state);
    }

    private void onCodeInputClick(View view) {
        if (bonusView != null) {
            bonusView.applyCode();
        }
        if (bottomView != null) {
            bottomView.sendCodeDoneEvent();
        }
    }

    /**
     * The current type is saved before switching. An active order goes to editing all addresses,
     * coming from the pre-screen goes to arrival, and anything else goes to departure.
     */
    private void switchToSuggestedAddressType() {
        previousDisplayingType2 = displayingType;
        setDisplayingType(
                hasActiveOrder() ?
                        DisplayingType.EDITING_ALL_ADDRESS :
                        previousDisplayingType2 == DisplayingType.PRE_SCREEN ?
                                DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED :
                                DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
        );
    }

    private void setMainContainerTargetHeight(boolean isMaxHeight) {
        int newHeight = calculateMenuHeight(isMaxHeight);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        params.height = newHeight;
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

}
