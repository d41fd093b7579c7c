/*
 * Turns single taps on RecyclerView rows into click callbacks carrying the tapped view and its
 * position. Every event offered for interception goes to a GestureDetector whose listener returns
 * true only from onSingleTapUp, so the detector reports true on the up event of a tap.
 * Interception always returns false, so the RecyclerView keeps scrolling and the rows still get
 * every event.
 */
package garteto.touch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class ItemClickTouchListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickListener listener;
    private GestureDetector gestureDetector;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public ItemClickTouchListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // SimpleOnGestureListener returns false for every other gesture, so drags, flings and long
        // presses never count as clicks.
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        // With a null listener or no child under the point the detector is skipped for that event,
        // since && stops at the first false.
        if (childView != null && this.listener != null && this.gestureDetector.onTouchEvent(e)) {
            this.listener.onItemClick(childView, view.getChildPosition(childView));
        }
        return false;
    }

    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public final void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }
}
