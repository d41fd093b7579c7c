/*
 * Turns touch input from one tracked pointer into brush strokes on the current layer. A down event
 * records the start point, time and pressure. Stylus or mouse input starts a Stroke at once; a
 * finger waits until it has moved touchSlop and 30 ms have passed, then replays the buffered
 * samples. Every sample is converted to canvas coordinates and passed to addStrokePoint. There,
 * brushes of types 1, 5, 6, 8, 21, 22 and 28 draw the new length range straight onto the layer
 * canvas, while types 0, 2, 4 and 7 only grow the dirty rectangle and are previewed each frame in
 * onDrawLayer. finishStroke commits the stroke on lift, on a second finger or on a mode change. It
 * also records a history action and adds up usage time per brush name.
 */
package com.renlenex.animator.drawing.controller;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.widget.Toast;

import com.mobilelabs.animator.R;
import com.renlenex.animator.drawing.DrawingHistory;
import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.brush.EmbossBrush;
import com.renlenex.animator.drawing.brush.NightmareBrush;
import com.renlenex.animator.drawing.brush.PatternBrush;
import com.renlenex.animator.drawing.brush.RoundBrush;
import com.renlenex.animator.drawing.brush.ShapeBrush;
import com.renlenex.animator.drawing.brush.Smoke2Brush;
import com.renlenex.animator.drawing.brush.SmokeBrush;
import com.renlenex.animator.drawing.brush.StickerBrush;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.layer.CameraMaskLayer;
import com.renlenex.animator.drawing.layer.Layer;
import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.util.GeometryUtil;
import com.renlenex.animator.videogenerator.ActionCollector;
import com.renlenex.animator.videogenerator.actions.DrawPathAction;
import com.renlenex.animator.videogenerator.actions.DummyAction;
import garteto.history.HistoryManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@SuppressLint("NewApi")
public final class StrokeTouchController extends DrawingHistory implements DrawingView.ViewListener, DrawingView.DrawListener {
    /**
     * Id of the pointer that began the stroke; moves read that pointer's index, and only its lift
     * ends the stroke among pointer-up events.
     */
    private int pointerId;
    private long downEventTime;
    /**
     * Time of the last sample added; computeSpeed measures its interval from here, and
     * addStrokePoint advances it.
     */
    private long lastEventTime;

    private float downPressure;

    /**
     * For types 0 and 7, lastPoint is the end of the region already covered, previousPoint the
     * last sample in canvas coordinates and midPoint their next midpoint; together they bound the
     * area to redraw.
     */
    private PointF lastPoint = new PointF();
    private PointF midPoint = new PointF();
    private PointF previousPoint = new PointF();
    private boolean firstMove = false;

    /**
     * Last sample in raw view coordinates, used by computeSpeed as the distance origin.
     */
    private PointF previousRawPoint = new PointF();
    private PointF downPoint = new PointF();

    public Brush.Params brushParams = new Brush.Params();
    public Brush brush;
    public DrawingView drawingView;
    /**
     * Set by the first addStrokePoint of a stroke; it gates the preview in onDrawLayer and whether
     * finishStroke commits anything.
     */
    private boolean hasPendingStroke = false;
    private Stroke stroke;
    private RectF dirtyRect = new RectF();
    /**
     * Stroke length already drawn by the segment brushes; each addStrokePoint draws only the range
     * from previousLength to the new length, and a new stroke resets it to 0.
     */
    private float previousLength;
    private float currentLength;
    private final float screenDensity;

    /**
     * Keyed by brush name; values are whole seconds of stroke time summed over strokes, split by
     * erase mode and other modes.
     */
    public Map<String, Long> brushUsageMap = new HashMap<>();
    public Map<String, Long> eraseUsageMap = new HashMap<>();
    /**
     * Nanoseconds per second, so System.nanoTime differences become whole seconds.
     */
    private long usageTimeUnit = 1000000000;
    private long strokeStartNanos;
    /**
     * Records which brush types have been used; brushUseTotal counts distinct types, not strokes.
     */
    private SparseIntArray brushUseCounts = new SparseIntArray();
    private int brushUseTotal = 0;
    /**
     * Static, so one setting covers every instance; when true, most brush types get a scale of
     * 1/zoom instead of 1.
     */
    public static boolean scaleWithZoom = false;

    @Override
    public final void onDrawLayer(Canvas displayCanvas, BitmapLayer layer) {
        // The preview is drawn only on the current, visible layer while a stroke has points.
        if (layer == drawingView.drawingState.currentLayer && layer.visible) {
            if (stroke != null && !stroke.isRecycled() && hasPendingStroke) {
                switch (brush.getType()) {
                    // Types 5 and 6 already draw onto the layer canvas in addStrokePoint, so there
                    // is nothing to preview.
                    case 5: // SmokeBrush
                    case 6:
                        break;

                    // These types draw nothing into the layer until finishStroke. The whole stroke
                    // is therefore redrawn here every frame, clipped to the image and passed
                    // through the camera transform, because stroke points are in canvas
                    // coordinates.
                    case 0:
                    case 2:
                    case 7:
                    case 4:
                        displayCanvas.save();
                        displayCanvas.clipRect(drawingView.getImageBounds());
                        drawingView.camera.applyTo(displayCanvas);

                        brush.draw(stroke, displayCanvas);
                        displayCanvas.restore();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onDrawOverlay(Canvas canvas) {
        // not used
    }

    @Override
    public final void onCancel() {
        // Drops the pending flag without committing the stroke; strokeActive is left as it was.
        hasPendingStroke = false;
    }

    @Override
    public final TouchResponse onTouchEvent(MotionEvent event) {
        if (brush == null) {
            return TouchResponse.REJECT;

        } else {
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            // stylus and mouse input start drawing immediately
            boolean stylus = false;
            // getToolType needs API 14; on older versions all input takes the finger path.
            if (Build.VERSION.SDK_INT >= 14) {
                int toolType = event.getToolType(index);
                stylus = toolType == MotionEvent.TOOL_TYPE_STYLUS ||
                        toolType == MotionEvent.TOOL_TYPE_MOUSE;
            }

            TouchResponse response;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A locked layer shows a toast and rejects the gesture before any stroke state
                    // changes.
                    if (drawingView.drawingState.currentLayer.isLocked()) {
                        Toast.makeText(drawingView.getContext(), R.string.msg_cannot_draw_on_locked_layer, Toast.LENGTH_SHORT).show();
                        return TouchResponse.REJECT;
                    }
                    pointerId = event.getPointerId(0);

                    float x = event.getX(0);
                    float y = event.getY(0);
                    long time = event.getEventTime();
                    float pressure = event.getPressure(0);

                    firstMove = true;

                    downPoint.set(x, y);
                    downEventTime = time;
                    lastEventTime = downEventTime;
                    downPressure = pressure;
                    strokeStartNanos = System.nanoTime();
                    // PatternBrush is keyed by its patternType instead of its brush type.
                    // SparseIntArray.get returns 0 for a missing key, so only the first stroke of
                    // each key raises brushUseTotal.
                    int brushType = 0;
                    if (this.brush instanceof PatternBrush) {
                        brushType = ((PatternBrush) this.brush).patternType;
                    } else {
                        brushType = this.brush.getType();
                    }
                    if (brushUseCounts.get(brushType) == 0) {
                        brushUseTotal++;
                        brushUseCounts.put(brushType, 1);
                    }

                    // A stylus stroke starts at the down point and immediately gets its first
                    // point there too.
                    if (stylus) {
                        PointF abs = new PointF(x, y);
                        drawingView.camera.toCanvasPoint(abs, abs);

                        previousLength = 0;

                        PointF absDown = new PointF(downPoint.x, downPoint.y);
                        drawingView.camera.toCanvasPoint(absDown, absDown);

                        float speed = computeSpeed(x, y, time);

                        stroke = Stroke.obtain();
                        stroke.setStartPoint(absDown.x, absDown.y, downPressure, 0f);

                        firstMove = false;
                        lastPoint.set(absDown.x, absDown.y);
                        previousRawPoint.set(downPoint.x, downPoint.y);
                        previousPoint.set(absDown);

                        // Scale is set before the first point so addStrokePoint already draws at
                        // the zoom-adjusted size.
                        scaleBrushForZoom(brush, drawingView.camera.zoom);

                        addStrokePoint(abs.x, abs.y, time, pressure, speed);
                        response = TouchResponse.ACCEPT;
                    } else {
                        response = TouchResponse.UNDEFINED;
                    }
                    // Set for both stylus and finger, so later moves are processed even while a
                    // finger stroke has not started.
                    strokeActive = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!strokeActive) {
                        response = TouchResponse.REJECT;
                        break;
                    }
                    // Returns -1 if the tracked pointer is no longer in the event, and the move is
                    // then rejected.
                    int i = event.findPointerIndex(pointerId);
                    if (i == -1) {
                        response = TouchResponse.REJECT;
                        break;
                    }
                    x = event.getX(i);
                    y = event.getY(i);
                    time = event.getEventTime();
                    pressure = event.getPressure(i);

                    PointF abs = new PointF(x, y);
                    drawingView.camera.toCanvasPoint(abs, abs);

                    float speed = computeSpeed(x, y, time);

                    // MotionEvent batches intermediate samples into its history; each path below
                    // adds them in order before the current sample, so fast movement keeps its
                    // shape.
                    int historySize = event.getHistorySize();

                    if (stylus) {

                        // previousPoint and previousRawPoint are updated after each
                        // addStrokePoint, so the midpoint and speed logic always compare against
                        // the prior sample.
                        for (int histIndex = 0; histIndex < historySize; histIndex++) {
                            float histX = event.getHistoricalX(i, histIndex);
                            float histY = event.getHistoricalY(i, histIndex);
                            long histT = event.getHistoricalEventTime(histIndex);
                            float histP = event.getHistoricalPressure(i, histIndex);

                            abs.set(histX, histY);
                            drawingView.camera.toCanvasPoint(abs, abs);

                            addStrokePoint(abs.x, abs.y, histT, histP, speed);

                            previousRawPoint.set(histX, histY);
                            previousPoint.set(abs);
                        }

                        abs.set(x, y);
                        drawingView.camera.toCanvasPoint(abs, abs);
                        addStrokePoint(abs.x, abs.y, time, pressure, speed);

                        previousRawPoint.set(x, y);
                        previousPoint.set(abs);

                    } else if (firstMove) {
                        // determine whether to start or not

                        double distance = GeometryUtil.distance(x, y, downPoint.x, downPoint.y);
                        long dt = time - downEventTime;

                        // Both conditions must hold: with touchSlop 8, moving 10 px in 40 ms
                        // starts the stroke, while 10 px in 20 ms or 5 px in 100 ms keeps waiting.
                        if (distance >= DrawingView.touchSlop && dt >= 30) {
                            firstMove = false;

                            previousLength = 0;

                            PointF absDown = new PointF(downPoint.x, downPoint.y);
                            drawingView.camera.toCanvasPoint(absDown, absDown);

                            // The stroke starts at the down point with the down pressure, so the
                            // distance covered while waiting is not lost.
                            stroke = Stroke.obtain();
                            stroke.setStartPoint(absDown.x, absDown.y, downPressure, 0f);

                            firstMove = false;
                            lastPoint.set(absDown.x, absDown.y);
                            previousRawPoint.set(downPoint.x, downPoint.y);
                            previousPoint.set(absDown);

                            scaleBrushForZoom(brush, drawingView.camera.zoom);

                            // catchup: add all points from the very beginning of the stroke
                            for (int histIndex = 0; histIndex < historySize; histIndex++) {
                                float histX = event.getHistoricalX(i, histIndex);
                                float histY = event.getHistoricalY(i, histIndex);
                                long histT = event.getHistoricalEventTime(histIndex);
                                float histP = event.getHistoricalPressure(i, histIndex);

                                abs.set(histX, histY);
                                drawingView.camera.toCanvasPoint(abs, abs);

                                addStrokePoint(abs.x, abs.y, histT, histP, speed);

                                previousRawPoint.set(histX, histY);
                                previousPoint.set(abs);
                            }

                            // from here on, works exactly like a 'normal' move
                            abs.set(x, y);
                            drawingView.camera.toCanvasPoint(abs, abs);
                            addStrokePoint(abs.x, abs.y, time, pressure, speed);

                        } else {
                            // keep waiting
                            response = TouchResponse.UNDEFINED;
                            // Still undecided; no point is added, and the next move repeats the
                            // test.
                            break;
                        }
                    } else {
                        // After the stroke has started, samples are added only while the finger is
                        // at least touchSlop from the down point; otherwise the move is accepted
                        // with no point.
                        if (GeometryUtil.distance(x, y, downPoint.x, downPoint.y) >= DrawingView.touchSlop) {
                            for (int histIndex = 0; histIndex < historySize; histIndex++) {
                                float histX = event.getHistoricalX(i, histIndex);
                                float histY = event.getHistoricalY(i, histIndex);
                                long histT = event.getHistoricalEventTime(histIndex);

                                abs.set(histX, histY);
                                drawingView.camera.toCanvasPoint(abs, abs);

                                // Historical samples on this path take the current event's
                                // pressure, not getHistoricalPressure.
                                addStrokePoint(abs.x, abs.y, histT, pressure, speed);

                                previousRawPoint.set(histX, histY);
                                previousPoint.set(abs);
                            }


                            abs.set(x, y);
                            drawingView.camera.toCanvasPoint(abs, abs);
                            addStrokePoint(abs.x, abs.y, time, pressure, speed);

                            previousRawPoint.set(x, y);
                            previousPoint.set(abs);
                        }
                    }
                    response = TouchResponse.ACCEPT;
                    break;

                case MotionEvent.ACTION_UP:
                    x = event.getX();
                    y = event.getY();
                    abs = new PointF(x, y);
                    drawingView.camera.toCanvasPoint(abs, abs);

                    speed = computeSpeed(x, y, event.getEventTime());

                    // The lift point is appended only if the stroke already has points;
                    // finishStroke is then a no-op for a finger that never started a stroke.
                    if (hasPendingStroke) {
                        addStrokePoint(abs.x, abs.y, event.getEventTime(), event.getPressure(), speed);
                    }

                    finishStroke();
                    response = TouchResponse.REJECT;
                    break;

                // A second finger ends the stroke. If nothing was pending, both flags are cleared
                // so later moves of this gesture are rejected.
                case MotionEvent.ACTION_POINTER_DOWN:
                    response = TouchResponse.REJECT;
                    if (hasPendingStroke) {
                        finishStroke();
                    } else {
                        strokeActive = false;
                        hasPendingStroke = false;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    response = TouchResponse.UNDEFINED;
                    // Lifting any pointer other than the tracked one is ignored.
                    if (event.getPointerId(index) == pointerId) {
                        finishStroke();
                        response = TouchResponse.REJECT;
                    }
                    break;

                default:
                    response = TouchResponse.UNDEFINED;
                    break;
            }

            return response;
        }
    }

    /**
     * Distance from previousRawPoint in pixels, times 1000 / densityDpi, divided by the
     * milliseconds since lastEventTime. For example, dx 3 and dy 4 give 5 px; at 400 dpi that is
     * 12.5, and over 10 ms the speed is 1.25. A zero interval gives infinity, or NaN for zero
     * distance.
     */
    private float computeSpeed(float x, float y, long t) {
        float dx = x - previousRawPoint.x;
        float dy = y - previousRawPoint.y;

        float inches = (float) Math.sqrt(dx * dx + dy * dy) * (1000f / screenDensity);
        float seconds = t - lastEventTime;

        return inches / seconds;
    }

    private boolean strokeActive;

    /**
     * Clears the flags without committing; the stroke in progress is not written to the layer.
     */
    public final void reset() {
        hasPendingStroke = false;
        strokeActive = false;
    }

    @Override
    public final void onModeChanged(DrawingView.DrawingMode mode) {
        // A pending stroke is committed before the brush is switched to the new mode.
        if (hasPendingStroke) {
            finishStroke();
        }
        if (brush != null) {
            brush.setDrawingMode(mode);
        }
    }


    /**
     * Does nothing unless points were added. It commits a copy of the brush, so later changes to
     * the live brush don't alter the recorded stroke.
     */
    private void finishStroke() {
        if (hasPendingStroke) {
            strokeActive = false;
            hasPendingStroke = false;

            int brushType = brush.getType();

            Brush brushCopy;

            // Types 5 and 6 use snapshot instead of copy.
            if (brushType == 5) {
                brushCopy = ((SmokeBrush) brush).snapshot();
            } else if (brushType == 6) {
                brushCopy = ((Smoke2Brush) brush).snapshot();
            } else {
                brushCopy = brush.copy();
            }

            // With scaleWithZoom at zoom 2 the copy gets 0.5. Otherwise it gets 1, except type 1,
            // which keeps the 1/zoom scale that addStrokePoint set.
            if (scaleWithZoom) {
                brushCopy.setScale(1f / drawingView.camera.zoom);
            } else if (brushType != 1) {
                brushCopy.setScale(1f);
            }

            HistoryManager history = drawingView.drawingState.historyManager;

            // These types already drew each segment onto the layer canvas in addStrokePoint, so
            // applyBrushToLayer only saves and records; all other types draw the whole stroke now.
            switch (brushType) {
                case 1: // RoundBrush
                case 5: // SmokeBrush
                case 6:
                case 8: // NightmareBrush
                case 21: //Sticker Brush
                case 22: //Shape Brush
                case 28: //PatternBrush
                    applyBrushToLayer(brushCopy, false);
                    break;

                default:
                    applyBrushToLayer(brushCopy, true);
            }

            float scale = scaleWithZoom ? (1f / drawingView.camera.zoom) : 1f;

            // Computes the final redraw area from the whole stroke. Type 4 borrows the committed
            // scale on the live brush only for this call and then restores it.
            switch (this.brush.getType()) {
                case 4:
                    float prevScale = this.brush.getScale();
                    this.brush.setScale(scale);
                    this.brush.expandBounds(0f, stroke.getStrokeLength(), stroke, dirtyRect);
                    this.brush.setScale(prevScale);
                    break;

                case 0:
                case 2:
                case 7:
                    stroke.computeBounds(dirtyRect, true);
                    this.brush.copyParamsTo(brushParams);
                    // Grows the stroke bounds by half the thickness times the scale, plus 1:
                    // thickness 10 at scale 1 gives an inset of -6, which widens each side by 6.
                    scale = -brushParams.getThickness() / 2f * scale - 1f;
                    dirtyRect.inset(scale, scale);
                    break;

                default:
                    break;
            }

            // Integer division keeps whole seconds, so a 2.7 s stroke adds 2 and a stroke under
            // one second adds 0.
            if (this.drawingView.drawingState.drawingMode == DrawingView.DrawingMode.ERASE) {
                String key = this.brush.getName();
                eraseUsageMap.put(key, eraseUsageMap.containsKey(key) ? eraseUsageMap.get(key) + (System.nanoTime() - strokeStartNanos) / usageTimeUnit
                        : (System.nanoTime() - strokeStartNanos) / usageTimeUnit);
            } else {
                String key = this.brush.getName();
                brushUsageMap.put(key, brushUsageMap.containsKey(key) ? brushUsageMap.get(key) + (System.nanoTime() - strokeStartNanos) / usageTimeUnit
                        : (System.nanoTime() - strokeStartNanos) / usageTimeUnit);
            }


            drawingView.invalidateRect(dirtyRect);
        }
    }

    /**
     * Sets the emboss brush's mask-disabled flag to match whether the camera mask is enabled;
     * other brushes are left unchanged.
     */
    public void applyViewMode(Brush brush) {
        if (brush instanceof EmbossBrush) {
            ((EmbossBrush) brush).setMaskDisabled(drawingView.cameraMaskEnabled);
        }
    }

    /**
     * Picks the target layer, draws the full stroke onto it when asked, saves the layer and
     * records the matching action for video generation.
     */
    private void applyBrushToLayer(Brush brush, boolean drawBrush) {
        Layer layer;
        if (drawingView.cameraMaskEnabled) {
            if (((CameraMaskLayer) null).delegate == drawingView.drawingState.currentLayer) {
                layer = null;
            } else {
                layer = drawingView.drawingState.currentLayer;
            }
        } else {
            layer = drawingView.drawingState.currentLayer;
        }
        if (drawBrush) {
            brush.draw(stroke, layer.getCanvas());
        }
        drawingView.drawingState.saveLayer(layer);

        if (layer instanceof BitmapLayer) {
            // The action carries the layer id, the stroke, the committed brush, the current
            // history snapshot key and the brush scale. UUID.fromString throws
            // IllegalArgumentException if the id is not in UUID form.
            ActionCollector.getInstance().record(new DrawPathAction(UUID.fromString(layer.getId()), stroke, brush, drawingView.drawingState.historyManager.getCurrentSnapshot().key, brush.getScale()));
        } else if (layer instanceof CameraMaskLayer) {
            ActionCollector.getInstance().record(new DummyAction(drawingView.drawingState.historyManager.getCurrentSnapshot().key));
        }
    }

    /**
     * Appends one canvas-space sample and updates the on-screen region to redraw. Without a stroke
     * the call does nothing at all, and lastEventTime is not advanced.
     */
    private void addStrokePoint(float x, float y, long t, float pressure, float speed) {

        if (stroke != null) {

            stroke.addPoint(x, y, speed, pressure);

            // The segment brushes below draw into this canvas, so their output lands in the layer
            // before the stroke is committed.
            Canvas mainCanvas;
            if (drawingView.cameraMaskEnabled) {
                if (((CameraMaskLayer) null).delegate == drawingView.drawingState.currentLayer) {
                    mainCanvas = ((CameraMaskLayer) null).canvas;
                } else {
                    mainCanvas = drawingView.drawingState.currentLayer.canvas;
                }
            } else {
                mainCanvas = drawingView.drawingState.currentLayer.canvas;
            }

            boolean scale = scaleWithZoom;
            hasPendingStroke = true;

            switch (brush.getType()) {
                case 7:
                case 0:
                    // The region ends at the midpoint between the prior sample and this one. With
                    // the prior sample at (0,0) and this one at (10,4), the midpoint is (5,2); the
                    // next call's region then starts from there.
                    midPoint.set((previousPoint.x + x) / 2f, (previousPoint.y + y) / 2f);

                    // compute dirty rectangle
                    dirtyRect.set(lastPoint.x, lastPoint.y, previousPoint.x, previousPoint.y);
                    dirtyRect.sort();
                    dirtyRect.union(midPoint.x, midPoint.y);

                    brush.copyParamsTo(brushParams);

                    // adjust for line width
                    float delta = -Math.max(brushParams.getThickness(),
                            brushParams.getThickness() * brushParams.getHardness());

                    if (scale) {
                        delta *= brush.getScale();
                    }

                    dirtyRect.inset(delta, delta);

                    lastPoint.set(midPoint);

                    break;

                case 2:
                    // Type 2 re-measures the whole stroke each time instead of just the newest
                    // segment.
                    stroke.computeBounds(dirtyRect, true);
                    brush.copyParamsTo(brushParams);
                    delta = -brushParams.getThickness();

                    if (scale) {
                        delta *= brush.getScale();
                    }

                    dirtyRect.inset(delta, delta);
                    break;

                case 6: //Smoke2Brush
                    // The brush draws only the range from previousLength to the new length;
                    // advancing previousLength afterward keeps the next call from drawing it
                    // twice.
                    currentLength = stroke.getLength();

                    Smoke2Brush smoke2Brush = (Smoke2Brush) brush;
                    smoke2Brush.drawSegment(previousLength, currentLength, stroke, mainCanvas, dirtyRect);

                    previousLength = currentLength;
                    break;

                case 5: // SmokeBrush
                    currentLength = stroke.getLength();

                    SmokeBrush smokeBrush = (SmokeBrush) brush;
                    smokeBrush.drawSegment(previousLength, currentLength, stroke, mainCanvas, dirtyRect);

                    previousLength = currentLength;
                    break;

                case 21: //StickerBrush
                    currentLength = stroke.getLength();

                    StickerBrush stickerBrush = (StickerBrush) brush;
                    stickerBrush.drawSegment(stroke, previousLength, currentLength, mainCanvas, dirtyRect);

                    previousLength = currentLength;
                    break;

                case 22: //ShapeBrush
                    currentLength = stroke.getLength();

                    ShapeBrush shapeBrush = (ShapeBrush) brush;
                    shapeBrush.drawRange(stroke, previousLength, currentLength, mainCanvas, dirtyRect);

                    previousLength = currentLength;
                    break;

                case 1: // RoundBrush
                    currentLength = stroke.getLength();

                    RoundBrush renderedBrush = (RoundBrush) brush;
                    // Type 1 always takes a scale of 1/zoom here, whether or not scaleWithZoom is
                    // set, and its redraw region is widened by thickness / zoom.
                    brush.setScale(1f / drawingView.camera.zoom);
                    renderedBrush.renderSegment(previousLength, currentLength, stroke, mainCanvas, dirtyRect);

                    previousLength = currentLength;

                    brush.copyParamsTo(brushParams);
                    delta = -brushParams.getThickness() / drawingView.camera.zoom;
                    dirtyRect.inset(delta, delta);
                    break;

                case 4:
                    // Type 4 measures with getStrokeLength rather than getLength and only expands
                    // the bounds; its drawing happens in onDrawLayer and finishStroke.
                    currentLength = stroke.getStrokeLength();
                    brush.expandBounds(previousLength, currentLength, stroke, dirtyRect);
                    previousLength = currentLength;
                    break;

                case 8:
                    currentLength = stroke.getLength();

                    NightmareBrush nbrush = (NightmareBrush) brush;
                    nbrush.drawRange(previousLength, currentLength, stroke, mainCanvas, dirtyRect);
                    previousLength = currentLength;

                    brush.copyParamsTo(brushParams);
                    delta = -brushParams.getThickness() / drawingView.camera.zoom;
                    dirtyRect.inset(delta, delta);
                    break;

                case 28: //PatternBrush
                    currentLength = stroke.getLength();
                    ((PatternBrush) brush).drawPattern(stroke, previousLength, currentLength, mainCanvas, dirtyRect);
                    previousLength = currentLength;
                    break;

                default:
                    break;
            }

            // The next computeSpeed measures its interval from this sample.
            lastEventTime = t;

            // dirtyRect is built in canvas coordinates and must be mapped to screen space before
            // invalidating the view.
            drawingView.camera.mapToScreen(dirtyRect);
            drawingView.invalidateRect(dirtyRect);
        }
    }

    /**
     * Sets the brush scale at the start of each stroke. Most types use 1/zoom when scaleWithZoom
     * is set and 1 otherwise, so zoom 2 gives 0.5.
     */
    private static void scaleBrushForZoom(Brush brush, float scaleUser) {
        switch (brush.getType()) {
            case 0:
            case 2:
            case 4:
            case 7:
                if (scaleWithZoom) {
                    brush.setScale(1f / scaleUser);
                } else {
                    brush.setScale(1f);
                }
                break;

            // Types 5 and 6 reset their state before each new stroke.
            case 5:
                ((SmokeBrush) brush).reset();
                if (scaleWithZoom) {
                    brush.setScale(1f / scaleUser);
                } else {
                    brush.setScale(1f);
                }
                break;

            case 6:
                ((Smoke2Brush) brush).reset();
                if (scaleWithZoom) {
                    // Type 6 takes the zoom itself rather than its inverse: at zoom 2 it gets 2
                    // where other types get 0.5.
                    brush.setScale(scaleUser);
                } else {
                    brush.setScale(1f);
                }
                break;

            case 8: // NightmareBrush
            case 1: // RoundBrush
            case 21:
            case 22:
            case 28:
                if (scaleWithZoom) {
                    brush.setScale(1f / scaleUser);
                } else {
                    brush.setScale(1f);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Registers only as a ViewListener, and caches densityDpi for computeSpeed.
     */
    public StrokeTouchController(DrawingView drawingView) {
        this.drawingView = drawingView;
        drawingView.addViewListener((DrawingView.ViewListener) this);
        screenDensity = drawingView.getContext().getResources().getDisplayMetrics().densityDpi;
    }

    @Override
    public final void setColor(int color) {
        // Updates the shared params and pushes them to the current brush, if there is one; with no
        // brush, the color waits in brushParams.
        if (brushParams != null) {
            brushParams.setColorRGB(color);
        }

        if (brush != null) {
            brush.setParams(brushParams);
        }
    }
}
