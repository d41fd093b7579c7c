/*
 * Blocks touch input to a RecyclerView: intercepting returns true for every event, so the
 * RecyclerView sends each gesture to the empty onTouchEvent, where it is dropped, and neither rows
 * nor scrolling get it.
 */
package garteto.touch;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public final class NoOpTouchListener implements RecyclerView.OnItemTouchListener {
    @Override
    public final boolean onInterceptTouchEvent(RecyclerView v, MotionEvent e) {
        return true;
    }

    @Override
    public final void onTouchEvent(RecyclerView v, MotionEvent e) {
    }

    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
