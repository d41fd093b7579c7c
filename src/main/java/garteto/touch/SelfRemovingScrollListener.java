package garteto.touch;

import android.support.v7.widget.RecyclerView;

public class SelfRemovingScrollListener extends RecyclerView.OnScrollListener {
    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // 0 is SCROLL_STATE_IDLE: the listener detaches itself once scrolling settles.
        if (newState == 0) {
            recyclerView.removeOnScrollListener(this);
        }
    }
}
