package garteto.history;

import com.renlenex.animator.common.Logger;
import com.renlenex.animator.drawing.util.BufferWriter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * The callback runs in the finally block, so it runs even when the read throws, and the exception
 * still propagates. The buffer is not released and stays with the caller.
 */
public final class ReadAndCloseRunnable implements Runnable
{
    private ByteBuffer buffer;
    private RandomAccessFile file;
    private Runnable callback;

    public ReadAndCloseRunnable(final ByteBuffer byteBuffer, final RandomAccessFile randomAccessFile, final Runnable runnable) {
        this.buffer = byteBuffer;
        this.file = randomAccessFile;
        this.callback = runnable;
    }

    @Override
    public final void run() {
        try {
            BufferWriter.writeBufferAt(this.buffer, this.file);
        } finally {
            try {
                this.file.close();
            }
            catch (IOException e) {
                Logger.log(SnapshotIO.TAG, new Object[]{"Got unexpected exception: " + e.getMessage()});
            }
            if (this.callback != null) {
                this.callback.run();
            }
        }
    }
}
