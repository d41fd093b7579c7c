/*
 * Holds one drawing session's layers, size and modes, and ties them to a HistoryManager for undo
 * snapshots and to the ActionCollector singleton for recording actions. Construction prepares
 * action recording from the project's action files, then registers this object as the history's
 * busy listener and adds an observer that redraws the view on every history change. Snapshots
 * capture per-layer metadata and the selected layer index. writeLayerBitmap stores a new layer
 * image, composites it beneath each distinct history buffer of that layer, and reloads the layer.
 * The notify methods pass layer events to every registered Listener, and the active flag follows
 * the history's busy and idle state.
 */
package com.renlenex.animator.drawing.state;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.animator.common.Logger;
import com.renlenex.animator.drawing.DrawingHistory;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.layer.Layer;
import com.renlenex.animator.drawing.project.Project;
import com.renlenex.animator.drawing.util.BufferWriter;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.videogenerator.ActionCollector;
import com.renlenex.animator.videogenerator.actions.ActionLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import garteto.history.BoundedStack;
import garteto.history.HistoryManager;
import garteto.history.SnapshotIO;

public class DrawingState implements HistoryManager.BusyListener {

    private static final String TAG = DrawingState.class.getSimpleName();

    public final DrawingView drawingView;
    public Project project;
    public final HistoryManager historyManager;
    public DrawingHistory drawingHistory;
    public List<BitmapLayer> layers = new ArrayList<>();
    public BitmapLayer currentLayer;
    public final int width;
    public final int height;
    public DrawingView.DrawingMode drawingMode;
    public DrawingView.EditingMode editingMode;

    public final static Paint PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Set true at construction and in onIdle, false in onBusy, so it is false while the history
     * manager reports work in progress.
     */
    public boolean active;

    /**
     * A HashSet, so adding the same listener twice registers it once, and the order of
     * notification is not defined.
     */
    public final Set<Listener> listeners = new HashSet<>();

    public interface Listener {

        void onCleared();

        void onStarted();

        void onFinished();

        void onLayerAdded(BitmapLayer layer);

        void onLayerUpdated(BitmapLayer layer);

        void onLayerRemoved(BitmapLayer layer);

        void onLayerSelected(BitmapLayer layer);
    }

    /**
     * One 1x1 bitmap shared by every instance; getPixelColor erases and reuses it on each call
     * instead of allocating.
     */
    private static final Bitmap SCRATCH_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    private static final Canvas SCRATCH_CANVAS = new Canvas(SCRATCH_BITMAP);

    public DrawingState(DrawingView view, Project project, int width, int height) {
        this.drawingView = view;
        this.project = project;
        // Starts with an empty history; the other constructor resumes from a stack of existing
        // snapshots.
        historyManager = new HistoryManager(view);
        this.width = width;
        this.height = height;
        initHistory();
    }

    public DrawingState(DrawingView view, Project project, int width, int height, BoundedStack<Snapshot> history) {
        this.drawingView = view;
        this.project = project;
        historyManager = new HistoryManager(view, history);
        this.width = width;
        this.height = height;
        initHistory();
    }

    /**
     * Both constructors call this last, after width, height and project are assigned, because it
     * reads the project's action files.
     */
    private void initHistory() {
        final ActionCollector actionCollector = ActionCollector.getInstance();
        File actionsFile = project.getActionsFile();
        File actionInfoFile = project.getActionsInfoFile();
        // Action recording is switched on only for projects that contain actions; otherwise the
        // collector's executor, log and queue are left untouched.
        actionCollector.enabled = project.containsActions();
        if (actionCollector.enabled) {
            actionCollector.executor = Executors.newSingleThreadExecutor();
            actionCollector.active = true;
            // An actions file with data but an empty info file leaves actionsInfo null; in any
            // other case a fresh ActionsInfo is created only when reading the info file returns
            // null.
            if (actionsFile.length() > 0 && actionInfoFile.length() == 0) {
                actionCollector.actionsInfo = null;
            } else {
                if (ActionCollector.readActionsInfo(actionInfoFile) == null) {
                    actionCollector.actionsInfo = new ActionCollector.ActionsInfo();
                }
            }
            actionCollector.actionLog = new ActionLog(actionsFile);
            actionCollector.queue = new LinkedList<>();
            // The log is loaded after its queue exists, and infoFile is set last.
            actionCollector.actionLog.load();
            actionCollector.infoFile = actionInfoFile;
        }
        // Registers for onBusy and onIdle, which toggle the progress dialog and the active flag.
        historyManager.listeners.add(this);
        historyManager.addObserver(new HistoryManager.LayerObserver() {
            @Override
            public final void onChanged(HistoryManager history) {
                drawingView.invalidate();
            }
        });
        active = true;
    }

    public final void setCurrentLayer(BitmapLayer layer) {
        // Reselecting the current layer returns early, so listeners are not notified twice for the
        // same selection.
        if (layer == currentLayer) {
            return;
        }
        currentLayer = layer;
        notifyLayerSelected(currentLayer);
    }

    public final void pushSnapshot() {
        // The new snapshot reuses the current snapshot's key as its media id.
        historyManager.pushSnapshot(createSnapshot(historyManager.getCurrentSnapshot().key));
    }

    public final void saveLayer(Layer layer, Runnable runnable) {
        historyManager.saveLayer(layer, runnable);
    }

    public final void saveLayer(Layer layer) {
        historyManager.saveLayer(layer, null);
    }

    public final int getPixelColor(int x, int y) {
        try {
            // Blend each visible layer's pixel, scaled by the layer alpha, into a 1x1 scratch bitmap.
            SCRATCH_BITMAP.eraseColor(Color.TRANSPARENT);
            for (BitmapLayer layer : layers) {
                if (!layer.visible) {
                    continue;
                }
                int color = layer.bitmap.getPixel(x, y);
                // Alpha is scaled by the layer opacity. For example, pixel alpha 200 with layer
                // alpha 128 gives 200 * 128 / 255 = 100.39, which truncates to 100.
                int alpha = color >>> 24;
                alpha = (int) (alpha * layer.alpha / 255f);
                color = alpha << 24 | (color & 0xFFFFFF);
                PorterDuff.Mode xMode = layer.blendMode.getMode();
                // A blend mode without a PorterDuff mode falls back to the canvas default for
                // drawColor.
                if (xMode == null) {
                    SCRATCH_CANVAS.drawColor(color);
                } else {
                    SCRATCH_CANVAS.drawColor(color, xMode);
                }
            }
            int color = SCRATCH_BITMAP.getPixel(0, 0);
            // The composite is forced fully opaque before it is returned.
            color |= 0xFF << 24;
            return color;
        } catch (Exception e) {
            Logger.log(TAG, "Got unexpected exception: " + e
                    .getMessage());
        }

        return Color.BLACK;
    }

    public final void writeLayerBitmap(BitmapLayer layer, Bitmap bitmap) {
        int runtimeWidth = bitmap.getWidth();
        int runtimeHeight = bitmap.getHeight();
        // The buffer size is rowBytes times height. For example, a 100x100 ARGB_8888 bitmap has
        // 400 row bytes, giving 40000 bytes. The same buffer is reused for every read and write
        // below, so every stored buffer must have this size.
        int size = bitmap.getRowBytes() * bitmap.getHeight();
        ByteBuffer byteBuffer = SnapshotIO.acquireBuffer(size);
        bitmap.copyPixelsToBuffer(byteBuffer);
        byteBuffer.rewind();
        RandomAccessFile raf = null;
        try {
            // The new image is first written to the original-buffers folder under the layer title.
            File bitmapBufferFile = new File(historyManager.drawingView.drawingState.project.getLayerOrigBuffersFolder(),
                    layer.title);
            raf = new RandomAccessFile(bitmapBufferFile, "rw");
            BufferWriter.write(byteBuffer, raf);
        } catch (FileNotFoundException e) {
            Logger.log(HistoryManager.TAG, "Got unexpected exception: " + e
                    .getMessage());
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException io) {
                Logger.log(HistoryManager.TAG, "Got unexpected exception: " + io
                        .getMessage());
            }
        }

        Bitmap canvasBitmap = Bitmap.createBitmap(runtimeWidth, runtimeHeight, Bitmap.Config.ARGB_8888);
        Bitmap tempBitmap = Bitmap.createBitmap(runtimeWidth, runtimeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        raf = null;
        // Several snapshots can point to the same buffer file. Tracking keys ensures that each
        // file is rewritten only once.
        List<String> processedKeys = new ArrayList<>();
        // Draw the new bitmap beneath every distinct buffer of this layer kept in history.
        for (Snapshot s : Collections.unmodifiableList(historyManager.history.items)) {
            String buffKey = null;
            boolean origBuffer = false;
            for (LayerMetaInfo info : s.layerInfoList) {
                if (info.key.equals(layer.id)) {
                    buffKey = info.currentBufferKey;
                    // A buffer whose current key equals its original key lives in the
                    // original-buffers folder; any other buffer lives in the project root folder.
                    origBuffer = info.currentBufferKey.equals(info.origBufferKey);
                    break;
                }
            }

            if (buffKey != null && !processedKeys.contains(buffKey)) {
                processedKeys.add(buffKey);
                canvas.drawBitmap(bitmap, 0, 0, null);
                try {
                    boolean orig = origBuffer;
                    File bufferFile = new File(orig ? historyManager.drawingView.drawingState.project.getLayerOrigBuffersFolder()
                            : historyManager.drawingView.drawingState.project.getRootFolder(), buffKey);
                    raf = new RandomAccessFile(bufferFile, "rw");
                    byteBuffer.rewind();
                    SnapshotIO.readBuffer(byteBuffer, raf);
                    byteBuffer.rewind();
                    tempBitmap.copyPixelsFromBuffer(byteBuffer);
                    // Clears the canvas, draws the new bitmap, then draws the stored buffer on
                    // top, so pixels already in history cover the new image and it shows only
                    // where they are transparent.
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    canvas.drawBitmap(tempBitmap, 0, 0, null);
                    byteBuffer.rewind();
                    canvasBitmap.copyPixelsToBuffer(byteBuffer);
                    byteBuffer.rewind();
                    raf.close();
                    // The file is opened again before the composite is written back over the same
                    // key.
                    raf = new RandomAccessFile(new File(orig ? historyManager.drawingView.drawingState.project.getLayerOrigBuffersFolder()
                            : historyManager.drawingView.drawingState.project.getRootFolder(), buffKey), "rw");
                    BufferWriter.write(byteBuffer, raf);
                } catch (IOException e) {
                    Logger.log(HistoryManager.TAG, "Got unexpected exception: " + e
                            .getMessage());
                } finally {
                    try {
                        if (raf != null) {
                            raf.close();
                        }
                    } catch (IOException io) {
                        Logger.log(HistoryManager.TAG, "Got unexpected exception: " + io
                                .getMessage());
                    }
                }
            }
        }

        final String bitmapPath = layer.title;
        // A layer whose path equals its title is reloaded from the original-buffers folder; any
        // other layer is reloaded from the root folder.
        if (bitmapPath.equals(layer.path)) {
            File bufferFile = new File(historyManager.drawingView.drawingState.project.getLayerOrigBuffersFolder(),
                    layer.path);
            SnapshotIO.loadLayerBuffer(layer, bufferFile);
        } else {
            File bufferFile = new File(historyManager.drawingView.drawingState.project.getRootFolder(),
                    layer.path);
            SnapshotIO.loadLayerBuffer(layer, bufferFile);
        }

        // Both working bitmaps are freed here. Failures inside the loop are only logged, so the
        // loop always reaches this point.
        canvasBitmap.recycle();
        tempBitmap.recycle();
    }

    public final void releaseLayers() {
        // Empties the shared buffer pool, then frees every layer bitmap. Each layer is marked
        // released and its bitmap reference is nulled.
        SnapshotIO.clearBufferPool();
        for (BitmapLayer layer : layers) {
            layer.released = true;
            if (layer.bitmap != null) {
                layer.bitmap.recycle();
            }
            layer.bitmap = null;
        }
    }

    public final void notifyLayerAdded(BitmapLayer bitmapLayer) {
        for (Listener listener : listeners) {
            listener.onLayerAdded(bitmapLayer);
        }
    }

    public final void notifyLayerUpdated(BitmapLayer bitmapLayer) {
        for (Listener listener : listeners) {
            listener.onLayerUpdated(bitmapLayer);
        }
    }

    public final void notifyLayerRemoved(BitmapLayer bitmapLayer) {
        for (Listener listener : listeners) {
            listener.onLayerRemoved(bitmapLayer);
        }
    }

    public final void notifyLayerSelected(BitmapLayer bitmapLayer) {
        for (Listener listener : listeners) {
            listener.onLayerSelected(bitmapLayer);
        }
    }

    public final void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Captures metadata only, with no pixel data, plus the index of the selected layer. That index
     * is -1 when currentLayer is null or not in the list.
     */
    public final Snapshot createSnapshot(String mediaId) {
        List<LayerMetaInfo> layerInfoList = new ArrayList<>();
        for (BitmapLayer layer : layers) {
            layerInfoList.add(new LayerMetaInfo(
                    layer.getWidth(),
                    layer.getHeight(),
                    layer.id,
                    layer.title,
                    layer.path,
                    layer.alpha,
                    layer.visible,
                    layer.blendMode));
        }
        return new Snapshot(
                mediaId,
                layerInfoList,
                null,
                System.currentTimeMillis(),
                layers.indexOf(currentLayer));
    }

    @Override
    public final void onIdle() {
        // Casts the view's context to Activity, so the view must be hosted directly by an
        // Activity.
        AppUtils.dismissDialog((Activity) drawingView.getContext(), drawingView.dialog);
        active = true;
    }

    @Override
    public final void onBusy() {
        AppUtils.showDialog((Activity) drawingView.getContext(), drawingView.dialog);
        active = false;
    }
}
