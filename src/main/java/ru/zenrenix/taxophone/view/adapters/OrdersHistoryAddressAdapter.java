/*
 * Shows a list of order-history entries, each as an OrdersHistoryAddressView created in code
 * rather than inflated from a layout. The caller supplies the list with setItems, and getItemCount
 * treats a null list as empty. Each bind copies one item into the holder's view, switches the view
 * to list display, refreshes it and then passes it to onItemViewBound.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

public class OrdersHistoryAddressAdapter extends BaseRecyclerAdapter<OrdersHistoryAddressAdapter.OrdersHistoryViewHolder>
{

	private List<OrdersHistoryItem> items;

	public List<OrdersHistoryItem> getItems()
	{
		return items;
	}

	public void setItems(final List<OrdersHistoryItem> items)
	{
		this.items = items;
	}

	@Override
	public int getItemCount()
	{
		if (items != null)
		{
			return items.size();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public void onBindViewHolder(final OrdersHistoryViewHolder holder, final int position)
	{
		// Positions outside the list are skipped, so the recycled view keeps whatever it showed
		// before.
		if (position >= 0 && position < items.size())
		{
			holder.bind(items.get(position), position);
		}
	}

	@Override
	public OrdersHistoryViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		OrdersHistoryAddressView addressView = new OrdersHistoryAddressView(parent.getContext());
		// Width matches the parent and height follows the content, so each row spans the full list
		// width.
		addressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                                       ViewGroup.LayoutParams.WRAP_CONTENT));
		return new OrdersHistoryViewHolder(addressView);
	}

	class OrdersHistoryViewHolder extends RecyclerView.ViewHolder
	{

		private final OrdersHistoryAddressView addressView;

		OrdersHistoryViewHolder(View view)
		{
			super(view);
			addressView = (OrdersHistoryAddressView) view;
		}

		void bind(OrdersHistoryItem item, int position)
		{
			// A null entry leaves the row unchanged and does not reach onItemViewBound.
			if (item != null)
			{
				addressView.setOrdersHistoryItem(item);
				addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.LIST);
				// refresh is called only after both the item and the display type have been set.
				addressView.refresh();
				OrdersHistoryAddressAdapter.this.onItemViewBound(addressView, position);
			}
		}

	}
}
