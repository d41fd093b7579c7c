package garteto.layers;

import android.animation.Animator;
import android.app.AlertDialog;

import com.mobilelabs.animator.R;
import com.renlenex.animator.adapters.LayerListAdapter;
import com.renlenex.animator.items.LayerSettings;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.utils.PlaybackTask;
import garteto.analytics.AnalyticsTracker;
import garteto.listeners.AnimatorEndAdapter;

/**
 * Layer option actions from a row. Every change except edit runs inside the onStopped callback
 * passed to stopPlayback; delete does so after confirmation.
 */
final class LayersPreviewFragment$14 implements LayerListAdapter.LayerActionListener
{
    final LayersPreviewFragment fragment;
    
    LayersPreviewFragment$14(final LayersPreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onAutoReverseChanged(final boolean b) {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).project.getProjectRealName(), "drawing", "autoreverse");
                // Row for the selected layer is itemCount - selectedIndex, the same mapping the
                // lists use throughout.
                final int position = LayersPreviewFragment$14.this.fragment.rightAdapter.getItemCount() - LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).layerIndex;
                ((LayerSettings)LayersPreviewFragment$14.this.fragment.rightAdapter.getItem(position)).autoReverse = b;
                LayersPreviewFragment$14.this.fragment.rightAdapter.notifyItemChanged(position);
                LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).getCurrentLayer().setAutoReverse(b);
                // Each setting is written to the row's LayerSettings, the current layer and the
                // saved project; cached frames from the selected index on are then cleared.
                LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).project.save();
                FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).layerIndex);
                LayersPreviewFragment$14.this.fragment.refresh();
            }
        });
    }
    
    @Override
    public final void onCopyClick() {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                LayersPreviewFragment.copySelectedLayer(LayersPreviewFragment$14.this.fragment);
                LayersPreviewFragment.reloadLayers(LayersPreviewFragment$14.this.fragment, new LayersPreviewFragment.LayersReloadedListener(this));
            }
        });
    }
    
    @Override
    public final void onDeleteClick() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
        builder.setMessage(R.string.layer_delete_confirm_text);
        // Delete asks for confirmation first; only the positive button removes anything.
        builder.setPositiveButton("Delete", new LayersPreviewFragment$14$8(this));
        builder.setNegativeButton("Cancel", new LayersPreviewFragment$14$9());
        builder.create().show();
    }
    
    @Override
    public final void onDurationChanged(final int n) {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).project.getProjectRealName(), "drawing", "duration");
                final int position = LayersPreviewFragment$14.this.fragment.rightAdapter.getItemCount() - LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).layerIndex;
                ((LayerSettings)LayersPreviewFragment$14.this.fragment.rightAdapter.getItem(position)).duration = n;
                LayersPreviewFragment$14.this.fragment.rightAdapter.notifyItemChanged(position);
                LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).getCurrentLayer().setDuration(n);
                // updateRowStrip receives the row position and the new duration.
                LayersPreviewFragment.updateRowStrip(LayersPreviewFragment$14.this.fragment, position, n);
                LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).project.save();
                FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).layerIndex);
                // Duration, scale and start changes also refresh the panels; opacity and
                // auto-reverse refresh only the preview.
                LayersPreviewFragment$14.this.fragment.refreshPanels();
                LayersPreviewFragment$14.this.fragment.refresh();
            }
        });
    }
    
    @Override
    public final void onEditClick() {
        AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(this.fragment).project.getProjectRealName(), "drawing", "edit");
        AnalyticsTracker.logLayerEditClicked(LayersPreviewFragment.getController(this.fragment).project.getProjectRealName(), "context");
        // Edit is not wrapped in the onStopped callback: the panel slides to panelBottomY and the
        // editor opens when the slide ends.
        this.fragment.layerPanel.animate().y(this.fragment.panelBottomY).setListener(new AnimatorEndAdapter() {
            @Override
            public final void onAnimationEnd(final Animator animator) {
                super.onAnimationEnd(animator);
                LayersPreviewFragment$14.this.fragment.openEditor();
            }
        });
    }
    
    @Override
    public final void onOpacityChanged(final float n) {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).project.getProjectRealName(), "drawing", "opacity");
                // Opacity is stored on the layer only; no row setting is updated.
                LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).getCurrentLayer().setOpacity(n);
                LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).project.save();
                FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).layerIndex);
                LayersPreviewFragment$14.this.fragment.refresh();
            }
        });
    }
    
    @Override
    public final void onScaleChanged(final int n) {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).project.getProjectRealName(), "drawing", "slowmo");
                final int position = LayersPreviewFragment$14.this.fragment.rightAdapter.getItemCount() - LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).layerIndex;
                ((LayerSettings)LayersPreviewFragment$14.this.fragment.rightAdapter.getItem(position)).scale = n;
                LayersPreviewFragment$14.this.fragment.rightAdapter.notifyItemChanged(position);
                LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).getCurrentLayer().setScale(n);
                LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).project.save();
                FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).layerIndex);
                LayersPreviewFragment$14.this.fragment.refreshPanels();
                LayersPreviewFragment$14.this.fragment.refresh();
            }
        });
    }
    
    @Override
    public final void onStartChanged(final int n) {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                AnalyticsTracker.logLayerOptionChanged(LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).project.getProjectRealName(), "drawing", "start");
                final int position = LayersPreviewFragment$14.this.fragment.rightAdapter.getItemCount() - LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).layerIndex;
                final LayerSettings layerSettings = (LayerSettings)LayersPreviewFragment$14.this.fragment.rightAdapter.getItem(position);
                layerSettings.start = n;
                LayersPreviewFragment$14.this.fragment.rightAdapter.notifyItemChanged(position);
                LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).getCurrentLayer().setStart(n);
                // A start change passes the row's existing duration to updateRowStrip.
                LayersPreviewFragment.updateRowStrip(LayersPreviewFragment$14.this.fragment, position, layerSettings.duration);
                LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).project.save();
                FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(LayersPreviewFragment$14.this.fragment).layerIndex);
                LayersPreviewFragment$14.this.fragment.refreshPanels();
                LayersPreviewFragment$14.this.fragment.refresh();
            }
        });
    }
}
