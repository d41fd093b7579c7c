package garteto.layers;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives each row attached to a list its height: row 0 maps to no layer, so it gets none and can
 * never be touched.
 */
final class LayersPreviewFragment$7 implements RecyclerView.OnChildAttachStateChangeListener
{
    private LayersPreviewFragment fragment;
    private RecyclerView list;
    
    LayersPreviewFragment$7(final LayersPreviewFragment fragment, final RecyclerView list) {
        this.fragment = fragment;
        this.list = list;
    }
    
    @Override
    public final void onChildViewAttachedToWindow(final View view) {
        view.getLayoutParams().height = this.fragment.rowHeight(this.list.getChildLayoutPosition(view));
    }
    
    @Override
    public final void onChildViewDetachedFromWindow(final View view) {
    }
}
