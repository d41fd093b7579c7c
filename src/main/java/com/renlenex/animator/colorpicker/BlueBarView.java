package com.renlenex.animator.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mobilelabs.animator.R;

/**
 * The class-view to pick the blue in RGB color model.
 */
public class BlueBarView extends View implements ColorModel.ColorModelListener {

    /**
     * Gradient paint for the bar.
     */
    private Paint barPaint;

    /**
     * Shader for gradient painting.
     */
    private Shader shader;

    /**
     * Color data entity with model listening feature.
     */
    private ColorModel colorData;

    /**
     * Rectangle of the bar painted with gradient.
     */
    private RectF barRect;

    /**
     * Paint for drawing thumb.
     */
    private Paint thumbPaint;

    /**
     * Horizontal coordinate for drawing thumb on the bar line.
     */
    private float thumbX;

    /**
     * Radius of the thumb.
     */
    private float radius;

    /**
     * Corner radius for rounding the corners of the bar.
     */
    private float cornerRadius;

    /**
     * Each constructor overload chains to the three-argument one, so all setup happens in one
     * place.
     */
    public BlueBarView(Context context) {
        this(context, null);
    }

    public BlueBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The field is always null here, so every instance starts with its own default model until
     * setColorData replaces it.
     */
    public BlueBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (colorData == null) {
            colorData = new ColorModel();
        }
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setShader(shader);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(Color.WHITE);
    }

    /**
     * Setter for the color data entity object.
     *
     * @param colorData the data object for storing and controlling on the color and it's models.
     */
    public void setColorData(ColorModel colorData) {
        // Registers this view on the new model, so any change to the color rebuilds the gradient
        // and moves the thumb.
        this.colorData = colorData;
        this.colorData.addListener(this);
    }

    /**
     * Calculates size of the component's parts, it's positioning and creates gradient.
     *
     * @param w    width of the component size.
     * @param h    height of the component size.
     * @param oldw old width of the component size.
     * @param oldh old height of the component size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.bars_roundness);
        // Integer division, so a height of 41 gives a radius of 20. The bar is inset by this
        // radius on both sides so the thumb circle at either end stays within the view's width.
        radius = h / 2;
        barRect = new RectF(radius + getPaddingLeft(),
                getPaddingTop(),
                w - radius - getPaddingRight(),
                h - getPaddingBottom());
        updateGradient();
        updateThumb();
    }

    /**
     * Paints the bar.
     *
     * @param canvas canvas on which the content is drawn upon.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, barPaint);
        canvas.drawCircle(thumbX, barRect.centerY(), radius, thumbPaint);
    }

    /**
     * Handles touch event with the bar.
     *
     * @param e the motion event related to this touch.
     * @return true if the event was handled, false otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        // Only down and move events set blue; up and cancel leave the last value in place.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN || e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Touches past either end are clamped, so the result always stays within 0 to 255.
            if (x > barRect.right) {
                x = barRect.right;
            } else if (x < barRect.left) {
                x = barRect.left;
            }
            // Example: a bar 510 px wide touched 255 px from its left edge gives 255 * 255 / 510 =
            // 127.5, rounded to 128.
            int blue = Math.round(((x - barRect.left) * 255.0f / barRect.width()));
            colorData.setBlue(blue);
            // The thumb follows the touch point, not the rounded value.
            thumbX = x;
            invalidate();
        }
        // Returning true for every action keeps the move events that follow a down event coming to
        // this view.
        return true;
    }

    /**
     * Callback on change of any model's parameter of the color.
     */
    @Override
    public final void onColorModelChanged() {
        // Changes that arrive before the first layout are skipped. onSizeChanged later builds the
        // gradient and thumb from the current color.
        if (barRect != null) {
            updateGradient();
            updateThumb();
            invalidate();
        }
    }

    /**
     * Updates shader of the view's paint after the change of any RGB attribute.
     */
    private void updateGradient() {
        // Red and green stay as they are while blue runs from 0 to 255, so each point shows the
        // color a touch there would give.
        int startColor = Color.rgb(Color.red(colorData.argbColor), Color.green(colorData.argbColor), 0);
        int endColor = Color.rgb(Color.red(colorData.argbColor), Color.green(colorData.argbColor), 255);
        shader = new LinearGradient(barRect.left, barRect.top, barRect.right, barRect.top, startColor, endColor, Shader.TileMode.CLAMP);
        barPaint.setShader(shader);
    }

    /**
     * Updates position of the thumb after the change of blue.
     */
    private void updateThumb() {
        // This is the inverse of the touch mapping. Blue 128 on a 510 px bar starting at x 20
        // gives 128 * 510 / 255 + 20 = 276.
        thumbX = Math.round(Color.blue(colorData.argbColor) * barRect.width() / 255.0f + barRect.left);
    }

}
