/*
 * Static helpers for the history's file storage: moving pixel buffers between layers and files,
 * pooling native ByteBuffers, and reading and writing the index file that names the selected and
 * last snapshots. Buffers come from acquireBuffer and go back through releaseBuffer, and both
 * methods are synchronized on the class. loadHistory reads the index and follows snapshot links
 * backwards to rebuild a BoundedStack.
 */
package garteto.history;

import com.renlenex.animator.common.ImageOpCommon;
import com.renlenex.animator.common.Logger;
import com.renlenex.animator.drawing.layer.Layer;
import com.renlenex.animator.drawing.project.Project;
import com.renlenex.animator.drawing.state.Snapshot;
import com.renlenex.animator.drawing.util.BufferWriter;
import com.renlenex.animator.drawing.util.ObjectStore;
import com.renlenex.animator.photo.exception.InvalidIndexFileException;
import com.renlenex.animator.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SnapshotIO
{
    public static final String TAG;
    /**
     * Holds at most three buffers, because releaseBuffer frees any beyond that.
     */
    private static final List<ByteBuffer> bufferPool;

    /**
     * The argument is not used, and the instance holds no state.
     */
    public SnapshotIO(final HistoryManager historyManager) {
    }

    /**
     * The buffer goes back to the pool only if the write succeeds. The file is closed either way,
     * and a failing close is logged rather than thrown.
     */
    public static void writeAndRelease(final ByteBuffer byteBuffer, final RandomAccessFile randomAccessFile) {
        try {
            BufferWriter.writeBuffer(byteBuffer, randomAccessFile);
            releaseBuffer(byteBuffer);
        } finally {
            try {
                randomAccessFile.close();
            }
            catch (IOException e) {
                Logger.log(TAG, new Object[]{"Got unexpected exception: " + e.getMessage()});
            }
        }
    }

    /**
     * Fills the buffer from the start of the file, then closes the file. The caller keeps
     * ownership of the buffer, which is not released here.
     */
    public static void readAndClose(final ByteBuffer byteBuffer, final RandomAccessFile randomAccessFile) {
        try {
            BufferWriter.writeBufferAt(byteBuffer, randomAccessFile);
        } finally {
            try {
                randomAccessFile.close();
            }
            catch (IOException e) {
                Logger.log(TAG, new Object[]{"Got unexpected exception: " + e.getMessage()});
            }
        }
    }

    /**
     * Fills the buffer from the start of the file.
     */
    public static void readBuffer(final ByteBuffer byteBuffer, final RandomAccessFile randomAccessFile) {
        // Unlike readAndClose, this leaves the file open for the caller to close.
        BufferWriter.writeBufferAt(byteBuffer, randomAccessFile);
    }

    /**
     * Loads a file's pixels into the layer, or clears the layer when the file does not exist. The
     * buffer is sized to the layer's byte count and returned to the pool after the copy.
     */
    public static void loadLayerBuffer(final Layer layer, final File file) {
        if (file.exists()) {
            final ByteBuffer buffer = acquireBuffer(layer.getByteCount());
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(file, "rw");
                readAndClose(buffer, randomAccessFile);
                ((Buffer) buffer).rewind();
                // Rewinding after the read lets writePixels take the buffer from position 0.
                layer.writePixels(buffer);
                releaseBuffer(buffer);
            }
            catch (FileNotFoundException exception) {
                // If the file cannot be opened, the error is logged and the layer keeps its old
                // pixels.
                Logger.log(SnapshotIO.TAG, new Object[]{"Got unexpected exception: " + exception.getMessage()});
            }
            finally {
                if (randomAccessFile != null) {
                    try {
                        // readAndClose has already closed the file. Closing a RandomAccessFile
                        // again has no effect.
                        randomAccessFile.close();
                    }
                    catch (IOException exception2) {
                        Logger.log(SnapshotIO.TAG, new Object[]{"Got unexpected exception: " + exception2.getMessage()});
                    }
                }
            }
            return;
        }
        layer.clear();
    }

    /**
     * Only the first pooled buffer is tried, and it is taken only when its limit equals byteCount;
     * otherwise a new native buffer is allocated and the pool is left as it is. Example: with one
     * 4,000,000-byte buffer pooled, a request for 4,000,000 bytes takes it, and a request for
     * 2,000,000 bytes allocates a new buffer.
     */
    public static synchronized ByteBuffer acquireBuffer(final long byteCount) {
        if (bufferPool.size() > 0) {
            final ByteBuffer buffer = bufferPool.get(0);
            ((Buffer) buffer).rewind();
            if (buffer.remaining() == byteCount) {
                bufferPool.remove(0);
                return buffer;
            }
        }
        return ImageOpCommon.allocNativeBuffer(byteCount);
    }

    public static synchronized void releaseBuffer(final ByteBuffer buffer) {
        // Keeps up to three buffers; a fourth release frees the buffer at once, so callers must
        // never use a buffer after releasing it.
        if (bufferPool.size() < 3) {
            bufferPool.add(buffer);
        } else {
            ImageOpCommon.freeNativeBuffer(buffer);
        }
    }

    /**
     * The index file must have exactly two lines: the selected snapshot key, then the last one,
     * and the selected snapshot must be readable and on the chain. The history is rebuilt by
     * following previousSnapshotKey back from the last snapshot, then reversed so the oldest
     * comes first.
     */
    public static BoundedStack<Snapshot> loadHistory(final Project project) throws InvalidIndexFileException {
        final List<String> lines = FileUtils.readLines(project.getIndexFile());
        if (lines.size() != 2) {
            throw new InvalidIndexFileException("Index file must contain 2 lines");
        }
        final String selectedSnapshotKey = lines.get(0);
        final String lastSnapshotKey = lines.get(1);
        // Snapshot files are named by their keys under the project root.
        final Snapshot selectedSnapshot = (Snapshot) ObjectStore.readObject(new File(project.getRootFolder(), selectedSnapshotKey));
        if (selectedSnapshot == null) {
            throw new InvalidIndexFileException("Selected snapshot cannot be read");
        }
        Snapshot lastSnapshot = null;
        // When the selected snapshot is also the last one, the object already read is reused.
        if (lastSnapshotKey.equals(selectedSnapshotKey)) {
            lastSnapshot = selectedSnapshot;
        } else {
            lastSnapshot = (Snapshot) ObjectStore.readObject(new File(project.getRootFolder(), lastSnapshotKey));
        }
        List<Snapshot> orderedSnapshots = new ArrayList<Snapshot>();
        orderedSnapshots.add(lastSnapshot);
        // walk back from the last snapshot to the first one
        while (lastSnapshot != null && lastSnapshot.previousSnapshotKey != null) {
            if (lastSnapshot.previousSnapshotKey.equals(selectedSnapshot.key)) {
                lastSnapshot = selectedSnapshot;
                orderedSnapshots.add(lastSnapshot);
            } else {
                final String snapshotKey = lastSnapshot.previousSnapshotKey;
                lastSnapshot = (Snapshot) ObjectStore.readObject(new File(project.getRootFolder(), snapshotKey));
                if (lastSnapshot != null) {
                    orderedSnapshots.add(lastSnapshot);
                }
            }
        }
        Collections.reverse(orderedSnapshots);
        final BoundedStack<Snapshot> history = new BoundedStack<Snapshot>(orderedSnapshots, selectedSnapshot);
        // An index of -1 here means the selected snapshot was not on the chain leading back from
        // the last one.
        if (history.index < 0) {
            throw new InvalidIndexFileException("Selected snapshot is not in the history");
        }
        return history;
    }

    public static synchronized void clearBufferPool() {
        try {
            // Frees every pooled buffer and then empties the pool; any exception is logged, not
            // thrown.
            for (ByteBuffer buffer : bufferPool) {
                ImageOpCommon.freeNativeBuffer(buffer);
            }
            bufferPool.clear();
        }
        catch (Exception e) {
            Logger.log(TAG, new Object[]{"Got unexpected exception: " + e.getMessage()});
        }
    }

    /**
     * Writes the index file: the selected snapshot key and the last one, one per line.
     */
    public static void writeIndex(final Project project, final String index) {
        FileWriter writer = null;
        try {
            // FileWriter replaces the file's contents. Write and close errors are only logged, so
            // the caller is never told about a failed write.
            writer = new FileWriter(project.getIndexFile());
            writer.write(index);
        }
        catch (IOException e) {
            Logger.log(TAG, new Object[]{"Got unexpected exception: " + e.getMessage()});
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (IOException e) {
                    Logger.log(TAG, new Object[]{"Got unexpected exception: " + e.getMessage()});
                }
            }
        }
    }

    public static Snapshot readSnapshot(final File file) {
        return (Snapshot) ObjectStore.readObject(file);
    }

    static {
        TAG = SnapshotIO.class.getSimpleName();
        bufferPool = new CopyOnWriteArrayList<ByteBuffer>();
    }
}
