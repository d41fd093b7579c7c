package garteto.layers;

import android.view.ViewTreeObserver;

final class LayersPreviewFragment$3 implements ViewTreeObserver.OnScrollChangedListener
{
    private int lastScrollX;
    private LayersPreviewFragment fragment;
    
    LayersPreviewFragment$3(final LayersPreviewFragment fragment) {
        this.lastScrollX = 0;
        this.fragment = fragment;
    }
    
    @Override
    public final void onScrollChanged() {
        if (LayersPreviewFragment.getTimelineScrollView(this.fragment) != null) {
            // A horizontal timeline scroll detaches mainScrollListener from rightList.
            if (this.lastScrollX != LayersPreviewFragment.getTimelineScrollView(this.fragment).getScrollX()) {
                this.lastScrollX = LayersPreviewFragment.getTimelineScrollView(this.fragment).getScrollX();
                this.fragment.rightList.removeOnScrollListener(this.fragment.mainScrollListener);
            }
            if (this.fragment.timeline != null) {
                // Pointer position is a 0–1 fraction of the scrollable range: content 2000, view
                // 800, scrollX 600 give 600 / 1200 = 0.5.
                this.fragment.timeline.setTimeLinePointerPosition((float)LayersPreviewFragment.getTimelineScrollView(this.fragment).getScrollX() / (LayersPreviewFragment.getTimelineContent(this.fragment).getWidth() - LayersPreviewFragment.getTimelineScrollView(this.fragment).getWidth()));
            }
        }
    }
}
