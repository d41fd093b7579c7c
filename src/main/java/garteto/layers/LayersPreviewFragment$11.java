package garteto.layers;

/**
 * Starts the playback when run.
 */
final class LayersPreviewFragment$11 implements Runnable
{
    private LayersPreviewFragment fragment;
    
    LayersPreviewFragment$11(final LayersPreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void run() {
        this.fragment.startPlayback();
    }
}
