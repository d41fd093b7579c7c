/*
 * Finishes an undo step by reporting the changed layer, pushing a fresh snapshot built from the
 * drawing state, ending the work and posting the callback.
 */
package garteto.history;

import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.layer.CameraMaskLayer;
import com.renlenex.animator.drawing.layer.Layer;

public final class UndoRunnable implements Runnable
{
    private HistoryManager manager;
    private Layer layer;
    private Runnable callback;

    public UndoRunnable(final HistoryManager manager, final Layer layer, final Runnable callback) {
        this.manager = manager;
        this.layer = layer;
        this.callback = callback;
    }

    @Override
    public final void run() {
        manager.drawingView.drawingState.notifyLayerUpdated((this.layer instanceof CameraMaskLayer) ? ((CameraMaskLayer) this.layer).delegate : ((BitmapLayer) this.layer));
        // Pushing drops any redo entries. The observer notification it posts reaches the handler
        // before endWork's idle notice, so observers see the new history first.
        manager.pushSnapshot(manager.drawingView.drawingState.createSnapshot(manager.history.current().key));
        manager.endWork();
        if (this.callback != null) {
            manager.handler.post(callback);
        }
    }
}
