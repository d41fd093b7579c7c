/*
 * Copies a pooled buffer's pixels into a layer, returns the buffer to the pool and then runs the
 * optional callback. The buffer must not be used after run, since the pool may hand it out again
 * or free it.
 */
package garteto.history;

import com.renlenex.animator.drawing.layer.Layer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class LayerBufferRunnable implements Runnable
{
    private ByteBuffer buffer;
    private Layer layer;
    private Runnable callback;

    public LayerBufferRunnable(final ByteBuffer buffer, final Layer layer, final Runnable callback) {
        this.buffer = buffer;
        this.layer = layer;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ((Buffer) this.buffer).rewind();
        this.layer.writePixels(this.buffer);
        SnapshotIO.releaseBuffer(this.buffer);
        if (this.callback != null) {
            this.callback.run();
        }
    }
}
