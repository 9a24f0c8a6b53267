/*
 * Wires a RecyclerView to an ItemTouchHelper that uses this object as its callback. Dragging
 * starts only when onStartDrag is called with a row, because long-press drag is off; rows move up
 * or down and swipe to either side. Moves and swipes go to the adapter by position, and rows that
 * implement DragViewHolder are told when a drag or swipe starts and ends.
 */
package drag;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drags a list's rows by their handles, and hands the moves and swipes to its adapter.
 */
public class DragHelper extends ItemTouchHelper.Callback {
    private final DraggableAdapter m_adapter;
    private final ItemTouchHelper m_touchHelper;

    public DragHelper(DraggableAdapter adapter, RecyclerView list) {
        m_adapter = adapter;
        // The helper is attached in the constructor, so creating a DragHelper is enough to enable
        // touches on the list.
        m_touchHelper = new ItemTouchHelper(this);
        m_touchHelper.attachToRecyclerView(list);
    }

    /**
     * Starts dragging the row, as its handle was touched.
     */
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        m_touchHelper.startDrag(holder);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView list, RecyclerView.ViewHolder holder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView list, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        // Returning true tells the helper that the adapter took the move.
        m_adapter.onItemMove(from.getBindingAdapterPosition(), to.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        m_adapter.onItemDismiss(holder.getBindingAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && holder instanceof DragViewHolder) {
            ((DragViewHolder) holder).onItemSelected();
        }
        super.onSelectedChanged(holder, actionState);
    }

    @Override
    public void clearView(RecyclerView list, RecyclerView.ViewHolder holder) {
        super.clearView(list, holder);
        if (holder instanceof DragViewHolder) {
            ((DragViewHolder) holder).onItemClear();
        }
    }
}
