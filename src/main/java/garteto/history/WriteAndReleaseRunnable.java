/*
 * Writes a buffer to a file on the calling thread, returning the buffer to the pool and closing
 * the file, and then runs the optional callback.
 */
package garteto.history;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public final class WriteAndReleaseRunnable implements Runnable
{
    private ByteBuffer buffer;
    private RandomAccessFile file;
    private Runnable callback;

    public WriteAndReleaseRunnable(final ByteBuffer byteBuffer, final RandomAccessFile randomAccessFile, final Runnable runnable) {
        this.buffer = byteBuffer;
        this.file = randomAccessFile;
        this.callback = runnable;
    }

    @Override
    public final void run() {
        // If the write throws, the exception propagates and the callback does not run.
        SnapshotIO.writeAndRelease(this.buffer, this.file);
        if (this.callback != null) {
            this.callback.run();
        }
    }
}
