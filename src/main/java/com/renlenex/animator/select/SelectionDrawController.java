package com.renlenex.animator.select;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.animator.freecrop.FreeCropHistory;
import com.renlenex.animator.freecrop.FreeCropHistory.CanvasBitmap;
import com.renlenex.animator.util.UiHelper;
import com.renlenex.animator.utils.ParcelablePath;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the selection screen. The frame and its neighbours are shown in imageRect. The mask tools
 * record their paths in history in frame pixels and the mask is rendered from it. Cut or copy lifts
 * the masked piece into a SelectionBox, which is moved, scaled, rotated and flipped with handles and
 * fingers; buildResult draws it back into the frame in frame pixels.
 */
public final class SelectionDrawController implements BitmapLoadTask.Callback, TouchController.Callbacks {
    public static final int TOOL_BRUSH = 0;
    public static final int TOOL_ERASER = 1;
    public static final int TOOL_RECTANGLE = 2;
    public static final int TOOL_OVAL = 3;
    public static final int TOOL_LASSO = 4;
    /** Hit code of the rotate handle, after SelectionGeometry's 3 to 7. */
    static final int HANDLE_ROTATE = 8;

    /** Mask renders, undo steps and crops run here one at a time, in the order asked. */
    static Executor executor = Executors.newSingleThreadExecutor();

    public int frameIndex;
    public String nextFramePath;
    public String prevFramePath;
    public View selectionView;
    public FreeCropHistory history = new FreeCropHistory();
    /** The selection in frame pixels, rendered from history; its alpha is the selection. */
    public volatile Bitmap mask;

    final Context context;
    final SelectionFragment fragment;
    final CropOverlay overlay;
    final SelectionShapeDrawController shapeController;
    final TouchController touchController;
    /** Holds the frame as it was before each cut or copy, in a file. */
    final SelectionHistoryStack<SelectionHistoryStack.SelectionHistoryItem> pieceHistory = new SelectionHistoryStack<>();
    /** The frame being edited; a cut clears the selected pixels in it. */
    Bitmap frame;
    Bitmap nextFrame;
    Bitmap prevFrame;
    /** Where the frame is shown in the view; view and frame pixels are mapped through it. */
    final RectF imageRect = new RectF();
    final RectF viewRect = new RectF();
    final Rect imageSize = new Rect();
    int tool = TOOL_BRUSH;
    SelectionBrush brush;
    /** The lifted piece's box, null while the selection is being drawn. */
    SelectionBox box;
    private boolean cutting;
    private ParcelablePath lassoPath;
    private final RectF lastImageRect = new RectF();
    private final PointF viewPivot = new PointF(0.5f, 0.5f);
    private float handleStartX;
    private float handleStartY;
    private final RectF scratch = new RectF();
    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint neighbourPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public SelectionDrawController(Context context, SelectionFragment fragment) {
        this.context = context;
        this.fragment = fragment;
        overlay = new CropOverlay(context, imageRect, imageSize, 3, 7);
        shapeController = new SelectionShapeDrawController(context, 1.0f, imageRect, imageSize);
        shapeController.listener = new SelectionShapeDrawController.PathListener() {
            @Override
            public void onPathChanged(ParcelablePath path) {
                history.addFillPath(path, false);
                runTask(6);
            }
        };
        touchController = new TouchController(context);
        touchController.callbacks = this;
        // neighbours show faintly, as the editor's onion skin does
        neighbourPaint.setAlpha(120);
        // the black mask shows as a light red
        maskPaint.setColorFilter(new PorterDuffColorFilter(0x50FF0000, PorterDuff.Mode.SRC_IN));
    }

    final void attachView(View view) {
        selectionView = view;
        overlay.view = view;
        overlay.handle.view = view;
    }

    /**
     * Starts over on a new frame: the frame shown and edited is a copy of bitmap. A null bitmap
     * leaves nothing to select.
     */
    public final void setSourceBitmap(Bitmap bitmap) {
        frame = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (frame != null) {
            imageSize.set(0, 0, frame.getWidth(), frame.getHeight());
            brush = new SelectionBrush(context, 2.0f, 3.0f, imageRect, imageSize, frame);
            brush.listener = new SelectionBrush.PathListener() {
                @Override
                public void onPathChanged(ParcelablePath path) {
                    history.addStroke(path, brush.imageStrokeWidth(), brush.erasing);
                    runTask(6);
                }
            };
            layoutImage();
        }
        invalidate();
    }

    public final void setFrameBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            frame = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
            invalidate();
        }
    }

    /**
     * Loads the neighbour frames; an empty path means no neighbour.
     */
    public final void reloadFrames() {
        nextFrame = UiHelper.isNullOrEmpty(nextFramePath) ? null : AppUtils.loadBitmap(nextFramePath);
        prevFrame = UiHelper.isNullOrEmpty(prevFramePath) ? null : AppUtils.loadBitmap(prevFramePath);
    }

    /**
     * Drops the selection, the lifted piece and their history.
     */
    public final void clear() {
        history.items.clear();
        history.dirty = false;
        mask = null;
        box = null;
        touchController.selection = null;
        fragment.cutBitmap = null;
        pieceHistory.clear();
        overlay.reset();
        lassoPath = null;
        if (brush != null) {
            brush.drawing = false;
        }
        shapeController.isDirty = false;
        invalidate();
    }

    public final boolean hasMask() {
        return mask != null;
    }

    /**
     * Renders the history into a new mask; called on the task's thread.
     */
    public final CanvasBitmap buildCanvasBitmap() {
        CanvasBitmap item = history.new CanvasBitmap();
        item.bitmap = history.renderMask(new Point(imageSize.width(), imageSize.height()));
        if (item.bitmap != null) {
            item.canvas = new Canvas(item.bitmap);
        }
        mask = item.bitmap;
        return item;
    }

    final void onSizeChanged(int width, int height) {
        viewRect.set(0, 0, width, height);
        layoutImage();
        if (box != null) {
            box.updateBounds(imageRect);
        }
        invalidate();
    }

    /**
     * The frame goes where the editor showed it; without that rect it is fitted into the view.
     */
    private void layoutImage() {
        if (fragment.drawingRect != null) {
            imageRect.set(fragment.drawingRect);
        } else if (viewRect.width() > 0 && viewRect.height() > 0 && !imageSize.isEmpty()) {
            float scale = Math.min(viewRect.width() / imageSize.width(), viewRect.height() / imageSize.height());
            float halfWidth = imageSize.width() * scale / 2;
            float halfHeight = imageSize.height() * scale / 2;
            imageRect.set(viewRect.centerX() - halfWidth, viewRect.centerY() - halfHeight,
                    viewRect.centerX() + halfWidth, viewRect.centerY() + halfHeight);
        }
        lastImageRect.set(imageRect);
    }

    public final void setTool(int tool) {
        this.tool = tool;
        overlay.reset();
        if (tool == TOOL_RECTANGLE) {
            shapeController.buildShape(SelectionShapeDrawController.SelectionShapeType.RECTANGLE);
        } else if (tool == TOOL_OVAL) {
            shapeController.buildShape(SelectionShapeDrawController.SelectionShapeType.CIRCLE);
        }
        invalidate();
    }

    /**
     * Lifts the selected pixels: a cut also clears them in the frame, a copy leaves them.
     */
    public final void cropSelection(boolean cut) {
        if (box == null && frame != null) {
            cutting = cut;
            runTask(1);
        }
    }

    /**
     * While a piece is lifted, puts the frame back as it was and drops the piece; otherwise drops
     * the last mask step.
     */
    public final void undo() {
        if (box != null) {
            // pop deletes the file, so it is read first
            SelectionHistoryStack.SelectionHistoryItem item = pieceHistory.peekFromTop(0);
            if (item != null && item.file != null) {
                Bitmap before = AppUtils.loadBitmap(item.file.getAbsolutePath());
                if (before != null) {
                    frame = before;
                }
            }
            pieceHistory.pop();
            box = null;
            touchController.selection = null;
            fragment.cutBitmap = null;
            invalidate();
        } else if (history.hasHistory()) {
            runTask(2);
        }
    }

    public final void flip(boolean horizontal) {
        if (box != null) {
            if (horizontal) {
                box.flipX = !box.flipX;
            } else {
                box.flipY = !box.flipY;
            }
            invalidate();
        }
    }

    /**
     * The frame with the piece drawn where it is shown, in frame pixels; null with no piece.
     */
    public final Bitmap buildResult() {
        if (box == null || frame == null || fragment.cutBitmap == null) {
            return null;
        }
        Bitmap result = frame.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Matrix toFrame = new Matrix();
        toFrame.setRectToRect(imageRect, new RectF(imageSize), Matrix.ScaleToFit.FILL);
        canvas.concat(toFrame);
        drawPiece(canvas, false);
        return result;
    }

    private void runTask(int mode) {
        BitmapLoadTask<Void, Void, Object> task = new BitmapLoadTask<Void, Void, Object>() {
        };
        task.listener = this;
        task.drawController = this;
        task.sourceBitmap = frame;
        task.maskSize = new Point(imageSize.width(), imageSize.height());
        task.mode = mode;
        task.executeOnExecutor(executor);
    }

    final void invalidate() {
        if (selectionView != null) {
            selectionView.invalidate();
        }
    }

    final void draw(Canvas canvas) {
        if (frame == null) {
            return;
        }
        if (prevFrame != null) {
            canvas.drawBitmap(prevFrame, null, imageRect, neighbourPaint);
        }
        if (nextFrame != null) {
            canvas.drawBitmap(nextFrame, null, imageRect, neighbourPaint);
        }
        canvas.drawBitmap(frame, null, imageRect, framePaint);
        if (box != null) {
            drawPiece(canvas, true);
            return;
        }
        // the eraser's preview clears the mask only, so mask and stroke share a layer
        canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null);
        Bitmap currentMask = mask;
        if (currentMask != null) {
            canvas.drawBitmap(currentMask, null, imageRect, maskPaint);
        }
        if (brush != null) {
            brush.draw(canvas);
        }
        canvas.restore();
        shapeController.draw(canvas);
        overlay.draw(canvas, frame);
    }

    /**
     * Draws the piece turned by the box angle about its pivot and flipped about its center, with
     * the frame and handles when asked.
     */
    private void drawPiece(Canvas canvas, boolean handles) {
        RectF bounds = box.bounds;
        float px = bounds.left + box.pivot.x * bounds.width();
        float py = bounds.top + box.pivot.y * bounds.height();
        canvas.save();
        canvas.rotate(box.angle, px, py);
        canvas.save();
        canvas.scale(box.flipX ? -1 : 1, box.flipY ? -1 : 1, bounds.centerX(), bounds.centerY());
        canvas.drawBitmap(fragment.cutBitmap, null, bounds, box.bitmapPaint);
        canvas.restore();
        if (handles) {
            SelectionGeometry.drawSelection(canvas, bounds, box.borderPaint, box.outlinePaint, px, py,
                    box.cornerBitmap, box.sideBitmap, box.cornerRect, box.cornerHandleSize, box.cornerHandleSize,
                    box.sideRect, box.sideHandleSize, box.sideHandleSize, scratch);
            SelectionGeometry.drawHandle(canvas, bounds, box.rotateBitmap, box.rotateHandleSize, box.rotateHandleSize,
                    box.rotateRect, box.rotateHandleSize, box.rotateHandleSize, scratch);
        }
        canvas.restore();
    }

    final boolean onTouchEvent(MotionEvent event) {
        if (frame == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        if (box != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                centerPivot();
                box.hitHandle = hitTestHandles(x, y);
                if (box.hitHandle != null) {
                    beginHandleDrag(box.hitHandle, x, y);
                }
            }
            if (box.activeHandle < 0) {
                return touchController.detector.onTouchEvent(event);
            }
            if (action == MotionEvent.ACTION_MOVE) {
                dragHandle(x, y);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                box.activeHandle = -1;
                box.setReference(imageRect);
            }
            invalidate();
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                toolDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                toolMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                toolUp();
                break;
            case MotionEvent.ACTION_CANCEL:
                brush.drawing = false;
                shapeController.isDirty = false;
                lassoPath = null;
                overlay.reset();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private float toImageX(float x) {
        return (x - imageRect.left) * imageSize.width() / imageRect.width();
    }

    private float toImageY(float y) {
        return (y - imageRect.top) * imageSize.height() / imageRect.height();
    }

    private void toolDown(float x, float y) {
        if (tool == TOOL_BRUSH || tool == TOOL_ERASER) {
            brush.begin(x, y, tool == TOOL_ERASER);
        } else if (tool == TOOL_RECTANGLE || tool == TOOL_OVAL) {
            shapeController.begin(x, y);
        } else if (tool == TOOL_LASSO) {
            x = overlay.clampX(x);
            y = overlay.clampY(y);
            overlay.begin(x, y);
            lassoPath = new ParcelablePath();
            lassoPath.moveTo(toImageX(x), toImageY(y));
        }
    }

    private void toolMove(float x, float y) {
        if (tool == TOOL_BRUSH || tool == TOOL_ERASER) {
            brush.move(x, y);
        } else if (tool == TOOL_RECTANGLE || tool == TOOL_OVAL) {
            shapeController.update(x, y);
        } else if (tool == TOOL_LASSO && lassoPath != null) {
            x = overlay.clampX(x);
            y = overlay.clampY(y);
            overlay.moveTo(x, y);
            overlay.handleBottom.setCenter(x, y);
            overlay.handleBottom.visible = true;
            lassoPath.lineTo(toImageX(x), toImageY(y));
        }
    }

    private void toolUp() {
        if (tool == TOOL_BRUSH || tool == TOOL_ERASER) {
            brush.end();
        } else if (tool == TOOL_RECTANGLE || tool == TOOL_OVAL) {
            shapeController.end();
        } else if (tool == TOOL_LASSO && lassoPath != null) {
            // the fill closes the lasso back to its start
            history.addFillPath(lassoPath, false);
            lassoPath = null;
            overlay.drawing = false;
            overlay.startDelayedAnimation();
            runTask(6);
        }
    }

    /**
     * Moves the pivot back to the center without moving the piece on screen.
     */
    private void centerPivot() {
        RectF bounds = box.bounds;
        float px = bounds.left + box.pivot.x * bounds.width();
        float py = bounds.top + box.pivot.y * bounds.height();
        float[] center = SelectionGeometry.rotatePoint(new float[] {bounds.centerX(), bounds.centerY()}, px, py, box.angle);
        bounds.offset(center[0] - bounds.centerX(), center[1] - bounds.centerY());
        box.pivot.set(0.5f, 0.5f);
    }

    private Integer hitTestHandles(float x, float y) {
        float size = box.rotateHandleSize;
        if (SelectionGeometry.hitTestRect(box.bounds, x, y, -box.angle, size, size, size, size)) {
            return HANDLE_ROTATE;
        }
        return SelectionGeometry.hitTestHandle(box.bounds, x, y, -box.angle, box.cornerHandleSize,
                box.cornerHandleSize, box.sideHandleSize, box.sideHandleSize);
    }

    private void beginHandleDrag(int handle, float x, float y) {
        box.activeHandle = handle;
        box.baseBounds.set(box.bounds);
        box.scaleX = 1;
        box.scaleY = 1;
        float cx = box.bounds.centerX();
        float cy = box.bounds.centerY();
        float[] pt = SelectionGeometry.rotatePoint(new float[] {x, y}, cx, cy, -box.angle);
        handleStartX = pt[0] - cx;
        handleStartY = pt[1] - cy;
        box.rotationOffset = box.angle - SelectionGeometry.angleOf(x - cx, y - cy);
    }

    /**
     * The rotate handle turns the piece about its center. The corner scales both sides, a side
     * handle one; dragging a handle past the center flips the piece.
     */
    private void dragHandle(float x, float y) {
        float cx = box.baseBounds.centerX();
        float cy = box.baseBounds.centerY();
        if (box.activeHandle == HANDLE_ROTATE) {
            box.angle = box.rotationOffset + SelectionGeometry.angleOf(x - cx, y - cy);
            return;
        }
        float[] pt = SelectionGeometry.rotatePoint(new float[] {x, y}, cx, cy, -box.angle);
        boolean scalesX = box.activeHandle == 3 || box.activeHandle == 5 || box.activeHandle == 7;
        boolean scalesY = box.activeHandle == 3 || box.activeHandle == 4 || box.activeHandle == 6;
        float sx = scalesX && handleStartX != 0 ? (pt[0] - cx) / handleStartX : 1;
        float sy = scalesY && handleStartY != 0 ? (pt[1] - cy) / handleStartY : 1;
        box.scaleTo(sx, sy);
    }

    // BitmapLoadTask.Callback

    @Override
    public boolean shouldApplyCrop(Bitmap result, boolean cropOutOfMemory, RectF bounds) {
        if (result == null || frame == null) {
            return false;
        }
        File file = new File(context.getCacheDir(), "selection-" + System.currentTimeMillis());
        AppUtils.writeBuffer(frame, file.getAbsolutePath());
        pieceHistory.push(new SelectionHistoryStack.SelectionHistoryItem(file));
        if (cutting && mask != null) {
            Paint clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            new Canvas(frame).drawBitmap(mask, 0, 0, clearPaint);
        }
        fragment.cutBitmap = result;
        box = new SelectionBox(context, SelectionBox.mapToBounds(bounds, imageRect), imageRect, null, result);
        touchController.selection = box;
        lastImageRect.set(imageRect);
        overlay.reset();
        invalidate();
        return true;
    }

    @Override
    public boolean shouldApplyBitmap(Bitmap result, boolean outOfMemory) {
        if (result == null) {
            return false;
        }
        mask = result;
        invalidate();
        return true;
    }

    @Override
    public void onDualBitmap(Bitmap result1, boolean cropOutOfMemory, Bitmap result2, boolean maskOutOfMemory, RectF bounds, RectF cropRect) {
        shouldApplyCrop(result1, cropOutOfMemory, bounds);
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        setSourceBitmap(bitmap);
    }

    @Override
    public void onResult(CanvasBitmap item) {
        invalidate();
    }

    @Override
    public void onPostResult(CanvasBitmap item) {
        invalidate();
    }

    // TouchController.Callbacks: true picks the piece's box, false the frame's rect in the view.

    @Override
    public void touchDown(PointF location) {
    }

    @Override
    public void touchUp(PointF location) {
        invalidate();
    }

    @Override
    public void longPress(PointF location) {
    }

    @Override
    public boolean isActive() {
        return box != null;
    }

    @Override
    public void pointerDown(PointF location, int pointerId) {
    }

    @Override
    public void pointerMove(PointF pt1, PointF pt2, int mode) {
    }

    @Override
    public void pointerUp(PointF location) {
    }

    /** Only the piece turns. */
    @Override
    public boolean canRotate(boolean onSelection) {
        return onSelection;
    }

    @Override
    public void beginChange() {
    }

    /**
     * After the frame's rect moved, the box is put back on the same spot of the frame; after the
     * box moved, its spot on the frame is stored.
     */
    @Override
    public void endChange() {
        if (box != null) {
            if (!imageRect.equals(lastImageRect)) {
                box.updateBounds(imageRect);
            } else {
                box.setReference(imageRect);
            }
            lastImageRect.set(imageRect);
        }
    }

    @Override
    public void commitChange() {
        invalidate();
    }

    @Override
    public PointF getPivot(boolean onSelection) {
        return onSelection ? box.pivot : viewPivot;
    }

    /**
     * TouchController takes this as the smallest width relative to the outer rect: 5 % for the
     * box, half the view for the frame, or the current width if already smaller.
     */
    @Override
    public float getMinRelativeWidth(boolean onSelection) {
        RectF outer = getOuterBounds(onSelection);
        return Math.min(getHandleBounds(onSelection).width(), outer.width() * (onSelection ? 0.05f : 0.5f)) / outer.width();
    }

    /**
     * TouchController takes this as the largest width relative to the outer rect: 4 times the
     * frame for the box, 8 times the view for the frame, or the current width if already larger.
     */
    @Override
    public float getMaxRelativeWidth(boolean onSelection) {
        RectF outer = getOuterBounds(onSelection);
        return Math.max(getHandleBounds(onSelection).width(), outer.width() * (onSelection ? 4f : 8f)) / outer.width();
    }

    @Override
    public void setRotation(float rotation, boolean onSelection) {
        if (onSelection) {
            box.angle = rotation;
        }
    }

    @Override
    public RectF getHandleBounds(boolean onSelection) {
        return onSelection ? box.bounds : imageRect;
    }

    @Override
    public RectF getOuterBounds(boolean onSelection) {
        return onSelection ? imageRect : viewRect;
    }

    /** TouchController starts its rotation from this: the box angle. */
    @Override
    public float getStartRotation(boolean onSelection) {
        return onSelection ? box.angle : 0;
    }

    @Override
    public void refresh() {
        invalidate();
    }
}
