/*
 * Saves a layer's pixel buffer for a SaveLayerTask to a file in the project root. Afterwards, on
 * the main thread, it reports the layer as updated and runs the task's callback.
 */
package garteto.history;

import com.renlenex.animator.common.Logger;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.layer.CameraMaskLayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class WriteLayerFileRunnable implements Runnable
{
    private String fileName;
    private ByteBuffer buffer;
    /**
     * Supplies the manager, layer and callback used here.
     */
    final SaveLayerTask task;

    WriteLayerFileRunnable(final SaveLayerTask task, final String filePath, final ByteBuffer byteBuffer) {
        this.task = task;
        this.fileName = filePath;
        this.buffer = byteBuffer;
    }

    @Override
    public final void run() {
        try {
            // Mode "rw" creates the file when it is absent; FileNotFoundException covers a path
            // that cannot be opened.
            final RandomAccessFile out = new RandomAccessFile(new File(task.manager.drawingView.drawingState.project.getRootFolder(), this.fileName), "rw");
            ((Buffer) buffer).rewind();
            // The rewind above sets the position to 0 before writing. writeAndRelease also closes
            // the file and hands the buffer back to the pool.
            SnapshotIO.writeAndRelease(buffer, out);
            task.manager.handler.post(new Runnable() {
                @Override
                public final void run() {
                    task.manager.drawingView.drawingState.notifyLayerUpdated((WriteLayerFileRunnable.this.task.layer instanceof CameraMaskLayer) ? ((CameraMaskLayer) WriteLayerFileRunnable.this.task.layer).delegate : ((BitmapLayer) WriteLayerFileRunnable.this.task.layer));
                    if (WriteLayerFileRunnable.this.task.callback != null) {
                        WriteLayerFileRunnable.this.task.callback.run();
                    }
                }
            });
        }
        catch (FileNotFoundException exception) {
            // When the file cannot be opened, the callback still runs on the main thread, but the
            // layer is not reported as updated.
            Logger.log(HistoryManager.TAG, new Object[]{"Got unexpected exception: " + exception.getMessage()});
            if (task.callback != null) {
                task.manager.handler.post(task.callback);
            }
        }
    }
}
