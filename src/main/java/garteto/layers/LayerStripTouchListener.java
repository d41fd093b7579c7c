/*
 * Handles touches on the layer strip (rightList). It selects the touched layer row and forwards
 * events to that row's details view. While that view reports draggingStart or draggingEnd, it
 * attaches the row drag listener, scrolls the timeline near the screen edge, and widens the strip
 * and the timeline content. Horizontal movement is measured per event, capped at 70 px, and summed
 * over the gesture. Once the sum passes 10 px outside such a drag, the gesture counts as dragging
 * and the parent may intercept. Scroll listeners on rightList are swapped on down and removed on
 * up unless leftScrolled is set.
 */
package garteto.layers;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.mobilelabs.animator.R;
import com.renlenex.animator.items.ItemState;
import com.renlenex.animator.utils.LayerDetailsView;

final class LayerStripTouchListener implements View.OnTouchListener
{
    /**
     * Cap, in pixels, on a single event's horizontal step, so one large jump cannot scroll or
     * widen by more than this.
     */
    private int maxDeltaX;
    private float deltaY;
    /**
     * Prevents adding the row drag listener more than once per gesture. It is cleared on both down
     * and up.
     */
    private boolean detailsAttached;
    /**
     * Keeps its previous value when a down lands on no row.
     */
    private int childPosition;
    /**
     * Once true, events stop reaching the details view and the parent is allowed to intercept.
     */
    private boolean dragging;
    private float lastY;
    private float lastX;
    private float deltaX;
    private View touchedChild;
    /**
     * Gesture totals of the capped steps, zeroed on up.
     */
    private float totalDeltaX;
    private float totalDeltaY;
    private float totalAbsDeltaX;
    private LayerDetailsView detailsView;
    private LayersPreviewFragment fragment;
    
    LayerStripTouchListener(final LayersPreviewFragment fragment) {
        super();
        this.fragment = fragment;
        this.maxDeltaX = 70;
        this.childPosition = 0;
        this.dragging = false;
        this.touchedChild = null;
        this.detailsAttached = false;
    }
    
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                this.deltaX = motionEvent.getX() - this.lastX;
                this.deltaY = motionEvent.getY() - this.lastY;
                // Example: a 120 px jump to the right becomes a step of 70.
                if (this.deltaX > this.maxDeltaX) {
                    this.deltaX = this.maxDeltaX;
                }
                if (this.deltaX < -this.maxDeltaX) {
                    this.deltaX = -this.maxDeltaX;
                }
                this.lastX = motionEvent.getX();
                this.lastY = motionEvent.getY();
                this.totalDeltaX += this.deltaX;
                this.totalAbsDeltaX += Math.abs(this.deltaX);
                this.totalDeltaY += this.deltaY;
                // Only a down that missed every row can start dragging here. On a row, the check
                // after the switch decides.
                if (this.touchedChild == null && Math.abs(this.totalDeltaX) > 10.0f) {
                    this.dragging = true;
                    break;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Removes any row drag listener left over from an earlier gesture. It is added
                // again only when the details view reports a drag.
                this.fragment.rightList.removeOnItemTouchListener(this.fragment.layerDragListener);
                this.detailsAttached = false;
                this.fragment.leftList.stopScroll();
                // Listeners are swapped only when both lists are idle, so a scroll that is still
                // settling keeps its listener.
                if (this.fragment.leftList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && this.fragment.rightList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    this.fragment.rightList.clearOnScrollListeners();
                    this.fragment.rightList.addOnScrollListener(this.fragment.mainScrollListener);
                }
                this.touchedChild = this.fragment.rightList.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (this.touchedChild != null) {
                    this.childPosition = this.fragment.rightList.getChildAdapterPosition(this.touchedChild);
                    this.detailsView = (LayerDetailsView)this.touchedChild.findViewById(R.id.layer_details_item);
                }
                this.dragging = false;
                this.lastX = motionEvent.getX();
                this.lastY = motionEvent.getY();
                // Touching a new row moves the selection. The old item loses visible and locked,
                // and the new one gains visible. The controller's current layer becomes layer
                // itemCount - position and is saved at once; for example, itemCount 5 and row 1
                // select layer 4.
                if (this.childPosition != this.fragment.lastTouchedPosition) {
                    this.fragment.lastTouchedPosition = this.childPosition;
                    final ItemState selected = this.fragment.leftAdapter.getItem(this.fragment.selectedPosition);
                    final ItemState touched = this.fragment.leftAdapter.getItem(this.childPosition);
                    selected.visible = false;
                    selected.locked = false;
                    this.fragment.leftAdapter.notifyItemChanged(this.fragment.selectedPosition);
                    LayersPreviewFragment.getController(this.fragment).setCurrentLayer(LayersPreviewFragment.getController(this.fragment).project.getLayer(this.fragment.leftAdapter.getItemCount() - this.childPosition));
                    LayersPreviewFragment.getController(this.fragment).project.save();
                    touched.visible = true;
                    this.fragment.leftAdapter.notifyItemChanged(this.childPosition);
                    this.fragment.selectedPosition = this.childPosition;
                    break;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // If leftScrolled was set, the main scroll listener stays attached past this up
                // and the flag is cleared instead.
                if (!this.fragment.leftScrolled) {
                    this.fragment.rightList.removeOnScrollListener(this.fragment.mainScrollListener);
                }
                else {
                    this.fragment.leftScrolled = false;
                }
                this.dragging = false;
                this.totalDeltaX = 0.0f;
                this.totalDeltaY = 0.0f;
                this.totalAbsDeltaX = 0.0f;
                this.fragment.rightList.removeOnItemTouchListener(this.fragment.layerDragListener);
                this.detailsAttached = false;
                break;
            }
        }
        // While not dragging, the parent is kept from intercepting and the event goes to the
        // touched row's details view.
        if (!this.dragging) {
            this.fragment.rightList.requestDisallowInterceptTouchEvent(true);
            if (this.touchedChild != null && this.detailsView != null) {
                this.detailsView.dispatchTouchEvent(motionEvent);
                if (this.detailsView.draggingEnd || this.detailsView.draggingStart) {
                    if (!this.detailsAttached) {
                        this.fragment.rightList.addOnItemTouchListener(this.fragment.layerDragListener);
                        this.detailsAttached = true;
                    }
                    // Within two margins of the right screen edge, the timeline scrolls by the
                    // step in either direction. Elsewhere only leftward steps scroll it; for
                    // example, with screenSize 1080 and margin 40 the edge is at 1000.
                    if (motionEvent.getRawX() > this.fragment.screenSize - this.fragment.margin * 2) {
                        LayersPreviewFragment.getTimelineScrollView(this.fragment).smoothScrollBy((int)this.deltaX, 0);
                    }
                    if (motionEvent.getRawX() < this.fragment.screenSize - this.fragment.margin * 2 && this.deltaX < 0.0f) {
                        LayersPreviewFragment.getTimelineScrollView(this.fragment).smoothScrollBy((int)this.deltaX, 0);
                    }
                    // With draggingEnd, only rightward steps widen the strip and the timeline
                    // content, by the capped step. Neither branch here shrinks them.
                    if (this.detailsView.draggingEnd) {
                        if (this.deltaX > 0.0f) {
                            this.fragment.rightList.getLayoutParams().width += (int)this.deltaX;
                            this.fragment.rightList.invalidate();
                            LayersPreviewFragment.getTimelineContent(this.fragment).getLayoutParams().width += (int)this.deltaX;
                            LayersPreviewFragment.getTimelineContent(this.fragment).requestLayout();
                        }
                    }
                    else {
                        int growth;
                        // Start handle: no growth on leftward steps; otherwise growth is 1.5 ×
                        // step, e.g. step 10 adds 15.
                        if (this.deltaX < 0.0f) {
                            growth = 0;
                        }
                        else {
                            growth = (int)(this.deltaX * 1.5);
                        }
                        this.fragment.rightList.getLayoutParams().width += growth;
                        this.fragment.rightList.invalidate();
                        LayersPreviewFragment.getTimelineContent(this.fragment).getLayoutParams().width += growth;
                        LayersPreviewFragment.getTimelineContent(this.fragment).requestLayout();
                    }
                }
                else if (Math.abs(this.totalDeltaX) > 10.0f) {
                    this.dragging = true;
                }
            }
        }
        else {
            // While dragging, the parent is allowed to take the gesture.
            this.fragment.rightList.requestDisallowInterceptTouchEvent(false);
        }
        // Always returns false, leaving the event unconsumed.
        return false;
    }
}
