package garteto.layers;

import com.mobilelabs.animator.R;
import com.renlenex.animator.items.ItemState;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.utils.PlaybackTask;
import garteto.analytics.AnalyticsTracker;

final class LayersPreviewFragment$14$8$1 implements PlaybackTask.PlaybackListener
{
    private LayersPreviewFragment$14$8 clickListener;
    
    LayersPreviewFragment$14$8$1(final LayersPreviewFragment$14$8 clickListener) {
        this.clickListener = clickListener;
    }
    
    /**
     * Deletes the selected layer and its rows in both lists, then selects a neighbouring layer.
     */
    @Override
    public final void onStopped() {
        AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getProjectRealName(), "drawing", "delete");
        final int selectedIndex = LayersPreviewFragment.getController(this.clickListener.outer.fragment).layerIndex;
        LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getLayers().remove(selectedIndex);
        // Row positions come from itemCount - selectedIndex, computed before each list shrinks.
        this.clickListener.outer.fragment.leftAdapter.remove(this.clickListener.outer.fragment.leftAdapter.getItem(this.clickListener.outer.fragment.leftAdapter.getItemCount() - selectedIndex));
        this.clickListener.outer.fragment.rightAdapter.remove(this.clickListener.outer.fragment.rightAdapter.getItem(this.clickListener.outer.fragment.rightAdapter.getItemCount() - selectedIndex));
        // Keeps the same index unless the deleted layer was the last; e.g. 3 layers, delete index
        // 2, select index 1.
        int n = selectedIndex;
        if (selectedIndex >= LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getLayers().size()) {
            n = selectedIndex - 1;
        }
        LayersPreviewFragment.getController(this.clickListener.outer.fragment).setCurrentLayer(LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getLayer(n));
        LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.save();
        // Row position for the new selection is taken after removal.
        this.clickListener.outer.fragment.selectedPosition = this.clickListener.outer.fragment.leftAdapter.getItemCount() - n;
        final ItemState item = (ItemState)this.clickListener.outer.fragment.leftAdapter.getItem(this.clickListener.outer.fragment.selectedPosition);
        if (item != null) {
            item.visible = true;
        }
        FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(this.clickListener.outer.fragment).layerIndex);
        // The count works out to n, so the range runs from the new selection's row to the end: 5
        // rows, n = 2 rebinds rows 3 and 4.
        this.clickListener.outer.fragment.rightAdapter.notifyItemRangeChanged(this.clickListener.outer.fragment.rightAdapter.getItemCount() - n, this.clickListener.outer.fragment.rightAdapter.getItemCount() - (this.clickListener.outer.fragment.rightAdapter.getItemCount() - n));
        this.clickListener.outer.fragment.timeline.setLayersData(LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getLayersCount() - 1, LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getFramesLength(), LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getLayersStart());
        // Resets the list to its narrow width, undoing a locked row's full width.
        this.clickListener.outer.fragment.leftList.getLayoutParams().width = (int)this.clickListener.outer.fragment.getResources().getDimension(R.dimen.layer_list_wrapper_width);
        this.clickListener.outer.fragment.refresh();
    }
}
