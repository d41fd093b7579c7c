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
 * The class-view to pick color by Saturation in HSV color model.
 */
public class SaturationBarView extends View implements ColorModel.ColorModelListener {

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
    public SaturationBarView(Context context) {
        this(context, null);
    }

    public SaturationBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The field is always null here, so every instance starts with its own default model until
     * setColorData replaces it.
     */
    public SaturationBarView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // Registers this view on the new model, so hue or value changes rebuild the gradient.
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
        updateThumb();
        updateGradient();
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
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN || e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A touch right of the bar gives saturation 1. A touch left of it puts the thumb 0.01
            // px inside the left edge, so the saturation is slightly above 0.
            if (x > barRect.right) {
                x = barRect.right;
            } else if (x < barRect.left) {
                x = barRect.left + 0.01f;
            }
            thumbX = x;
            // The range is 0 to 1. Example: a bar 400 px wide touched 100 px from its left edge
            // gives saturation 0.25.
            colorData.setSaturation((x - barRect.left) / barRect.width());
            invalidate();
        }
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
     * Updates shader of the view's paint after the change of any HSV attribute.
     */
    private void updateGradient() {
        // Both ends keep the current hue and value, so the left end is the grey for that value and
        // the right end is the fully saturated color.
        float[] startHsv = {colorData.getHue(), 0.0f, colorData.getValue()};
        float[] endHsv = {colorData.getHue(), 1.0f, colorData.getValue()};
        shader = new LinearGradient(barRect.left, barRect.top, barRect.right, barRect.top, Color.HSVToColor(startHsv), Color.HSVToColor(endHsv), Shader.TileMode.CLAMP);
        barPaint.setShader(shader);
    }

    /**
     * Updates position of the thumb after the change of saturation.
     */
    private void updateThumb() {
        // Example: saturation 0.25 on a 400 px bar starting at x 20 gives 0.25 * 400 + 20 = 120;
        // unlike the RGB bars, this is not rounded.
        thumbX = colorData.getSaturation() * barRect.width() + barRect.left;
        // This is zero only when saturation is 0 and the bar's left edge is at 0, which requires
        // both a zero radius and no left padding.
        if (thumbX == 0) {
            thumbX = barRect.left + 0.01f;
        }
    }

}
