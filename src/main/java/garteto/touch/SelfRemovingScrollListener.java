/*
 * One-shot scroll listener that stays registered only until the RecyclerView reports the idle
 * state; onScrollStateChanged is final, so subclasses can override only onScrolled.
 */
package garteto.touch;

import android.support.v7.widget.RecyclerView;

public class SelfRemovingScrollListener extends RecyclerView.OnScrollListener {
    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // The listener detaches itself once scrolling settles.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            recyclerView.removeOnScrollListener(this);
        }
    }
}
