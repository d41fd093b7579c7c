package com.renlenex.animator.drawing.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.mobilelabs.animator.R;
import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.common.Logger;
import com.renlenex.animator.drawing.DrawingHistory;
import com.renlenex.animator.drawing.DrawingSettings;
import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.brush.BrushHistory;
import com.renlenex.animator.drawing.controller.CameraGestureController;
import com.renlenex.animator.drawing.controller.EyeDropperController;
import com.renlenex.animator.drawing.controller.FillTouchController;
import com.renlenex.animator.drawing.controller.ShapeOverlayController;
import com.renlenex.animator.drawing.controller.StrokeTouchController;
import com.renlenex.animator.drawing.controller.TextController;
import com.renlenex.animator.drawing.controller.TransformController;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.overlay.EyeDropperOverlay;
import com.renlenex.animator.drawing.project.Project;
import com.renlenex.animator.drawing.state.DrawingState;
import com.renlenex.animator.drawing.state.LayerMetaInfo;
import com.renlenex.animator.drawing.state.Snapshot;
import com.renlenex.animator.drawing.svg.ShapeParams;
import com.renlenex.animator.photo.exception.InvalidIndexFileException;
import com.renlenex.animator.project.ProjectLayer;
import com.renlenex.animator.utils.GlideLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

import garteto.history.BoundedStack;
import garteto.history.SnapshotIO;

/**
 * The canvas of the editor. It shows the layers of its DrawingState through the camera and hands
 * touches to the controller of the editing mode, while two fingers pan and zoom the camera.
 */
public class DrawingView extends View {

    private static final String TAG = DrawingView.class.getSimpleName();

    /**
     * Distance in view pixels a finger must move before a stroke starts.
     */
    public static float touchSlop;

    /**
     * Distance in view pixels a finger must move before a text starts.
     */
    public static final float MIN_DRAG_DISTANCE = 20f;

    public enum DrawingMode {
        DRAW(null),
        ERASE(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        public final Xfermode xfermode;

        DrawingMode(Xfermode xfermode) {
            this.xfermode = xfermode;
        }
    }

    public enum EditingMode {
        BRUSH,
        BUCKET_FILL,
        COLOR_PICKER,
        SHAPE,
        TEXT,
        PHOTO
    }

    public enum State {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED
    }

    /**
     * Hooks into drawing and touch handling.
     */
    public interface ViewListener {

        /**
         * Called after a layer is drawn, with the canvas in view coordinates.
         */
        void onDrawLayer(Canvas canvas, BitmapLayer layer);

        /**
         * Called after all layers are drawn, with the canvas in view coordinates.
         */
        void onDrawOverlay(Canvas canvas);

        TouchResponse onTouchEvent(MotionEvent event);

        void onCancel();
    }

    public interface DrawListener {

        void onModeChanged(DrawingMode mode);
    }

    public interface ReadyListener {

        void onViewReady();
    }

    /**
     * Maps touch points into the coordinates of the camera matrix.
     */
    public static final class PointMapper {

        /**
         * Touches and the camera matrix both use the view's coordinates, so points map
         * unchanged.
         */
        public final void mapPoint(PointF src, PointF dst) {
            dst.set(src);
        }
    }

    /**
     * Keeps the editor's frames in step with the drawing: when the current layer has been saved
     * with pixels its frame does not hold yet, the frame file and thumbnail are rewritten and the
     * frames strip rebinds the frame.
     */
    public static class DrawingViewCallback implements DrawingState.Listener {

        private final EditorActivity activity;

        public DrawingViewCallback(EditorActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCleared() {
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void onLayerAdded(BitmapLayer layer) {
        }

        @Override
        public void onLayerUpdated(BitmapLayer layer) {
            if (layer != EditorActivity.getDrawingView(activity).drawingState.currentLayer) {
                return;
            }
            // Frames are kept from the last one at position 1 to the first one at position count.
            int position = EditorActivity.getCurrentFrameIndex(activity);
            ProjectLayer frames = EditorActivity.getProjectSession(activity).getCurrentLayer();
            int index = frames.getCount() - position;
            // A frame that was just loaded into the layer already holds these pixels.
            Bitmap stored = frames.getItem(index);
            if (stored != null && stored.sameAs(layer.bitmap)) {
                return;
            }
            frames.setItem(index, layer.bitmap);
            activity.updateFrameItem(frames.getItemPath(index), frames.getItemThumbPath(index), position,
                    new GlideLoader.GlideSignature(new Random().nextInt()));
        }

        @Override
        public void onLayerRemoved(BitmapLayer layer) {
        }

        @Override
        public void onLayerSelected(BitmapLayer layer) {
        }
    }

    /**
     * Sets a drawing view up again from a saved project: the history is read from its index, and the
     * layers are restored as the selected step left them.
     */
    public static final class RestoreHistoryTask extends AsyncTask<Void, Void, BoundedStack<Snapshot>> {

        private final DrawingView view;
        private final Project project;

        public RestoreHistoryTask(DrawingView view, Project project) {
            this.view = view;
            this.project = project;
        }

        public final void start(Void... params) {
            execute(params);
        }

        @Override
        protected final BoundedStack<Snapshot> doInBackground(Void... params) {
            try {
                return SnapshotIO.loadHistory(project);
            } catch (InvalidIndexFileException e) {
                Logger.log(TAG, "Got unexpected exception: " + e.getMessage());
                return null;
            }
        }

        /**
         * Without a readable history the view stays uninitialized.
         */
        @Override
        protected final void onPostExecute(BoundedStack<Snapshot> history) {
            if (history == null) {
                return;
            }
            Snapshot snapshot = history.current();
            LayerMetaInfo size = snapshot.layerInfoList.get(0);
            DrawingState state = new DrawingState(view, project, size.width, size.height, history);
            // The view must hold the state while the history fills its layers.
            view.drawingState = state;
            state.historyManager.restoreSnapshot(snapshot);
            state.setCurrentLayer(state.layers.get(snapshot.currentIndex));
            view.historyRestored = true;
            view.onStateCreated(state);
        }
    }

    /**
     * Sets a drawing view up for a new canvas in a new project folder. The layers, bottom to top, are
     * the background, the frame of the layer below, the next and the previous frame, and the frame
     * being drawn, which is selected. Each layer's pixels are stored as its original buffer, and the
     * first history step is pushed.
     */
    public static final class NewProjectTask extends AsyncTask<Void, Void, List<BitmapLayer>> {

        private final DrawingView view;
        private final int width;
        private final int height;
        private final Bitmap background;
        private final Project project;

        public NewProjectTask(DrawingView view, int width, int height, Bitmap background, DrawingSettings settings) {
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

    public DrawingState drawingState;
    public State initState = State.UNINITIALIZED;
    /**
     * The bottom layer, the canvas background; set once the state is ready.
     */
    public BitmapLayer backingLayer;
    public final RectF mappedRect = new RectF();
    /**
     * Shown while the history is busy.
     */
    public Dialog dialog;
    public boolean cameraMaskEnabled;
    public boolean previewing;

    public final Camera camera = new Camera();
    public final PointMapper pointMapper = new PointMapper();
    public garteto.listeners.Listener transformListener;

    public int color = Color.BLACK;
    /**
     * The mode the eye dropper returns to: the last editing mode set other than COLOR_PICKER.
     */
    public EditingMode editingMode = EditingMode.BRUSH;
    public Runnable completeCallback;
    public Runnable dismissCallback;
    public BrushHistory brushHistory;

    public final StrokeTouchController strokeController;
    public final FillTouchController fillController;
    public final EyeDropperController eyeDropperController;
    public final ShapeOverlayController shapeController;
    public final TextController textController;
    public final TransformController photoController;
    public final CameraGestureController cameraController;

    public final List<DrawingViewCallback> callbacks = new ArrayList<>();

    private final List<ViewListener> viewListeners = new ArrayList<>();
    private DrawListener drawListener;
    private ReadyListener readyListener;
    private boolean ready;
    /**
     * Set by RestoreHistoryTask when the history was read from disk, until the first frame is loaded.
     */
    boolean historyRestored;
    private Callable uiFreeRectCallable;
    private Runnable updateColorButtonRunnable;
    private EditingMode currentMode = EditingMode.BRUSH;
    private DrawingMode drawingMode = DrawingMode.DRAW;
    private boolean cameraGesture;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        strokeController = new StrokeTouchController(this);
        fillController = new FillTouchController(this);
        eyeDropperController = new EyeDropperController(this);
        shapeController = new ShapeOverlayController(this);
        textController = new TextController(this);
        photoController = new TransformController(this);
        cameraController = new CameraGestureController(this);
    }

    /**
     * Gets the view ready for a new state: the ready listener will be told again, and the busy
     * dialog is made.
     */
    public final void prepare() {
        ready = false;
        backingLayer = null;
        dialog = new ProgressDialog(getContext());
        ((ProgressDialog) dialog).setMessage(getContext().getString(R.string.gen_please_wait));
        dialog.setCancelable(false);
    }

    /**
     * Takes a state that the set-up tasks have made: the callbacks listen to it, the brush
     * history of its project is loaded, and the view is initialized once it has a size.
     */
    final void onStateCreated(DrawingState state) {
        drawingState = state;
        state.drawingMode = drawingMode;
        state.editingMode = currentMode;
        backingLayer = state.layers.get(0);
        for (DrawingViewCallback callback : callbacks) {
            state.addListener(callback);
        }
        BrushHistory.setProjectFolderPath(state.project.getRootFolder().getPath() + "/");
        brushHistory = BrushHistory.load();
        initState = State.INITIALIZED;
        if (getWidth() > 0) {
            initialize();
        }
    }

    /**
     * Fits the canvas into the free part of the view and, the first time after prepare, tells
     * the ready listener.
     */
    public final void initialize() {
        if (initState != State.INITIALIZED || getWidth() == 0) {
            return;
        }
        fitCanvas();
        invalidate();
        if (!ready) {
            ready = true;
            if (readyListener != null) {
                readyListener.onViewReady();
            }
        }
    }

    private void fitCanvas() {
        RectF free = getViewBounds();
        if (uiFreeRectCallable != null) {
            try {
                free = (RectF) uiFreeRectCallable.call();
            } catch (Exception e) {
                Logger.log(TAG, "Got unexpected exception: " + e.getMessage());
            }
        }
        cameraController.zoomToFit(new RectF(0, 0, drawingState.width, drawingState.height), free);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        camera.width = w;
        camera.height = h;
        camera.update();
        initialize();
    }

    public final void setOnInitializedListener(ReadyListener listener) {
        readyListener = listener;
    }

    public final void setTextEditListener(DrawListener listener) {
        drawListener = listener;
    }

    public final void setUiFreeRectCallable(Callable callable) {
        uiFreeRectCallable = callable;
    }

    public final void setUpdateColorButtonRunnable(Runnable runnable) {
        updateColorButtonRunnable = runnable;
    }

    public final void addViewListener(ViewListener listener) {
        viewListeners.add(listener);
    }

    public final RectF getViewBounds() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    /**
     * The canvas rectangle in view coordinates.
     */
    public final RectF getCanvasRect() {
        RectF rect = new RectF(0, 0, drawingState.width, drawingState.height);
        camera.mapToScreen(rect);
        return rect;
    }

    public final RectF getImageBounds() {
        return getCanvasRect();
    }

    public final void invalidateRect(RectF rect) {
        Rect dirty = new Rect();
        rect.roundOut(dirty);
        invalidate(dirty);
    }

    public final EditingMode getEditingMode() {
        return currentMode;
    }

    /**
     * Switches the controller that gets touches. Leaving the shape mode for another tool applies
     * the placed shape; entering the color picker puts the eye dropper at the view center.
     */
    public final void setEditingMode(EditingMode mode) {
        if (currentMode == EditingMode.SHAPE && mode != EditingMode.SHAPE && mode != EditingMode.COLOR_PICKER) {
            shapeController.applyOverlay();
        }
        if (mode == EditingMode.COLOR_PICKER) {
            EyeDropperOverlay dropper = new EyeDropperOverlay(80f * getResources().getDisplayMetrics().density);
            dropper.getTransform().setPosition(getWidth() / 2f, getHeight() / 2f);
            if (drawingState != null) {
                dropper.setColor(getColorAt(getWidth() / 2, getHeight() / 2));
            }
            eyeDropperController.setOverlay(dropper);
        } else {
            editingMode = mode;
        }
        currentMode = mode;
        if (drawingState != null) {
            drawingState.editingMode = mode;
        }
        if (drawListener != null) {
            drawListener.onModeChanged(drawingMode);
        }
        invalidate();
    }

    public final DrawingMode getDrawingMode() {
        return drawingMode;
    }

    public final void setDrawingMode(DrawingMode mode) {
        drawingMode = mode;
        if (drawingState != null) {
            drawingState.drawingMode = mode;
        }
        for (DrawingHistory controller : getControllers()) {
            controller.onModeChanged(mode);
        }
        if (drawListener != null) {
            drawListener.onModeChanged(mode);
        }
    }

    public final void setCurrentColor(int color) {
        this.color = color;
        for (DrawingHistory controller : getControllers()) {
            controller.setColor(color);
        }
        if (updateColorButtonRunnable != null) {
            updateColorButtonRunnable.run();
        }
    }

    /**
     * The color of all visible layers at a view point.
     */
    public final int getColorAt(int x, int y) {
        PointF point = new PointF(x, y);
        camera.toCanvasPoint(point, point);
        return drawingState.getPixelColor((int) point.x, (int) point.y);
    }

    public final void setBrushHistory(BrushHistory brushHistory) {
        this.brushHistory = brushHistory;
    }

    public final void setBrush(Brush brush) {
        strokeController.brush = brush;
        if (brush != null) {
            brush.setDrawingMode(drawingMode);
        }
    }

    public final void setBrushParams(Brush.Params params) {
        strokeController.brushParams.set(params);
        if (strokeController.brush != null) {
            strokeController.brush.setParams(params);
        }
    }

    /**
     * Enters the shape mode with the shape the next drag places.
     */
    public final void setShape(ShapeOverlayController.ShapeType type, String name, ShapeParams params) {
        shapeController.setShape(type, name, params);
        setEditingMode(EditingMode.SHAPE);
    }

    public final void setClipArtData(byte[] data) {
        shapeController.setClipArt(data);
    }

    /**
     * Puts the pixels into the current layer and saves it in the history; callback runs once it
     * is saved.
     */
    public final void setSelectedLayerBitmap(Bitmap bitmap, Runnable callback) {
        BitmapLayer layer = drawingState.currentLayer;
        // The first frame loaded after a restore mostly is what the restored layer shows: then the
        // history read from disk stays, and the callback does not start it over.
        boolean restoredFrame = historyRestored && bitmap.sameAs(layer.bitmap);
        historyRestored = false;
        if (restoredFrame) {
            return;
        }
        // The fill hands over the layer's own bitmap, already changed.
        if (bitmap != layer.bitmap) {
            layer.clear();
            layer.canvas.drawBitmap(bitmap, 0, 0, null);
        }
        invalidate();
        drawingState.saveLayer(layer, callback);
    }

    /**
     * Empties the current layer, back to its original buffer.
     */
    public final void clearSelectedLayer() {
        BitmapLayer layer = drawingState.currentLayer;
        layer.clear();
        layer.path = layer.title;
        invalidate();
    }

    /**
     * Starts the history over from what the layers show now: the current layer is stored under a
     * new buffer key, and that state becomes the only step.
     */
    public final void refreshHistory() {
        historyRestored = false;
        BitmapLayer layer = drawingState.currentLayer;
        String key = UUID.randomUUID().toString();
        ByteBuffer buffer = SnapshotIO.acquireBuffer(layer.getByteCount());
        ((Buffer) buffer).rewind();
        layer.readPixels(buffer);
        ((Buffer) buffer).rewind();
        try {
            SnapshotIO.writeAndRelease(buffer, new RandomAccessFile(new File(drawingState.project.getRootFolder(), key), "rw"));
            layer.path = key;
        } catch (FileNotFoundException e) {
            Logger.log(TAG, "Got unexpected exception: " + e.getMessage());
        }
        BoundedStack<Snapshot> history = drawingState.historyManager.history;
        history.items.clear();
        history.index = -1;
        drawingState.historyManager.pushSnapshot(drawingState.createSnapshot(null));
    }

    public final void refreshLayers() {
        invalidate();
    }

    private DrawingHistory getController(EditingMode mode) {
        switch (mode) {
            case BUCKET_FILL:
                return fillController;
            case COLOR_PICKER:
                return eyeDropperController;
            case SHAPE:
                return shapeController;
            case TEXT:
                return textController;
            case PHOTO:
                return photoController;
            default:
                return strokeController;
        }
    }

    private DrawingHistory[] getControllers() {
        return new DrawingHistory[]{strokeController, fillController, eyeDropperController, shapeController,
                textController, photoController};
    }

    /**
     * Every event goes to the camera controller, and to the mode's controller until the camera
     * takes the gesture over with two fingers.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (initState != State.INITIALIZED) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            cameraGesture = false;
        }
        DrawingHistory controller = getController(currentMode);
        if (cameraController.handleEvent(event) == TouchResponse.ACCEPT && !cameraGesture) {
            cameraGesture = true;
            controller.onCancel();
        }
        if (!cameraGesture) {
            controller.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawingState == null || initState != State.INITIALIZED) {
            return;
        }
        DrawingHistory controller = getController(currentMode);
        for (BitmapLayer layer : drawingState.layers) {
            if (!layer.released) {
                canvas.save();
                camera.applyTo(canvas);
                canvas.drawBitmap(layer.bitmap, 0, 0, layer.paint);
                canvas.restore();
            }
            for (ViewListener listener : viewListeners) {
                listener.onDrawLayer(canvas, layer);
            }
            if (!viewListeners.contains(controller)) {
                controller.onDrawLayer(canvas, layer);
            }
        }
        for (ViewListener listener : viewListeners) {
            listener.onDrawOverlay(canvas);
        }
        if (!viewListeners.contains(controller)) {
            controller.onDrawOverlay(canvas);
        }
    }
}
