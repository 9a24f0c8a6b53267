/*
 * Shows one past order on a screen. onViewCreated binds the layout's views, fills them from the
 * held history item through updateView, wires pull-to-refresh and a map view, and picks the
 * over-scroll mode. updateView shows only an error text unless the item exists and reports its
 * details loaded. Otherwise it runs the address, statistics, cancel, tips, crew, feedback,
 * requirements, tariff and button updaters, each setting the content and visibility of its own
 * views. User actions are passed with the current item to a DetailListener, and the host pushes
 * new state back through setItem plus updateView and the refresh and blocker toggles.
 */
package app.orderfeedback;

import formatting.DateFormatter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import analytics.Analytics;

import orders.OrderManager;

import recycler.BaseRecyclerAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lf.CrewRepository;

import rh.OrderHistoryOptionsDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.HistoryCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.MapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.adapters.SelectedFilesAdapter;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView;
import ru.zenrenix.taxophone.view.view.map.maps.MapFragmentView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import base.BaseFragment;

import payment.PaymentManager;

import crew.Crew;

import xh.OrderItem;
import xh.OrderPanelAnimator;

import address.Address;

import oe.RequirementValue;

import history.OrdersHistoryManager;

import io.reactivex.disposables.CompositeDisposable;

import location.LocationService;

import utils.DateUtils;

import maps.MapViewFactory;

/**
 * Detail screen for one order-history entry. Call setItem, setListener, setCrewCallback and
 * setReadOnly before the view is created, because onViewCreated renders from those fields at once.
 */
public class OrderHistoryDetailFragment extends BaseFragment {

    /**
     * These views are looked up once in bindViews and stay null until onViewCreated has run, so
     * the public show/hide methods need a created view.
     */
    private ConstraintLayout rootView;
    private View detailScroll;
    private View blocker;
    private SwipeRefreshLayout refreshLayout;
    private TextView errorMessage;
    private OrdersHistoryAddressView addressView;
    private View statisticsDivider;
    private OrderStatisticsView statisticsView;
    private CrewInfoView crewInfoView;
    private LinearLayout requirementsContainer;
    private TextView tariffText;
    private TextView commentText;
    private RatingBar ratingBar;
    private View ratingDivider;
    private TextView answersText;
    private ImageView commentIcon;
    private ImageView commentIconMore;
    private TextView addCommentText;
    private View answersDivider;
    private ImageView addCommentIcon;
    private View addFeedbackClickable;
    private RecyclerView photosList;
    private ImageView photosIcon;
    /**
     * A new adapter is built by setupPhotos each time feedback photos are shown. onPhotoClick
     * reads the current photo list from it.
     */
    private SelectedFilesAdapter photosAdapter;

    private FooterButtonView repeatOrderButton;
    private FooterButtonView moreOptionsButton;
    private View optionsSeparator;

    private FrameLayout mapContainer;
    private View mapTouchLayer;
    /**
     * Created in attachMapView and set back to null in onDestroyView. updateMap and refreshMap
     * check it for null because refreshMap is posted and can run after the view is gone.
     */
    private MapFragmentView mapView;

    private View cancelDivider;
    private TextView cancelTitle;
    private TextView cancelReason;

    private TextView tipsHeader;
    private TextView tipsValue;

    private View bottomDivider;

    /**
     * Every updater and click handler reads this field. setItem can replace it at any time, and
     * each click passes whatever item is current at that moment.
     */
    private OrdersHistoryItem historyItem;
    private DetailListener listener;
    /**
     * Supplied by the host and only handed to the crew view as its data source. Nothing in this
     * class disposes it.
     */
    private CompositeDisposable crewDisposable;
    /**
     * When true, onResume hides the footer buttons and canAddFeedback returns false.
     */
    private boolean readOnly;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
                R.layout.fragment_order_history_detail,
                container,
                false
        );
    }

    @Override
    public void onDestroyView() {
        // The map is stopped, cleared and destroyed, and its listener is dropped, before the base
        // class releases the view. Nulling the field makes later updateMap calls and posted
        // refreshMap runs do nothing.
        if (mapView != null) {
            mapView.stopUpdates();
            mapView.clearMap();
            mapView.destroyMap();
            mapView.setListener(null);
        }
        mapView = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before updateView touches them, and attachMapView needs mapContainer
        // from bindViews. The map does not exist yet when updateView runs, so it is first
        // positioned in onResume.
        bindViews(view);
        updateView();
        setupRefresh();
        attachMapView();
        attachMapTouchListener();
        setupScrollMode();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The map is re-centred on every resume, not only on first display, and only once an item
        // has been set.
        if (mapView != null && historyItem != null) {
            updateMap();
        }

        if (listener != null) {
            // The host is notified on each resume, even when historyItem is null.
            listener.onDetailsDisplayed(historyItem);
        }

        // Read-only mode hides the footer here rather than in updateButtons, so updateButtons
        // still sets the buttons up and they are hidden again on each resume.
        if (readOnly) {
            moreOptionsButton.setVisibility(View.GONE);
            repeatOrderButton.setVisibility(View.GONE);
            optionsSeparator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Clearing the indicator on pause means the spinner is no longer shown when the screen
        // comes back, whether or not the host ever called stopRefreshing.
        stopRefreshing();
        super.onPause();
    }

    public void hideBlocker() {
        blocker.setVisibility(View.GONE);
    }

    /**
     * The null check lets the host call this before onViewCreated has bound the layout.
     */
    public void startRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    public void stopRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Does not redraw anything; call updateView afterwards.
     */
    public void setItem(OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
    }

    public void setCrewCallback(CompositeDisposable crewDisposable) {
        this.crewDisposable = crewDisposable;
    }

    public void setListener(DetailListener listener) {
        this.listener = listener;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Unlike the refresh methods there is no null check here, so a view must already have been
     * created.
     */
    public void showBlocker() {
        blocker.setVisibility(View.VISIBLE);
    }

    public void updateView() {
        // An item whose details are not loaded is treated like a missing one. Only the error text
        // is shown, and every other view keeps whatever state it had before.
        if (historyItem == null || !historyItem.isDetailsLoaded()) {
            showCancelError();
            return;
        }

        // updateButtons dereferences historyItem without its own null check and relies on the
        // guard above.
        hideErrorMessage();
        updateAddress();
        updateStatistics();
        updateCancelInfo();
        updateTips();
        updateCrew();
        updateFeedback();
        updateRequirements();
        updateTariff();
        updateButtons();
    }

    public void updateMap() {
        // When no device location has been recorded yet, the whole update is skipped and the map
        // keeps what it showed until a later resume finds a location.
        if (mapView == null || LocationService.getInstance().getLastLocation() == null) {
            return;
        }

        // The bottom padding is the map area height minus the address margin (see mapHeight). For
        // example, with 200 px and 16 px the padding is 184 px.
        mapView.setBottomPadding(mapHeight());

        // The starting camera target is the app's default position, not the order's addresses. The
        // camera moves there without animation.
        OrderItem initialPoint = MapUtils.getDefaultPosition();

        mapView.setMarkersDisplayingType(OrderPanelAnimator.ORDERS_HISTORY_DETAIL);
        mapView.setMapInitialPosition(initialPoint);
        mapView.moveToPosition(initialPoint, false);
        // refreshMap is posted so it runs on a later turn of the view's message queue, after the
        // moves above. It re-checks mapView because the view may be destroyed before then.
        mapView.post(this::refreshMap);
    }

    private int mapHeight() {
        // getDimension returns pixels as a float, and the int cast truncates the difference. For
        // example, 300.6 - 24.0 = 276.6 becomes 276.
        return (int) (getResources().getDimension(R.dimen.orders_history_map_height) -
                getResources().getDimension(R.dimen.orders_history_addresses_margin));
    }

    /**
     * Linear search over the requirements the repository holds for the crew group. It returns the
     * first non-null entry whose id matches. It returns null when the group is null, when the list
     * is null or empty, or when no id matches.
     */
    private Requirement findRequirement(CrewType crewGroup, int requirementId) {
        if (crewGroup != null) {
            final List<Requirement> allRequirements =
                    CrewRepository.getInstance().getRequirements(crewGroup);

            if (allRequirements != null && !allRequirements.isEmpty()) {
                for (Requirement r : allRequirements) {
                    if (r != null && r.getRequirementId() == requirementId) {
                        return r;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The adapter calls this with the position of the tapped photo.
     */
    private BaseRecyclerAdapter.OnItemClickListener photoClickHandler() {
        return this::onPhotoClick;
    }

    private void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }

    private void attachMapTouchListener() {
        // Taps are caught on this separate view rather than on the map view itself, and are
        // forwarded to the listener as onMapOpened.
        mapTouchLayer.setOnClickListener(this::onMapClick);
    }

    private void attachMapView() {
        // A new map view is created on each onViewCreated. replaceView's removeView is a no-op for
        // a fresh view that has no parent, so the view is simply added as the container's last
        // child.
        mapView = new MapViewFactory().create(getContext(), null);

        if (mapContainer != null && mapView != null) {
            replaceView(mapContainer, mapView);
        }
    }

    /**
     * Repeat is enabled only when the order limit allows more orders and at least one of departure
     * or arrival is non-empty by isAddressEmpty. For example, below the limit with a titled
     * departure and a null arrival, repeat is enabled. The options button depends only on the
     * limit.
     */
    public void updateButtons() {
        final Address departureAddress = historyItem.getDepartureAddress();
        final Address arrivalAddress = historyItem.getArrivalAddress();
        final boolean hasOptions = OrderManager.getInstance().isBelowOrdersLimit();

        final boolean enableRepeat =
                hasOptions && (!isAddressEmpty(departureAddress) || !isAddressEmpty(arrivalAddress));

        repeatOrderButton.setText(R.string.order_history_repeat_order);
        repeatOrderButton.setEnabled(enableRepeat);

        // A click listener is attached only in the enabled case; in the other case
        // setEnabled(false) is what blocks clicks.
        if (enableRepeat) {
            repeatOrderButton.setOnClickListener(this::onRepeatClick);
        }

        moreOptionsButton.setText(R.string.order_history_menu_more_options);
        moreOptionsButton.setEnabled(hasOptions);

        if (hasOptions) {
            moreOptionsButton.setOnClickListener(this::onMoreOptionsClick);
        }
    }

    /**
     * Without a context, as when the fragment is detached, the refresh gesture gets neither the
     * accent colour nor a listener.
     */
    private void setupRefresh() {
        final Context ctx = getContext();

        if (ctx != null && refreshLayout != null) {
            refreshLayout.setColorSchemeColors(ContextCompat.getColor(ctx, R.color.accent));
            refreshLayout.setOnRefreshListener(this::onRefresh);
        }
    }

    private void setupScrollMode() {
        // The test is strictly greater than R, so API 31 and newer always allow over-scroll, and
        // API 30 and below never do.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            detailScroll.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            detailScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * findViewById returns null for an id missing from the inflated layout. Later code null-checks
     * only refreshLayout and mapContainer, so every other view here is expected to be present.
     */
    private void bindViews(View v) {
        rootView = v.findViewById(R.id.root_view);
        detailScroll = v.findViewById(R.id.order_history_detail_scroll);
        refreshLayout = v.findViewById(R.id.swipe_to_refresh);

        errorMessage = v.findViewById(R.id.error_msg);
        addressView = v.findViewById(R.id.order_history_address_view);

        statisticsDivider = v.findViewById(R.id.order_history_statistics_divider);
        statisticsView = v.findViewById(R.id.order_history_statistics_view);

        crewInfoView = v.findViewById(R.id.order_history_crews_info_view);

        tariffText = v.findViewById(R.id.order_history_tariff);
        requirementsContainer = v.findViewById(R.id.order_history_requirements);
        commentText = v.findViewById(R.id.order_history_comment);

        ratingBar = v.findViewById(R.id.finish_order_rating);
        ratingDivider = v.findViewById(R.id.order_history_rating_divider);

        repeatOrderButton = v.findViewById(R.id.repeat_order);
        moreOptionsButton = v.findViewById(R.id.menu_more_options);
        mapContainer = v.findViewById(R.id.map_view_container);
        mapTouchLayer = v.findViewById(R.id.map_touchable_layer);

        tipsHeader = v.findViewById(R.id.tips_header);
        tipsValue = v.findViewById(R.id.tips_value);

        cancelDivider = v.findViewById(R.id.order_history_cancel_divider);
        cancelTitle = v.findViewById(R.id.order_history_cancel_title);
        cancelReason = v.findViewById(R.id.order_history_cancel_reason);

        bottomDivider = v.findViewById(R.id.bottom_divider);

        answersText = v.findViewById(R.id.order_history_answers);
        commentIcon = v.findViewById(R.id.order_history_comment_icon);
        commentIconMore = v.findViewById(R.id.order_history_comment_icon_more);
        addCommentText = v.findViewById(R.id.order_history_add_comment);
        answersDivider = v.findViewById(R.id.order_history_answers_divider);
        addCommentIcon = v.findViewById(R.id.order_history_add_comment_icon);
        addFeedbackClickable = v.findViewById(R.id.add_feedback_clickable);
        photosList = v.findViewById(R.id.order_history_photos);
        photosIcon = v.findViewById(R.id.order_history_photos_icon);

        optionsSeparator = v.findViewById(R.id.options_separator);

        blocker = v.findViewById(R.id.order_history_blocker);
    }

    /**
     * Called through ratingBar.post in updateFeedback, so the bar is filled on a later turn of the
     * message queue.
     */
    private void showRating(Feedback feedback) {
        ratingBar.setRating(feedback.getRating());
        ratingBar.setVisibility(View.VISIBLE);
    }

    /**
     * The rating is reset to zero as well as hidden, so the bar carries no stars from an earlier
     * item into the next one.
     */
    private void hideRating() {
        ratingBar.setRating(0.f);
        ratingBar.setVisibility(View.GONE);
    }

    private void onAddFeedbackClick(View v) {
        if (listener != null) {
            listener.onFeedbackRequested(historyItem);
        }
    }

    /**
     * photoNumber is the adapter position. It is checked against the current list size, and the
     * listener receives the photo's own number, not the position. Taps on photos that are null or
     * not available are ignored.
     */
    private void onPhotoClick(int photoNumber) {
        final List<Feedback.Photos> photos = photosAdapter.getPhotos();

        if (photos != null && photoNumber < photos.size()) {
            Feedback.Photos photo = photos.get(photoNumber);

            if (photo != null && photo.isAvailable() && listener != null) {
                listener.onPhotoOpened(historyItem, photo.getNumber());
            }
        }
    }

    private void onMapClick(View v) {
        if (listener != null) {
            listener.onMapOpened(historyItem);
        }
    }

    /**
     * The analytics event is logged only when a listener exists, which is only when the repeat was
     * actually passed on.
     */
    private void onRepeatClick(View v) {
        if (listener != null) {
            listener.onRepeatOrder(historyItem);
            trackRepeatEvent();
        }
    }

    /**
     * Without a listener, neither the dialog nor the analytics event happens. The dialog itself
     * gets the same listener (see showOptionsDialog).
     */
    private void onMoreOptionsClick(View v) {
        if (listener != null) {
            showOptionsDialog();
            trackMenuOpened();
        }
    }

    /**
     * The request is only forwarded. The spinner started by the gesture stays until the host calls
     * stopRefreshing or the fragment pauses.
     */
    private void onRefresh() {
        if (listener != null) {
            listener.onRefreshRequested(historyItem);
        }
    }

    private void refreshMap() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * Maps each attribute id to a requirement name from the order's crew group and lists the names
     * one per line, each with a trailing newline, so two matches give "A\nB\n". Attributes with no
     * matching requirement are dropped. If none match, the answer views keep their previous state.
     */
    private void showFeedbackAttributes(Feedback feedback) {
        if (feedback != null) {
            final List<Feedback.Attributes> attributes = feedback.getAttributes();

            if (attributes != null && !attributes.isEmpty()) {
                final CrewType crewGroup = historyItem.getCrewGroup();
                final StringBuilder stringBuilder = new StringBuilder();

                for (Feedback.Attributes data : attributes) {
                    if (data != null) {
                        final Requirement requirement = findRequirement(crewGroup, data.getId());

                        if (requirement != null) {
                            stringBuilder.append(requirement.getName());
                            stringBuilder.append("\n");
                        }
                    }
                }

                if (!stringBuilder.toString().isEmpty()) {
                    answersText.setText(stringBuilder);
                    answersText.setVisibility(View.VISIBLE);
                    commentIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_history_comment));
                    commentIcon.setVisibility(View.VISIBLE);
                }
            }
        } else {
            commentIcon.setVisibility(View.GONE);
            answersText.setVisibility(View.GONE);
            answersText.setText(null);
        }
    }

    private void trackMenuOpened() {
        final Analytics analytics = Analytics.getInstance();
        // The parameter bundle is empty, so only the event name tells the two events apart.
        analytics.logEvent("on_orders_history_menu", new Bundle());
    }

    private void trackRepeatEvent() {
        final Analytics analytics = Analytics.getInstance();
        analytics.logEvent("on_orders_history_repeat", new Bundle());
    }

    /**
     * The photos list must be non-empty, which showPhotos checks first, or the scroll target below
     * would be -1. The horizontal layout stacks from the end and scrolls to the last index, so
     * with 3 photos position 2 sits at the trailing edge.
     */
    private void setupPhotos(List<Feedback.Photos> photos) {
        photosAdapter = new SelectedFilesAdapter();
        photosAdapter.setPhotos(photos);
        photosAdapter.setOnItemClickListener(photoClickHandler());
        photosList.setAdapter(photosAdapter);

        final LinearLayoutManager manager = new LinearLayoutManager(
                getContext(),
                LinearLayoutManager.HORIZONTAL,
                false
        );

        manager.setStackFromEnd(true);
        photosList.setLayoutManager(manager);
        photosAdapter.refresh();
        photosList.scrollToPosition(photos.size() - 1);
    }

    private void scheduleMarginUpdate() {
        // Waits for the next global layout so both widths are measured, and removes itself first
        // so it runs once.
        photosList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                photosList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                final int recyclerViewWidth = photosList.getWidth();
                // The icon's end margin is the smaller of the content width and the list width,
                // plus the smallest_margin dimension. For example, content 120 px, list 300 px and
                // margin 8 px give 128 px.
                final int contentWidth = AnimationUtils.getContentWidth(photosList);

                // If the fragment was detached before layout happened, getContext is null and the
                // margin stays unchanged.
                if (getContext() != null) {
                    final int margin = (int) getContext().getResources().getDimension(R.dimen.smallest_margin);

                    if (contentWidth < recyclerViewWidth) {
                        setPhotosEndMargin(contentWidth + margin);
                    } else {
                        setPhotosEndMargin(recyclerViewWidth + margin);
                    }
                }
            }
        });
    }

    /**
     * Negative values are clamped to 0. The params are set back and a layout is requested so the
     * new margin takes effect.
     */
    private void setPhotosEndMargin(int endMargin) {
        final ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) photosIcon.getLayoutParams();

        params.setMarginEnd(Math.max(0, endMargin));
        photosIcon.setLayoutParams(params);
        photosIcon.requestLayout();
    }

    /**
     * A missing item and unloaded details both show this same string resource.
     */
    private void showCancelError() {
        errorMessage.setText(R.string.dialog_about_unable_to_cancel_order_title);
        errorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Photos are shown only for a non-null feedback with a non-empty list; every other case hides
     * the list and its icon.
     */
    private void showPhotos(Feedback feedback) {
        if (feedback != null) {
            final List<Feedback.Photos> photos = feedback.getPhotos();

            if (photos != null && !photos.isEmpty()) {
                setupPhotos(photos);
                photosList.setVisibility(View.VISIBLE);
                photosIcon.setVisibility(View.VISIBLE);
                // The margin listener is added 250 ms after the new adapter is set. A no-argument
                // Handler binds to the calling thread's looper, here the main thread.
                new Handler().postDelayed(this::scheduleMarginUpdate, 250L);
                return;
            }
        }

        photosList.setVisibility(View.GONE);
        photosIcon.setVisibility(View.GONE);
    }

    /**
     * The dialog is configured before the activity check. If the fragment has no activity, the
     * dialog is simply never shown.
     */
    private void showOptionsDialog() {
        final OrderHistoryOptionsDialog dialog =
                new OrderHistoryOptionsDialog();

        dialog.setOrder(historyItem);
        dialog.setListener(listener);

        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        dialog.show(activity.getSupportFragmentManager(), "ORDER_HISTORY_OPTIONS_DIALOG_TAG");
    }

    /**
     * Removing first keeps addView from throwing when the child already belongs to this parent,
     * and the child always ends up as the last one.
     */
    private void replaceView(ViewGroup parent, View child) {
        parent.removeView(child);
        parent.addView(child);
        parent.requestLayout();
    }

    // Feedback can be added only within the configured number of minutes after the order finished (0 means no limit).
    private boolean canAddFeedback() {
        // Feedback also needs a non-empty finish time and a non-read-only screen. For example, an
        // order finished at 10:00 with a 30-minute limit has a deadline of 10:30. At 10:29 server
        // time the result is true; at 10:30 it is false, because the comparison is strict.
        if (historyItem != null && !TextUtils.isEmpty(historyItem.getFinishTimeIso()) && !readOnly) {
            final int orderMode = OrderManager.getInstance().getOrderMode();

            if (orderMode == 0) {
                return true;
            }

            final Calendar calendarFinsihTime = DateUtils.parseIso(historyItem.getFinishTimeIso());
            calendarFinsihTime.add(Calendar.MINUTE, orderMode);

            final long finishTimeInMillis = calendarFinsihTime.getTimeInMillis();

            final Calendar now = Calendar.getInstance();
            // The device clock is converted to server time before comparing, so both sides are
            // measured against the server's clock.
            now.setTime(DateFormatter.getInstance().toServerTime(new Date()));

            final long nowInMillis = now.getTimeInMillis();
            return finishTimeInMillis > nowInMillis;
        }

        return false;
    }

    /**
     * Only aborted orders show the cancel block. A non-empty reason is inserted into the format
     * string resource; an empty one hides the reason line.
     */
    private void updateCancelInfo() {
        if (historyItem == null) {
            showCancelError();
            return;
        }

        if (historyItem.isAborted()) {
            cancelTitle.setText(R.string.finish_order_cancelled_warning_title);

            final String reason;

            if (historyItem.getHistoryItemDetails() != null) {
                reason = historyItem.getHistoryItemDetails().getCancelReason();
            } else {
                reason = null;
            }

            if (!TextUtils.isEmpty(reason)) {
                final String reasonTemplate =
                        getString(R.string.order_history_item_canceled_reason);

                cancelReason.setText(String.format(reasonTemplate, reason));
                cancelReason.setVisibility(View.VISIBLE);

            } else {
                cancelReason.setText(null);
                cancelReason.setVisibility(View.GONE);
            }

            cancelDivider.setVisibility(View.VISIBLE);
            cancelTitle.setVisibility(View.VISIBLE);

            // With no assigned crew, the bottom divider is hidden and normal_margin bottom padding
            // goes on the last visible cancel view: the reason if present, otherwise the title.
            // With a crew, the divider's top margin is the small value when there is no reason and
            // the larger one when there is.
            if (historyItem.getAssignedCrew() == null) {
                bottomDivider.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(reason)) {
                    cancelReason.setPadding(
                            cancelReason.getPaddingLeft(),
                            cancelReason.getPaddingTop(),
                            cancelReason.getPaddingRight(),
                            (int) getResources().getDimension(R.dimen.normal_margin)
                    );
                } else {
                    cancelTitle.setPadding(
                            cancelTitle.getPaddingLeft(),
                            cancelTitle.getPaddingTop(),
                            cancelTitle.getPaddingRight(),
                            (int) getResources().getDimension(R.dimen.normal_margin)
                    );
                }

            } else {
                final ConstraintLayout.LayoutParams divParams =
                        (ConstraintLayout.LayoutParams) bottomDivider.getLayoutParams();

                if (TextUtils.isEmpty(reason)) {
                    divParams.topMargin = (int) getResources().getDimension(
                            R.dimen.order_history_cancel_bottom_small_margin
                    );
                } else {
                    divParams.topMargin = (int) getResources().getDimension(
                            R.dimen.order_history_cancel_bottom_margin
                    );
                }

                bottomDivider.setLayoutParams(divParams);
            }

            // Changes to padding and layout params take effect only after this new layout pass of
            // the constraint layout.
            rootView.requestLayout();

        } else {
            cancelDivider.setVisibility(View.GONE);
            cancelTitle.setVisibility(View.GONE);
            cancelReason.setVisibility(View.GONE);
        }
    }

    /**
     * Only finished orders show a tariff. For a plain crew type the group name is shown
     * unconditionally. For a HistoryCrewType the name is looked up by the crew type id from the
     * item details, and the view hides when that lookup yields empty text.
     */
    private void updateTariff() {
        if (historyItem != null && historyItem.isFinished()) {
            final CrewType crewGroup = historyItem.getCrewGroup();

            if (crewGroup != null) {
                final String tariffName;

                if (!(crewGroup instanceof HistoryCrewType)) {
                    tariffName = crewGroup.getName();

                    tariffText.setVisibility(View.VISIBLE);
                } else {
                    final int crewTypeId = historyItem.getHistoryItemDetails().getCrewTypeId();
                    tariffName = OrdersHistoryManager.getInstance().getCrewTypeName(crewTypeId);

                    tariffText.setVisibility(TextUtils.isEmpty(tariffName) ?
                            View.GONE :
                            View.VISIBLE);
                }

                tariffText.setText(tariffName);
            } else {
                // A finished order with no crew group has its text cleared, but the view's
                // visibility is left as it was.
                tariffText.setText(null);
            }
        } else {
            tariffText.setText(null);
            tariffText.setVisibility(View.GONE);
        }
    }

    /**
     * Only an assigned crew updates the crew view. It loads through the host's disposable and is
     * animated in. With no crew, the view is left untouched.
     */
    private void updateCrew() {
        final Crew assignedCrew = historyItem.getAssignedCrew();

        if (assignedCrew != null) {
            crewInfoView.setDataSource(crewDisposable);
            crewInfoView.setAvailableCrew(assignedCrew);
            crewInfoView.refresh();
            AnimationUtils.animateView(crewInfoView);
        }
    }

    private void updateAddress() {
        if (historyItem == null) {
            showCancelError();
            return;
        }

        // The address view is switched to its detail layout and redraws from the item itself.
        addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.DETAIL);
        addressView.setOrdersHistoryItem(historyItem);
        addressView.refresh();
    }

    /**
     * There are three outcomes. Aborted orders hide every feedback view. Existing feedback shows
     * rating, comment, answers and photos and hides the add-feedback row. Missing feedback shows
     * the add-feedback row only while canAddFeedback allows it.
     */
    private void updateFeedback() {
        if (historyItem != null && historyItem.isAborted()) {
            ratingBar.setVisibility(View.GONE);
            commentText.setVisibility(View.GONE);
            answersText.setVisibility(View.GONE);
            ratingDivider.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
            addFeedbackClickable.setVisibility(View.GONE);
            addFeedbackClickable.setOnClickListener(null);
            answersDivider.setVisibility(View.GONE);
            addCommentText.setVisibility(View.GONE);
            commentIconMore.setVisibility(View.GONE);
            addCommentIcon.setVisibility(View.GONE);
            photosList.setVisibility(View.GONE);
            photosIcon.setVisibility(View.GONE);
            return;
        }

        if (historyItem != null) {
            final Feedback feedback = historyItem.getFeedback();

            if (feedback != null) {
                final int rating = feedback.getRating();

                // The rating is applied on a post. A rating of 0 or less counts as no rating and
                // hides the bar.
                ratingBar.post(rating > 0 ? () -> showRating(feedback) : this::hideRating);

                if (!TextUtils.isEmpty(feedback.getComment())) {
                    // Answers come before "(", the free-text comment is inside the parentheses.
                    final int separatorIdx = feedback.getComment().indexOf("(");

                    // For example, "Clean car;Polite (Great trip)" gives the comment "Great trip",
                    // with every parenthesis removed and then trimmed. It gives the answers "Clean
                    // car" and "Polite " on separate lines, because the text before "(" is split
                    // on ";" without trimming.
                    if (separatorIdx != -1) {
                        final String comment = feedback.getComment()
                                .substring(separatorIdx)
                                .replaceAll("[()]", "")
                                .trim();

                        if (!TextUtils.isEmpty(comment)) {
                            commentText.setText(comment);
                            commentText.setVisibility(View.VISIBLE);
                        } else {
                            commentText.setVisibility(View.GONE);
                        }

                        final String answers = feedback.getComment().substring(0, separatorIdx);

                        if (!TextUtils.isEmpty(answers)) {
                            final String displayAnswers = TextUtils.join("\n", answers.split(";"));
                            answersText.setText(displayAnswers);
                        }

                        commentIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_history_comment));
                        commentIcon.setVisibility(View.VISIBLE);
                    } else {
                        // Without "(", the whole comment is shown as free text, and the answers
                        // come from the feedback attributes instead.
                        commentText.setText(feedback.getComment());
                        commentText.setVisibility(View.VISIBLE);
                        commentIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_history_comment));
                        showFeedbackAttributes(feedback);
                    }
                } else {
                    commentText.setVisibility(View.GONE);
                    showFeedbackAttributes(feedback);
                }

                // The rating divider is hidden only when there is neither a positive rating nor a
                // comment; otherwise its visibility is not changed here.
                if (rating <= 0 && TextUtils.isEmpty(feedback.getComment())) {
                    ratingDivider.setVisibility(View.GONE);
                }

                answersDivider.setVisibility(View.GONE);
                addCommentText.setVisibility(View.GONE);
                commentIconMore.setVisibility(View.GONE);
                addCommentIcon.setVisibility(View.GONE);
                addFeedbackClickable.setVisibility(View.GONE);
                addFeedbackClickable.setOnClickListener(null);

                showPhotos(feedback);
            } else {
                ratingBar.setVisibility(View.GONE);
                ratingDivider.setVisibility(View.GONE);
                answersText.setVisibility(View.GONE);
                commentIcon.setVisibility(View.GONE);

                // While feedback can still be added, the add-feedback row is shown and its tap
                // goes to onAddFeedbackClick.
                if (canAddFeedback()) {
                    addCommentText.setText(R.string.orders_history_add_feedback);
                    addCommentIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_history_comment));
                    commentIconMore.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more));
                    answersDivider.setVisibility(View.VISIBLE);
                    addCommentText.setVisibility(View.VISIBLE);
                    commentIconMore.setVisibility(View.VISIBLE);
                    addCommentIcon.setVisibility(View.VISIBLE);
                    addFeedbackClickable.setVisibility(View.VISIBLE);
                    photosList.setVisibility(View.GONE);
                    photosIcon.setVisibility(View.GONE);
                    addFeedbackClickable.setOnClickListener(this::onAddFeedbackClick);
                } else {
                    answersDivider.setVisibility(View.GONE);
                    addCommentText.setVisibility(View.GONE);
                    commentIconMore.setVisibility(View.GONE);
                    addCommentIcon.setVisibility(View.GONE);
                    addFeedbackClickable.setVisibility(View.GONE);
                    addFeedbackClickable.setOnClickListener(null);
                    photosList.setVisibility(View.GONE);
                    photosIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The container is rebuilt from scratch on each call, with one EllipsizedTextView per
     * requirement string. Only finished orders with a non-empty list leave it visible; every other
     * path falls through to the final hide.
     */
    private void updateRequirements() {
        if (historyItem != null && historyItem.isFinished()) {
            final List<String> requirements = historyItem.getRequirementsList();

            requirementsContainer.removeAllViews();

            final Context ctx = getContext();

            if (requirements != null && !requirements.isEmpty()) {
                for (String r : requirements) {
                    final TextView requirementView = new EllipsizedTextView(getContext());

                    // The colour lookup needs a context. Without one, the views are still added
                    // but keep their default style.
                    if (ctx != null) {
                        final ViewGroup.LayoutParams itemParams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );

                        requirementView.setLayoutParams(itemParams);
                        requirementView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                        requirementView.setTextColor(ContextCompat.getColor(ctx, R.color.order_history_text_color));
                        // getDimension already returns pixels, so the size is set in px units to
                        // avoid scaling it twice.
                        requirementView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimension(R.dimen.small_text_size));
                        // Each requirement shows at most two lines, ends with an ellipsis and is
                        // drawn at 65% opacity.
                        requirementView.setMaxLines(2);
                        requirementView.setAlpha(0.65f);
                        requirementView.setEllipsize(TextUtils.TruncateAt.END);
                    }

                    requirementView.setText(r);
                    requirementsContainer.addView(requirementView);
                }

                requirementsContainer.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            requirementsContainer.removeAllViews();
        }

        requirementsContainer.setVisibility(View.GONE);
    }

    /**
     * The statistics view and its divider share one visibility, which is visible only for finished
     * orders.
     */
    private void updateStatistics() {
        if (historyItem == null) {
            showCancelError();
            return;
        }

        int visibility;

        if (historyItem.isFinished()) {
            statisticsView.setCurrentDisplayType("history");
            statisticsView.setCurrentHistoryItem(historyItem);
            statisticsView.refresh();
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        statisticsView.setVisibility(visibility);
        statisticsDivider.setVisibility(visibility);
    }

    /**
     * Finds the item's requirement values whose id matches the tips requirement. The first one
     * above zero is formatted with the payment tips format and shown. A null value counts as 0,
     * and when no positive match exists both tips views are hidden.
     */
    private void updateTips() {
        if (historyItem != null) {
            final Requirement tipsRequirement = historyItem.getTipsRequirement();

            if (tipsRequirement != null) {
                final List<RequirementValue> values = historyItem.getRequirements();

                if (values != null && !values.isEmpty()) {
                    for (RequirementValue rv : values) {
                        if (rv != null && rv.getRequirementId() == tipsRequirement.getRequirementId()) {
                            final double tipsPrice = rv.getValue() != null ?
                                    rv.getValue() :
                                    0.d;

                            if (tipsPrice > 0) {
                                final String tipsFormat = PaymentManager.getInstance().getTipsFormat();

                                tipsHeader.setText(R.string.order_history_detail_tips_lable);
                                tipsValue.setText(String.format(tipsFormat, tipsPrice));
                                tipsHeader.setVisibility(View.VISIBLE);
                                tipsValue.setVisibility(View.VISIBLE);
                                return;
                            }
                        }
                    }
                }
            }
        }

        tipsHeader.setVisibility(View.GONE);
        tipsValue.setVisibility(View.GONE);
    }

    private boolean isAddressEmpty(Address address) {
        // && binds tighter than ||. An address is empty when it is null, or when it has no title
        // and no coordinates, so coordinates alone make it non-empty.
        return address == null ||
                TextUtils.isEmpty(address.getTitle()) && !address.hasCoordinates();
    }

    /**
     * The host implements these callbacks. This class itself calls onRepeatOrder, onMapOpened,
     * onRefreshRequested, onFeedbackRequested and onPhotoOpened, and it also hands the listener to
     * the options dialog.
     */
    public interface ActionListener {

        void onRepeatOrder(OrdersHistoryItem historyItem);

        void onTipsOpened(OrdersHistoryItem historyItem);

        void onCrewInfoOpened(OrdersHistoryItem historyItem);

        void onCancelRequested(OrdersHistoryItem historyItem);

        void onStatisticsOpened(OrdersHistoryItem historyItem);

        void onAddressOpened(OrdersHistoryItem historyItem);

        void onRateRequested(OrdersHistoryItem historyItem);

        void onMapOpened(OrdersHistoryItem historyItem);

        void onRefreshRequested(OrdersHistoryItem historyItem);

        void onFeedbackRequested(OrdersHistoryItem historyItem);

        void onPhotoOpened(OrdersHistoryItem historyItem, int photoNumber);
    }

    /**
     * Adds the callback fired from onResume, each time the screen becomes visible, with the
     * current item, which may be null.
     */
    public interface DetailListener extends ActionListener {
        void onDetailsDisplayed(OrdersHistoryItem historyItem);
    }
}
