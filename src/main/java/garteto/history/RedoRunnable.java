/*
 * Finishes a redo step: it tells the drawing state that the layer changed, posts the callback to
 * the main thread and ends the work begun for the step.
 */
package garteto.history;

import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.layer.CameraMaskLayer;
import com.renlenex.animator.drawing.layer.Layer;

public final class RedoRunnable implements Runnable
{
    private HistoryManager manager;
    private Layer layer;
    private Runnable callback;

    public RedoRunnable(HistoryManager manager, Layer layer, Runnable callback) {
        this.manager = manager;
        this.layer = layer;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // A camera mask layer is reported through its delegate; any other layer must be a
        // BitmapLayer, or the cast throws.
        manager.drawingView.drawingState.notifyLayerUpdated((this.layer instanceof CameraMaskLayer) ? ((CameraMaskLayer) this.layer).delegate : ((BitmapLayer) this.layer));
        if (callback != null) {
            manager.handler.post(callback);
        }
        manager.endWork();
    }
}
