/*
 * Sends single taps on RecyclerView rows to a LayerListAdapter.ItemClickListener as a row
 * position. Every event offered for interception goes to a GestureDetector whose listener returns
 * true only from onSingleTapUp, so a tap is recognised on its up event. When a row lies under that
 * point the click is reported and the event is claimed, unlike drags and other gestures, which
 * pass through untouched.
 */
package garteto.touch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.animator.adapters.LayerListAdapter;

public final class SingleTapTouchListener implements RecyclerView.OnItemTouchListener {
    private LayerListAdapter.ItemClickListener listener;
    private GestureDetector gestureDetector;

    public SingleTapTouchListener(Context context, LayerListAdapter.ItemClickListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        boolean result = false;
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        // A null listener or empty spot skips the detector for that event, since && stops at the
        // first false.
        if (childView != null && this.listener != null && this.gestureDetector.onTouchEvent(e)) {
            this.listener.onItemClick(view.getChildPosition(childView));
            // Claiming the up event makes the RecyclerView cancel the touch for the row beneath,
            // so the row's own click handlers do not fire as well.
            result = true;
        }
        return result;
    }

    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public final void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }
}
