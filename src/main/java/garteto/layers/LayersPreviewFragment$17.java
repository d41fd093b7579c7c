package garteto.layers;

import com.renlenex.animator.items.LayerSettings;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.utils.LayerDetailsView;
import com.renlenex.animator.utils.LayersTimelineView;
import com.renlenex.animator.utils.PlaybackTask;

/**
 * Start and duration edits from a details view: committed edits run in the onStopped callback
 * passed to stopPlayback, drags update the timeline directly.
 */
final class LayersPreviewFragment$17 implements LayerDetailsView.LayerDetailsListener
{
    final LayersPreviewFragment fragment;
    
    LayersPreviewFragment$17(final LayersPreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onDurationChanged(final int n) {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                final int position = LayersPreviewFragment$17.this.fragment.rightAdapter.getItemCount() - LayersPreviewFragment.getController(LayersPreviewFragment$17.this.fragment).layerIndex;
                ((LayerSettings)LayersPreviewFragment$17.this.fragment.rightAdapter.getItem(position)).duration = n;
                LayersPreviewFragment.getController(LayersPreviewFragment$17.this.fragment).getCurrentLayer().setDuration(n);
                LayersPreviewFragment.updateRowStrip(LayersPreviewFragment$17.this.fragment, position, n);
                LayersPreviewFragment.getController(LayersPreviewFragment$17.this.fragment).project.save();
                // Duration change rebuilds timeline markers for the new total frame length.
                LayersPreviewFragment$17.this.fragment.timeline.rebuildMarkers(LayersPreviewFragment.getController(LayersPreviewFragment$17.this.fragment).project.getFramesLength());
                LayersPreviewFragment$17.this.fragment.timeline.invalidate();
                FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(LayersPreviewFragment$17.this.fragment).layerIndex);
                LayersPreviewFragment$17.this.fragment.refreshPanels();
                LayersPreviewFragment$17.this.fragment.refresh();
            }
        });
    }
    
    @Override
    public final void onDurationDragged(final int n) {
    }
    
    @Override
    public final void onStartChanged(final int n) {
        LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
            @Override
            public final void onStopped() {
                final int position = LayersPreviewFragment$17.this.fragment.rightAdapter.getItemCount() - LayersPreviewFragment.getController(LayersPreviewFragment$17.this.fragment).layerIndex;
                final LayerSettings layerSettings = (LayerSettings)LayersPreviewFragment$17.this.fragment.rightAdapter.getItem(position);
                layerSettings.start = n;
                LayersPreviewFragment.getController(LayersPreviewFragment$17.this.fragment).getCurrentLayer().setStart(n);
                LayersPreviewFragment.updateRowStrip(LayersPreviewFragment$17.this.fragment, position, layerSettings.duration);
                LayersPreviewFragment.getController(LayersPreviewFragment$17.this.fragment).project.save();
                FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(LayersPreviewFragment$17.this.fragment).layerIndex);
                // Start change resets the timeline from the project's layer starts, passing
                // layersCount - 1.
                LayersPreviewFragment$17.this.fragment.timeline.setLayersData(LayersPreviewFragment.getController(LayersPreviewFragment$17.this.fragment).project.getLayersCount() - 1, LayersPreviewFragment.getController(LayersPreviewFragment$17.this.fragment).project.getFramesLength(), LayersPreviewFragment.getController(LayersPreviewFragment$17.this.fragment).project.getLayersStart());
                LayersPreviewFragment$17.this.fragment.refreshPanels();
                LayersPreviewFragment$17.this.fragment.refresh();
            }
        });
    }
    
    @Override
    public final void onStartDragged(final int n) {
        final LayersTimelineView view = this.fragment.timeline;
        // Marker index is selectedIndex - 1.
        final int layerIndex = LayersPreviewFragment.getController(this.fragment).layerIndex - 1;
        final float trackWidth = view.trackRect.right - view.trackRect.left;
        // When n × frameWidth exceeds frameCount, markers are rebuilt for frameCount + n frames;
        // otherwise frameWidth becomes track width over frameCount, e.g. 900 / 30 = 30.
        if (n * view.frameWidth > view.frameCount) {
            view.rebuildMarkers(view.frameCount + n);
        }
        else {
            view.frameWidth = trackWidth / view.frameCount;
        }
        // The selected marker shifts right by frameWidth × n, e.g. 30 × 2 = 60.
        view.markerRects.get(layerIndex).offset(view.frameWidth * n, 0.0f);
        view.invalidate();
    }
}
