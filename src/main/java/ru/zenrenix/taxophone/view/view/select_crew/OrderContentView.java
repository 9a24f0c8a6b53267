package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import formatters.OrderFormatter;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import orders.OrderManager;

import address.AddressInfo;

import auth.AuthManager;

import lf.CrewRepository;

import rh.PhoneToDialErrorDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.base.BaseDetailInfoView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import ru.zenrenix.taxophone.view.view.main_menu.PhoneToDialView;

import payment.PaymentManager;

import errors.ErrorHandlers;

import xh.CrewSelectionState;
import xh.CrewTab;
import panel.OrderPanelCallback;
import xh.OrderPanelState;

import settings.AppSettings;

import analytics.Analytics;

import crew.Crew;

import fg.MessageInfo;

import routes.RouteResult;

import search.AddressSearchManager;

/**
 * Implements the listener interface of each child view, so clicks and changes in those children
 * arrive as the callbacks below. The pager listeners are set in findViews and setupSwipePager, the
 * editors' listeners in initViews, and the phone error dialog's listener in applyEditChanges when
 * the dialog is created.
 */
public class OrderContentView extends BaseView implements MenuTrackListView.Listener, MenuComboAddressesView.AddressListener, OrderDetailView.Listener, BaseDetailInfoView.Listener, MenuSelectRequirementsListView.Listener, MenuCommentView.Listener, PhoneToDialView.Listener, MenuSelectPreOrderView.PreOrderListener, PhoneToDialErrorDialog.PhoneToDialErrorDialogListener, SelectCrewPagerView.PagerListener, SelectCrewSwipePagerView.SwipeListener {
    /**
     * tabs of crews
     */
    public static final Integer NEAREST_TAB = 0;
    /**
     * These indices are compared with equals in onTabSelected, so Integer values coming from the
     * pager match by value rather than by identity; 0, 1 and 2 map to the three CrewTab values.
     */
    public static final Integer MOST_RATED_TAB = 1;
    public static final Integer FAVOURITE_TAB = 2;
    /**
     * Resolved once, when the class loads, through the application singleton rather than the
     * view's context. formatCrewInfo fills it with three arguments (the current tab, the preferred
     * crew and the formatted crew list) for a debug log line.
     */
    private static final String crewInfoFormat = TaxophoneApplication.instance()
            .getString(R.string.select_crew_list_view_tab_content_info);
    /**
     * The crew list last handed to the swipe pager. refreshCrewList compares it with the tab's
     * fresh list to decide whether the pager must be reloaded, and only assigns it at the end.
     * showCreatedOrderState replaces it with a one-item list that holds the order's crew or the
     * selected crew.
     */
    private List<Crew> crews;
    /**
     * container state
     */
    private OrderPanelState animatingState;
    /**
     * Set by requestOrderReset and consumed by updateAutoSearchState, which then clears edit. It
     * is consumed only when a listener exists; until then the request stays pending, and
     * isInTransition reports it together with detailResetPending.
     */
    private boolean editResetPending;
    /**
     * Set by requestDetailReset and onCrewChosen. It is consumed in showCreatedOrderState only
     * when the order cannot be cancelled, a crew is known and a listener exists.
     */
    private boolean detailResetPending;
    /**
     * Consumed by showSelection or showOrderedCrew.
     */
    private boolean editResetRequested;
    /**
     * current editing param
     */
    private CurrentParamEdit edit;
    /**
     * type of addresses edit
     */
    private OrderPanelCallback addressType;
    /**
     * True from the moment address search is opened (onMapRequested, onFinishedWithAddress) until
     * showTrackListAfterSuggested runs, and exposed through isSuggestedPending.
     */
    private boolean suggestedPending;
    /**
     * While true, showSuggestedAnimation and each click that opens an editor return at once. It is
     * set by onOrderUpdated and setOrderUpdatedNow, and only setOrderUpdatedNow can clear it.
     */
    private boolean orderUpdated;
    /**
     * Passed along in every setDoneAction call. onDoneClick and onPhoneToDialApplied set it only
     * after applyEditChanges has cleared it, so it stays true until the next applyEditChanges; the
     * crew-group scrollToTop in there therefore reacts to the previous done click.
     */
    private boolean doneButtonClicked;
    /**
     * While true, applyEditChanges does nothing except call showTrackListAfterSuggested. It is set
     * only when a listener exists and address search has been opened.
     */
    private boolean suggestedAnimationPending;
    /**
     * Editor captured by captureEditView before the panel hides. resetLayoutAfterEdit shows it
     * again instead of the detail view; it is cleared when the layout is reset with onDestroy, and
     * by the selection and crew-info layouts.
     */
    private View pendingEditView;
    /**
     * Cached height for getItemHeight, where 0 means not measured yet. updateHeight resets it, and
     * getItemHeightForSelection can overwrite it with the info line's height.
     */
    private int itemHeight;
    /**
     * flag, if crew is clicked
     */
    private boolean listItemSelected;
    private ViewGroup rootView;
    private SelectCrewPagerView crewsPager;
    private SelectCrewSwipePagerView crewsSwipePager;
    private ComboCrewInfoView crewInfoView;
    private OrderDetailView orderDetailView;
    private TextView infoMessage;
    private MenuTrackListView trackListView;
    private MenuComboAddressesView addressesView;
    private CrewGroupDetailInfoPagerView crewGroupView;
    private MenuSelectRequirementsListView requirementsView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneView;
    private MenuSelectPreOrderView preOrderView;
    private TransporterInfoView transporterView;
    private ProgressBar costProgress;
    private TextView preliminaryCostView;
    private CrewsPagerPlaceholder crewsPagerPlaceholder;
    private SingleLineViewPlaceholder singleLinePlaceholder;
    private DoubleLineViewPlaceholder doubleLinePlaceholder;
    private ProgressBar orderUpdateProgress;
    private OrderContentListener listener;
    /**
     * Selected crew tab. It chooses which AppSettings list hasCrewsForTab and refreshCrewList
     * read; for a value other than the three tabs checked there, the list stays null.
     */
    private CrewTab currentTabs = CrewTab.NEAREST;
    /**
     * Selects the branch taken in applyOrderState and in refresh. setOrderState only stores it,
     * and resetState puts it back to this initial value.
     */
    private CrewSelectionState orderState = CrewSelectionState.SELECTING_AVAILABLE_CREW;
    private boolean departureEnabled = true;
    /**
     * Shared with the crew info card and the detail view in findViews, and disposed once in
     * releaseViews. In RxJava a disposed CompositeDisposable disposes anything added to it later
     * at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Inflates the layout with this view as the attached parent and looks up the children.
     * Listeners and work modes are wired later, in initViews.
     */
    public OrderContentView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_content_view, this, true);
        findViews();
    }

    private void setupCommentView() {
        if (commentView != null) {
            commentView.setListener(this);
            commentView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    private void sendCrewSelectEvent() {
        Analytics analytics = Analytics.getInstance();
        Bundle bundle = new Bundle();
        String EVENT_NAME = "on_crew_select_from_list";
        analytics.logEvent(EVENT_NAME, bundle);
    }

    /**
     * When the host is SelectCrewActivity, the activity's tab layout becomes the group pager's
     * page indicator; in any other host no indicator is set.
     */
    private void setupCrewGroupView() {
        if (crewGroupView != null) {
            crewGroupView.setListener(this);
            crewGroupView.setWorkMode(CrewGroupDetailInfoPagerView.WorkMode.ORDER_EDIT);
            if (this.getContext() instanceof SelectCrewActivity) {
                SelectCrewActivity activity = (SelectCrewActivity) this.getContext();
                crewGroupView.setIndicator(activity.getTabLayout());
            }
        }
    }

    private void setupOrderDetailView() {
        orderDetailView.setListener(this);
    }

    private void setupPhoneView() {
        if (phoneView != null) {
            phoneView.setListener(this);
            phoneView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    private void setupPreOrderView() {
        if (preOrderView != null) {
            preOrderView.setListener(this);
            preOrderView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
            preOrderView.setupViews();
        }
    }

    /**
     * Hands the requirements view a new ActiveOrder built from the draft, or null when there is no
     * draft, and binds it at once. Its first content therefore reflects the draft as it stands
     * when initViews runs.
     */
    private void setupRequirementsView() {
        if (requirementsView != null) {
            requirementsView.setListener(this);
            requirementsView.setWorkMode(MenuSelectRequirementsListView.RequirementsOrder.CREATED_ORDER);
            requirementsView.setUpdatedOrder(copyCurrentOrder());
            requirementsView.bindData();
        }
    }

    /**
     * Starts hidden and in departure mode. onTrackClick, onArrivalClick, onDepartureClick and
     * onStopAddedFromTrack set the display type again before the view is shown.
     */
    private void setupAddressesView() {
        addressesView.setListener(this);
        addressesView.setVisibility(GONE);
        addressesView.setWorkMode(MenuComboAddressesView.WorkMode.ORDER_EDIT);
        addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        addressesView.reloadAddresses(false);
    }

    private void setupTrackListView() {
        trackListView.setListener(this);
        trackListView.setDisplayType(MenuTrackListView.OrderMode.CREATED_ORDER);
        trackListView.setVisibility(GONE);
    }

    /**
     * Only the pagers, the crew card and the detail view get hooks here. The progress bars start
     * GONE and the cost text starts INVISIBLE, so the cost keeps its layout space.
     */
    private void findViews() {
        rootView = findViewById(R.id.root_view);
        crewsPagerPlaceholder = findViewById(R.id.crews_pager_placeholder);
        singleLinePlaceholder = findViewById(R.id.single_line_placeholder);
        doubleLinePlaceholder = findViewById(R.id.double_line_placeholder);
        crewsSwipePager = findViewById(R.id.horizontal_swipe_stack_view);
        crewInfoView = findViewById(R.id.available_crews_info_view);
        crewInfoView.setDataSource(disposables);
        infoMessage = findViewById(R.id.info_message);
        orderUpdateProgress = findViewById(R.id.order_update_progress);
        orderUpdateProgress.setVisibility(GONE);
        costProgress = findViewById(R.id.cost_load_progress);
        costProgress.setVisibility(GONE);
        preliminaryCostView = findViewById(R.id.preliminary_cost_value_text_view);
        preliminaryCostView.setVisibility(INVISIBLE);
        crewsPager = findViewById(R.id.available_crews_pager_view);
        crewsPager.setListener(this);
        orderDetailView = findViewById(R.id.order_detail_view);
        orderDetailView.setDisposable(disposables);
        trackListView = findViewById(R.id.menu_track_list_view);
        addressesView = findViewById(R.id.suggested_addresses_view);
        crewGroupView = findViewById(R.id.crew_groups_pager_view);
        requirementsView = findViewById(R.id.requirements_view);
        commentView = findViewById(R.id.comment_view);
        phoneView = findViewById(R.id.phone_view);
        preOrderView = findViewById(R.id.pre_order_view);
        transporterView = findViewById(R.id.transporter_view);
    }

    private void setInfoRegularFont() {
        Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        infoMessage.setTypeface(typeface);
    }

    /**
     * Reads the stored list for the current tab. A null list and an empty list both count as
     * having no crews.
     */
    private boolean hasCrewsForTab() {
        AppSettings settings = AppSettings.getInstance();
        List<Crew> crews = null;
        if (currentTabs.equals(CrewTab.NEAREST)) {
            crews = settings.getNearestCrews();
        } else if (currentTabs.equals(CrewTab.MOST_RATED)) {
            crews = settings.getMostRatedCrews();
        } else if (currentTabs.equals(CrewTab.FAVOURITE)) {
            crews = settings.getFavouriteCrews();
        }
        return crews != null && !crews.isEmpty();
    }

    /**
     * True only for SUGGESTED and DETAIL, the two values that are not excluded, and false for
     * null. finishEditing uses it to decide whether to offer a done action that fades the track
     * list back to the detail view.
     */
    private boolean isSuggestedOrDetail() {
        return edit != null
                && edit != CurrentParamEdit.ADDRESSES
                && edit != CurrentParamEdit.CREW_GROUP
                && edit != CurrentParamEdit.REQUIREMENTS
                && edit != CurrentParamEdit.COMMENT
                && edit != CurrentParamEdit.PHONE
                && edit != CurrentParamEdit.ORDER_TIME
                && edit != CurrentParamEdit.TRANSPORTER;
    }

    private void setInfoBoldFont() {
        Typeface typeface = Typeface.create("sans-serif", Typeface.BOLD);
        infoMessage.setTypeface(typeface);
    }

    /**
     * The pager argument is ignored, and the crew comes from the swipe pager's current selection.
     * That crew becomes the order stop only if canEditCrew holds (no order, or the driver refused)
     * and OrderManager does not already report it as a valid stop. In that case a new order UUID
     * is made before refresh runs.
     */
    private void selectCrewFromPager(ViewPager pager) {
        if (crewsSwipePager != null) {
            Crew crew = crewsSwipePager.getSelectedItem();
            OrderManager controller = OrderManager.getInstance();
            AppSettings settings = AppSettings.getInstance();
            Analytics analytics = Analytics.getInstance();
            if (crew != null) {
                if (canEditCrew() && !controller.isStopValid(crew)) {
                    controller.createOrderUuid();
                    controller.setOrderStop(crew);
                    settings.setCrewSelected(true);
                    refresh();
                    if (listener != null) {
                        listener.onSelectedCrewChanged();
                    }
                    // The event source is set and flushed only on this path, not when the crew was
                    // already the stop.
                    analytics.setEventSource("by_crew_info");
                    analytics.flush();
                }
            }
        }
    }

    /**
     * Runs at the end of crossFadeToTrackList. With the address editor open, the track list's work
     * copy, if present, is wrapped in a new ActiveOrder and stored as the draft. The host then
     * hides the done action, and sliding is disabled only when the address editor was the one
     * open.
     */
    private void onEditFinished() {
        if (listener != null) {
            if (edit == CurrentParamEdit.ADDRESSES) {
                if (trackListView != null && trackListView.getUpdatedOrder() != null) {
                    OrderManager controller = OrderManager.getInstance();
                    controller.setDraftOrder(new ActiveOrder(trackListView.getUpdatedOrder()));
                }
            }
            listener.setDoneAction(false, null, doneButtonClicked);
            if (edit == CurrentParamEdit.ADDRESSES) {
                listener.setSlidingAllowed(false);
            } else {
                listener.setSlidingAllowed(true);
            }
        }
    }

    /**
     * Both views are required: if either is null nothing animates and onFadeComplete never runs,
     * so a caller's follow-up (editor setup, finishEditing) is skipped as well. Both halves take
     * 150 ms. The hidden view ends GONE with its alpha restored by hideAndReset, and the callback
     * runs when the shown view reaches full alpha.
     */
    private void crossFade(@Nullable View hide, @Nullable View show, Runnable onFadeComplete) {
        if (hide == null || show == null) {
            return;
        }

        long duration = 150;

        hide.animate().alpha(0f).setInterpolator(new AccelerateInterpolator()).setDuration(duration)
            .withEndAction(() -> hideAndReset(hide)).start();

        // Alpha is set to 0 before the view is made visible, so the fade-in starts from fully
        // transparent.
        show.setAlpha(0f);
        show.setVisibility(View.VISIBLE);
        show.animate().alpha(1f).setInterpolator(new AccelerateInterpolator()).setDuration(duration)
            .withEndAction(onFadeComplete).start();
    }

    /**
     * Fades the track list out and the detail view in, then calls onEditFinished.
     */
    private void crossFadeToTrackList() {
        crossFade(trackListView, orderDetailView, this::onEditFinished);
    }

    /**
     * Steps edit back one level. Each editor goes to DETAIL, the suggestion screen goes back to
     * ADDRESSES, DETAIL stays as it is, and null becomes DETAIL. Example: after a comment edit
     * finishes, edit moves from COMMENT to DETAIL.
     */
    private void resetEditState() {
        if (edit != null) {
            switch (edit) {
                case ADDRESSES:
                case CREW_GROUP:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case TRANSPORTER:
                case ORDER_TIME:
                    edit = CurrentParamEdit.DETAIL;
                    break;
                case SUGGESTED:
                    edit = CurrentParamEdit.ADDRESSES;
                    break;
                default:
                    break;
            }
        } else {
            edit = CurrentParamEdit.DETAIL;
        }
    }

    /**
     * Runs when the fade back from an editor completes, through getFinishClickHandler. Each
     * editor's work copy, when present, becomes OrderManager's draft: the address, crew-group and
     * order-time copies are wrapped in a new ActiveOrder, while the others are stored as returned.
     * The suggestion screen instead pushes its copy into the track list. The host's done action
     * and sliding are set from edit as it was before resetEditState moves it back one level.
     */
    private void finishEditing() {
        if (edit != null) {
            switch (edit) {
                case ADDRESSES:
                    if (trackListView.getUpdatedOrder() != null) {
                        OrderManager.getInstance().setDraftOrder(new ActiveOrder(trackListView.getUpdatedOrder()));
                        // When OrderManager reports the addresses section as enabled, the current
                        // order is flagged as having changed stops and its stop address is set to
                        // null.
                        if (OrderManager.getInstance().isRequirementEnabled(ActiveOrder.Section.ADDRESSES)) {
                            Order order = OrderManager.getInstance().getCurrentOrder();
                            if (order != null) {
                                order.setStopsChanged(true);
                                order.setStopAddress(null);
                            }
                        }
                    }
                    break;
                case CREW_GROUP:
                    if (crewGroupView.getUpdatedOrder() != null) {
                        OrderManager.getInstance().setDraftOrder(new ActiveOrder(crewGroupView.getUpdatedOrder()));
                    }
                    break;
                case REQUIREMENTS:
                    if (requirementsView.getUpdatedOrder() != null) {
                        ActiveOrder order = requirementsView.getUpdatedOrder();
                        OrderManager.getInstance().setDraftOrder(order);
                        // The crew type chosen in the requirements editor is passed straight to
                        // CrewRepository, with null as the first argument.
                        CrewType type = order.getCrewType();
                        CrewRepository repository = CrewRepository.getInstance();
                        repository.onCrewTypeChanged(null, type);
                    }
                    break;
                case COMMENT:
                    if (commentView.getUpdatedOrder() != null) {
                        ActiveOrder updatedOrder = commentView.getUpdatedOrder();
                        // The comment is read from the editor's input at this moment, not from its
                        // work copy, and is written into the copy before the copy becomes the
                        // draft.
                        updatedOrder.setComment(commentView.getOrderComment());
                        OrderManager.getInstance().setDraftOrder(updatedOrder);
                    }
                    break;
                case PHONE:
                    if (phoneView.getUpdatedOrder() != null) {
                        ActiveOrder updatedOrder = phoneView.getUpdatedOrder();
                        updatedOrder.setOtherPhone(phoneView.getPhoneNumber(), null);
                        OrderManager.getInstance().setDraftOrder(updatedOrder);
                    }
                    break;
                case ORDER_TIME:
                    if (preOrderView.getUpdatedOrder() != null) {
                        OrderManager.getInstance().setDraftOrder(new ActiveOrder(preOrderView.getUpdatedOrder()));
                    }
                    break;
                case SUGGESTED:
                    if (trackListView != null && addressesView != null) {
                        // The suggestion screen's copy replaces the track list's copy. Nothing is
                        // written to the draft here; that happens when the address editor
                        // finishes.
                        trackListView.setUpdatedOrder(addressesView.getUpdatedOrder());
                        trackListView.setOrderState(OrderManager.getInstance().getCurrentStatus());
                        trackListView.refresh();
                    }
                    break;
            }
        }
        updateSuggestedOrder();
        if (listener != null) {
            // Evaluated before resetEditState. SUGGESTED gets a done action that fades back to the
            // detail view and keeps sliding allowed; DETAIL gets the done action with sliding off;
            // every other editor gets neither.
            boolean isSuggested = (isSuggestedOrDetail());
            listener.setDoneAction(isSuggested, isSuggested ? this::crossFadeToTrackList : null, doneButtonClicked);
            listener.setSlidingAllowed(edit == CurrentParamEdit.SUGGESTED);
            // resetEditState runs only when a listener exists, so without one edit keeps its
            // editor value.
            resetEditState();
        }
    }

    /**
     * Writes into the draft, not into the phone view's copy. The entered number is stored when it
     * is non-null and differs from the account phone; otherwise the account phone is stored.
     * Example: with nothing entered (null), the account phone is kept. With no draft nothing
     * changes.
     */
    private void applyPhoneNumber() {
        if (phoneView != null) {
            String numberToDial = phoneView.getPhoneNumber();
            String numberPreference = AuthManager.getInstance().getPhone();
            ActiveOrder activeOrder = OrderManager.getInstance().getDraftOrder();
            if (activeOrder != null) {
                if (numberToDial != null && !numberToDial.equals(numberPreference)) {
                    activeOrder.setOtherPhone(numberToDial, null);
                } else {
                    activeOrder.setOtherPhone(numberPreference, null);
                }
            }
        }
    }

    /**
     * Called when the fade into the track list ends. The track list gets a new ActiveOrder built
     * from the draft plus the current order status, and the draft's selected index is set to -1.
     * The host receives a done action that runs applyEditChanges, the confirm text, and a request
     * to stop main-container dragging.
     */
    private void showAddressesView() {
        if (listener != null) {
            listener.onScrolled(false, false);
        }
        trackListView.setUpdatedOrder(copyCurrentOrder());
        trackListView.setOrderState(OrderManager.getInstance().getCurrentStatus());
        trackListView.refresh();
        trackListView.setVisibility(VISIBLE);
        ActiveOrder activeOrder = OrderManager.getInstance().getDraftOrder();
        if (activeOrder != null) {
            activeOrder.setSelectedIndex(-1);
        }
        if (listener != null) {
            listener.setDoneAction(true, this::applyEditChanges, doneButtonClicked);
            listener.setSlidingAllowed(true);
            String confirmBtnTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(confirmBtnTitle);
            listener.showActionButton();
            listener.setMainContainerDraggingState(false);
        }
    }

    /**
     * Maps animatingState to the crew-area view that shows. EXPANDED shows the crew pager,
     * COLLAPSED the info line, SELECTION the swipe pager (or the info line when OrderManager has
     * no order crews), and STATUS the crew card. Placeholders are hidden only after EXPANDED,
     * COLLAPSED or SELECTION with crews; STATUS, null or any other state returns early and leaves
     * them as they are.
     */
    private void updateStateViews() {
        if (animatingState == OrderPanelState.EXPANDED) {
            crewsPager.setVisibility(VISIBLE);
            crewsSwipePager.setVisibility(GONE);
            crewInfoView.setVisibility(GONE);
            infoMessage.setVisibility(GONE);
        } else if (animatingState == OrderPanelState.COLLAPSED) {
            crewsPager.setVisibility(GONE);
            crewsSwipePager.setVisibility(GONE);
            crewInfoView.setVisibility(GONE);
            infoMessage.setVisibility(VISIBLE);
        } else if (animatingState == OrderPanelState.SELECTION) {
            OrderManager controller = OrderManager.getInstance();
            if (!controller.hasOrderCrews()) {
                crewInfoView.setVisibility(GONE);
                crewsPager.setVisibility(GONE);
                crewsSwipePager.setVisibility(GONE);
                infoMessage.setVisibility(VISIBLE);
                return;
            }
            crewsPager.setVisibility(GONE);
            crewsSwipePager.setVisibility(VISIBLE);
            infoMessage.setVisibility(GONE);
            crewInfoView.setVisibility(GONE);
        } else {
            if (animatingState == OrderPanelState.STATUS) {
                crewsPager.setVisibility(GONE);
                crewsSwipePager.setVisibility(GONE);
                infoMessage.setVisibility(GONE);
                crewInfoView.setVisibility(VISIBLE);
            }
            return;
        }
        hidePlaceholders();
    }

    /**
     * Called when the fade into the phone editor ends. The editor works on a new ActiveOrder built
     * from the draft, so nothing reaches the draft until applyEditChanges or finishEditing writes
     * it back.
     */
    private void showPhoneView() {
        phoneView.setUpdatedOrder(copyCurrentOrder());
        phoneView.refresh();
        phoneView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.setDoneAction(true, this::applyEditChanges, doneButtonClicked);
            listener.setSlidingAllowed(true);
            listener.setButtonVisible(false);
            String confirmBtnTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(confirmBtnTitle);
            listener.showActionButton();
        }
    }

    private void hideCrewViews() {
        crewsPager.setVisibility(GONE);
        crewsSwipePager.setVisibility(GONE);
    }

    /**
     * Same pattern as the phone editor. The comment typed here reaches the draft through
     * applyEditChanges and again through the COMMENT case of finishEditing.
     */
    private void showCommentView() {
        commentView.setUpdatedOrder(copyCurrentOrder());
        commentView.refresh();
        commentView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.setDoneAction(true, this::applyEditChanges, doneButtonClicked);
            listener.setSlidingAllowed(true);
            listener.setButtonVisible(false);
            String confirmBtnTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(confirmBtnTitle);
            listener.showActionButton();
        }
    }

    /**
     * Dispatches on orderState, and a null state does nothing. Auto search updates the edit state
     * and the info text, crew selection rebuilds the crew list, and an order being updated shows
     * its crew card. Each branch also sets the info line's font weight.
     */
    private void applyOrderState() {
        if (orderState != null) {
            switch (orderState) {
                case ORDER_AUTO_SEARCH:
                    updateAutoSearchState();
                    setAutoSearchText(true);
                    setInfoBoldFont();
                    break;
                case SELECTING_AVAILABLE_CREW:
                    refreshCrewList();
                    setInfoRegularFont();
                    break;
                case UPDATING_CREATED_ORDER_STATE:
                    hideInfoMessage();
                    showCreatedOrderState();
                    setInfoBoldFont();
                    break;
            }
        }
    }

    /**
     * shows crew type container on crew group button click
     */
    private void showCrewGroupView() {
        // With no draft the pager still prepares its groups and refreshes, keeping whatever order
        // it held before. The confirm button uses the crew-group text and a dedicated show call,
        // unlike the other editors.
        ActiveOrder order = copyCurrentOrder();
        if (order != null) {
            crewGroupView.setUpdatedOrder(order);
            crewGroupView.setSelectedCrewType(order.getCrewType());
        }
        crewGroupView.prepareGroups();
        crewGroupView.refresh();
        crewGroupView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.setDoneAction(true, this::applyEditChanges, doneButtonClicked);
            listener.setSlidingAllowed(true);
            listener.setButtonVisible(true);
            String confirmBtnTitle = getResources().getString(R.string.crew_group_list_select_group_button_msg);
            listener.setActionButtonText(confirmBtnTitle);
            listener.showCrewGroupActionButton();
        }
    }

    /**
     * updates state in the auto search state
     */
    private void updateAutoSearchState() {
        // Clears edit when there is no current order, or when a reset was requested, and consumes
        // that request. Without a listener neither happens and the request stays pending.
        if (listener != null && (OrderManager.getInstance().getCurrentOrder() == null || editResetPending)) {
            editResetPending = false;
            edit = null;
        }

        if (OrderManager.getInstance().getCurrentOrder() != null) {
            hidePlaceholders();
        }

        hideCrewViews();
    }

    /**
     * Unlike the other editors, it is given the live current order rather than a new ActiveOrder
     * built from the draft, and finishEditing has no transporter case that writes anything back.
     */
    private void showTransporterView() {
        transporterView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
        transporterView.updateView();
        transporterView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.setDoneAction(true, this::applyEditChanges, doneButtonClicked);
            listener.setSlidingAllowed(true);
            listener.setButtonVisible(false);
            String confirmBtnTitle = getResources().getString(R.string.app_error_dialog_btn);
            listener.setActionButtonText(confirmBtnTitle);
            listener.showActionButton();
        }
    }

    /**
     * Also resets the host's scroll state, as showAddressesView does, so the time picker opens
     * from the host's unscrolled position.
     */
    private void showPreOrderView() {
        preOrderView.setUpdatedOrder(copyCurrentOrder());
        preOrderView.onShow();
        preOrderView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.setDoneAction(true, this::applyEditChanges, doneButtonClicked);
            listener.setSlidingAllowed(true);
            listener.setButtonVisible(false);
            listener.onScrolled(false, false);
            String confirmBtnTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(confirmBtnTitle);
        }
    }

    /**
     * refreshes list of crews
     */
    private void refreshCrewList() {
        OrderManager controller = OrderManager.getInstance();
        AppSettings settings = AppSettings.getInstance();
        // The preferred crew starts as OrderManager's current source and may be replaced below by
        // the first crew of the tab.
        Crew preferredCrew = controller.getCurrentSource();
        if (hasCrewInOrder()) {
            crewsSwipePager.setVisibility(VISIBLE);
        }
        crewInfoView.setVisibility(GONE);
        List<Crew> crewList = null;
        if (currentTabs.equals(CrewTab.NEAREST)) {
            crewList = settings.getNearestCrews();
        } else if (currentTabs.equals(CrewTab.MOST_RATED)) {
            crewList = settings.getMostRatedCrews();
        } else if (currentTabs.equals(CrewTab.FAVOURITE)) {
            crewList = settings.getFavouriteCrews();
        }
        // The tab's first crew becomes preferred, and becomes the stop if it is not already a
        // valid one, only when the user has not picked from the list and the tab has crews, and
        // either the form flag is set or the status is driver_refused. Because && binds tighter
        // than ||, each half carries its own non-empty check. Example: no pick, two nearest crews
        // and the form flag set gives the crew at index 0.
        if (!listItemSelected && crewList != null && !crewList.isEmpty() && controller.isFormFlag()
                || !listItemSelected && controller.getCurrentStatus() != null
                && controller.getCurrentStatus().equals("driver_refused") && crewList != null && !crewList.isEmpty()) {
            preferredCrew = crewList.get(0);
            if (!controller.isStopValid(preferredCrew)) {
                controller.setOrderStop(preferredCrew);
            }
        } else if (!listItemSelected) {
            // Any other case without a pick the user made in the list clears the order stop,
            // including a tab with no crews.
            controller.setOrderStop(null);
        }
        ErrorHandlers.getInstance().logDebug(OrderContentView.class, formatCrewInfo(preferredCrew, crewList));

        // If the preferred crew is not among the crews shown last time, the host is given that
        // crew when the previous list is non-empty, or null when it is empty. A null previous list
        // skips this step.
        if (crews != null && preferredCrew != null) {
            if (!settings.containsCrew(crews, preferredCrew)) {
                if (!crews.isEmpty()) {
                    if (listener != null) {
                        listener.setSelectedCrew(preferredCrew);
                    }
                } else {
                    if (listener != null) {
                        listener.setSelectedCrew(null);
                    }
                }
            }
        }
        // The host's selected crew is cleared here. It is set again only further down, when the
        // pager already has a selection.
        if (listener != null) {
            listener.setSelectedCrew(null);
        }
        // When AppSettings.sameCrews reports a difference, the pager gets the new list and the
        // stop is cleared. A null list clears the stored crews, the pager and the host's
        // selection.
        if (crewList != null) {
            if (!settings.sameCrews(crews, crewList)) {
                crewsSwipePager.setItems(crewList);
                controller.setOrderStop(null);
            }
        } else {
            crews = null;
            crewsSwipePager.setItems(null);
            if (listener != null) {
                listener.setSelectedCrew(null);
            }
        }
        // With no pager selection, the list is set again when the preferred crew is in it;
        // otherwise the selection moves to the preferred crew and the host is told about it.
        if (preferredCrew != null) {
            if (crewsSwipePager.getSelectedItem() == null) {
                if (settings.indexOfCrew(crewList, preferredCrew) != null) {
                    crewsSwipePager.setItems(crewList);
                }
            } else {
                if (!crewsSwipePager.getSelectedItem().equals(preferredCrew)) {
                    crewsSwipePager.setSelectedItem(preferredCrew);
                }
                if (listener != null) {
                    listener.setSelectedCrew(preferredCrew);
                }
            }
        }
        // crews is assigned only now, so every comparison above saw the previous list.
        crews = crewList;
        setDraggable(true);
        updateStateViews();
    }

    /**
     * Returns the editor matching edit only while OrderManager reports the order as cancelable.
     * For a null edit, DETAIL, or a non-cancelable order it returns the detail view.
     * captureEditView and getViewToAlphaAnimation use it.
     */
    private View getCurrentEditView() {
        if (edit != null && OrderManager.getInstance().isCancelable()) {
            switch (edit) {
                case ADDRESSES:
                    return trackListView;
                case CREW_GROUP:
                    return crewGroupView;
                case REQUIREMENTS:
                    return requirementsView;
                case COMMENT:
                    return commentView;
                case PHONE:
                    return phoneView;
                case TRANSPORTER:
                    return transporterView;
                case ORDER_TIME:
                    return preOrderView;
                case SUGGESTED:
                    return addressesView;
                case DETAIL:
                    return orderDetailView;
                default:
                    return orderDetailView;
            }
        }
        return orderDetailView;
    }

    private Runnable getFinishClickHandler() {
        return this::finishEditing;
    }

    /**
     * Returns null for DETAIL and for a null edit. crossFade then does nothing, so
     * applyEditChanges from the detail view animates nothing and finishEditing does not run.
     */
    private View getViewToHide() {
        if (edit != null) {
            switch (edit) {
                case ADDRESSES:
                    return trackListView;
                case CREW_GROUP:
                    return crewGroupView;
                case REQUIREMENTS:
                    return requirementsView;
                case COMMENT:
                    return commentView;
                case PHONE:
                    return phoneView;
                case TRANSPORTER:
                    return transporterView;
                case SUGGESTED:
                    return addressesView;
                case ORDER_TIME:
                    return preOrderView;
            }
        }
        return null;
    }

    /**
     * Never null: the track list after the suggestion screen, and the detail view in every other
     * case.
     */
    private View getViewToShow() {
        if (edit != null) {
            switch (edit) {
                case SUGGESTED:
                    return trackListView;
                case ADDRESSES:
                case CREW_GROUP:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case TRANSPORTER:
                case ORDER_TIME:
                    return orderDetailView;
            }
        }
        return orderDetailView;
    }

    /**
     * Marks the editor active before binding it. applyEditChanges sets it inactive on the path
     * that leaves the crew-group editor.
     */
    private void showRequirementsView() {
        requirementsView.setUpdatedOrder(copyCurrentOrder());
        requirementsView.setVisibility(VISIBLE);
        requirementsView.setActive(true);
        requirementsView.bindData();
        if (listener != null) {
            listener.setDoneAction(true, this::applyEditChanges, doneButtonClicked);
            listener.setSlidingAllowed(true);
            listener.setButtonVisible(false);
            String confirmBtnTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(confirmBtnTitle);
        }
    }

    /**
     * Chooses the source for the crew card: the order's own crew first, otherwise OrderManager's
     * current source, which is also written into an order that has no crew. Either way crews
     * becomes a one-item list that feeds the swipe pager, and the order's own crew also becomes
     * the stop. The card is made visible only while no editor is open.
     */
    private void showCreatedOrderState() {
        OrderManager controller = OrderManager.getInstance();
        Order order = controller.getCurrentOrder();
        Crew orderCrew = null;
        if (order != null && order.getCrew() != null) {
            orderCrew = order.getCrew();
        }
        Crew selectedCrew = controller.getCurrentSource();
        if (orderCrew != null) {
            crews = new ArrayList<>();
            crews.add(orderCrew);
            controller.setOrderStop(orderCrew);
            crewInfoView.setContent(order);
            crewsPagerPlaceholder.setVisibility(GONE);
            singleLinePlaceholder.setVisibility(GONE);
            doubleLinePlaceholder.setVisibility(GONE);
            crewInfoView.refresh();
            if (listener != null && !listener.isSheetExpanded() && edit == null) {
                if (crewInfoView != null) {
                    crewInfoView.setVisibility(VISIBLE);
                }
            }
            if (edit == null) {
                if (crewInfoView != null) {
                    crewInfoView.setVisibility(VISIBLE);
                    if (crewInfoView.getAlpha() != 1) {
                        crewInfoView.setAlpha(1);
                    }
                }
            }
        } else if (selectedCrew != null) {
            crews = new ArrayList<>();
            crews.add(selectedCrew);
            if (order != null && order.getCrew() == null) {
                order.setCrew(selectedCrew);
            }
            crewInfoView.setContent(order);
            crewInfoView.refresh();
            if (edit == null) {
                crewInfoView.setVisibility(VISIBLE);
            }
        }

        if (crews != null && !crews.isEmpty()) {
            crewsSwipePager.setItems(crews);
        }
        controller.isCancelable();
        setDraggable(OrderManager.getInstance().isCancelable());

        crewsSwipePager.setVisibility(GONE);
        // With a collapsed sheet the info line hides. When the sheet is expanded, or there is no
        // listener, the single-line placeholder and the info line show instead.
        if (listener != null && !listener.isSheetExpanded()) {
            infoMessage.setVisibility(GONE);
        } else {
            singleLinePlaceholder.setVisibility(VISIBLE);
            infoMessage.setVisibility(VISIBLE);
        }
        crewsPager.setVisibility(GONE);
        hideCrewViews();

        // For an order that can no longer be cancelled and has a known crew, edit is cleared when
        // the order itself has a crew or a detail reset is pending, and that pending request is
        // consumed.
        if (!OrderManager.getInstance().isCancelable()
                && (orderCrew != null || selectedCrew != null) && listener != null) {
            if (hasCreatedOrderCrew() || detailResetPending) {
                detailResetPending = false;
                edit = null;
            }
        }
    }

    /**
     * Called when the fade into the suggestion screen ends. The addresses view gets the track
     * list's work copy, so suggestions build on address changes that are not yet saved. The done
     * action is passed as hidden while applyEditChanges is kept as its runnable.
     */
    private void showSuggestedAddresses() {
        orderDetailView.setVisibility(GONE);
        trackListView.setVisibility(GONE);
        trackListView.refresh();
        addressesView.setUpdatedOrder(trackListView.getUpdatedOrder());
        addressesView.refresh();
        addressesView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.setDoneAction(false, this::applyEditChanges, doneButtonClicked);
            listener.setSlidingAllowed(true);
            listener.onSuggestedAddressesShown();
            String confirmBtnTitle = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(confirmBtnTitle);
        }
    }

    /**
     * When the order reaches one of these statuses while the time, comment, phone, tariff or
     * requirements editor is open, that editor is faded out and the detail view in. For the
     * crew-assigned and crew-at-place statuses nothing follows the fade; for the other three,
     * clearActionState hides the host's buttons. Address, transporter and suggestion screens stay
     * open, and edit itself is not changed.
     */
    private void updateOrderStatusView() {
        OrderManager controller = OrderManager.getInstance();
        Order order = controller.getCurrentOrder();
        if (order != null) {
            String state = order.getStatus();
            if (state != null && !state.isEmpty()) {
                switch (state) {
                    case "crew_assigned":
                    case "crew_at_place":
                        if (edit == CurrentParamEdit.CREW_GROUP
                                || edit == CurrentParamEdit.REQUIREMENTS
                                || edit == CurrentParamEdit.COMMENT
                                || edit == CurrentParamEdit.ORDER_TIME
                                || edit == CurrentParamEdit.PHONE) {
                            crossFade(getViewToHide(), orderDetailView, null);
                        }
                        break;
                    case "client_inside":
                    case "waiting_confirm":
                    case "driver_refused":
                        if (edit == CurrentParamEdit.CREW_GROUP
                                || edit == CurrentParamEdit.REQUIREMENTS
                                || edit == CurrentParamEdit.COMMENT
                                || edit == CurrentParamEdit.ORDER_TIME
                                || edit == CurrentParamEdit.PHONE) {
                            crossFade(getViewToHide(), orderDetailView, this::clearActionState);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Registered with the host in showTrackListAfterSuggested; it runs when the host's hide ends.
     */
    private void finishEditTransition() {
        crossFade(getViewToHide(), getViewToShow(), getFinishClickHandler());
    }

    /**
     * Alpha goes back to 1 after hiding, so a later plain setVisibility(VISIBLE) shows the view
     * opaque without another fade.
     */
    private static void hideAndReset(View view) {
        view.setVisibility(GONE);
        view.setAlpha(1f);
    }

    /**
     * Only on the suggestion screen, and only with a draft whose address info is valid, the
     * draft's favourite is copied into its crew and the track list redraws.
     */
    private void updateSuggestedOrder() {
        if (edit != null) {
            if (edit == CurrentParamEdit.SUGGESTED) {
                OrderManager controller = OrderManager.getInstance();
                ActiveOrder acriveOrder = controller.getDraftOrder();
                if (acriveOrder != null) {
                    AddressInfo addressInfo = acriveOrder.getAddressInfo();
                    if (addressInfo != null && addressInfo.isValid()) {
                        acriveOrder.setCrew(acriveOrder.getFavourite());
                        trackListView.refresh();
                    }
                }
            }
        }
    }

    private void clearActionState() {
        if (listener != null) {
            listener.setButtonVisible(false);
            listener.setDoneAction(false, null, doneButtonClicked);
        }
    }

    private void setupSwipePager() {
        crewsSwipePager.setListener(this);
        crewsSwipePager.setOnViewPagerClickListener(this::selectCrewFromPager);
    }

    private boolean hasCreatedOrderCrew() {
        OrderManager controller = OrderManager.getInstance();
        Order order = controller.getCurrentOrder();
        boolean hasCrew = false;
        if (order != null && order.getCrew() != null) {
            hasCrew = true;
        }
        return hasCrew;
    }

    /**
     * currentTabs and preferredCrew are formatted through their string forms. formatCrews from
     * ErrorHandlers renders the list, which may be null here.
     */
    private String formatCrewInfo(Crew preferredCrew, List<Crew> crews) {
        return String.format(crewInfoFormat, currentTabs, preferredCrew, ErrorHandlers.getInstance().formatCrews(crews));
    }

    /**
     * Acts only when OrderManager says the order cannot be edited. force lets it run without a
     * current order, relying on the form's pre-order flag. A pre-order gets a two-line acceptance
     * message with the formatted time. If details can open, the suggested-crew prompt is used
     * instead, unless the panel is expanded; otherwise the one-line auto-search text is shown.
     * Example: force false and no order leaves the info line unchanged.
     */
    private void setAutoSearchText(boolean force) {
        if (!OrderManager.getInstance().canEditOrder() && infoMessage != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            OrderForm orderForm = OrderManager.getInstance().getOrderForm();
            if (order != null || force) {
                if ((order != null && order.isPreOrder()) || (orderForm != null && orderForm.isPreOrder())) {
                    String msg = this.getContext().getString(R.string.pre_order_accepted_message, OrderFormatter.formatPreOrderTime(order, true));
                    infoMessage.setText(msg);
                    infoMessage.setLines(2);
                    infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
                } else if (OrderManager.getInstance().canOpenOrderDetails()) {
                    if (animatingState != OrderPanelState.EXPANDED) {
                        showSuggestedCrewPrompt();
                    }
                    // Returns before the visibility call below, so the prompt decides visibility
                    // itself, and while expanded the line keeps its previous state.
                    return;
                } else {
                    infoMessage.setText(R.string.order_list_state_auto_search);
                    infoMessage.setLines(1);
                    infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
                }
                infoMessage.setVisibility(VISIBLE);
            }
        }
    }

    private void hideInfoMessage() {
        infoMessage.setVisibility(GONE);
    }

    /**
     * Hides every editor plus the cost spinner and cost text, but leaves the detail view and the
     * crew views alone.
     */
    private void hideAllEditViews() {
        trackListView.setVisibility(GONE);
        addressesView.setVisibility(GONE);
        crewGroupView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        costProgress.setVisibility(GONE);
        preliminaryCostView.setVisibility(GONE);
        transporterView.setVisibility(GONE);
    }

    /**
     * For the comment and phone editors, the keyboard is hidden through that editor's view; for
     * any other state, through this view. If the comment or phone view is null, nothing is hidden
     * at all.
     */
    private void dismissEditInput() {
        View inputView = null;
        if (edit == CurrentParamEdit.COMMENT) {
            if (commentView != null) {
                inputView = commentView;
            } else {
                return;
            }
        } else if (edit == CurrentParamEdit.PHONE) {
            if (phoneView != null) {
                inputView = phoneView;
            } else {
                return;
            }
        } else {
            hideKeyboard(this);
            return;
        }
        hideKeyboard(inputView);
    }

    private void hidePlaceholders() {
        crewsPagerPlaceholder.setVisibility(GONE);
        singleLinePlaceholder.setVisibility(GONE);
        doubleLinePlaceholder.setVisibility(GONE);
    }

    /**
     * The callback passed to the host's address search, and also called by applyEditChanges while
     * the search is pending. It registers finishEditTransition for the end of the host's hide,
     * sets edit back to ADDRESSES, swaps the suggestion screen for the track list and clears both
     * pending flags. Without a listener none of this happens, the flags included.
     */
    private void showTrackListAfterSuggested() {
        if (listener != null) {
            listener.setOnHideEndListener(this::finishEditTransition);
            suggestedPending = false;
            if (addressesView != null) {
                addressesView.refresh();
                addressesView.setVisibility(GONE);
                // edit returns to ADDRESSES only when the addresses view still exists; otherwise
                // it stays SUGGESTED.
                edit = CurrentParamEdit.ADDRESSES;
            }

            if (trackListView != null) {
                trackListView.setVisibility(VISIBLE);
                trackListView.refresh();
            }
            suggestedAnimationPending = false;
        }
    }

    /**
     * The saved collapsed flag sets the starting panel state, so only COLLAPSED or EXPANDED can
     * come from here.
     */
    private void updateContainerState() {
        boolean collapsed = AppSettings.getInstance().isCrewListCollapsed();
        setAnimatingContainerState(collapsed ? OrderPanelState.COLLAPSED : OrderPanelState.EXPANDED);
    }

    /**
     * Logged on every tab change, from onTabSelected.
     */
    private void sendCrewSwipeEvent() {
        Analytics analytics = Analytics.getInstance();
        Bundle bundle = new Bundle();
        String EVENT_NAME = "on_crew_swipe";
        analytics.logEvent(EVENT_NAME, bundle);
    }

    public void onIdle() {
    }

    /**
     * updates all child views in the view
     */
    public void refreshViews() {
        // Each editor gets its own new ActiveOrder built from the draft, so edits in one are not
        // seen by another until they are applied. The requirements view is refreshed only if it
        // already holds a work copy, and the crew repository is told that copy's crew type first.
        if (orderDetailView != null) {
            orderDetailView.refresh();
        }
        if (addressesView != null) {
            addressesView.setUpdatedOrder(copyCurrentOrder());
            addressesView.refresh();
        }
        if (trackListView != null) {
            trackListView.setUpdatedOrder(copyCurrentOrder());
            trackListView.refresh();
        }
        if (crewGroupView != null) {
            crewGroupView.setUpdatedOrder(copyCurrentOrder());
            crewGroupView.refresh();
        }
        if (requirementsView != null) {
            ActiveOrder activeOrder = requirementsView.getUpdatedOrder();
            if (activeOrder != null) {
                CrewRepository repository = CrewRepository.getInstance();
                repository.onCrewTypeChanged(null, activeOrder.getCrewType());
                requirementsView.setUpdatedOrder(copyCurrentOrder());
                requirementsView.bindData();
            }
        }
        if (commentView != null) {
            commentView.setUpdatedOrder(copyCurrentOrder());
            commentView.refresh();
        }
        if (phoneView != null) {
            phoneView.setUpdatedOrder(copyCurrentOrder());
            phoneView.refresh();
        }
        if (preOrderView != null) {
            preOrderView.setUpdatedOrder(copyCurrentOrder());
            preOrderView.bindData();
        }
    }

    /**
     * captures view before hide anim
     */
    public void captureEditView() {
        // Records only while an editor other than DETAIL is open. With a non-cancelable order
        // getCurrentEditView returns the detail view, so that view is what gets captured.
        if (isEditing()) {
            pendingEditView = getCurrentEditView();
        }
    }

    /**
     * checks crew in order
     *
     * @return true if crew is present
     */
    public boolean hasCrewInOrder() {
        // Reads the order form's favourite crew, not the live order's crew.
        OrderManager controller = OrderManager.getInstance();
        OrderForm orderForm = controller.getOrderForm();
        return orderForm != null && orderForm.getFavourite() != null;
    }

    public void requestOrderReset() {
        editResetPending = true;
        // Besides flagging the reset, the detail view is switched back to allow editing straight
        // away.
        orderDetailView.enableEditing();
    }

    @Override
    public void onFinish() {
        // Runs only when OrderManager allows an arrival. The addresses view switches to arrival
        // and is shown, and the track list's copy loses its crew and has its selected index
        // stepped back by one before the suggestion screen fades in. Example: selected index 2
        // becomes 1.
        if (OrderManager.getInstance().canAddArrival()) {
            addressType = OrderPanelCallback.ARRIVAL;
            addressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            addressesView.refresh();
            addressesView.setVisibility(VISIBLE);
            if (trackListView != null) {
                ActiveOrder order = trackListView.getUpdatedOrder();
                if (order != null) {
                    order.setCrew(null);
                    order.setSelectedIndex(order.getSelectedIndex() - 1);
                    trackListView.setUpdatedOrder(order);
                    trackListView.setOrderState(OrderManager.getInstance().getCurrentStatus());
                    showSuggestedAnimation();
                }
            }
        }
    }

    @Override
    public void onRequirementsChanged() {
        // Forwards the requirements editor's current work copy, which may be null, so the host can
        // react before anything is applied.
        if (listener != null) {
            listener.onRequirementsChanged(requirementsView.getUpdatedOrder());
        }
    }

    /**
     * requests reset of edit state
     */
    public void requestDetailReset() {
        detailResetPending = true;
    }

    public void hideSelectionViews() {
        crewsSwipePager.setVisibility(GONE);
        crewInfoView.setVisibility(GONE);
    }

    /**
     * The detail reset is consumed later in showCreatedOrderState. A new order UUID is made after
     * refresh has rebuilt the state.
     */
    @Override
    public void onCrewChosen() {
        detailResetPending = true;
        // listItemSelected keeps refreshCrewList from replacing the user's pick with the tab's
        // first crew, or from clearing the stop.
        listItemSelected = true;
        refresh();
        OrderManager.getInstance().createOrderUuid();
        if (listener != null) {
            listener.onSelectedCrewChanged();
        }
        sendCrewSelectEvent();
    }

    /**
     * requests reset of edit mode
     */
    public void resetEditMode() {
        editResetRequested = true;
    }

    /**
     * Changes only the text, font and minimum height; visibility is left to the caller.
     */
    public void showNoCrewsMessage() {
        if (infoMessage != null) {
            setInfoRegularFont();
            infoMessage.setText(R.string.available_crews_no_available_crews);
            infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
        }
    }

    @Override
    public void onPreOrderTimeClick() {
        if (orderUpdated) {
            return;
        }
        // INVISIBLE keeps the card and the swipe pager in the layout while the detail view fades
        // into the editor, so the panel height holds.
        crewInfoView.setVisibility(INVISIBLE);
        crewsSwipePager.setVisibility(INVISIBLE);
        edit = CurrentParamEdit.ORDER_TIME;
        crossFade(orderDetailView, preOrderView, this::showPreOrderView);
    }

    public boolean isRequirementsEdit() {
        return edit != null && edit == CurrentParamEdit.REQUIREMENTS;
    }

    public void updateCrewInfo() {
        crewInfoView.refresh();
    }

    public void onReset() {
    }

    public boolean isSuggestedPending() {
        return suggestedPending;
    }

    /**
     * returns total height of crew info view
     */
    public int getCrewInfoHeight() {
        int height = 0;
        if (crewInfoView != null) {
            height = AnimationUtils.getViewHeight(crewInfoView);
        }
        return height;
    }

    /**
     * checks if crew photo is displayed
     */
    public boolean hasDriverPhoto() {
        return crewInfoView.isContentHidden();
    }

    public void onResumed() {
    }

    /**
     * checks if order update spinner is visible
     */
    public boolean isUpdateProgressVisible() {
        // Any state other than GONE counts as visible, INVISIBLE included.
        return !(orderUpdateProgress.getVisibility() == GONE);
    }

    public void setDetailEdit() {
        edit = CurrentParamEdit.DETAIL;
    }

    public boolean isAddressEditorOpened() {
        return edit != null && edit == CurrentParamEdit.SUGGESTED;
    }

    public void clearEdit() {
        edit = null;
    }

    public boolean isCommentEdit() {
        return edit != null && edit == CurrentParamEdit.COMMENT;
    }

    public boolean isAddressEdit() {
        return edit == CurrentParamEdit.ADDRESSES;
    }

    public boolean isPreorderTimeEdit() {
        return edit == CurrentParamEdit.ORDER_TIME;
    }

    /**
     * Acts only when OrderManager reports the order as deleted, the same gate
     * updatePreliminaryCost uses. The spinner and the cost text swap places, with the text set
     * INVISIBLE so its space holds.
     */
    public void setCostLoading(boolean visible) {
        OrderManager controller = OrderManager.getInstance();
        if (controller.isOrderDeleted()) {
            costProgress.setVisibility(visible ? VISIBLE : GONE);
            preliminaryCostView.setVisibility(visible ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    public void onFavoriteRequested() {
        FavoriteAddressActivity.start(getContext());
    }

    public boolean isCrewGroupEdit() {
        return edit != null && edit == CurrentParamEdit.CREW_GROUP;
    }

    public void setDraggable(boolean draggable) {
        if (listener != null) {
            listener.setDraggable(draggable);
        }
    }

    @Override
    public void refresh() {
        // The order-state layout comes first; the checks below adjust it.
        applyOrderState();

        OrderManager controller = OrderManager.getInstance();

        // With no order crews while the crew can still be edited, the crew views are hidden and
        // the placeholders removed.
        if (!controller.hasOrderCrews() && canEditCrew()) {
            updateCrewViews();
            hidePlaceholders();
        }
        if (controller.getDraftOrder() != null) {
            orderDetailView.refresh();
        }
        // An open suggestion screen is closed through applyEditChanges once the track list's
        // stored status was new and OrderManager's status has moved on. Example: track list new
        // and current crew_assigned applies it; both new leaves it open.
        if (edit == CurrentParamEdit.SUGGESTED) {
            if (trackListView != null && trackListView.getOrderState() != null
                    && trackListView.getOrderState().equals("new")
                    && controller.getCurrentStatus() != null
                    && !controller.getCurrentStatus().equals("new")) {
                applyEditChanges();
            }
        } else if (edit == CurrentParamEdit.TRANSPORTER) {
            if (transporterView != null) {
                transporterView.setCreatedOrder(controller.getCurrentOrder());
                transporterView.updateView();
            }
        }
        // A cancelable order or auto search hides the swipe pager and may fade editors out by
        // status. With no current source the auto-search text is set without force, so it needs a
        // current order to change anything.
        if (controller.isCancelable()
                || orderState == CrewSelectionState.ORDER_AUTO_SEARCH) {
            crewsSwipePager.setVisibility(GONE);
            updateOrderStatusView();
            setDraggable(true);
            if (animatingState == OrderPanelState.SELECTION) {
                dismissEditInput();
            }
            if (controller.getCurrentSource() == null) {
                setAutoSearchText(false);
            }
        } else if (orderState == CrewSelectionState.SELECTING_AVAILABLE_CREW) {
            if (crewsPager != null) {
                crewsPager.refresh();
            }
            if (crewsSwipePager != null) {
                crewsSwipePager.refresh();
            }
            if (hasCrewsForTab()) {
                if (animatingState == OrderPanelState.COLLAPSED) {
                    showSelectCrewPrompt();
                }
            } else {
                if ((crewsPager.getVisibility() != VISIBLE)) {
                    showNoCrewsOrAutoSearch();
                }
            }
        } else {
            hideOrderDetail();
        }
    }

    public boolean isDetailsOpened() {
        return edit != null && edit == CurrentParamEdit.DETAIL;
    }

    public void updateCrewViews() {
        // The info line follows the sheet: hidden when it is collapsed, shown when it is expanded
        // or there is no listener. All three crew views are hidden.
        if (listener != null && !listener.isSheetExpanded()) {
            infoMessage.setVisibility(GONE);
        } else {
            infoMessage.setVisibility(VISIBLE);
        }
        crewInfoView.setVisibility(GONE);
        crewsPager.setVisibility(GONE);
        crewsSwipePager.setVisibility(GONE);
    }

    @Override
    public void onCommentClick() {
        if (orderUpdated) {
            return;
        }
        crewInfoView.setVisibility(INVISIBLE);
        crewsSwipePager.setVisibility(INVISIBLE);
        edit = CurrentParamEdit.COMMENT;
        crossFade(orderDetailView, commentView, this::showCommentView);
    }

    /**
     * @return true if any edit mode except DETAIL is current mode
     */
    public boolean isEditing() {
        return edit != null && edit != CurrentParamEdit.DETAIL;
    }

    /**
     * With a collapsed sheet the no-crews text shows. When expanded, or with no listener, the
     * auto-search text shows instead, and the crew card hides when the order status is new or
     * driver_refused.
     */
    public void showNoCrewsOrAutoSearch() {
        if (infoMessage != null) {
            if (listener != null && !listener.isSheetExpanded()) {
                setInfoRegularFont();
                infoMessage.setText(R.string.available_crews_no_available_crews);
                infoMessage.setVisibility(VISIBLE);
                infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            } else {
                infoMessage.setText(R.string.order_list_state_auto_search);
                infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
                infoMessage.setVisibility(VISIBLE);
                Order order = OrderManager.getInstance().getCurrentOrder();
                String state = null;
                if (order != null) {
                    state = order.getStatus();
                }
                if (state != null && (state.equals("new") || state.equals("driver_refused"))) {
                    crewInfoView.setVisibility(GONE);
                }
            }
        }
    }

    public boolean isPhoneEdit() {
        return edit != null && edit == CurrentParamEdit.PHONE;
    }

    /**
     * Shows a cost only when OrderManager reports the order as deleted and the draft, the current
     * order and the draft's crew type all exist. The early returns leave the spinner as it was;
     * the other paths hide it. A "~" prefix marks a positive cost for a crew type without exact
     * pricing. Example: cost 350.0 and not exact gives "~" plus the formatted amount; 0.0 gives no
     * prefix.
     */
    public void updatePreliminaryCost() {
        OrderManager controller = OrderManager.getInstance();
        if (controller.isOrderDeleted()) {
            ActiveOrder activeOrder = controller.getDraftOrder();
            Order currentOrder = controller.getCurrentOrder();
            if (activeOrder == null || currentOrder == null) {
                return;
            }
            OrderPreliminaryInfo preliminaryInfo = controller.getPreliminaryInfo();
            CrewType crewType = activeOrder.getCrewType();
            if (crewType == null) {
                return;
            }
            OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostFor(crewType);
            String costPrefix = !crewType.isExactPrice() && cost.getCost() > 0.0 ? "~" : "";
            String resultCost = PaymentManager.getInstance().formatAmount(cost.getCost());
            preliminaryCostView.setText(String.format("%1$s%2$s", costPrefix, resultCost));
            preliminaryCostView.setVisibility(VISIBLE);
        } else {
            preliminaryCostView.setVisibility(GONE);
        }
        costProgress.setVisibility(GONE);
    }

    public boolean isServicesEdit() {
        return edit != null && edit == CurrentParamEdit.REQUIREMENTS;
    }

    /**
     * shows necessary placeholder for views
     */
    public void showPlaceholder(PlaceHoldersType type) {
        // PRE_ORDER shows only the double-line placeholder and returns. LIST_CHOICE, AUTO_SEARCH
        // and ORDER_STATE fall through to hide it: the first two each show one placeholder, and
        // ORDER_STATE shows none.
        switch (type) {
            case LIST_CHOICE:
                crewsPagerPlaceholder.setVisibility(VISIBLE);
                singleLinePlaceholder.setVisibility(GONE);
                break;
            case AUTO_SEARCH:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(VISIBLE);
                break;
            case PRE_ORDER:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                doubleLinePlaceholder.setVisibility(VISIBLE);
                return;
            case ORDER_STATE:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                break;
            default:
                return;
        }
        doubleLinePlaceholder.setVisibility(GONE);
    }

    public boolean isNotEditing() {
        return edit == null;
    }

    public void showSelectCrewPrompt() {
        if (infoMessage != null) {
            setInfoRegularFont();
            infoMessage.setText(R.string.select_crew_open_list);
            infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
            infoMessage.setVisibility(VISIBLE);
        }
    }

    public void showSuggestedCrewPrompt() {
        if (infoMessage != null) {
            setInfoBoldFont();
            infoMessage.setText(R.string.suggested_crew_msg);
            infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
            infoMessage.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onScrolled(boolean dragEnabled, boolean statePreview) {
        if (listener != null) {
            listener.onScrolled(dragEnabled, statePreview);
        }
    }

    @Override
    public void onTabSelected(Integer crewTab) {
        if (crewTab != null) {
            if (crewTab.equals(NEAREST_TAB)) {
                currentTabs = CrewTab.NEAREST;
            } else if (crewTab.equals(MOST_RATED_TAB)) {
                currentTabs = CrewTab.MOST_RATED;
            } else if (crewTab.equals(FAVOURITE_TAB)) {
                currentTabs = CrewTab.FAVOURITE;
            }
            OrderManager controller = OrderManager.getInstance();
            if (!controller.isCrewListAllowed()) {
                controller.setOrderStop(null);
            }
            listItemSelected = false;
            applyOrderState();
            if (listener != null) {
                listener.onTabChanged(currentTabs);
            }
            if (hasCrewsForTab()) {
                infoMessage.setText(R.string.select_crew_open_list);
                infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
            } else {
                infoMessage.setText(R.string.available_crews_no_available_crews);
                infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            }
            sendCrewSwipeEvent();
        }
    }

    public void onClosed() {
    }

    public void onOpened() {
    }

    @Override
    public void onStopAddedFromTrack() {
        OrderManager controller = OrderManager.getInstance();
        if (controller.isCancelable()) {
            addressType = OrderPanelCallback.ARRIVAL;
            if (addressesView != null) {
                addressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
            }
            showSuggestedAnimation();
        }
    }

    @Override
    public void onPartnerClick() {
        if (orderUpdated) {
            return;
        }
        crewInfoView.setVisibility(INVISIBLE);
        crewsSwipePager.setVisibility(INVISIBLE);
        edit = CurrentParamEdit.TRANSPORTER;
        crossFade(orderDetailView, transporterView, this::showTransporterView);
    }

    @Override
    public void onDoneClick() {
        // Hides the keyboard before applying. The flag is set after applyEditChanges has cleared
        // it, so it stays true until the next apply.
        dismissEditInput();
        applyEditChanges();
        doneButtonClicked = true;
    }

    public void onDismissed() {
    }

    public void refreshCrewInfo() {
        crewInfoView.refresh();
    }

    @Override
    public void onRequirementsClick() {
        if (orderUpdated) {
            return;
        }
        crewInfoView.setVisibility(INVISIBLE);
        crewsSwipePager.setVisibility(INVISIBLE);
        edit = CurrentParamEdit.REQUIREMENTS;
        infoMessage.setVisibility(GONE);
        // The cost line is prepared before the fade, so the requirements editor opens with its
        // current cost or with the cost text hidden.
        updatePreliminaryCost();
        crossFade(orderDetailView, requirementsView, this::showRequirementsView);
    }

    public OrderPanelState getAnimatingState() {
        return animatingState;
    }

    public boolean isExpanded() {
        return animatingState == OrderPanelState.EXPANDED;
    }

    /**
     * The crew lists show (the EXPANDED panel's pager).
     */
    public boolean isCrewListShown() {
        return crewsPager.getVisibility() == VISIBLE;
    }

    /**
     * The chosen crew's card shows (the SELECTION panel's swipe pager).
     */
    public boolean isCrewSelectionShown() {
        return crewsSwipePager.getVisibility() == VISIBLE;
    }

    public int getInfoTextHeight() {
        return AnimationUtils.getViewHeight(infoMessage);
    }

    /**
     * The height is cached, and 0 means not measured yet. A positive pager height wins. Otherwise
     * the crew info height is used, and if that is also 0 the next call measures again.
     * updateHeight clears the cache.
     */
    public int getItemHeight() {
        if (itemHeight == 0) {
            if (crewsPager != null) {
                itemHeight = crewsPager.getItemHeight();
                if (itemHeight > 0) {
                    return itemHeight;
                }
            }
            if (crewInfoView != null) {
                itemHeight = AnimationUtils.getViewHeight(crewInfoView);
            }
        }
        return itemHeight;
    }

    /**
     * Takes the larger of the measured height and the card's inner height. When hasDriverPhoto is
     * true, it adds the photo size and two small margins. Example: 120 measured, 100 inner, a 48
     * photo and 8 margins give 184.
     */
    public int getItemHeightForAnimation() {
        int height = Math.max(AnimationUtils.getViewHeight(crewInfoView), crewInfoView.getInnerHeight());
        if (hasDriverPhoto()) {
            height += (int) getResources().getDimension(R.dimen.driver_photo_size);
            height += (int) getResources().getDimension(R.dimen.small_margin);
            height += (int) getResources().getDimension(R.dimen.small_margin);
        }
        return height;
    }

    /**
     * After a driver refusal, the swipe pager's height is measured once from a throwaway
     * CrewInfoView and stored in the pager. With crews for the tab that height is returned;
     * without them, the info line's height is returned and also stored as the cached item height.
     * In every other case it is the crew card's height minus its state view's height.
     */
    public int getItemHeightForSelection() {
        if (OrderManager.getInstance().isDriverRefused()) {
            if (crewsSwipePager.getOriginalHeight() == 0) {
                CrewInfoView view = new CrewInfoView(getContext());
                int height = AnimationUtils.getViewHeight(view);
                crewsSwipePager.setOriginalHeight(height);
            }
            if (hasCrewsForTab()) {
                return crewsSwipePager.getOriginalHeight();
            } else {
                itemHeight = AnimationUtils.getViewHeight(infoMessage);
                return itemHeight;
            }
        } else {
            return AnimationUtils.getViewHeight(crewInfoView) - AnimationUtils.getViewHeight(crewInfoView.getStateView());
        }
    }

    public int getItemHeightForState() {
        return AnimationUtils.getViewHeight(crewInfoView);
    }

    @Override
    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * retrieves info state text view
     *
     * @return text view showing info text
     */
    public View getTextInfoView() {
        return crewInfoView.getStateView();
    }

    /**
     * retrieves view to apply alpha animation
     *
     * @return null if there are no views to animate
     */
    @Nullable
    public View getViewToAlphaAnimation() {
        // A refused driver takes priority: the visible crew card, or else the visible swipe pager.
        // After that the panel state decides: expanded outside crew selection gives the current
        // editor or the detail view; expanded in selection gives whichever pager is visible;
        // SELECTION gives the swipe pager even when it is hidden; COLLAPSED gives the info line.
        // STATUS, and expanded with neither pager visible, give null.
        OrderManager controller = OrderManager.getInstance();
        Order order = controller.getCurrentOrder();
        if ((order != null && order.getStatus() != null && order.getStatus().equals("driver_refused"))) {
            if (crewInfoView.getVisibility() == VISIBLE) {
                return crewInfoView;
            } else if (crewsSwipePager.getVisibility() == VISIBLE) {
                return crewsSwipePager;
            }
        }
        if (animatingState == OrderPanelState.EXPANDED) {
            if (orderState != CrewSelectionState.SELECTING_AVAILABLE_CREW) {
                return getCurrentEditView();
            } else {
                if (crewsPager.getVisibility() == VISIBLE) {
                    return crewsPager;
                } else if (crewsSwipePager.getVisibility() == VISIBLE) {
                    return crewsSwipePager;
                }
            }
        } else if (animatingState == OrderPanelState.SELECTION) {
            return crewsSwipePager;
        } else if (animatingState == OrderPanelState.COLLAPSED) {
            return infoMessage;
        }
        return null;
    }

    @Override
    public void onTrackClick() {
        if (orderUpdated) {
            return;
        }
        crewInfoView.setVisibility(INVISIBLE);
        crewsSwipePager.setVisibility(INVISIBLE);
        // Opens the address editor, and the addresses view is reset to departure so a later
        // suggestion screen starts there unless another click changes the type.
        edit = CurrentParamEdit.ADDRESSES;
        addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        crossFade(orderDetailView, trackListView, this::showAddressesView);
    }

    public void onPhoneReset() {
    }

    @Override
    public void onAddressCleared() {
        if (trackListView != null) {
            trackListView.refresh();
        }
        // The track list redraws first, so the apply works from the cleared addresses.
        applyEditChanges();
    }

    /**
     * Requires a listener. editResetRequested is consumed here or in showOrderedCrew, whichever
     * runs first.
     */
    public void showSelection() {
        if (listener != null) {
            crewsSwipePager.setVisibility(VISIBLE);
            crewsPager.setVisibility(GONE);
            if (listener != null && (OrderManager.getInstance().getCurrentOrder() == null
                    || editResetRequested)) {
                editResetRequested = false;
                edit = null;
            }
        }
    }

    @Override
    public void onArrivalClick() {
        OrderManager controller = OrderManager.getInstance();
        if (controller.isCancelable()) {
            addressType = OrderPanelCallback.ARRIVAL;
            if (addressesView != null) {
                addressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            }
            showSuggestedAnimation();
        }
    }

    /**
     * True with no current order or with a driver_refused status. An existing order with a null or
     * other status gives false.
     */
    public boolean canEditCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null || order.getStatus() != null && order.getStatus().equals("driver_refused")) {
            return true;
        }
        return false;
    }

    @Override
    public void onRouteResult(RouteResult resultData) {
        // The route result itself is not read; the detail view redraws from its own data.
        if (orderDetailView != null) {
            orderDetailView.refresh();
        }
    }

    /**
     * releases resources for view
     */
    public void releaseViews() {
        // Drops listeners and references for the pagers, the crew card, the detail view and each
        // editor, after giving the pagers and the detail view a last refresh call, and then
        // disposes the shared subscriptions.
        if (crewsSwipePager != null) {
            crewsSwipePager.notifyAdapter();
            crewsSwipePager.setListener(null);
            crewsSwipePager = null;
        }
        if (crewsPager != null) {
            crewsPager.refreshPages();
            crewsPager.setListener(null);
            crewsPager = null;
        }
        if (crewInfoView != null) {
            crewInfoView.release();
            crewInfoView = null;
        }
        if (orderDetailView != null) {
            orderDetailView.setListener(null);
            orderDetailView.refreshCrewInfo();
            orderDetailView = null;
        }
        if (trackListView != null) {
            trackListView.setListener(null);
            trackListView = null;
        }
        if (addressesView != null) {
            addressesView.setListener(null);
            addressesView = null;
        }
        if (crewGroupView != null) {
            crewGroupView.setListener(null);
            crewGroupView = null;
        }
        if (requirementsView != null) {
            requirementsView.setListener(null);
            requirementsView.release();
            requirementsView = null;
        }
        if (commentView != null) {
            commentView.setListener(null);
            commentView = null;
        }
        if (phoneView != null) {
            phoneView.setListener(null);
            phoneView = null;
        }
        if (preOrderView != null) {
            preOrderView.setListener(null);
            preOrderView.release();
            preOrderView = null;
        }
        disposables.dispose();
    }

    @Override
    public void onPhoneToDialApplied() {
        // The draft gets the number through applyPhoneNumber first. applyEditChanges then
        // validates the phone view's number and writes the draft again, or stops at the error
        // dialog.
        applyPhoneNumber();
        dismissEditInput();
        applyEditChanges();
        doneButtonClicked = true;
    }

    public void onResetTimeClick() {
        // no impl
    }

    /**
     * retrieves copy of current order
     *
     * @return created order copy
     */
    @Nullable
    public ActiveOrder copyCurrentOrder() {
        // Constructs a new ActiveOrder from the draft, or returns null when there is no draft.
        // Editors hand their results back through setDraftOrder, so the draft changes only when an
        // edit is applied.
        OrderManager controller = OrderManager.getInstance();
        ActiveOrder order = controller.getDraftOrder();
        if (order != null) {
            return new ActiveOrder(order);
        }
        return null;
    }

    /**
     * shows crew info view without animations
     */
    public void showOrderedCrew() {
        if (listener != null) {
            crewsSwipePager.setVisibility(GONE);
            crewsPager.setVisibility(GONE);
            crewInfoView.setVisibility(VISIBLE);
            crewInfoView.refresh();
            if (listener != null && (OrderManager.getInstance().getCurrentOrder() == null
                    || editResetRequested)) {
                editResetRequested = false;
                edit = null;
            }
        }
    }

    @Override
    public void onSelectedItemChanged() {
        // Any swipe marks the selection as the user's own, even when the pager reports no crew.
        // With a crew, it becomes the stop and the host is told.
        listItemSelected = true;
        if (crewsSwipePager != null) {
            Crew crew = crewsSwipePager.getSelectedItem();
            if (crew != null) {
                OrderManager controller = OrderManager.getInstance();
                controller.setOrderStop(crew);
                if (listener != null) {
                    listener.onCrewPicked();
                }
            }
        }
    }

    /**
     * Picks the info text by status: new gives the auto-search text without force, and
     * driver_refused with crews for the tab gives the select prompt. It then hides every crew
     * view, the detail view and the editors, drops the captured editor and clears edit.
     */
    public void updateSelectionState() {
        if (hasCrewInOrder()) {
            crewInfoView.setVisibility(VISIBLE);
            crewInfoView.setAlpha(1f);
            infoMessage.setVisibility(GONE);
        } else {
            crewInfoView.setVisibility(GONE);
            infoMessage.setVisibility(VISIBLE);
            infoMessage.setAlpha(1f);
            String status = OrderManager.getInstance().getCurrentStatus();
            if (status != null) {
                if (status.equals("new")) {
                    setAutoSearchText(false);
                } else if (status.equals("driver_refused") && hasCrewsForTab()) {
                    showSelectCrewPrompt();
                }
            }
        }
        crewsPager.setVisibility(GONE);
        crewInfoView.setVisibility(GONE);
        crewsSwipePager.setVisibility(GONE);
        orderDetailView.setVisibility(GONE);
        trackListView.setVisibility(GONE);
        addressesView.setVisibility(GONE);
        crewGroupView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        transporterView.setVisibility(GONE);
        pendingEditView = null;
        edit = null;
    }

    @Override
    public void onSearch(OrderPanelCallback orderPanelCallback, String query) {
    }

    @Override
    public void notifyChanged() {
    }

    /**
     * resets cached item height
     */
    public void updateHeight() {
        itemHeight = 0;
    }

    /**
     * sets phone number to phone view
     *
     * @param phoneNumber string value of phoneNumber
     */
    public void setPhoneNumber(String phoneNumber) {
        // Changes only the phone editor's work copy; the draft gets the number when the edit is
        // applied.
        if (phoneView != null) {
            ActiveOrder order = phoneView.getUpdatedOrder();
            if (order != null) {
                order.setOtherPhone(phoneNumber, null);
            }
            phoneView.setUpdatedOrder(order);
            phoneView.refresh();
        }
    }

    public void onMessage(MessageInfo messageInfo) {
        if (listener != null) {
            listener.onMessage(messageInfo);
        }
    }

    /**
     * Runs only for a non-cancelable order while crews are selectable. The crew pager replaces the
     * other crew-area views and fades to full alpha over 100 ms, and the alpha of the others is
     * reset for their next showing.
     */
    public void showCrewTabs() {
        OrderManager controller = OrderManager.getInstance();
        if (!controller.isCancelable() && orderState == CrewSelectionState.SELECTING_AVAILABLE_CREW) {
            infoMessage.setVisibility(GONE);
            crewInfoView.setVisibility(GONE);
            crewsSwipePager.setVisibility(GONE);
            crewsPager.setVisibility(VISIBLE);
            crewsPager.animate().alpha(1f).setDuration(100L).start();
            infoMessage.setAlpha(1f);
            crewsSwipePager.setAlpha(1f);
        }
    }

    @Override
    public void onMapRequested() {
        dismissEditInput();
        edit = CurrentParamEdit.SUGGESTED;
        suggestedPending = true;

        if (listener != null) {
            listener.openAddressSearch(addressType, addressesView.getUpdatedOrder(), this::showTrackListAfterSuggested);
            suggestedAnimationPending = true;
        }
        AddressSearchManager.getInstance().setMapMode(true);
        Analytics analytics = Analytics.getInstance();
        analytics.flush();
        analytics.logEvent("on_map_search_tab_select", new Bundle());
    }

    public void hideCrewInfo() {
        crewInfoView.setVisibility(GONE);
    }

    /**
     * Fades the track list out and the suggestion screen in, and showSuggestedAddresses fills the
     * screen at the end. orderUpdated blocks it, just as it blocks the editor clicks.
     */
    public void showSuggestedAnimation() {
        if (orderUpdated) {
            return;
        }
        crewInfoView.setVisibility(INVISIBLE);
        crewsSwipePager.setVisibility(INVISIBLE);
        edit = CurrentParamEdit.SUGGESTED;
        crossFade(trackListView, addressesView, this::showSuggestedAddresses);
    }

    @Override
    public void onFinishedWithAddress() {
        // Follows the onMapRequested path without keyboard hiding, map mode or analytics, and runs
        // only when both the listener and the addresses view exist.
        if (listener != null && addressesView != null) {
            edit = CurrentParamEdit.SUGGESTED;
            suggestedPending = true;
            listener.openAddressSearch(addressType, addressesView.getUpdatedOrder(), this::showTrackListAfterSuggested);
            suggestedAnimationPending = true;
        }
    }

    public void hideOrderDetail() {
        orderDetailView.setVisibility(GONE);
        hideAllEditViews();
        if (listener != null) {
            listener.setButtonVisible(false);
        }
    }

    public void showOrderDetails() {
        // An open editor keeps the details' place while the order's states come in
        if (!isEditing()) {
            orderDetailView.setVisibility(VISIBLE);
        }
    }

    /**
     * applies value to draft of edited param
     */
    public void applyEditChanges() {
        // While address search is pending, this only returns to the track list; none of the
        // per-editor writes below run.
        if (suggestedAnimationPending && listener != null) {
            showTrackListAfterSuggested();
            return;
        }

        dismissEditInput();
        ActiveOrder draftOrder = OrderManager.getInstance().getDraftOrder();
        // Only the crew-group branch needs a listener. The other branches run for their editors
        // with or without one.
        if (listener != null && edit == CurrentParamEdit.CREW_GROUP) {
            listener.setButtonVisible(false);
            if (doneButtonClicked && crewGroupView != null) {
                crewGroupView.scrollToTop();
            }
            if (OrderManager.getInstance().canOpenOrderDetails()) {
                showSuggestedCrewPrompt();
            }
        } else if (edit == CurrentParamEdit.PHONE) {
            // A non-empty invalid number opens a non-cancelable error dialog, but only inside an
            // AppCompatActivity, and stops here with the editor still open. A null or empty number
            // stores the account phone instead. Example: an empty entry stores the account phone;
            // a valid entry is stored as typed.
            String phoneNumber = phoneView.getPhoneNumber();
            if (phoneNumber != null && !phoneNumber.isEmpty()
                    && !AuthManager.getInstance().isPhoneNumberValid(phoneNumber)) {
                if (getContext() instanceof AppCompatActivity) {
                    FragmentActivity activity = (AppCompatActivity) getContext();
                    PhoneToDialErrorDialog dialog = new PhoneToDialErrorDialog();
                    dialog.setListener(this);
                    dialog.setCancelable(false);
                    dialog.show(activity.getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
                }
                return;
            }
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                if (draftOrder != null) {
                    draftOrder.setOtherPhone(phoneNumber, null);
                }
            } else if (draftOrder != null) {
                phoneNumber = AuthManager.getInstance().getPhone();
                draftOrder.setOtherPhone(phoneNumber, null);
            }
            if (OrderManager.getInstance().canOpenOrderDetails()) {
                showSuggestedCrewPrompt();
            }
        } else if (edit == CurrentParamEdit.REQUIREMENTS) {
            // Leaving the requirements editor hides the cost spinner and leaves the cost text
            // INVISIBLE.
            preliminaryCostView.setVisibility(INVISIBLE);
            costProgress.setVisibility(GONE);
            if (OrderManager.getInstance().canOpenOrderDetails()) {
                showSuggestedCrewPrompt();
            }
        } else if (edit == CurrentParamEdit.COMMENT) {
            String comment = commentView.getOrderComment();
            if (draftOrder != null) {
                draftOrder.setComment(comment);
            }
            if (OrderManager.getInstance().canOpenOrderDetails()) {
                showSuggestedCrewPrompt();
            }
        } else if (edit == CurrentParamEdit.SUGGESTED) {
            if (draftOrder != null) {
                // -1 clears the draft's selected index when leaving the suggestion screen.
                draftOrder.setSelectedIndex(-1);
            }
            if (listener != null) {
                listener.setMainContainerDraggingState(false);
                dismissEditInput();
            }
        } else if (edit == CurrentParamEdit.ADDRESSES) {
            if (OrderManager.getInstance().canOpenOrderDetails()) {
                showSuggestedCrewPrompt();
            }
        }
        // The card goes INVISIBLE and the detail view redraws before the fade. finishEditing runs
        // at the end of the fade only when there is a view to hide.
        crewInfoView.setVisibility(INVISIBLE);
        orderDetailView.refresh();

        View p = getViewToShow();
        View h = getViewToHide();

        crossFade(h, p, this.getFinishClickHandler());

        // After the fade starts, host callbacks follow the pair of views: crew group to detail
        // re-enables scrolling and hides the extra button; suggestion screen to track list reports
        // the track list as shown; leaving the track list re-enables scrolling.
        if ((p instanceof OrderDetailView && h instanceof CrewGroupDetailInfoPagerView)) {
            if (listener != null) {
                listener.onScrolled(true, false);
                listener.setExtraButtonVisible(false);
            }
            requirementsView.setActive(false);
            infoMessage.setVisibility(GONE);
        } else if (p instanceof MenuTrackListView && h instanceof MenuComboAddressesView) {
            if (listener != null) {
                listener.onTrackListShown();
            }
        } else if (h instanceof MenuTrackListView) {
            if (listener != null) {
                listener.onScrolled(true, false);
            }
        }
        // Cleared last, so every setDoneAction call above still passed the earlier click state.
        doneButtonClicked = false;
    }

    /**
     * sets state of container
     *
     * @param state current state of container
     */
    public void setAnimatingContainerState(OrderPanelState state) {
        animatingState = state;
    }

    /**
     * sets current crew tab to attribute
     *
     * @param tab currently selected tab
     */
    public void setCurrentTabsState(CrewTab tab) {
        currentTabs = tab;
    }

    /**
     * sets flag of clicked done button
     *
     * @param clicked flag if done button clicked
     */
    public void setDoneButtonClicked(boolean clicked) {
        doneButtonClicked = clicked;
    }

    public void setListItemSelected(boolean listItemSelected) {
        this.listItemSelected = listItemSelected;
    }

    /**
     * sets listener for event from view
     *
     * @param listener Listener of that view
     */
    public void setListener(OrderContentListener listener) {
        this.listener = listener;
    }

    public void setMainContainerDraggingState(boolean draggable) {

    }

    /**
     * sets state of order to show one or another view set
     *
     * @param state current state of order
     */
    public void setOrderState(CrewSelectionState state) {
        // Only stores the state; the layout changes on the next refresh.
        orderState = state;
    }

    /**
     * The crews are to choose from: the panel shows the chosen crew (SELECTION), not the order's.
     */
    public boolean isSelectionMode() {
        return orderState == CrewSelectionState.SELECTING_AVAILABLE_CREW;
    }

    /**
     * The panel shows crews or the order's state; the auto search shows only its info line.
     */
    public boolean hasOrderStatus() {
        return orderState != CrewSelectionState.ORDER_AUTO_SEARCH;
    }

    public void setOrderUpdatedNow(boolean orderUpdated) {
        this.orderUpdated = orderUpdated;
    }

    public void setScreenHeight(int screenHeight) {
        if (addressesView != null) {
            addressesView.setScreenHeight(screenHeight);
        }
    }

    @Override
    public void onSwapped() {
    }

    /**
     * Status new hides the placeholders and sets the auto-search text without force.
     * driver_refused hides the placeholders and feeds the order to the crew card, which is shown
     * only while the sheet is collapsed. Any other status, or no order, changes nothing.
     */
    public void refreshCrewState() {
        OrderManager controller = OrderManager.getInstance();
        Order order = controller.getCurrentOrder();
        if (order != null) {
            String state = order.getStatus();
            if (state != null) {
                switch (state) {
                    case "new":
                        crewsPagerPlaceholder.setVisibility(GONE);
                        singleLinePlaceholder.setVisibility(GONE);
                        doubleLinePlaceholder.setVisibility(GONE);
                        setAutoSearchText(false);
                        break;
                    case "driver_refused":
                        crewsPagerPlaceholder.setVisibility(GONE);
                        singleLinePlaceholder.setVisibility(GONE);
                        doubleLinePlaceholder.setVisibility(GONE);
                        crewInfoView.setContent(order);
                        if (listener != null && !listener.isSheetExpanded()) {
                            crewInfoView.setVisibility(VISIBLE);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onTariffClick() {
        if (orderUpdated) {
            return;
        }
        crewInfoView.setVisibility(INVISIBLE);
        crewsSwipePager.setVisibility(INVISIBLE);
        // Same opening steps as the other editors, and the info line is also hidden because the
        // tariff pager takes the space below it.
        edit = CurrentParamEdit.CREW_GROUP;
        infoMessage.setVisibility(GONE);
        crossFade(orderDetailView, crewGroupView, this::showCrewGroupView);
    }

    /**
     * change views to show crew selection state
     */
    public void showCrewSelectionView() {
        infoMessage.setVisibility(GONE);
        crewInfoView.setVisibility(GONE);
        crewsPager.setVisibility(GONE);
        crewsSwipePager.setVisibility(VISIBLE);
        crewsPager.setAlpha(1f);
        trackListView.setVisibility(GONE);
        addressesView.setVisibility(GONE);
        crewGroupView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        transporterView.setVisibility(GONE);
        pendingEditView = null;
    }

    @Override
    public boolean isCrewInfoHidden() {
        // Hidden whenever the host sheet is expanded; false when there is no listener.
        return listener != null && listener.isSheetExpanded();
    }

    @Override
    public void onPhoneClick() {
        if (orderUpdated) {
            return;
        }
        crewInfoView.setVisibility(INVISIBLE);
        crewsSwipePager.setVisibility(INVISIBLE);
        edit = CurrentParamEdit.PHONE;
        crossFade(orderDetailView, phoneView, this::showPhoneView);
    }

    /**
     * change views to show crew info state
     */
    public void showCrewInfoState() {
        // Acts only when the order form has a favourite crew; otherwise the layout is left
        // untouched.
        if (hasCrewInOrder()) {
            infoMessage.setVisibility(GONE);
            crewInfoView.setVisibility(VISIBLE);
            crewInfoView.setAlpha(1f);
            crewsPager.setVisibility(GONE);
            crewsSwipePager.setVisibility(GONE);
            crewsSwipePager.setAlpha(1f);
            crewsPager.setAlpha(1f);
            orderDetailView.setVisibility(GONE);
            trackListView.setVisibility(GONE);
            addressesView.setVisibility(GONE);
            crewGroupView.setVisibility(GONE);
            requirementsView.setVisibility(GONE);
            commentView.setVisibility(GONE);
            phoneView.setVisibility(GONE);
            preOrderView.setVisibility(GONE);
            transporterView.setVisibility(GONE);
            pendingEditView = null;
        }
    }

    /**
     * Hides the crew area at alpha 0 and shows either the captured editor or the detail view at
     * full alpha, hiding every other editor. A restored crew group is reported to the host, and a
     * detail view that is not restored is scrolled to the top. With onDestroy the capture is also
     * dropped and edit set to DETAIL. The suggested-crew prompt then sets the info line's text and
     * makes it visible.
     */
    public void resetLayoutAfterEdit(boolean onDestroy) {
        crewInfoView.setVisibility(GONE);
        crewInfoView.setAlpha(0f);
        infoMessage.setVisibility(GONE);
        infoMessage.setAlpha(0f);
        crewsSwipePager.setVisibility(GONE);
        crewsPager.setVisibility(GONE);
        if (pendingEditView != null) {
            pendingEditView.setVisibility(VISIBLE);
            pendingEditView.setAlpha(1f);
        } else {
            orderDetailView.setVisibility(VISIBLE);
            orderDetailView.setAlpha(1f);
        }
        if (trackListView != pendingEditView) {
            trackListView.setVisibility(GONE);
        }
        if (addressesView != pendingEditView) {
            addressesView.setVisibility(GONE);
        }
        if (crewGroupView != pendingEditView) {
            crewGroupView.setVisibility(GONE);
        } else {
            if (listener != null) {
                listener.onCrewGroupRestored();
            }
        }
        if (requirementsView != pendingEditView) {
            requirementsView.setVisibility(GONE);
        }
        if (commentView != pendingEditView) {
            commentView.setVisibility(GONE);
        }
        if (phoneView != pendingEditView) {
            phoneView.setVisibility(GONE);
        }
        if (preOrderView != pendingEditView) {
            preOrderView.setVisibility(GONE);
        }
        if (orderDetailView != pendingEditView) {
            orderDetailView.notifyScrollToTop();
        }
        if (transporterView != pendingEditView) {
            transporterView.setVisibility(GONE);
        }
        if (onDestroy) {
            pendingEditView = null;
            edit = CurrentParamEdit.DETAIL;
        }
        if (listener != null) {
            listener.setMainContainerDraggingState(true);
        }
        showSuggestedCrewPrompt();
    }

    public void onDepartureClick() {
        // Runs only for a cancelable order. The address type is set to departure before the
        // suggestion screen fades in.
        if (departureEnabled && OrderManager.getInstance().isCancelable()) {
            addressType = OrderPanelCallback.DEPARTURE;
            if (addressesView != null) {
                addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
            }
            showSuggestedAnimation();
        }
    }

    @Override
    public void onLoadingChanged(boolean updating) {
        orderUpdateProgress.setVisibility(updating ? VISIBLE : GONE);
    }

    /**
     * The pagers go INVISIBLE rather than GONE, so they keep their space while the detail view and
     * the editors are removed.
     */
    public void hideContent() {
        hideOrderDetail();
        crewsSwipePager.setVisibility(INVISIBLE);
        crewsPager.setVisibility(INVISIBLE);
    }

    public void hideOrderDetailIfSelecting() {
        if (orderState == CrewSelectionState.SELECTING_AVAILABLE_CREW) {
            orderDetailView.setVisibility(GONE);
            hideAllEditViews();
        }
    }

    public void refreshDetailViews() {
        if (orderDetailView != null) {
            orderDetailView.refresh();
        }
        if (requirementsView != null) {
            requirementsView.bindData();
        }
    }

    /**
     * The views are found on construction, so that the screen can measure them before they are
     * set up. setupRequirementsView already reads the draft through copyCurrentOrder.
     */
    public void initViews() {
        // The detail view is wired first and the panel state is read before the pagers and editors
        // are set up.
        setupOrderDetailView();
        updateContainerState();
        setupSwipePager();
        setupTrackListView();
        setupAddressesView();
        setupCrewGroupView();
        setupRequirementsView();
        setupCommentView();
        setupPhoneView();
        setupPreOrderView();
    }

    @Override
    public void onEmptyAction() {
        // The draft gets the account phone and the phone view is reset, and then applyEditChanges
        // reads the phone view again; with PHONE open, its empty-number branch stores the account
        // phone once more.
        AuthManager authManager = AuthManager.getInstance();
        String number = authManager.getPhone();
        ActiveOrder order = OrderManager.getInstance().getDraftOrder();
        if (order != null) {
            order.setOtherPhone(number, null);
        }
        phoneView.resetPhone();
        applyEditChanges();
    }

    /**
     * Keep stops code shrinking from removing or renaming the constants.
     */
    @Keep
    public enum PlaceHoldersType {
        LIST_CHOICE,
        PRE_ORDER,
        AUTO_SEARCH,
        ORDER_STATE
    }

    /**
     * DETAIL is the detail view with no editor open, SUGGESTED is the address suggestion screen
     * over the track list, and each other value names an open editor. A null edit means neither.
     */
    @Keep
    private enum CurrentParamEdit {
        DETAIL,
        ADDRESSES,
        SUGGESTED,
        CREW_GROUP,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        TRANSPORTER
    }

    /**
     * Implemented by the host. This view passes it runnables (done actions, the address-search
     * close callback and the hide-end listener) that re-enter this view's own methods.
     */
    public interface OrderContentListener {
        void onScrolled(boolean expanded, boolean smallStepScroll);

        void setDraggable(boolean draggable);

        /**
         * listens for crew tab which was changed
         *
         * @param tab tab to select
         */
        void onTabChanged(CrewTab tab);

        void setExtraButtonVisible(boolean visible);

        void onSuggestedAddressesShown();

        void showActionButton();

        void onTrackListShown();

        /**
         * visible shows or hides the done button, onDone may be null, and the click flag is always
         * the current doneButtonClicked.
         */
        void setDoneAction(boolean visible, Runnable onDone, boolean doneButtonClicked);

        /**
         * sets text of button
         *
         * @param text string that is applied as a text
         */
        void setActionButtonText(String text);

        void showCrewGroupActionButton();

        void onCrewGroupRestored();

        void onCrewPicked();

        void setSlidingAllowed(boolean slidingAllowed);

        void onMessage(MessageInfo messageInfo);

        void openAddressSearch(OrderPanelCallback type, ActiveOrder order, Runnable onClosed);

        void setMainContainerDraggingState(boolean dragging);

        boolean isSheetExpanded();

        void setOnHideEndListener(Runnable listener);

        void onRequirementsChanged(ActiveOrder activeOrder);

        void onSelectedCrewChanged();

        void setSelectedCrew(Crew crew);

        void setButtonVisible(boolean visible);
    }

    // The ride screen's calls that the content view answers from its state.

    public OrderPanelState getPanelMode() {
        // Same value as getAnimatingState.
        return animatingState;
    }

    public void onPanelExpanded(boolean atBottom) {
        // atBottom is not read; only the panel state changes, with no refresh.
        setAnimatingContainerState(OrderPanelState.EXPANDED);
    }

    public void showStatus() {
        // refresh calls updateStateViews only on the crew-selection path through refreshCrewList,
        // where STATUS shows the crew card.
        setAnimatingContainerState(OrderPanelState.STATUS);
        refresh();
    }

    public void showCollapsed() {
        // Hides the swipe pager and the crew card without a refresh.
        setAnimatingContainerState(OrderPanelState.COLLAPSED);
        hideSelectionViews();
    }

    public void showOrderSettings() {
        showOrderDetails();
    }

    public void hideOrderDetails() {
        orderDetailView.setVisibility(GONE);
    }

    public void collapseDetails() {
        hideOrderDetails();
        // Hides the detail view and clears edit without hiding any open editor.
        edit = null;
    }

    public boolean isDetailShown() {
        return orderDetailView != null && orderDetailView.getVisibility() == VISIBLE;
    }

    /** The content view is moved by the screen's panel mover, never dragged or settling by itself. */
    public boolean isDragging() {
        return false;
    }

    public boolean isSettling() {
        return false;
    }

    public boolean isInTransition() {
        // True while an order reset or a detail reset is waiting to be consumed.
        return editResetPending || detailResetPending;
    }

    public boolean isAddressPickMode() {
        // Set by the arrival, departure and stop clicks and by onFinish, and cleared only by
        // resetFields.
        return addressType != null;
    }

    public boolean isPaymentEdit() {
        return edit == CurrentParamEdit.PHONE;
    }

    public boolean isTariffEdit() {
        return edit == CurrentParamEdit.CREW_GROUP;
    }

    public boolean isSearchExpanded() {
        return edit == CurrentParamEdit.SUGGESTED;
    }

    public boolean isOverlayHidden() {
        // True when the update spinner is missing, GONE or INVISIBLE.
        return orderUpdateProgress == null || orderUpdateProgress.getVisibility() != VISIBLE;
    }

    /** The order is made: the content shows a live order. */
    public boolean isOrderSaved() {
        return OrderManager.getInstance().isDetailsFlagSet();
    }

    public boolean hasChanges() {
        return OrderManager.getInstance().hasChanges(ActiveOrder.Section.ALL);
    }

    public ActiveOrder getUpdatedOrderWorkCopy() {
        // Returns what getDraftOrder returns, without the new ActiveOrder that copyCurrentOrder
        // builds.
        return OrderManager.getInstance().getDraftOrder();
    }

    public void applyCrewSelection() {
        // Marks the pick as the user's own, then updates the crew area by order status without a
        // full refresh.
        listItemSelected = true;
        refreshCrewState();
    }

    public void cancelEditing() {
        // editResetRequested stays set for showSelection or showOrderedCrew, even though edit is
        // already null.
        edit = null;
        editResetRequested = true;
        refresh();
    }

    public void onOrderUpdated() {
        // From here on, the editor clicks are ignored until setOrderUpdatedNow(false) is called.
        orderUpdated = true;
        refresh();
    }

    public void refreshContent() {
        refresh();
    }

    public void refreshView() {
        refresh();
    }

    public void resetFields() {
        edit = null;
        addressType = null;
    }

    public void resetSelection() {
        listItemSelected = false;
    }

    public void resetState() {
        // Resets the order state and the edit fields without a refresh; the layout follows on the
        // next refresh.
        orderState = CrewSelectionState.SELECTING_AVAILABLE_CREW;
        resetFields();
    }

    public void restoreContent() {
        setVisibility(VISIBLE);
        refresh();
    }

    public void restoreLayout() {
        restoreContent();
        // The height cache is cleared after the refresh, so the next getItemHeight measures again.
        updateHeight();
    }

    public void scrollToBottom() {
        // Only requests a new layout pass of the root view; there is no scroll call here.
        rootView.requestLayout();
    }

    public void setCrewsVisible(boolean visible) {
        crewsPager.setVisibility(visible ? VISIBLE : GONE);
    }

    /** The wait while the order's update goes to the server. */
    public void setLoading(boolean loading) {
        // The null check lets this run after the spinner reference has been dropped or was never
        // found.
        if (orderUpdateProgress != null) {
            orderUpdateProgress.setVisibility(loading ? VISIBLE : GONE);
        }
    }

    public void setProgressVisible(boolean visible) {
        setLoading(visible);
    }

    public void showProgress(boolean visible) {
        setLoading(visible);
    }

    public void updateLayout() {
        updateHeight();
    }
}
