package garteto.layers;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * Attached to the right list while a strip handle is dragged: the list then takes every event
 * from its rows and does not scroll. The drag itself is followed by the list's touch listener.
 */
final class LayersPreviewFragment$16 implements RecyclerView.OnItemTouchListener
{
    @Override
    public final boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
        return true;
    }
    
    @Override
    public final void onTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
    }
    
    @Override
    public final void onRequestDisallowInterceptTouchEvent(final boolean b) {
    }
}
