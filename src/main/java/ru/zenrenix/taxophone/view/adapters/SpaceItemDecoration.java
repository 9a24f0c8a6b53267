/*
 * Adds a fixed gap to the right of every item in a RecyclerView, with the gap size read once from
 * a dimension resource.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration
{
	private final int spacing;

	public SpaceItemDecoration(Context context, int resourceId)
	{
		super();
		// getDimension returns pixels as a float and the cast truncates, so 10.5 px becomes 10.
		spacing = (int) context.getResources().getDimension(resourceId);
	}

	@Override
	public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state)
	{
		super.getItemOffsets(outRect, view, parent, state);
		// Only the right edge gets the gap, and that includes the last item.
		outRect.set(0, 0, spacing, 0);
	}
}
