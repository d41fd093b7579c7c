package garteto.layers;

import android.support.v7.widget.RecyclerView;

import garteto.touch.SelfRemovingScrollListener;

final class LayersPreviewFragment$2 extends SelfRemovingScrollListener
{
    private LayersPreviewFragment fragment;
    
    LayersPreviewFragment$2(final LayersPreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onScrolled(final RecyclerView recyclerView, final int n, final int n2) {
        // leftScrolled is read and reset by the right list's touch handler on its next up event.
        this.fragment.leftScrolled = true;
        this.fragment.leftList.scrollBy(n, n2);
    }
}
