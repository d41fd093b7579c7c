/*
 * Draws a horizontal bar that shades from black to full brightness at the model's current hue and
 * saturation, with a round white knob marking the value. Dragging sets the value from the knob's
 * position. As a ColorModel listener, the bar rebuilds its gradient and moves the knob whenever
 * any picker changes the color.
 */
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

public class ValueBarView extends View implements ColorModel.ColorModelListener {
    private Paint gradientPaint;
    private Paint indicatorPaint;
    private RectF barBounds;
    private float roundness;
    private float halfHeight;
    private float indicatorX;
    private Shader gradient;
    private ColorModel colorModel;

    public ValueBarView(Context context) {
        this(context, null);
    }

    public ValueBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ValueBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (colorModel == null) {
            // A placeholder model is always created here, so layout and touches work before
            // setColorData supplies the shared one.
            colorModel = new ColorModel();
        }
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setShader(gradient);

        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setColor(Color.WHITE);
    }

    public void setColorData(ColorModel colorModel) {
        this.colorModel = colorModel;
        this.colorModel.addListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        roundness = getResources().getDimensionPixelSize(R.dimen.bars_roundness);
        // Integer division, so h 41 gives 20. The bar is inset by this on each side so the knob,
        // whose radius is halfHeight, fits at both ends.
        halfHeight = h / 2;
        barBounds = new RectF(getPaddingLeft() + halfHeight, getPaddingTop(), w - halfHeight - getPaddingRight(), h - getPaddingBottom());
        updateGradient();
        updateIndicatorPosition();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(barBounds, roundness, roundness, gradientPaint);
        canvas.drawCircle(indicatorX, barBounds.centerY(), halfHeight, indicatorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchPoint = event.getX();
        // Only press and move change the value. Release and other actions still return true
        // without effect.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (touchPoint > barBounds.right) {
                touchPoint = barBounds.right;
            } else if (touchPoint < barBounds.left) {
                touchPoint = barBounds.left + 0.01f;
            }
            indicatorX = touchPoint;
            // Example: left 20, width 200 and a touch at 120 give value 0.5. The model's
            // notification then replaces indicatorX with the position of the rounded value.
            colorModel.setValue((touchPoint - barBounds.left) / barBounds.width());
            invalidate();
        }
        return true;
    }

    @Override
    public final void onColorModelChanged() {
        if (barBounds != null) {
            updateGradient();
            updateIndicatorPosition();
            invalidate();
        }
    }

    private void updateGradient() {
        float[] startHsv = new float[3];
        float[] endHsv = new float[3];

        startHsv[0] = colorModel.getHue();
        startHsv[1] = colorModel.getSaturation();
        startHsv[2] = 0f;

        endHsv[0] = colorModel.getHue();
        endHsv[1] = colorModel.getSaturation();
        endHsv[2] = 1f;

        // Both ends share hue and saturation and differ only in value: 0 at the left and 1 at the
        // right.
        gradient = new LinearGradient(barBounds.left, barBounds.top,
                barBounds.right, barBounds.top, Color.HSVToColor(startHsv),
                Color.HSVToColor(endHsv), Shader.TileMode.CLAMP);
        gradientPaint.setShader(gradient);
    }

    private void updateIndicatorPosition() {
        // Inverse of the touch mapping: value 0.5 with left 20 and width 200 puts the knob at 120.
        indicatorX = barBounds.width() * colorModel.getValue() + barBounds.left;
        if (indicatorX == 0) {
            indicatorX = barBounds.left + 0.01f;
        }
    }
}
