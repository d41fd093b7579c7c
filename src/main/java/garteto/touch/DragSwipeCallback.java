/*
 * Adapts ItemTouchHelper to a DragSwipeListener by turning view holders into adapter positions
 * before forwarding moves, swipes and selection-state changes. Dragging is allowed up and down and
 * swiping toward start and end, but isItemViewSwipeEnabled returns false, so the helper starts no
 * swipe from touch. Long-press dragging can be switched at any time through the public field.
 */
package garteto.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public final class DragSwipeCallback extends ItemTouchHelper.Callback {
    private final DragSwipeListener listener;
    /**
     * Read on every isLongPressDragEnabled query, so a change applies to the next long press
     * without rebuilding the helper.
     */
    public boolean longPressDragEnabled;

    public DragSwipeCallback(DragSwipeListener listener) {
        this.listener = listener;
        this.longPressDragEnabled = true;
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.START | ItemTouchHelper.END, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return this.listener.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public final boolean isLongPressDragEnabled() {
        return this.longPressDragEnabled;
    }

    @Override
    public final boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        this.listener.onSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The superclass runs first so the helper's own selection handling is done before the
        // listener hears of the new state.
        super.onSelectedChanged(viewHolder, actionState);
        this.listener.onSelectedChanged(actionState);
    }

    @Override
    public final int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
        int ret = super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
        new StringBuilder().append(ret);
        return ret;
    }
}
