/*
 * Keeps the undo/redo history of drawing snapshots and moves the drawing between them.
 * pushSnapshot trims redo entries, appends and caps the list, notifies observers and then saves in
 * the background. saveLayer and replaceSnapshot start background tasks, while restoreSnapshot
 * rebuilds the layer list synchronously. beginWork and endWork count running jobs and notify busy
 * listeners, and every observer and listener callback is posted through the main-looper handler.
 * Most methods read history.current(), so the history must hold a current snapshot before they are
 * called.
 */
package garteto.history;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.layer.Layer;
import com.renlenex.animator.drawing.state.LayerMetaInfo;
import com.renlenex.animator.drawing.state.Snapshot;
import com.renlenex.animator.drawing.view.DrawingView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class HistoryManager
{
    public static final String TAG;
    /**
     * One cached thread pool shared by every manager instance, created when the class loads.
     */
    static ExecutorService EXECUTOR;
    public DrawingView drawingView;
    public BoundedStack<Snapshot> history;
    public SnapshotIO snapshotIo;
    /**
     * Bound to the main looper, so every posted observer and listener callback runs on the UI
     * thread, in posting order.
     */
    public Handler handler;
    /**
     * Number of jobs begun but not yet ended; non-zero means busy.
     */
    private AtomicInteger busyCount;
    /**
     * Last task started by saveLayer, kept so the next call can cancel it if it is still running.
     */
    public AsyncTask<Void, Void, ByteBuffer> pendingTask;
    final Set<LayerObserver> observers;
    public final Set<BusyListener> listeners;

    static {
        TAG = HistoryManager.class.getSimpleName();
        HistoryManager.EXECUTOR = Executors.newCachedThreadPool();
    }

    public HistoryManager(final DrawingView drawingView) {
        this.history = new BoundedStack<Snapshot>();
        this.handler = new Handler(Looper.getMainLooper());
        this.busyCount = new AtomicInteger(0);
        this.observers = new HashSet<LayerObserver>();
        this.listeners = new HashSet<BusyListener>();
        this.drawingView = drawingView;
        this.snapshotIo = new SnapshotIO(this);
    }

    public HistoryManager(final DrawingView drawingView, final BoundedStack<Snapshot> history) {
        this.history = new BoundedStack<Snapshot>();
        this.handler = new Handler(Looper.getMainLooper());
        this.busyCount = new AtomicInteger(0);
        this.observers = new HashSet<LayerObserver>();
        this.listeners = new HashSet<BusyListener>();
        this.drawingView = drawingView;
        this.snapshotIo = new SnapshotIO(this);
        // The stack created above is replaced by the one passed in.
        this.history = history;
    }

    public static ExecutorService getExecutor() {
        return HistoryManager.EXECUTOR;
    }

    public final boolean isBusy() {
        return this.busyCount.get() != 0;
    }

    /**
     * Each call must be matched by endWork. onBusy is posted whenever the count after the
     * increment is positive, so nested jobs post it once per call; the return value is always
     * true.
     */
    public final boolean beginWork() {
        if (busyCount.incrementAndGet() > 0) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    for (final BusyListener listener : listeners) {
                        listener.onBusy();
                    }
                }
            });
        }
        return true;
    }

    public final void endWork() {
        // onIdle is posted when the count drops to zero or below, so with two jobs running only
        // the second endWork signals idle.
        if (busyCount.decrementAndGet() <= 0) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    for (final BusyListener listener : listeners) {
                        listener.onIdle();
                    }
                }
            });
        }
    }

    public final Snapshot getCurrentSnapshot() {
        return history.current();
    }

    public final void pushSnapshot(final Snapshot snapshot) {
        final BoundedStack<Snapshot> stack = this.history;
        final List<Snapshot> dropped = new LinkedList<Snapshot>();
        // Example: five items with index 2 give next 3; the loop removes items 3 and 4, the new
        // snapshot becomes item 3, and index becomes 3.
        final int next = stack.index + 1;
        // discard the redo entries above the current position
        while (next < stack.items.size()) {
            dropped.add(stack.items.remove(next));
        }
        stack.items.add(snapshot);
        stack.index++;
        // At 20 items with index 19, a push makes 21 items and index 20; the oldest item is then
        // removed and index returns to 19, so the list never holds more than limit.
        if (stack.index + 1 > stack.limit) {
            stack.items.remove(0);
            stack.index--;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                for (final LayerObserver observer : observers) {
                    observer.onChanged(HistoryManager.this);
                }
            }
        });
        final List<Snapshot> snapshots = Collections.unmodifiableList(history.items);
        // After the push, the current snapshot is also the last one, so both lines of this index
        // text carry the same key.
        final String key = history.current().key + System.getProperty("line.separator") + snapshots.get(snapshots.size() - 1).key;
        final SaveSnapshotTask task = new SaveSnapshotTask(this, snapshot, key);
        final Void[] params = new Void[0];
        // Both branches start the task with an empty parameter array.
        if (!(task instanceof AsyncTask)) {
            task.execute(params);
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask) task, params);
        }
    }

    public final void saveLayer(final Layer layer, final Runnable runnable) {
        // Null layers and layers that are not in the drawing's list are ignored.
        if (layer == null || Collections.unmodifiableList(drawingView.drawingState.layers).indexOf(layer) == -1) {
            return;
        }
        // A newer call cancels an unfinished older save, interrupting it if it is running, so only
        // the latest save started here goes on.
        if (pendingTask != null && pendingTask.getStatus() != AsyncTask.Status.FINISHED) {
            pendingTask.cancel(true);
        }
        final Snapshot base = drawingView.drawingState.createSnapshot(history.current().key);
        pendingTask = new SaveLayerTask(this, layer, runnable, base);
        final AsyncTask<Void, Void, ByteBuffer> task = pendingTask;
        final Void[] params = new Void[0];
        if (!(task instanceof AsyncTask)) {
            task.execute(params);
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask) task, params);
        }
    }

    /**
     * Existing layer objects are matched by id and reused, and layers the snapshot does not list
     * are dropped. The snapshot must list at least one layer, because the first one becomes
     * current.
     */
    public final void restoreSnapshot(final Snapshot snapshot) {
        beginWork();
        final List<BitmapLayer> modelLayers = drawingView.drawingState.layers;
        final ConcurrentMap<String, BitmapLayer> cachedBitmapLayers = new ConcurrentHashMap<String, BitmapLayer>();
        for (final BitmapLayer cached : modelLayers) {
            cachedBitmapLayers.put(cached.id, cached);
        }
        modelLayers.clear();
        List<LayerMetaInfo> layerMetaList = snapshot.layerInfoList;
        for (LayerMetaInfo layerMetaInfo : layerMetaList) {
            if (cachedBitmapLayers.containsKey(layerMetaInfo.key)) {
                final BitmapLayer layer = cachedBitmapLayers.get(layerMetaInfo.key);
                modelLayers.add(layer);
                // Pixels are reloaded only when the layer's stored path differs from the
                // snapshot's buffer key. A key equal to the original buffer key is read from the
                // original-buffers folder; any other key is read from the project root.
                if (!layer.path.equals(layerMetaInfo.currentBufferKey)) {
                    if (layerMetaInfo.currentBufferKey.equals(layerMetaInfo.origBufferKey)) {
                        SnapshotIO.loadLayerBuffer(layer, new File(drawingView.drawingState.project.getLayerOrigBuffersFolder(), layerMetaInfo.currentBufferKey));
                    } else {
                        SnapshotIO.loadLayerBuffer(layer, new File(drawingView.drawingState.project.getRootFolder(), layerMetaInfo.currentBufferKey));
                    }
                    layer.path = layerMetaInfo.currentBufferKey;
                }
                layer.path = layerMetaInfo.currentBufferKey;
                layer.setAlpha(layerMetaInfo.opacity);
                layer.setBlendMode(layerMetaInfo.getBlendMode());
                layer.visible = layerMetaInfo.isVisible;
            } else {
                // Layers new to the drawing start empty at the drawing's size before their buffer
                // is loaded; loadLayerBuffer clears them again if the file is missing.
                final BitmapLayer layer = BitmapLayer.createEmptyLayer(drawingView.drawingState.width, drawingView.drawingState.height);
                layer.id = layerMetaInfo.key;
                cachedBitmapLayers.put(layer.id, layer);
                if (layerMetaInfo.currentBufferKey.equals(layerMetaInfo.origBufferKey)) {
                    SnapshotIO.loadLayerBuffer(layer, new File(drawingView.drawingState.project.getLayerOrigBuffersFolder(), layerMetaInfo.currentBufferKey));
                } else {
                    SnapshotIO.loadLayerBuffer(layer, new File(drawingView.drawingState.project.getRootFolder(), layerMetaInfo.currentBufferKey));
                }
                layer.title = layerMetaInfo.origBufferKey;
                layer.path = layerMetaInfo.currentBufferKey;
                layer.setAlpha(layerMetaInfo.opacity);
                layer.setBlendMode(layerMetaInfo.getBlendMode());
                layer.visible = layerMetaInfo.isVisible;
                modelLayers.add(layer);
            }
        }
        final BitmapLayer layer = modelLayers.get(0);
        drawingView.drawingState.setCurrentLayer(layer);
        endWork();
    }

    public final void replaceSnapshot(final Snapshot replacedSnapshot, final Snapshot selectedSnapshot) {
        beginWork();
        final List<Snapshot> snapshotList = Collections.unmodifiableList(history.items);
        // Unlike in pushSnapshot, the current snapshot may differ from the last one here, for
        // example after an undo, so the two index lines can differ.
        final String key = history.current().key + System.getProperty("line.separator") + snapshotList.get(snapshotList.size() - 1).key;
        final SaveIndexTask indexTask = new SaveIndexTask(this, key);
        final Void[] indexParams = new Void[0];
        if (!(indexTask instanceof AsyncTask)) {
            indexTask.execute(indexParams);
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask) indexTask, indexParams);
        }
        // The working list is a copy, so clearing it leaves the drawing's own layer list
        // untouched; ids are cached before the clear so the task can reuse existing layers.
        final List<BitmapLayer> layers = new ArrayList<BitmapLayer>(drawingView.drawingState.layers);
        final ConcurrentMap<String, BitmapLayer> cachedBitmapLayers = new ConcurrentHashMap<String, BitmapLayer>();
        for (final BitmapLayer cached : layers) {
            cachedBitmapLayers.put(cached.id, cached);
        }
        final BitmapLayer selectedLayer = drawingView.drawingState.currentLayer;
        layers.clear();
        final ReplaceLayersTask replaceTask = new ReplaceLayersTask(this, replacedSnapshot, cachedBitmapLayers, layers, selectedSnapshot, selectedLayer);
        final Void[] replaceParams = new Void[0];
        if (!(replaceTask instanceof AsyncTask)) {
            replaceTask.execute(replaceParams);
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask) replaceTask, replaceParams);
        }
    }

    public final boolean canUndo() {
        // True when index is at least 1; index 0 is the oldest snapshot, with nothing before it.
        return this.history.index + 1 > 1;
    }

    public final boolean canRedo() {
        // Counts the entries above index; five items with index 2 leave two to redo.
        return this.history.items.size() - this.history.index - 1 > 0;
    }

    public final void addObserver(final LayerObserver observer) {
        this.observers.add(observer);
    }

    public interface BusyListener
    {
        void onBusy();

        void onIdle();
    }

    public interface LayerObserver
    {
        void onChanged(HistoryManager manager);
    }
}
