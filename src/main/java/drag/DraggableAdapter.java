package drag;

/**
 * A list whose rows can be dragged to another place or swiped away.
 */
public interface DraggableAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
