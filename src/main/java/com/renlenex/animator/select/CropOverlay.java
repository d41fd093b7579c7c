/*
 * Draws a lasso as a white line under moving black dashes, along with two handle sprites. While a
 * stroke is being drawn, it also shows a loupe that magnifies the image around the last point. A
 * stroke runs begin, then moveTo for each new point, which extends motionPath, moves the loupe
 * rect when touched and stops the dash animation. startDelayedAnimation then starts an
 * AnimationThread, whose redraw requests arrive through invalidateView. bounds is the image area:
 * the loupe draws the image into it, and clampX and clampY keep points inside it.
 */
package com.renlenex.animator.select;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import com.mobilelabs.animator.R;
import com.renlenex.animator.util.UiHelper;

import garteto.animation.AnimationThread;
import garteto.animation.MotionPath;

/**
 * An overlay that keeps the drawn crop path in motionPath along with the handles. The animation
 * thread redraws it through invalidateView.
 */
public final class CropOverlay implements AnimationThread.Listener {
    MotionPath motionPath;
    HandleRect handle;
    HandleSprite handleTop;
    HandleSprite handleBottom;


    float minScale = 0;

    View view;
    AnimationThread animationThread;

    boolean hidden = false;
    boolean active = false;
    boolean locked = false;
    boolean drawing = false;

    private float strokeWidth;
    float handleSpacing = 3;
    float handleSize = 7;
    Paint paint;
    private Paint linePaint;
    private Paint dashPaint;
    private int handleSidePx;
    private int handleInsetPx;
    RectF bounds;
    Rect rect;
    float lastX, lastY;
    float cropSize;
    float offsetX, offsetY;
    boolean animating = false;
    int mode = 0;
    boolean pressed = false;
    float touchX;


    public CropOverlay(Context context, RectF bounds, Rect rect, float handleSpacing,
                       float handleSize) {
        this.bounds = bounds;
        this.rect = rect;
        this.handleSpacing = handleSpacing;
        this.handleSize = handleSize;

        // handleSidePx becomes the handle's side length and handleInsetPx its inset from the edges.
        // The stroke is two thirds of 1dp.
        handleSidePx = (int) UiHelper.dpToPx(70, context);
        handleInsetPx = (int) UiHelper.dpToPx(10, context);
        strokeWidth = UiHelper.dpToPx(1, context) * 2 / 3;

        cropSize = UiHelper.dpToPx(120, context);

        handleTop = new HandleSprite(context, 0, R.drawable.ic_action_cut_tool_t);
        handleBottom = new HandleSprite(context, 25, R.drawable.handle_rect_corner_renlenex_light);
        paint = new Paint();
        paint.setFilterBitmap(true);
        // The lasso is drawn as black dashes over a white line.
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(Color.WHITE);
        dashPaint = new Paint(linePaint);
        dashPaint.setColor(Color.BLACK);


        if (handle == null)
            handle = new HandleRect(bounds, handleSidePx, handleInsetPx);


        // The path is kept by MotionPath, created with the same stroke width as the line paints.
        motionPath = new MotionPath(strokeWidth);
    }

    /**
     * Appends a segment from the previous point, so begin must have set lastX and lastY first.
     * When the point falls inside the loupe, hitTest moves it to the other corner and the old area
     * (savedRect) is invalidated as well as the current rect.
     */
    final void moveTo(float x, float y) {

        motionPath.addSegment(lastX, lastY, x, y);
        lastX = x;
        lastY = y;
        if (handle != null) {
            if (view != null) {
                if (handle.hitTest(x, y))
                    view.invalidate(handle.savedRect);
                view.invalidate(handle.handleRect);
            }
            stopAnimation();
        }

    }

    /**
     * Does nothing while already animating or when no lasso has been drawn.
     */
    public final void startDelayedAnimation() {
        if (!animating && !motionPath.path.isEmpty())
            startAnimation();
    }

    /**
     * Clears the lasso and handles and puts the loupe back at its first corner. handle.reset also
     * creates the rect on first use, so reset (through begin) must run before moveTo hit-tests it.
     */
    public final void reset() {
        motionPath.path.reset();
        handle.reset();
        drawing = false;
        handleBottom.visible = false;
        handleTop.visible = false;
        hidden = false;
        pressed = false;

        stopAnimation();
    }

    final void clearPressed() {
        hidden = false;
        pressed = false;
    }

    /**
     * Pins x into [bounds.left, bounds.right]; with 0..100, -5 gives 0 and 120 gives 100.
     */
    public final float clampX(float x) {
        if (x < bounds.left)
            x = bounds.left;
        return x > bounds.right ? bounds.right : x;
    }

    public final float clampY(float y) {
        if (y < bounds.top)
            y = bounds.top;
        return y > bounds.bottom ? bounds.bottom : y;
    }

    /**
     * Stops any running thread first, so only the newest thread stays referenced.
     */
    void startAnimation() {
        stopAnimation();
        animating = true;
        animationThread = new AnimationThread(this);
        animationThread.start();
    }

    public final void stopAnimation() {
        // The thread is stopped by clearing its running flag and dropping the reference, not by
        // waiting for it.
        if (animationThread != null) {
            animationThread.running = false;
            animationThread = null;
        }
        animating = false;
    }

    /**
     * Starts a new lasso at (x, y), marked by the top handle.
     */
    final void begin(float x, float y) {
        reset();
        lastX = x;
        lastY = y;
        drawing = true;
        handleTop.setCenter(x, y);
        handleTop.visible = true;
    }

    /**
     * Draws the lasso, its handles and, while drawing, the loupe: the image around the last point
     * at twice the size inside the handle rect. The dashes move while the animation runs.
     */
    public final void draw(Canvas canvas, Bitmap image) {
        if (motionPath.path.isEmpty()) {
            return;
        }
        // The phase steps once every 40 ms through 0..19, one full 10-on 10-off dash period, so
        // the dashes cycle every 800 ms; when not animating they stay at phase 0.
        float phase = animating ? (SystemClock.uptimeMillis() / 40) % 20 : 0;
        dashPaint.setPathEffect(new DashPathEffect(new float[] {10, 10}, phase));
        canvas.drawPath(motionPath.path, linePaint);
        canvas.drawPath(motionPath.path, dashPaint);
        handleTop.draw(canvas, paint);
        handleBottom.draw(canvas, paint);
        if (drawing && image != null) {
            Rect loupe = handle.handleRect;
            canvas.save();
            canvas.clipRect(loupe);
            canvas.drawColor(Color.WHITE);
            // These three steps map (lastX, lastY) to the loupe centre at twice the size; a point
            // 5 px to its right lands 10 px right of the centre.
            canvas.translate(loupe.exactCenterX(), loupe.exactCenterY());
            canvas.scale(2, 2);
            canvas.translate(-lastX, -lastY);
            // The image is drawn into bounds so its pixels line up with the view coordinates of
            // the path drawn next.
            canvas.drawBitmap(image, null, bounds, paint);
            canvas.drawPath(motionPath.path, dashPaint);
            canvas.restore();
            // The border is drawn after restore, outside the clip and the zoom.
            canvas.drawRect(loupe, dashPaint);
        }
    }


    @Override
    public final void invalidateView() {
        if (view != null)
            view.postInvalidate();
    }

}
