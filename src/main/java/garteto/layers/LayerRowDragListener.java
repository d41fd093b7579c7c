/*
 * Lets the user reorder layer rows by dragging them vertically. onInterceptTouchEvent picks the
 * grabbed row on down and claims the gesture once the finger has moved more than 20 px from downY.
 * onTouchEvent then swaps the layer with its neighbour each time the finger covers one row height,
 * updating the project, the frame cache and both adapters inside a playback-stop callback. When no
 * row is grabbed and the list is idle, events go straight to onTouchEvent so it can attach the
 * scroll-sync listener on down and drop it on an up that did not scroll. draggedPosition, downY
 * and moved carry the gesture's state between these calls.
 */
package garteto.layers;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.mobilelabs.animator.R;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.utils.PlaybackTask;
import garteto.analytics.AnalyticsTracker;

final class LayerRowDragListener implements RecyclerView.OnItemTouchListener
{
    /**
     * Adapter position of the grabbed row, or -1 when none. It is shifted by one on each
     * successful swap so it keeps following the same row.
     */
    int draggedPosition;
    final LayersPreviewFragment fragment;
    /**
     * Vertical travel, in pixels, needed for one swap.
     */
    private float threshold;
    private float deltaY;
    private float currentY;
    /**
     * Reference Y for deltaY. It is set on down and reset after every swap, so each further
     * threshold of travel triggers another swap.
     */
    private float downY;
    /**
     * Cleared on each down and set true by a successful downward swap; read on up to decide
     * whether to log a rearrange.
     */
    private boolean moved;
    /**
     * Scroll offset recorded on down and compared on up to tell whether the list moved during the
     * gesture.
     */
    private int scrollYOnDown;
    
    LayerRowDragListener(final LayersPreviewFragment fragment) {
        super();
        this.fragment = fragment;
        this.draggedPosition = -1;
        // Resolved once from the row-size dimension, so a drag must cover a full row height before
        // any swap.
        this.threshold = fragment.getResources().getDimension(R.dimen.layer_list_item_size);
        this.moved = false;
    }
    
    @Override
    public final void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
    }
    
    /**
     * Reads the unmasked action, so pointer events match no case here. Returns true only for a
     * move more than 20 px from downY while a row is grabbed, which routes the rest of the gesture
     * to onTouchEvent.
     */
    @Override
    public final boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
        this.currentY = motionEvent.getY();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP: {
                this.draggedPosition = -1;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (this.draggedPosition != -1) {
                    this.deltaY = this.currentY - this.downY;
                    if (Math.abs(this.deltaY) > 20.0f) {
                        return true;
                    }
                    break;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                this.moved = false;
                this.downY = this.currentY;
                this.deltaY = 0.0f;
                final View childViewUnder = this.fragment.leftList.findChildViewUnder(motionEvent.getX(), this.currentY);
                if (childViewUnder != null) {
                    final int childAdapterPosition = this.fragment.rightList.getChildAdapterPosition(childViewUnder);
                    // Only an item that is visible and not locked can be grabbed, and any other
                    // row clears draggedPosition. If no row is under the finger, draggedPosition
                    // keeps its earlier value.
                    if (this.fragment.leftAdapter.getItem(childAdapterPosition).visible && !this.fragment.leftAdapter.getItem(childAdapterPosition).locked) {
                        this.draggedPosition = childAdapterPosition;
                        break;
                    }
                    this.draggedPosition = -1;
                    break;
                }
                break;
            }
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Stops any fling on rightList so the new touch starts from a settled list.
            this.fragment.rightList.stopScroll();
        }
        // With the list idle and nothing grabbed, the event is also run through onTouchEvent so
        // the listener bookkeeping happens, while returning false still lets children receive the
        // touch.
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && this.draggedPosition == -1) {
            this.onTouchEvent(recyclerView, motionEvent);
        }
        return false;
    }
    
    /**
     * Reads the masked action, so a second finger reaches the pointer-down case.
     */
    @Override
    public final void onTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
        this.currentY = motionEvent.getY();
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_UP: {
                // If the scroll offset is unchanged since down and no row was grabbed, the sync
                // listener added on down is removed again.
                if (recyclerView.getScrollY() == this.scrollYOnDown && this.draggedPosition == -1) {
                    recyclerView.removeOnScrollListener(this.fragment.scrollSyncListener);
                }
                if (this.moved) {
                    // Logged at most once per gesture, on up, with the project's name.
                    AnalyticsTracker.logLayerRearrange(LayersPreviewFragment.getController(this.fragment).project.getProjectRealName());
                }
                this.draggedPosition = -1;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (this.draggedPosition == -1) {
                    break;
                }
                this.deltaY = this.currentY - this.downY;
                if (this.deltaY >= this.threshold) {
                    // A downward move needs 0 < position < itemCount - 1. The last row has no row
                    // below it to swap with.
                    if (this.draggedPosition <= 0 || this.draggedPosition >= this.fragment.leftAdapter.getItemCount() - 1) {
                        break;
                    }
                    // Resetting downY means the next swap needs another full threshold of travel.
                    // For example, with a threshold of 48, a steady 100 px drag gives two swaps.
                    this.downY = this.currentY;
                    // The swap itself runs in the onStopped callback passed to stopPlayback.
                    LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
                        @Override
                        public final void onStopped() {
                            // Row position maps to layer index = itemCount - position; moving
                            // down the list swaps with layer index - 1.
                            final int index = LayerRowDragListener.this.fragment.leftAdapter.getItemCount() - LayerRowDragListener.this.draggedPosition;
                            // Example: with itemCount 5 and draggedPosition 2, index is 3, layers
                            // 3 and 2 are swapped, and the row ends at position 3.
                            if (LayersPreviewFragment.getController(LayerRowDragListener.this.fragment).project.swapLayers(index, index - 1)) {
                                LayerRowDragListener.this.moved = true;
                                // Cache is cleared from the lower swapped index, index - 1, on.
                                FrameCache.getInstance().clearFrom(index - 1);
                                // The left adapter moves its item and the right adapter swaps its
                                // contents. Both then report the move and rebind the two affected
                                // rows.
                                LayerRowDragListener.this.fragment.leftAdapter.moveItem(LayerRowDragListener.this.draggedPosition, LayerRowDragListener.this.draggedPosition + 1);
                                LayerRowDragListener.this.fragment.rightAdapter.swapItems(LayerRowDragListener.this.draggedPosition, LayerRowDragListener.this.draggedPosition + 1);
                                LayerRowDragListener.this.fragment.leftAdapter.notifyItemMoved(LayerRowDragListener.this.draggedPosition, LayerRowDragListener.this.draggedPosition + 1);
                                LayerRowDragListener.this.fragment.rightAdapter.notifyItemMoved(LayerRowDragListener.this.draggedPosition, LayerRowDragListener.this.draggedPosition + 1);
                                LayerRowDragListener.this.fragment.leftAdapter.notifyItemRangeChanged(LayerRowDragListener.this.draggedPosition, 2);
                                LayerRowDragListener.this.fragment.rightAdapter.notifyItemRangeChanged(LayerRowDragListener.this.draggedPosition, 2);
                                // Position and selection advance together, so a later swap
                                // continues from the row that was just moved.
                                ++LayerRowDragListener.this.draggedPosition;
                                ++LayerRowDragListener.this.fragment.selectedPosition;
                                // Points the controller at the layer one below its current
                                // layerIndex, matching the direction of the swap.
                                LayersPreviewFragment.getController(LayerRowDragListener.this.fragment).setCurrentLayer(LayersPreviewFragment.getController(LayerRowDragListener.this.fragment).project.getLayer(LayersPreviewFragment.getController(LayerRowDragListener.this.fragment).layerIndex - 1));
                                LayersPreviewFragment.getController(LayerRowDragListener.this.fragment).project.save();
                            }
                            // Refresh runs whether or not swapLayers reported success.
                            LayerRowDragListener.this.fragment.refresh();
                        }
                    });
                    break;
                }
                else {
                    // An upward move needs deltaY below -threshold and a position above 1, so no
                    // row is ever moved into position 0.
                    if (this.deltaY >= -this.threshold || this.draggedPosition <= 1) {
                        break;
                    }
                    this.downY = this.currentY;
                    LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
                        @Override
                        public final void onStopped() {
                            // Moving up the list swaps layer index with index + 1 and clears the
                            // cache from index.
                            final int index = LayerRowDragListener.this.fragment.leftAdapter.getItemCount() - LayerRowDragListener.this.draggedPosition;
                            if (LayersPreviewFragment.getController(LayerRowDragListener.this.fragment).project.swapLayers(index, index + 1)) {
                                FrameCache.getInstance().clearFrom(index);
                                LayerRowDragListener.this.fragment.leftAdapter.moveItem(LayerRowDragListener.this.draggedPosition, LayerRowDragListener.this.draggedPosition - 1);
                                LayerRowDragListener.this.fragment.rightAdapter.swapItems(LayerRowDragListener.this.draggedPosition, LayerRowDragListener.this.draggedPosition - 1);
                                LayerRowDragListener.this.fragment.leftAdapter.notifyItemMoved(LayerRowDragListener.this.draggedPosition, LayerRowDragListener.this.draggedPosition - 1);
                                LayerRowDragListener.this.fragment.rightAdapter.notifyItemMoved(LayerRowDragListener.this.draggedPosition, LayerRowDragListener.this.draggedPosition - 1);
                                LayerRowDragListener.this.fragment.leftAdapter.notifyItemRangeChanged(LayerRowDragListener.this.draggedPosition - 1, 2);
                                LayerRowDragListener.this.fragment.rightAdapter.notifyItemRangeChanged(LayerRowDragListener.this.draggedPosition - 1, 2);
                                --LayerRowDragListener.this.draggedPosition;
                                --LayerRowDragListener.this.fragment.selectedPosition;
                                // Mirror of the downward branch: the current layer becomes
                                // layerIndex + 1.
                                LayersPreviewFragment.getController(LayerRowDragListener.this.fragment).setCurrentLayer(LayersPreviewFragment.getController(LayerRowDragListener.this.fragment).project.getLayer(LayersPreviewFragment.getController(LayerRowDragListener.this.fragment).layerIndex + 1));
                                LayersPreviewFragment.getController(LayerRowDragListener.this.fragment).project.save();
                            }
                            LayerRowDragListener.this.fragment.refresh();
                        }
                    });
                    break;
                }
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger drops the grab, so later moves in this gesture no longer reorder
                // rows.
                this.draggedPosition = -1;
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                this.moved = false;
                // On an idle list with no grab, all scroll listeners are replaced by the single
                // sync listener, so repeated downs never stack copies of it.
                if (this.fragment.rightList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && this.draggedPosition == -1) {
                    this.scrollYOnDown = recyclerView.getScrollY();
                    recyclerView.clearOnScrollListeners();
                    recyclerView.addOnScrollListener(this.fragment.scrollSyncListener);
                    break;
                }
                break;
            }
        }
    }
}
