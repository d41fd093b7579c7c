package garteto.history;

import android.os.AsyncTask;

import com.renlenex.animator.common.Logger;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.project.Project;
import com.renlenex.animator.drawing.state.DrawingState;
import com.renlenex.animator.drawing.state.LayerMetaInfo;
import com.renlenex.animator.drawing.state.Snapshot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * Shows a history step: the layers are put in the step's order, and every layer whose buffer
 * differs from the one it shows now is reloaded. The files are read in the background and the
 * pixels written on the main thread, which then ends the history work and tells the observers.
 */
final class ReplaceLayersTask extends AsyncTask<Void, Void, Map<BitmapLayer, ByteBuffer>>
{
    private final HistoryManager manager;
    private final Snapshot snapshot;
    private final ConcurrentMap<String, BitmapLayer> cachedLayers;
    private final List<BitmapLayer> layers;
    private final Snapshot currentSnapshot;
    private final BitmapLayer selectedLayer;

    /**
     * snapshot is the step to show, currentSnapshot the layers as they are; layers is filled in
     * the step's order from cachedLayers, the current layers by id.
     */
    ReplaceLayersTask(final HistoryManager manager, final Snapshot snapshot, final ConcurrentMap<String, BitmapLayer> cachedLayers,
                      final List<BitmapLayer> layers, final Snapshot currentSnapshot, final BitmapLayer selectedLayer) {
        this.manager = manager;
        this.snapshot = snapshot;
        this.cachedLayers = cachedLayers;
        this.layers = layers;
        this.currentSnapshot = currentSnapshot;
        this.selectedLayer = selectedLayer;
    }

    @Override
    protected final Map<BitmapLayer, ByteBuffer> doInBackground(final Void... params) {
        final DrawingState state = manager.drawingView.drawingState;
        final Project project = state.project;
        final Map<BitmapLayer, ByteBuffer> loaded = new HashMap<BitmapLayer, ByteBuffer>();
        for (final LayerMetaInfo info : snapshot.layerInfoList) {
            BitmapLayer layer = cachedLayers.get(info.key);
            if (layer == null) {
                layer = BitmapLayer.createEmptyLayer(state.width, state.height);
                layer.id = info.key;
                layer.title = info.origBufferKey;
                cachedLayers.put(layer.id, layer);
            }
            if (!info.currentBufferKey.equals(currentBufferKey(info.key))) {
                final File folder = info.currentBufferKey.equals(info.origBufferKey) ? project.getLayerOrigBuffersFolder() : project.getRootFolder();
                loaded.put(layer, readBuffer(new File(folder, info.currentBufferKey), layer.getByteCount()));
            }
            layers.add(layer);
        }
        return loaded;
    }

    @Override
    protected final void onPostExecute(final Map<BitmapLayer, ByteBuffer> loaded) {
        final DrawingState state = manager.drawingView.drawingState;
        for (final Map.Entry<BitmapLayer, ByteBuffer> entry : loaded.entrySet()) {
            final ByteBuffer buffer = entry.getValue();
            // A missing buffer file leaves the layer empty, as loadLayerBuffer does.
            if (buffer == null) {
                entry.getKey().clear();
            } else {
                ((Buffer) buffer).rewind();
                entry.getKey().writePixels(buffer);
                SnapshotIO.releaseBuffer(buffer);
            }
        }
        for (int i = 0; i < layers.size(); i++) {
            final LayerMetaInfo info = snapshot.layerInfoList.get(i);
            final BitmapLayer layer = layers.get(i);
            layer.path = info.currentBufferKey;
            layer.setAlpha(info.opacity);
            layer.setBlendMode(info.getBlendMode());
            layer.visible = info.isVisible;
        }
        state.layers.clear();
        state.layers.addAll(layers);
        BitmapLayer selected = selectedLayer;
        if (!layers.contains(selected)) {
            selected = snapshot.currentIndex >= 0 && snapshot.currentIndex < layers.size() ? layers.get(snapshot.currentIndex) : layers.get(0);
        }
        state.setCurrentLayer(selected);
        for (final BitmapLayer layer : loaded.keySet()) {
            state.notifyLayerUpdated(layer);
        }
        manager.endWork();
        for (final HistoryManager.LayerObserver observer : manager.observers) {
            observer.onChanged(manager);
        }
    }

    private String currentBufferKey(final String layerKey) {
        for (final LayerMetaInfo info : currentSnapshot.layerInfoList) {
            if (info.key.equals(layerKey)) {
                return info.currentBufferKey;
            }
        }
        return null;
    }

    /**
     * The file's pixels in a pooled buffer, or null when the file is missing.
     */
    private static ByteBuffer readBuffer(final File file, final int byteCount) {
        if (!file.exists()) {
            return null;
        }
        final ByteBuffer buffer = SnapshotIO.acquireBuffer(byteCount);
        ((Buffer) buffer).rewind();
        try {
            // Fills the buffer from the file and closes it.
            SnapshotIO.readAndClose(buffer, new RandomAccessFile(file, "r"));
        }
        catch (FileNotFoundException e) {
            Logger.log(SnapshotIO.TAG, new Object[]{"Got unexpected exception: " + e.getMessage()});
        }
        return buffer;
    }
}
