/*
 * Lets the user drag out a rectangle or circle selection and draws its dashed outline. buildShape
 * makes a fixed base path, and begin records the drag's start point. update fits the base path's
 * bounds onto the rectangle between the start point and the finger, and draw renders the base path
 * through that matrix. end maps the result from bounds into frame pixels and passes it to the
 * listener. Calls run begin, then update any number of times, then end.
 */
package com.renlenex.animator.select;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renlenex.animator.util.UiHelper;
import com.renlenex.animator.utils.ParcelablePath;

public final class SelectionShapeDrawController {
    /**
     * Even entries are dash lengths and odd entries are gaps. The shadow's last gap is 10 rather
     * than 5, and its phase is 1, so its dashes fall out of step with the white ones.
     */
    private static final float[] altDashIntervals = {10.0f, 5.0f, 5.0f, 10.0f};
    private static final float[] dashIntervals = {10.0f, 5.0f, 5.0f, 5.0f};
    private CornerPathEffect cornerEffect = new CornerPathEffect(3.0f);
    private DashPathEffect dashEffect = new DashPathEffect(dashIntervals, 0.0f);
    private DashPathEffect altDashEffect = new DashPathEffect(altDashIntervals, 1.0f);
    /**
     * ComposePathEffect applies the dash first and then rounds each dash's corners with radius 3.
     */
    private PathEffect altStrokeEffect = new ComposePathEffect(this.cornerEffect, this.altDashEffect);
    Paint bitmapPaint;
    float offsetX;
    float offsetY;
    ParcelablePath path = new ParcelablePath();
    /**
     * The last completed shape in frame coordinates; buildShape clears it.
     */
    ParcelablePath lastPath = null;
    boolean isDirty = false;
    boolean isLocked = false;
    boolean isInverted = false;
    Paint shadowPaint;
    float scale;
    float shapeWidth;
    float shapeHeight;
    /**
     * end maps coordinates inside bounds onto the pixel rectangle frame.
     */
    RectF bounds;
    Rect frame;
    Paint strokePaint;
    SelectionShapeType shapeType;
    Matrix matrix = new Matrix();
    /**
     * The base path's bounds; update uses them as the source rectangle of the matrix.
     */
    RectF pathBounds = new RectF();
    RectF scratchBounds = new RectF();
    PathListener listener;
    /**
     * Field initializers run in textual order, so cornerEffect and dashEffect already exist here.
     */
    private PathEffect strokeEffect = new ComposePathEffect(this.cornerEffect, this.dashEffect);

    public enum SelectionShapeType {
        RECTANGLE,
        CIRCLE
    }

    public interface PathListener {
        void onPathChanged(ParcelablePath parcelablePath);
    }

    public SelectionShapeDrawController(Context context, float scale, RectF bounds, Rect frame) {
        this.scale = scale;
        this.bounds = bounds;
        this.frame = frame;
        this.bitmapPaint = new Paint();
        this.bitmapPaint.setFilterBitmap(true);
        // Two thirds of one dp: if one dp is 3 px, the stroke is 2 px.
        float pathWidth = UiHelper.dpToPx(1.0f, context) * 2.0f / 3.0f;
        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeWidth(pathWidth);
        this.strokePaint.setFilterBitmap(true);
        this.strokePaint.setColor(Color.WHITE);
        this.strokePaint.setPathEffect(this.strokeEffect);
        this.shadowPaint = new Paint();
        this.shadowPaint.setAntiAlias(true);
        this.shadowPaint.setStyle(Paint.Style.STROKE);
        this.shadowPaint.setStrokeJoin(Paint.Join.ROUND);
        this.shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        this.shadowPaint.setStrokeWidth(pathWidth);
        this.shadowPaint.setFilterBitmap(true);
        // black, drawn under the white dashes as the outline's shadow
        this.shadowPaint.setColor(Color.BLACK);
        this.shadowPaint.setPathEffect(this.altStrokeEffect);
        buildShape(SelectionShapeType.RECTANGLE);
    }

    public final void buildShape(SelectionShapeType type) {
        // The path is reset first so that switching type replaces the shape instead of adding to
        // it.
        this.path.reset();
        switch (type) {
            case RECTANGLE:
                this.path.addRect(0.0f, 0.0f, 50.0f, 50.0f, Path.Direction.CW);
                break;
            case CIRCLE:
                this.path.addCircle(50.0f, 50.0f, 50.0f, Path.Direction.CW);
                break;
        }
        // Exact bounds are 0,0 to 50,50 for the rectangle and 0,0 to 100,100 for the circle.
        this.path.computeBounds(this.pathBounds, true);
        this.lastPath = null;
        this.shapeType = type;
    }

    /**
     * Starts a drag at a view point; the shape spans from there to the finger.
     */
    public final void begin(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
        this.shapeWidth = 0.0f;
        this.shapeHeight = 0.0f;
        this.isDirty = false;
    }

    public final void update(float x, float y) {
        // min and max let the drag go up or left. For example, start (100,80) and finger (60,120)
        // give the rectangle (60,80,100,120), which is 40 by 40.
        this.scratchBounds.set(Math.min(this.offsetX, x), Math.min(this.offsetY, y), Math.max(this.offsetX, x), Math.max(this.offsetY, y));
        this.shapeWidth = this.scratchBounds.width();
        this.shapeHeight = this.scratchBounds.height();
        // FILL scales each axis on its own, so a circle stretches to an ellipse. A 50 by 50
        // rectangle fitted to 40 by 40 scales by 0.8.
        this.matrix.setRectToRect(this.pathBounds, this.scratchBounds, Matrix.ScaleToFit.FILL);
        this.isDirty = true;
    }

    /**
     * Hands the dragged shape, mapped from bounds into frame pixels, to the listener. A drag
     * without width or height adds nothing.
     */
    public final void end() {
        // A begin with no update, or a drag along a straight line, leaves isDirty or a size at
        // zero.
        if (this.isDirty && this.shapeWidth > 0.0f && this.shapeHeight > 0.0f) {
            Matrix toFrame = new Matrix();
            toFrame.setRectToRect(this.bounds, new RectF(this.frame), Matrix.ScaleToFit.FILL);
            Matrix shapeMatrix = new Matrix(this.matrix);
            // postConcat applies toFrame after the drag matrix, so the chain runs base shape, then
            // view, then frame.
            shapeMatrix.postConcat(toFrame);
            // the copy keeps the recorded base shape, and transform records the mapping
            ParcelablePath shape = new ParcelablePath(this.path);
            shape.transform(shapeMatrix);
            this.lastPath = shape;
            if (this.listener != null) {
                this.listener.onPathChanged(shape);
            }
        }
        // Clearing the flag makes draw stop showing the outline.
        this.isDirty = false;
    }

    /**
     * Draws the outline of the shape being dragged: black dashes under white ones.
     */
    public final void draw(Canvas canvas) {
        if (this.isDirty) {
            // The shape transforms into a fresh Path, so the base path stays at its recorded size
            // for later drags.
            Path shape = new Path();
            this.path.transform(this.matrix, shape);
            canvas.drawPath(shape, this.shadowPaint);
            canvas.drawPath(shape, this.strokePaint);
        }
    }
}
