package garteto.history;

import android.os.AsyncTask;

import com.renlenex.animator.drawing.layer.Layer;
import com.renlenex.animator.drawing.state.LayerMetaInfo;
import com.renlenex.animator.drawing.state.Snapshot;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

/**
 * Saves a layer's pixels as a new buffer file under a fresh key and pushes a snapshot in which
 * the layer has that buffer, then runs the callback. The pixels are taken on the main thread
 * before the task runs.
 */
final class SaveLayerTask extends AsyncTask<Void, Void, ByteBuffer>
{
    final HistoryManager manager;
    final Layer layer;
    final Runnable callback;
    private final Runnable onSaved;
    private final Snapshot base;
    private final String key;
    private ByteBuffer buffer;

    SaveLayerTask(final HistoryManager manager, final Layer layer, final Runnable callback, final Snapshot base) {
        this.manager = manager;
        this.layer = layer;
        // WriteLayerFileRunnable would run the callback before onPostExecute pushes the step, so
        // the caller's callback is kept apart and run after the push.
        this.callback = null;
        this.onSaved = callback;
        this.base = base;
        this.key = UUID.randomUUID().toString();
    }

    @Override
    protected final void onPreExecute() {
        buffer = SnapshotIO.acquireBuffer(layer.getByteCount());
        ((Buffer) buffer).rewind();
        layer.readPixels(buffer);
    }

    @Override
    protected final ByteBuffer doInBackground(final Void... params) {
        // Writes the file, returns the buffer to the pool and posts the layer refresh.
        new WriteLayerFileRunnable(this, key, buffer).run();
        return buffer;
    }

    @Override
    protected final void onPostExecute(final ByteBuffer result) {
        layer.setPath(key);
        final List<LayerMetaInfo> infos = base.layerInfoList;
        for (int i = 0; i < infos.size(); i++) {
            final LayerMetaInfo info = infos.get(i);
            if (info.key.equals(layer.getId())) {
                infos.set(i, new LayerMetaInfo(info.width, info.height, info.key, info.origBufferKey, key, info.opacity, info.isVisible, info.getBlendMode()));
            }
        }
        manager.pushSnapshot(base);
        if (onSaved != null) {
            onSaved.run();
        }
    }

    @Override
    protected final void onCancelled(final ByteBuffer result) {
        // Without a result the write never ran, so the buffer is still ours.
        if (result == null) {
            SnapshotIO.releaseBuffer(buffer);
        }
    }
}
