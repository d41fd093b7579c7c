/*
 * Receives drag and swipe events as adapter positions; onMove's result goes back to
 * ItemTouchHelper to say whether the move was applied.
 */
package garteto.touch;

public interface DragSwipeListener {
    /**
     * @see android.support.v7.widget.helper.ItemTouchHelper.Callback#onMove(RecyclerView, ViewHolder, ViewHolder)
     */
    boolean onMove(int fromPosition, int toPosition);

    /**
     * @see android.support.v7.widget.helper.ItemTouchHelper.Callback#onSwiped(ViewHolder, int)
     */
    void onSwiped(int cellPos);

    /**
     * Gets ItemTouchHelper's action-state value unchanged.
     */
    void onSelectedChanged(int actionState);
}
