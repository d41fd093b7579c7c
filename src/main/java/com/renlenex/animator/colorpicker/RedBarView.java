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
 * The class-view to pick the red in RGB color model.
 */
public class RedBarView extends View implements ColorModel.ColorModelListener {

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

    public RedBarView(Context context) {
        this(context, null);
    }

    public RedBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RedBarView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN || e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (x > barRect.right) {
                x = barRect.right;
            } else if (x < barRect.left) {
                x = barRect.left;
            }
            int red = Math.round(((x - barRect.left) * 255.0f / barRect.width()));
            colorData.setRed(red);
            thumbX = x;
            invalidate();
        }
        return true;
    }

    /**
     * Callback on change of any model's parameter of the color.
     */
    @Override
    public final void onColorModelChanged() {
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
        int startColor = Color.rgb(0, Color.green(colorData.argbColor), Color.blue(colorData.argbColor));
        int endColor = Color.rgb(255, Color.green(colorData.argbColor), Color.blue(colorData.argbColor));
        shader = new LinearGradient(barRect.left, barRect.top, barRect.right, barRect.top, startColor, endColor, Shader.TileMode.CLAMP);
        barPaint.setShader(shader);
    }

    /**
     * Updates position of the thumb after the change of red.
     */
    private void updateThumb() {
        thumbX = Math.round(Color.red(colorData.argbColor) * barRect.width() / 255.0f + barRect.left);
    }

}
