/*
 * Shows an order's route as reorderable rows: the first address is the departure, the last is the
 * arrival, and those between are numbered stops. Drags and swipes arrive through the
 * DraggableAdapter callbacks. A row's button removes that stop, or on the last row calls
 * onArrivalClick. Each edit changes tracks in place, notifies the RecyclerView, informs any
 * listener and logs to Analytics. With UNCREATED_ORDER every row can move or be removed; with
 * CREATED_ORDER the first stop is locked unless the order is still new.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import recycler.BaseRecyclerAdapter;

import drag.DragHelper;
import drag.DragViewHolder;
import drag.DraggableAdapter;

import androidx.core.content.res.ResourcesCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;
import ru.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

import analytics.Analytics;
import orders.OrderManager;
import address.AddressInfo;

public class TrackListAdapter extends BaseRecyclerAdapter<TrackListAdapter.TrackViewHolder> implements DraggableAdapter {
    /**
     * The caller's list, changed in place by moves and removals. Null only yields an item count of
     * 0, because binding reads the list directly.
     */
    private List<AddressInfo> tracks;
    /**
     * Each holder's constructor reads this value, so set it before rows are created for the mode
     * to reach the address views.
     */
    private MenuTrackListView.OrderMode orderMode = MenuTrackListView.OrderMode.UNCREATED_ORDER;
    private TrackListListener listener;
    /**
     * Used unconditionally when a drag handle is pressed, so it must be set before the list can be
     * touched.
     */
    private DragHelper dragHelper;
    /**
     * Created on the first drag selection and then shared by all rows.
     */
    private Drawable selectedBackground;

    /**
     * In a created order, the first stop may be moved or removed only while the order is new.
     */
    public boolean canRemoveFirstStop() {
        return OrderManager.getInstance().isOrderNew();
    }

    public List<AddressInfo> getTracks() {
        return tracks;
    }

    public void setTracks(List<AddressInfo> tracks) {
        this.tracks = tracks;
    }

    public void setOrderMode(MenuTrackListView.OrderMode orderMode) {
        this.orderMode = orderMode;
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    public void setDragHelper(DragHelper dragHelper) {
        this.dragHelper = dragHelper;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_item, parent, false);

        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder,
                                 int position) {
        holder.bind(tracks.get(position), position);
    }

    @Override
    public int getItemCount() {
        return tracks != null ? tracks.size() : 0;
    }

    /**
     * Moves one item by swapping neighbours step by step, which keeps the others in order. For
     * example, moving 1 to 3 in [A, B, C, D] gives [A, C, B, D] and then [A, C, D, B].
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        if (orderMode == MenuTrackListView.OrderMode.UNCREATED_ORDER) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(tracks, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(tracks, i, i - 1);
                }
            }

            Analytics.getInstance().logStopMoved();
            notifyItemMoved(fromPosition, toPosition);

            if (listener != null) {
                listener.onTrackChanged();
                // The extra move event is logged only when a listener is set.
                Analytics.getInstance().logEvent("on_stop_move_from_track", new Bundle());
            }

        } else if (orderMode == MenuTrackListView.OrderMode.CREATED_ORDER
                && (fromPosition != 0 && toPosition != 0 || canRemoveFirstStop())) {
            // The condition reads "neither end is 0" or canRemoveFirstStop(). So in a created
            // order, moving 2 to 0 is refused unless the order is new; in any other mode nothing
            // moves.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(tracks, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(tracks, i, i - 1);
                }
            }

            Analytics.getInstance().logStopMoved();
            notifyItemMoved(fromPosition, toPosition);

            if (listener != null) {
                listener.onTrackChanged();
            }
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Same rules as moving: any row in an uncreated order; in a created order, only rows after
        // the first, or the first row while the order is new.
        if (orderMode == MenuTrackListView.OrderMode.UNCREATED_ORDER) {
            tracks.remove(position);
            notifyItemRemoved(position);
            if (listener != null) {
                listener.onTrackChanged();
                sendStopRemoveEvent();
            }
        } else if (orderMode == MenuTrackListView.OrderMode.CREATED_ORDER && (position > 0 || canRemoveFirstStop())) {
            tracks.remove(position);
            notifyItemRemoved(position);
            if (listener != null) {
                listener.onTrackChanged();
                // Created-order removals also report onCreatedOrderChanged.
                listener.onCreatedOrderChanged();
            }
        } else {
            // A refused removal returns before the stop-removed log.
            return;
        }

        Analytics.getInstance().logStopRemoved();
    }

    /**
     * Logs the removal event with an empty Bundle.
     */
    private void sendStopRemoveEvent() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logEvent("on_stop_remove_from_track", bundle);
    }

    /**
     * onArrivalClick comes from the last row's button, and onTrackChanged follows every edit.
     * onCreatedOrderChanged follows only removals in a created order.
     */
    public interface TrackListListener {

        void onArrivalClick();

        void onCreatedOrderChanged();

        void onTrackChanged();
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements DragViewHolder {

        private final CompoundSimpleTextView addressView;
        private final ImageButton actionButton;
        private final View rootView;
        private final View backgroundView;

        public TrackViewHolder(View itemView) {
            super(itemView);

            addressView = (CompoundSimpleTextView) itemView.findViewById(R.id.address_item);
            // The work mode below follows orderMode as it was when this holder was created.
            addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.TRACK_LIST);

            if (orderMode == MenuTrackListView.OrderMode.CREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.CREATED_ORDER);
            } else if (orderMode == MenuTrackListView.OrderMode.UNCREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.UNCREATED_ORDER);
            }

            actionButton = (ImageButton) itemView.findViewById(R.id.action_button);
            rootView = itemView.findViewById(R.id.root);
            backgroundView = itemView.findViewById(R.id.background);
        }

        /**
         * refresh runs last so the address view redraws once every setting above is in place; a
         * null address leaves the row unbound.
         */
        void bind(AddressInfo address, int position) {
            if (address != null) {
                bindAddress(address, position);
                updateActionButton(position);
                updateDragHandle(address, position);
                onItemViewBound(rootView, position);

                updateAddressInteractivity(position);

                addressView.refresh();
            }
        }

        private void updateAddressInteractivity(int position) {
            // The departure of an already created order stays fixed unless the order is still new
            if (position == 0 && orderMode == MenuTrackListView.OrderMode.CREATED_ORDER &&
                    !OrderManager.getInstance().isOrderNew()) {
                addressView.disableInteraction();
            } else {
                addressView.setInteractable(true);
            }
        }

        /**
         * Row type comes from position. With three tracks, 0 is DEPARTURE, 1 is a STOP with index
         * 1, and 2 is the ARRIVAL; a single-track list shows only a departure.
         */
        private void bindAddress(AddressInfo address, int position) {
            addressView.setInitialAddress(address);

            if (position == 0) {
                addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
            } else {
                if (position == tracks.size() - 1) {
                    addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                    actionButton.setImageResource(R.drawable.ic_remove_addr);

                    // Overrides the icon set just above, so the arrival row shows the tinted add
                    // icon. The return keeps the remove icon below from replacing it.
                    actionButton.setImageDrawable(BitmapUtils.getTintedDrawable(
                            R.drawable.icon_add,
                            R.color.accent,
                            R.color.accent_darken)
                    );

                    return;
                } else {
                    addressView.setAddressType(AddressPresentationView.AddressType.STOP);
                    addressView.setStopIndex(position);
                }
            }

            actionButton.setImageResource(R.drawable.ic_remove_addr);
        }

        /**
         * Mode decides visibility and enabled state; the click handler is then chosen by position
         * alone.
         */
        private void updateActionButton(int position) {
            boolean hasCrewPreset = OrderManager.getInstance().isOrderCrewPreset();
            boolean isSearchModeEnabled = OrderManager.getInstance().isSearchModeEnabled();

            if (orderMode == MenuTrackListView.OrderMode.UNCREATED_ORDER) {
                setActionEnabled(true);
                actionButton.setVisibility(View.VISIBLE);
            } else if (orderMode == MenuTrackListView.OrderMode.CREATED_ORDER) {
                // In a created order with search on, no preset crew and an empty last track, the
                // last row's button is hidden.
                if (!hasCrewPreset
                        && isSearchModeEnabled
                        && TrackListAdapter.this.tracks != null
                        && tracks.get(tracks.size() - 1).isEmpty()
                        && position == TrackListAdapter.this.tracks.size() - 1) {

                    actionButton.setVisibility(View.GONE);
                    setActionEnabled(false);

                    actionButton.setOnClickListener(null);
                } else if (!OrderManager.getInstance().isOrderHidden()) {
                    // Unless the order is hidden, a created order shows no action buttons.
                    setActionEnabled(false);
                    actionButton.setVisibility(View.GONE);
                } else {
                    // For a hidden order, the button is enabled on any non-first row with a
                    // non-empty address, the last row included. The first row stays INVISIBLE so
                    // the layout keeps its space.
                    setActionEnabled(isIntermediateStop(position));

                    if (isNotFirstPosition(position)) {
                        actionButton.setVisibility(View.VISIBLE);
                    } else {
                        actionButton.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // The last row, when it is not also the first, calls onArrivalClick. Other rows after
            // the first delete themselves, and the first row gets no handler.
            if (position > 0) {
                if (position == TrackListAdapter.this.tracks.size() - 1) {
                    actionButton.setOnClickListener(createLastItemClickListener());
                } else {
                    actionButton.setOnClickListener(createItemClickListener(position));
                }
            } else {
                actionButton.setOnClickListener(null);
            }
        }

        private void updateDragHandle(AddressInfo address, int position) {
            boolean hasCrewPreset = OrderManager.getInstance().isOrderCrewPreset();
            boolean isSearchModeEnabled = OrderManager.getInstance().isSearchModeEnabled();

            if (orderMode == MenuTrackListView.OrderMode.UNCREATED_ORDER) {
                addressView.getDraggableView().setEnabled(true);
                addressView.getDraggableView().setVisibility(View.VISIBLE);
            } else if (orderMode == MenuTrackListView.OrderMode.CREATED_ORDER) {
                // For a new created order with two tracks whose last one is empty, the handle is
                // hidden on that empty last row.
                if (!hasCrewPreset
                        && isSearchModeEnabled
                        && TrackListAdapter.this.tracks != null
                        && tracks.get(tracks.size() - 1).isEmpty()
                        && position == TrackListAdapter.this.tracks.size() - 1
                        && canRemoveFirstStop()
                        && tracks.size() == 2) {

                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                } else {
                    List<AddressInfo> tracks = TrackListAdapter.this.tracks;

                    // The first row's handle is hidden when the list is null, has one track, or
                    // ends in an empty track; otherwise it follows canRemoveFirstStop(). For
                    // example, with [A, B, C] it shows only while the order is new.
                    if (position == 0
                            && (tracks == null
                            || TrackListAdapter.this.tracks.size() == 1
                            || TrackListAdapter.this.tracks != null
                            && tracks.get(tracks.size() - 1).isEmpty())) {

                        addressView.getDraggableView().setEnabled(false);
                        addressView.getDraggableView().setVisibility(View.GONE);
                    } else if (position == 0) {
                        addressView.getDraggableView().setEnabled(canRemoveFirstStop());
                        addressView.getDraggableView().setVisibility(
                                canRemoveFirstStop() ? View.VISIBLE : View.GONE
                        );
                    } else {
                        // Other rows show the handle only when the last track is filled, so [A, B,
                        // empty] has no usable handles.
                        if (tracks != null && !tracks.get(tracks.size() - 1).isEmpty()) {
                            addressView.getDraggableView().setEnabled(true);
                            addressView.getDraggableView().setVisibility(View.VISIBLE);
                        } else {
                            addressView.getDraggableView().setEnabled(false);
                            addressView.getDraggableView().setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Set on every bind. A handle left disabled or GONE above receives no touches, so it
            // cannot start a drag.
            addressView.getDraggableView().setOnTouchListener(this::onDragTouch);
        }

        private void setActionEnabled(boolean isEnabled) {
            actionButton.setEnabled(isEnabled);
            // Disabled buttons are drawn at 40% opacity.
            actionButton.setAlpha(isEnabled ? 1.0f : 0.4f);
        }

        /**
         * True for any row after the first, the last included, whose address exists and is not
         * empty. Out-of-range positions and a null list give false.
         */
        private boolean isIntermediateStop(int position) {
            if (tracks == null) {
                return false;
            }

            if (position >= 0 && position < tracks.size()) {
                AddressInfo address = tracks.get(position);

                return (position > 0 && address != null && !address.isEmpty());
            }

            return false;
        }

        private boolean isNotFirstPosition(int position) {
            return position > 0;
        }

        private View.OnClickListener createLastItemClickListener() {
            return this::onLastItemClick;
        }

        private View.OnClickListener createItemClickListener(
                int position
        ) {
            // The position is fixed at bind. onDeleteStop's full refresh rebinds every row, so the
            // captured positions stay current after a removal.
            return view -> onDeleteStop(position, view);
        }

        private void onLastItemClick(
                View view
        ) {
            if (listener != null) {
                listener.onArrivalClick();
            }
        }

        /**
         * Does not check orderMode, and logs both removal events even without a listener. A full
         * refresh is used because the departure, arrival and stop numbers of the remaining rows
         * shift too.
         */
        private void onDeleteStop(int i, View view) {
            tracks.remove(i);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onTrackChanged();

                if (orderMode == MenuTrackListView.OrderMode.CREATED_ORDER) {
                    listener.onCreatedOrderChanged();
                }
            }
            sendStopRemoveEvent();
            Analytics.getInstance().logStopRemoved();
        }

        // Dragging starts as soon as the handle is pressed
        private boolean onDragTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragHelper.onStartDrag(this);
            }

            // Returns false so the touch is not consumed and other handling still sees it.
            return false;
        }

        /**
         * Drag highlight; if the resource cannot be loaded, the background stays as it is.
         */
        @Override
        public void onItemSelected() {
            if (selectedBackground == null) {
                selectedBackground = createSelectedBackground();
            }

            if (selectedBackground != null) {
                backgroundView.setBackground(selectedBackground);
            }
        }

        @Override
        public void onItemClear() {
            backgroundView.setBackgroundColor(Color.TRANSPARENT);

            // Rows moved with notifyItemMoved keep their old binding. The full refresh 250 ms
            // later reassigns departure, arrival, stop numbers and captured positions to the new
            // order.
            new Handler().postDelayed(TrackListAdapter.this::notifyDataSetChanged, 250);
        }

        private Drawable createSelectedBackground() {
            Resources resources = TaxophoneApplication.instance().getResources();
            Drawable background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.track_address_selected_background,
                    null
            );

            if (background != null) {
                // Drawable alpha runs from 0 to 255, so 30 is about 12% opacity.
                background.setAlpha(30);
                return background;
            }

            return null;
        }
    }
}
