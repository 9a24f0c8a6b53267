/*
 * Shows the user's orders as rows of a state line and a pickup line. Each item is either a sent
 * order or the draft: a sent order's state text comes from a CrewInfoView built once from the
 * list's context, and its pickup is its first address; the draft shows a fixed label and its
 * departure.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import address.AddressInfo;
import recycler.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderItem;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

/**
 * The user's current orders: each live order's state and pickup, and the draft not sent yet.
 */
public class OrdersAdapter extends BaseRecyclerAdapter<OrdersAdapter.OrderViewHolder> {
    private List<OrderItem> m_items = new ArrayList<>();
    /** Gives each live order's state the text that the ride screen's crew card shows. */
    private CrewInfoView m_states;

    public void setItems(List<OrderItem> items) {
        m_items = items;
    }

    public List<OrderItem> getItems() {
        return m_items;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Built on the first row creation, where a context is first at hand; every later row
        // reuses it, and binding always follows creation, so it is set before onBindViewHolder
        // reads it.
        if (m_states == null) {
            m_states = new CrewInfoView(parent.getContext());
        }
        return new OrderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        OrderItem item = m_items.get(position);
        AddressInfo pickup;
        // Any item that is not an Order is taken as an ActiveOrder by the cast below.
        if (item instanceof Order) {
            Order order = (Order) item;
            holder.m_state.setText(m_states.resolveStatusText(order.getStatus(), order, "%s %s"));
            // An order with no addresses has no pickup, which leaves the address line empty.
            pickup = order.getAddresses().isEmpty() ? null : order.getAddresses().get(0);
        } else {
            holder.m_state.setText(R.string.orders_list_draft);
            pickup = ((ActiveOrder) item).getDeparture();
        }
        // A null pickup clears the line, so a recycled row shows no earlier address.
        holder.m_address.setText(pickup != null ? pickup.getTitle() : null);
        onItemViewBound(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return m_items == null ? 0 : m_items.size();
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {
        final TextView m_state;
        final TextView m_address;

        OrderViewHolder(View itemView) {
            super(itemView);
            m_state = itemView.findViewById(R.id.order_state);
            m_address = itemView.findViewById(R.id.order_address);
        }
    }
}
