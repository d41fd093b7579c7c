package garteto.layers;

import android.support.v7.widget.RecyclerView;

import garteto.touch.SelfRemovingScrollListener;

final class LayersPreviewFragment$15 extends SelfRemovingScrollListener
{
    private LayersPreviewFragment fragment;
    
    LayersPreviewFragment$15(final LayersPreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onScrolled(final RecyclerView recyclerView, final int n, final int n2) {
        // Repeats each scroll step on rightList so it stays level with the list being scrolled.
        this.fragment.rightList.scrollBy(n, n2);
    }
}
