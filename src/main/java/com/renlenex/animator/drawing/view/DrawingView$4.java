package com.renlenex.animator.drawing.view;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.renlenex.animator.common.Logger;
import com.renlenex.animator.drawing.DrawingSettings;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.project.Project;
import com.renlenex.animator.drawing.state.DrawingState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import garteto.history.SnapshotIO;

/**
 * Sets a drawing view up for a new canvas in a new project folder. The layers, bottom to top, are
 * the background, the frame of the layer below, the next and the previous frame, and the frame
 * being drawn, which is selected. Each layer's pixels are stored as its original buffer, and the
 * first history step is pushed.
 */
public final class DrawingView$4 extends AsyncTask<Void, Void, List<BitmapLayer>> {

    private static final String TAG = "DrawingView";

    private final DrawingView view;
    private final int width;
    private final int height;
    private final Bitmap background;
    private final Project project;

    public DrawingView$4(DrawingView view, int width, int height, Bitmap background, DrawingSettings settings) {
        this.view = view;
        this.width = width;
        this.height = height;
        this.background = background;
        this.project = new Project(UUID.randomUUID().toString());
    }

    @Override
    protected final List<BitmapLayer> doInBackground(Void... params) {
        project.getLayerOrigBuffersFolder().mkdirs();
        List<BitmapLayer> layers = new ArrayList<>();
        // The background bitmap is recycled once drawn into its layer.
        layers.add(BitmapLayer.createScaledLayer(background, width, height, null));
        for (int i = 0; i < 4; i++) {
            layers.add(BitmapLayer.createEmptyLayer(width, height));
        }
        for (BitmapLayer layer : layers) {
            layer.title = layer.id;
            layer.path = layer.id;
            ByteBuffer buffer = SnapshotIO.acquireBuffer(layer.getByteCount());
            ((Buffer) buffer).rewind();
            layer.readPixels(buffer);
            ((Buffer) buffer).rewind();
            try {
                SnapshotIO.writeAndRelease(buffer, new RandomAccessFile(new File(project.getLayerOrigBuffersFolder(), layer.title), "rw"));
            } catch (FileNotFoundException e) {
                Logger.log(TAG, "Got unexpected exception: " + e.getMessage());
            }
        }
        return layers;
    }

    @Override
    protected final void onPostExecute(List<BitmapLayer> layers) {
        DrawingState state = new DrawingState(view, project, width, height);
        state.layers.addAll(layers);
        state.setCurrentLayer(layers.get(layers.size() - 1));
        // The history stores its steps in the project of the view's state.
        view.drawingState = state;
        state.historyManager.pushSnapshot(state.createSnapshot(null));
        view.onStateCreated(state);
    }
}
