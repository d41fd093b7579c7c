package garteto.layers;

import com.mobilelabs.animator.R;
import com.renlenex.animator.adapters.LayerListAdapter;
import com.renlenex.animator.items.ItemState;
import garteto.analytics.AnalyticsTracker;

final class LayersPreviewFragment$12 implements LayerListAdapter.ItemClickListener
{
    private LayersPreviewFragment fragment;
    
    LayersPreviewFragment$12(final LayersPreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    /**
     * Tapping the selected row toggles its lock; tapping another row moves the selection there.
     * Rows run opposite to layer indices: with 6 rows, position 2 selects layer 4.
     */
    @Override
    public final void onItemClick(final int n) {
        final ItemState itemState = (ItemState)this.fragment.leftAdapter.getItem(this.fragment.selectedPosition);
        final ItemState itemState2 = (ItemState)this.fragment.leftAdapter.getItem(n);
        if (itemState2.visible) {
            itemState2.locked = !itemState2.locked;
            if (itemState2.locked) {
                AnalyticsTracker.logLayerOptionsOpen(LayersPreviewFragment.getController(this.fragment).project.getProjectRealName(), "click");
                // -1 is MATCH_PARENT: a locked row widens the list to full width.
                this.fragment.leftList.getLayoutParams().width = -1;
            }
            else {
                this.fragment.leftList.getLayoutParams().width = (int)this.fragment.getResources().getDimension(R.dimen.layer_list_wrapper_width);
            }
            this.fragment.leftAdapter.notifyItemChanged(n);
            return;
        }
        itemState.visible = false;
        itemState.locked = false;
        this.fragment.leftAdapter.notifyItemChanged(this.fragment.selectedPosition);
        LayersPreviewFragment.getController(this.fragment).setCurrentLayer(LayersPreviewFragment.getController(this.fragment).project.getLayer(this.fragment.leftAdapter.getItemCount() - n));
        LayersPreviewFragment.getController(this.fragment).project.save();
        itemState2.visible = true;
        this.fragment.leftAdapter.notifyItemChanged(n);
        this.fragment.selectedPosition = n;
    }
}
