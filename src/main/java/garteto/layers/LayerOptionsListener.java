/*
 * Applies the per-layer options chosen in a layer row to the layer list screen. Once playback has
 * stopped, each change takes the same path: log the option, write it to the selected row's
 * LayerSettings in the right list and to the controller's current layer, save the project, drop
 * the cached frames from the selected layer's index and redraw. Copy reloads all layers instead.
 * Delete goes through a confirm dialog whose positive button hands over to LayerDeleter. All state
 * is read through the fragment's controller, whose layerIndex names the selected layer.
 */
package garteto.layers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.mobilelabs.animator.R;
import com.renlenex.animator.adapters.LayerListAdapter;
import com.renlenex.animator.items.ItemState;
import com.renlenex.animator.items.LayerSettings;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.utils.PlaybackTask;

import garteto.analytics.AnalyticsTracker;

/**
 * Layer option actions from a row. Every change except edit runs inside the onStopped callback
 * passed to stopPlayback; delete does so after confirmation.
 */
final class LayerOptionsListener implements LayerListAdapter.LayerActionListener
{
    /**
     * The fragment whose adapters, lists and controller every action reads and changes; the nested
     * listeners reach it through outer.
     */
    final LayersPreviewFragment fragment;
    
    LayerOptionsListener(final LayersPreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    /**
     * The checked value is captured here and used only later, when playback reports that it has
     * stopped.
     */
    @Override
    public final void onAutoReverseChanged(final boolean checked) {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).project.getProjectRealName(), "drawing", "autoreverse");
                // Row for the selected layer is itemCount - selectedIndex, the same mapping the
                // lists use throughout.
                final int position = LayerOptionsListener.this.fragment.rightAdapter.getItemCount() - LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).layerIndex;
                ((LayerSettings)LayerOptionsListener.this.fragment.rightAdapter.getItem(position)).autoReverse = checked;
                // Rebinds just that row so its control shows the new value.
                LayerOptionsListener.this.fragment.rightAdapter.notifyItemChanged(position);
                // The value is set on the layer as well as on the row, so the two agree after the
                // change.
                LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).getCurrentLayer().setAutoReverse(checked);
                // Each setting is written to the row's LayerSettings, the current layer and the
                // saved project; cached frames from the selected index on are then cleared.
                LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).project.save();
                FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).layerIndex);
                // Redraws the preview with the new setting.
                LayerOptionsListener.this.fragment.refresh();
            }
        });
    }
    
    /**
     * Unlike the other options, copy does not touch a single row: it copies through the fragment
     * and then reloads the layers.
     */
    @Override
    public final void onCopyClick() {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                LayersPreviewFragment.copySelectedLayer(LayerOptionsListener.this.fragment);
                // LayersReloadedListener receives this playback callback as its argument.
                LayersPreviewFragment.reloadLayers(LayerOptionsListener.this.fragment, new LayersPreviewFragment.LayersReloadedListener(this));
            }
        });
    }
    
    @Override
    public final void onDeleteClick() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
        builder.setMessage(R.string.layer_delete_confirm_text);
        // Delete asks for confirmation first; only the positive button removes anything.
        builder.setPositiveButton("Delete", new DeleteConfirmListener(this));
        builder.setNegativeButton("Cancel", new DeleteCancelListener());
        // Nothing is stopped or logged until the user answers, so playback keeps running while the
        // dialog shows.
        builder.create().show();
    }
    
    /**
     * Duration and start both call updateRowStrip, but only duration passes a new value to it.
     */
    @Override
    public final void onDurationChanged(final int duration) {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).project.getProjectRealName(), "drawing", "duration");
                // Position example: with 5 rows and layerIndex 2, the row is 3.
                final int position = LayerOptionsListener.this.fragment.rightAdapter.getItemCount() - LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).layerIndex;
                ((LayerSettings)LayerOptionsListener.this.fragment.rightAdapter.getItem(position)).duration = duration;
                LayerOptionsListener.this.fragment.rightAdapter.notifyItemChanged(position);
                // The current layer gets the same duration that was written to the row's settings.
                LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).getCurrentLayer().setDuration(duration);
                // updateRowStrip receives the row position and the new duration.
                LayersPreviewFragment.updateRowStrip(LayerOptionsListener.this.fragment, position, duration);
                // The project is saved only after the row, the layer and the strip all hold the
                // new duration.
                LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).project.save();
                FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).layerIndex);
                // Duration, scale and start changes also refresh the panels; opacity and
                // auto-reverse refresh only the preview.
                LayerOptionsListener.this.fragment.refreshPanels();
                LayerOptionsListener.this.fragment.refresh();
            }
        });
    }
    
    @Override
    public final void onEditClick() {
        // Edit logs two events: the option change, and an edit click with the source context.
        AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(this.fragment).project.getProjectRealName(), "drawing", "edit");
        AnalyticsTracker.logLayerEditClicked(LayersPreviewFragment.getController(this.fragment).project.getProjectRealName(), "context");
        // Edit is not wrapped in the onStopped callback: the panel slides to panelBottomY and the
        // editor opens when the slide ends.
        this.fragment.layerPanel.animate().y(this.fragment.panelBottomY).setListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(final Animator animator) {
                super.onAnimationEnd(animator);
                // The editor opens only after the panel has reached panelBottomY.
                LayerOptionsListener.this.fragment.openEditor();
            }
        });
    }
    
    /**
     * Opacity skips the row update and notifyItemChanged, so neither list is rebound.
     */
    @Override
    public final void onOpacityChanged(final float opacity) {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).project.getProjectRealName(), "drawing", "opacity");
                // Opacity is stored on the layer only; no row setting is updated.
                LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).getCurrentLayer().setOpacity(opacity);
                // As in the other options, the save comes before the cache is cleared and the
                // preview redrawn.
                LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).project.save();
                FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).layerIndex);
                LayerOptionsListener.this.fragment.refresh();
            }
        });
    }
    
    /**
     * Scale follows the same steps as duration, without updateRowStrip.
     */
    @Override
    public final void onScaleChanged(final int scale) {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                // Scale is logged under the option name slowmo.
                AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).project.getProjectRealName(), "drawing", "slowmo");
                final int position = LayerOptionsListener.this.fragment.rightAdapter.getItemCount() - LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).layerIndex;
                ((LayerSettings)LayerOptionsListener.this.fragment.rightAdapter.getItem(position)).scale = scale;
                LayerOptionsListener.this.fragment.rightAdapter.notifyItemChanged(position);
                // The layer gets the same scale that was written to the row.
                LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).getCurrentLayer().setScale(scale);
                LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).project.save();
                FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).layerIndex);
                LayerOptionsListener.this.fragment.refreshPanels();
                LayerOptionsListener.this.fragment.refresh();
            }
        });
    }
    
    /**
     * Start changes the row's settings in place and keeps the row's duration for the strip.
     */
    @Override
    public final void onStartChanged(final int start) {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).project.getProjectRealName(), "drawing", "start");
                final int position = LayerOptionsListener.this.fragment.rightAdapter.getItemCount() - LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).layerIndex;
                // The settings object is kept in a local because its duration is read again below.
                final LayerSettings layerSettings = (LayerSettings)LayerOptionsListener.this.fragment.rightAdapter.getItem(position);
                layerSettings.start = start;
                LayerOptionsListener.this.fragment.rightAdapter.notifyItemChanged(position);
                LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).getCurrentLayer().setStart(start);
                // A start change passes the row's existing duration to updateRowStrip.
                LayersPreviewFragment.updateRowStrip(LayerOptionsListener.this.fragment, position, layerSettings.duration);
                LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).project.save();
                FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(LayerOptionsListener.this.fragment).layerIndex);
                LayerOptionsListener.this.fragment.refreshPanels();
                LayerOptionsListener.this.fragment.refresh();
            }
        });
    }

    /**
     * Positive button of the delete dialog; it only starts the stop-then-delete sequence.
     */
    static final class DeleteConfirmListener implements DialogInterface.OnClickListener
    {
        final LayerOptionsListener outer;

        DeleteConfirmListener(final LayerOptionsListener outer) {
            this.outer = outer;
        }

        @Override
        public final void onClick(final DialogInterface dialogInterface, final int which) {
            // Confirmed delete runs in the onStopped callback passed to stopPlayback.
            LayersPreviewFragment.stopPlayback(this.outer.fragment, new LayerDeleter(this));
        }
    }

    /**
     * Holds the confirm listener only to reach the fragment through outer.
     */
    static final class LayerDeleter implements PlaybackTask.PlaybackListener
    {
        private DeleteConfirmListener clickListener;

        LayerDeleter(final DeleteConfirmListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * Deletes the selected layer and its rows in both lists, then selects a neighbouring layer.
         */
        @Override
        public final void onStopped() {
            AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getProjectRealName(), "drawing", "delete");
            // The index is read before removal, and every position below is computed from it.
            final int selectedIndex = LayersPreviewFragment.getController(this.clickListener.outer.fragment).layerIndex;
            // The project list is shortened first, so the size check below sees the count after
            // deletion.
            LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getLayers().remove(selectedIndex);
            // Row positions come from itemCount - selectedIndex, computed before each list shrinks.
            this.clickListener.outer.fragment.leftAdapter.remove(this.clickListener.outer.fragment.leftAdapter.getItem(this.clickListener.outer.fragment.leftAdapter.getItemCount() - selectedIndex));
            // Each list's position comes from its own count; for example, 4 rows and index 1
            // removes row 3.
            this.clickListener.outer.fragment.rightAdapter.remove(this.clickListener.outer.fragment.rightAdapter.getItem(this.clickListener.outer.fragment.rightAdapter.getItemCount() - selectedIndex));
            // Keeps the same index unless the deleted layer was the last; e.g. 3 layers, delete index
            // 2, select index 1.
            int newIndex = selectedIndex;
            if (selectedIndex >= LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getLayers().size()) {
                newIndex = selectedIndex - 1;
            }
            // Selects the layer at newIndex from the shortened list.
            LayersPreviewFragment.getController(this.clickListener.outer.fragment).setCurrentLayer(LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getLayer(newIndex));
            LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.save();
            // Row position for the new selection is taken after removal.
            this.clickListener.outer.fragment.selectedPosition = this.clickListener.outer.fragment.leftAdapter.getItemCount() - newIndex;
            // The item is checked for null before its visible flag is set to show the selection.
            final ItemState item = this.clickListener.outer.fragment.leftAdapter.getItem(this.clickListener.outer.fragment.selectedPosition);
            if (item != null) {
                item.visible = true;
            }
            // layerIndex is read after setCurrentLayer, so clearing starts from the controller's
            // index as it is now.
            FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(this.clickListener.outer.fragment).layerIndex);
            // The count works out to newIndex, so the range runs from the new selection's row to the
            // end: 5 rows, newIndex = 2 rebinds rows 3 and 4.
            this.clickListener.outer.fragment.rightAdapter.notifyItemRangeChanged(this.clickListener.outer.fragment.rightAdapter.getItemCount() - newIndex, this.clickListener.outer.fragment.rightAdapter.getItemCount() - (this.clickListener.outer.fragment.rightAdapter.getItemCount() - newIndex));
            // The timeline gets the layer count less one, the frames length and the layer starts
            // of the shortened project.
            this.clickListener.outer.fragment.timeline.setLayersData(LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getLayersCount() - 1, LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getFramesLength(), LayersPreviewFragment.getController(this.clickListener.outer.fragment).project.getLayersStart());
            // Resets the list to its narrow width, undoing a locked row's full width.
            this.clickListener.outer.fragment.leftList.getLayoutParams().width = (int)this.clickListener.outer.fragment.getResources().getDimension(R.dimen.layer_list_wrapper_width);
            // Redraws the preview once both lists and the timeline match the project.
            this.clickListener.outer.fragment.refresh();
        }
    }

    static final class DeleteCancelListener implements DialogInterface.OnClickListener
    {
        @Override
        public final void onClick(final DialogInterface dialogInterface, final int which) {
            // Cancel only closes the dialog; no layer changes.
            dialogInterface.dismiss();
        }
    }
}
