package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import drag.DragHelper;
import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order's track: the pickup, stops and arrival in a list whose rows are dragged by their
 * handles to reorder them or deleted; the draft's form, or a live order's addresses, follow it.
 */
public class MenuTrackListView extends BaseView implements TrackListAdapter.TrackListListener {
    public enum OrderMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    public interface Listener {
        void onStopAddedFromTrack();

        /**
         * The arrival row's button: the form adds a stop, a live order's editor its destination.
         */
        default void onArrivalClick() {
            onStopAddedFromTrack();
        }
    }

    private final TrackListAdapter m_adapter = new TrackListAdapter();
    private ActiveOrder m_updatedOrder;
    private Listener m_listener;
    private String m_orderState;

    public MenuTrackListView(Context context) {
        this(context, null);
    }

    public MenuTrackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_track_list_view, this, true);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(m_adapter);
        m_adapter.setDragHelper(new DragHelper(m_adapter, list));
        m_adapter.setListener(this);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * Shows a live order's addresses to edit; null goes back to the draft.
     */
    public void setUpdatedOrder(ActiveOrder updatedOrder) {
        m_updatedOrder = updatedOrder;
        m_adapter.setOrderMode(updatedOrder != null ? OrderMode.CREATED_ORDER : OrderMode.UNCREATED_ORDER);
    }

    /**
     * Whether the list edits the draft's addresses or a live order's.
     */
    public void setDisplayType(OrderMode orderMode) {
        m_adapter.setOrderMode(orderMode);
    }

    /**
     * Ends the editing: the draft or the live order takes the list as it stands.
     */
    public void finishEditing() {
        onTrackChanged();
    }

    /**
     * Back while the list is shown ends its editing; true when it did.
     */
    public boolean handleBackPress() {
        if (!isShown()) {
            return false;
        }
        finishEditing();
        return true;
    }

    public ActiveOrder getUpdatedOrder() {
        return m_updatedOrder;
    }

    /**
     * The live order's state when its addresses were taken to edit.
     */
    public void setOrderState(String orderState) {
        m_orderState = orderState;
    }

    public String getOrderState() {
        return m_orderState;
    }

    @Override
    public void refresh() {
        m_adapter.setTracks(new ArrayList<>(m_updatedOrder != null ? m_updatedOrder.getStops()
                : OrderManager.getInstance().getOrderForm().getStops()));
        m_adapter.refresh();
    }

    @Override
    public void onArrivalClick() {
        if (m_listener != null) {
            m_listener.onArrivalClick();
        }
    }

    /**
     * The live order took the change already, in onTrackChanged.
     */
    @Override
    public void onCreatedOrderChanged() {
    }

    /**
     * The live order, or else the draft's form, follows the list at once.
     */
    @Override
    public void onTrackChanged() {
        (m_updatedOrder != null ? m_updatedOrder : OrderManager.getInstance().getOrderForm()).setStops(m_adapter.getTracks());
    }
}
