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
 * The class-view to pick color by Hue in HSV color model.
 */
public class HueBarView extends View implements ColorModel.ColorModelListener {

    /**
     * Hue color range.
     */
    private static final float MIN_THUMB_POSITION = 0;
    private static final float MAX_THUMB_POSITION = 360;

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

    public HueBarView(Context context) {
        this(context, null);
    }

    public HueBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The field is always null here, so every instance starts with its own default model until
     * setColorData replaces it.
     */
    public HueBarView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // Registers this view on the new model, so saturation or value changes rebuild the hue
        // colors.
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
        // Both updates read barRect, so they must come after it is built; their order between each
        // other does not matter.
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
            // A touch right of the bar gives hue 360. A touch left of it puts the thumb 0.01 px
            // inside the left edge, so the hue is a small positive value rather than 0.
            if (x > barRect.right) {
                x = barRect.right;
            } else if (x < barRect.left) {
                x = barRect.left + 0.01f;
            }
            thumbX = x;
            // Example: a bar 720 px wide touched 180 px from its left edge gives 180 * 360 / 720 =
            // 90.
            colorData.setHue((x - barRect.left) * (MAX_THUMB_POSITION - MIN_THUMB_POSITION) / barRect.width());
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
        // Null positions spread the 361 colors evenly across the bar, one per whole degree.
        shader = new LinearGradient(barRect.left, barRect.top, barRect.right, barRect.top, createHueColors(), null, Shader.TileMode.CLAMP);
        barPaint.setShader(shader);
    }

    /**
     * Updates position of the thumb after the change of hue.
     */
    private void updateThumb() {
        // This is the inverse of the touch mapping, with no rounding. Hue 90 on a 720 px bar
        // starting at x 20 gives 90 * 720 / 360 + 20 = 200.
        thumbX = colorData.getHue() * barRect.width() / (MAX_THUMB_POSITION - MIN_THUMB_POSITION) + barRect.left;
    }

    /**
     * Creates an array of colors for every whole hue with the current saturation and value.
     *
     * @return the array of colors.
     */
    private int[] createHueColors() {
        // The 361 entries cover hue 0 through 360 inclusive, so both ends show the same hue. The
        // current saturation and value are used so the bar matches the picked color's strength.
        int[] hue = new int[(int) (MAX_THUMB_POSITION - MIN_THUMB_POSITION) + 1];
        float sat = colorData.getSaturation(), val = colorData.getValue();
        // h and i always stay equal because the range starts at 0.
        for (int h = 0, i = 0; h < MAX_THUMB_POSITION + 1; h++, i++) {
            hue[i] = Color.HSVToColor(new float[]{h, sat, val});
        }
        return hue;
    }

}
