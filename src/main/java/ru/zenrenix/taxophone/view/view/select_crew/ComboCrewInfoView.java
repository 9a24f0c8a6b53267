/*
 * Wraps a CrewInfoView with a status line and a skeleton placeholder, and swaps the skeleton for
 * the real card once the crew images report they are done. setContent stores the order's status
 * and crew. When a new load cycle is needed, it resets CrewInfoView's load subjects and subscribes
 * to their merged completion, after which showEmptyState reveals the card. refresh pushes the
 * stored crew and status text into the views unless showOrderCancelled has frozen them. Images
 * load only after setDataSource gives CrewInfoView its loader, and release disposes both the load
 * subscription and that data source.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import crew.Crew;

import errors.ErrorHandlers;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import orders.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class ComboCrewInfoView extends BaseView {

    private CrewInfoView crewInfoView;
    private TextView statusMessageView;
    private CrewSelectedViewPlaceholder selectedCrewPlaceholder;
    /**
     * Only showOrderCancelled clears this flag. Once it is false, refresh stops rewriting the
     * status line, so the cancellation text stays in place.
     */
    private boolean updatesEnabled = true;
    private Disposable loadSubscription;

    public ComboCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateAndBind();
    }

    private void inflateAndBind() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_combo_crew_info_view, this, true);
        bindViews();
    }

    private void bindViews() {
        crewInfoView = findViewById(R.id.crews_info_view);
        // Load-end signalling starts switched on so that the first crew images complete the
        // subjects this view waits on.
        crewInfoView.setSubscribeLoadEnd(true);
        statusMessageView = findViewById(R.id.status_message);
        selectedCrewPlaceholder = findViewById(R.id.crew_info_placeholder);
    }

    /**
     * Runs when both the driver photo and the crew image have completed. Switching
     * subscribeLoadEnd off afterwards makes later refreshes redraw images without signalling the
     * subjects again.
     */
    private void showEmptyState() {
        selectedCrewPlaceholder.setVisibility(GONE);

        statusMessageView.setVisibility(VISIBLE);
        crewInfoView.setVisibility(VISIBLE);
        crewInfoView.setSubscribeLoadEnd(false);
    }

    /**
     * Must run after resetLoadSubjects, because getCrewInfoLoadSubject merges the subjects that
     * exist at the moment it is called. On an error the card stays hidden and the error goes to
     * the shared handler.
     */
    private void observeCrewInfoLoad() {
        loadSubscription = crewInfoView.getCrewInfoLoadSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showEmptyState, ErrorHandlers.getInstance()::handle);
    }

    private Crew availableCrew;
    private Order order;
    private String orderState;

    private void applyAvailableCrew() {
        crewInfoView.setAvailableCrew(availableCrew);
    }

    /**
     * A null state string hides the line, for example when the status matches no case in
     * resolveStatusText.
     */
    private void updateStateMessage() {
        if (statusMessageView != null) {
            String stateStr = getStateString();

            statusMessageView.setVisibility(stateStr != null ? VISIBLE : GONE);
            statusMessageView.setText(stateStr);
        }
    }

    private String getStateString() {
        if (orderState != null) {
            // The pattern "%s %s" joins the elapsed-time label and the time with one space.
            return crewInfoView.resolveStatusText(orderState, order, "%s %s");
        }
        return null;
    }

    @Override
    protected void refresh() {
        // When this flag is false, all three steps are skipped, including pushing a new crew into
        // the card.
        if (updatesEnabled) {
            updateStateMessage();
            applyAvailableCrew();
            crewInfoView.refresh();
        }
    }

    public void setDataSource(
            CompositeDisposable requestSubscriber
    ) {
        if (crewInfoView != null && requestSubscriber != null) {
            this.crewInfoView.setDataSource(requestSubscriber);
        }
    }

    /**
     * Delegates to CrewInfoView, which reports true only when the three name lines, the driver
     * photo and the crew image are all GONE.
     */
    public boolean isContentHidden() {
        return crewInfoView.isAllHidden();
    }

    public void release() {
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
        // Disposes the CompositeDisposable given through setDataSource, which cancels requests the
        // photo loader added to it.
        crewInfoView.disposeDataSource();
    }

    public void showOrderCancelled() {
        updatesEnabled = false;
        statusMessageView.setText(R.string.finish_order_cancelled_warning_title);
    }

    /**
     * The result is the card height plus the status line height plus one small_margin dimension,
     * truncated to int pixels.
     */
    public int getInnerHeight() {
        return AnimationUtils.getViewHeight(crewInfoView)
                + AnimationUtils.getViewHeight(statusMessageView)
                + (int) getResources().getDimension(R.dimen.small_margin);
    }

    public View getStateView() {
        return statusMessageView;
    }

    public void setContent(Order order) {
        this.order = order;
        if (order != null) {
            this.orderState = order.getStatus();
            this.availableCrew = order.getCrew();
            Crew crew = crewInfoView.getAvailableCrew();
            // A new load cycle starts in three cases: the order has no crew, the order carries the
            // crew already shown, or the order can be edited. A different crew on an order that
            // cannot be edited keeps the current subjects and subscription.
            if (availableCrew == null || (crew != null && crew.equals(availableCrew)) || OrderManager.getInstance().canEditOrder()) {
                crewInfoView.setSubscribeLoadEnd(true);
                crewInfoView.resetLoadSubjects();
                observeCrewInfoLoad();
            }
        } else {
            // Without an order only the skeleton is shown. INVISIBLE rather than GONE keeps the
            // space of the card and the status line in the layout.
            selectedCrewPlaceholder.setVisibility(VISIBLE);
            statusMessageView.setVisibility(INVISIBLE);
            crewInfoView.setVisibility(INVISIBLE);
        }
    }
}
