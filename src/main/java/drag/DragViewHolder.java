package drag;

/**
 * A row that shows when it is being dragged.
 */
public interface DragViewHolder {
    void onItemSelected();

    void onItemClear();
}
