package garteto.layers;

import com.renlenex.animator.utils.PlaybackTask;

/**
 * Starts the playback when run; asks for a start again when a stop it waited for has ended.
 */
final class LayersPreviewFragment$11 implements Runnable, PlaybackTask.PlaybackListener
{
    private LayersPreviewFragment fragment;
    
    LayersPreviewFragment$11(final LayersPreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void run() {
        this.fragment.startPlayback();
    }
    
    @Override
    public final void onStopped() {
        this.fragment.refresh();
    }
}
