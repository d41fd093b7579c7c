/*
 * Draws a saturation/value square rotated 45 degrees into a diamond, and lets the user drag a ring
 * across it. In the unrotated square, saturation grows from left to right and value falls from top
 * to bottom. Touches are mapped back into that square through the inverse of the rotation matrix.
 * The view both writes to and listens to the shared ColorModel, so each drag rebuilds the hue
 * gradient and snaps the ring to the model's rounded values. setColorData must run before the
 * first layout, because onSizeChanged reads the model.
 */
package com.renlenex.animator.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mobilelabs.animator.R;

public class SaturationValueDiamondView extends View implements ColorModel.ColorModelListener {
    private float size;
    /**
     * Ring center in unrotated square coordinates. onTouchEvent also uses it as scratch space for
     * the mapped touch.
     */
    private float[] touchPoint;
    private RectF bounds;
    private float radius;
    private Paint fillPaint;
    private Paint strokePaint;
    private Paint outlinePaint;
    private Matrix rotationMatrix;
    private Matrix inverseMatrix;
    private ColorModel colorModel;

    public SaturationValueDiamondView(Context context) {
        this(context, null);
    }

    public SaturationValueDiamondView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SaturationValueDiamondView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rotationMatrix = new Matrix();
        inverseMatrix = new Matrix();
        touchPoint = new float[2];

        setLayerType(LAYER_TYPE_SOFTWARE, null);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SaturationValueDiamondView, 0, 0);
        try {
            // Ring radius comes from the first styleable attribute, and is 20 px when unset.
            radius = a.getDimensionPixelSize(0, 20);
        } finally {
            a.recycle();
        }
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.BLACK);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2);
    }

    public void setColorData(ColorModel colorModel) {
        this.colorModel = colorModel;
        this.colorModel.addListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With this matrix, the square, gradient and ring are all drawn in unrotated coordinates.
        canvas.setMatrix(rotationMatrix);
        canvas.drawRect(bounds, fillPaint);
        canvas.drawCircle(touchPoint[0], touchPoint[1], radius, strokePaint);
        canvas.drawCircle(touchPoint[0], touchPoint[1], radius - 2, outlinePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Square side so that the square rotated by 45 degrees fits into the width.
        size = (float) ((w - getPaddingRight() - getPaddingLeft()) / Math.sqrt(2) - radius * 2);
        bounds = new RectF(0, 0, size, size);
        rotationMatrix.setRotate(45, bounds.centerX(), bounds.centerY());
        // The rotation is about the square's own center, and this shift moves that center to (h/2,
        // h/2). For example, h 300 and size 172 give a shift of 64 and a center at 150.
        rotationMatrix.postTranslate((getHeight() - size) / 2, (getHeight() - size) / 2);

        // Used to map touch coordinates back into the unrotated square.
        rotationMatrix.invert(inverseMatrix);

        setNewShader();
        updateTouchPoint();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchPoint[0] = event.getX();
        touchPoint[1] = event.getY();

        inverseMatrix.mapPoints(touchPoint);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the square returns false, so the view does not take the gesture.
                // A press inside falls through to the clamping below.
                if (touchPoint[0] > bounds.right || touchPoint[0] < bounds.left || touchPoint[1] > bounds.bottom || touchPoint[1] < bounds.top) {
                    return false;
                }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // Clamps to the square. The left and bottom edges stop 0.01 px inside, so
                // saturation and value stay just above 0.
                if (touchPoint[0] > bounds.right) {
                    touchPoint[0] = bounds.right;
                } else if (touchPoint[0] < bounds.left) {
                    touchPoint[0] = bounds.left + 0.01f;
                }
                if (touchPoint[1] > bounds.bottom) {
                    touchPoint[1] = bounds.bottom - 0.01f;
                } else if (touchPoint[1] < bounds.top) {
                    touchPoint[1] = bounds.top;
                }
                // Example with size 200: a touch at (50, 150) gives value 0.25 and saturation
                // 0.25.
                float value = 1 - touchPoint[1] / size;
                float saturation = touchPoint[0] / size;
                // Each setter notifies listeners, so onColorModelChanged runs twice here and
                // resets touchPoint from the model's rounded values.
                colorModel.setValue(value);
                colorModel.setSaturation(saturation);
                invalidate();
        }

        return true;
    }

    /**
     * Multiplies a top-to-bottom white-to-black ramp by a left-to-right ramp from white to the
     * fully saturated hue. The top-left corner is white, the top-right is the pure hue and the
     * bottom edge is black. It needs bounds, so it only works after layout.
     */
    public void setNewShader() {
        LinearGradient gradient1;
        LinearGradient gradient2;

        gradient1 = new LinearGradient(bounds.left, bounds.top,
                bounds.left, bounds.bottom, Color.WHITE,
                Color.BLACK, Shader.TileMode.CLAMP);
        gradient2 = new LinearGradient(bounds.left, bounds.top,
                bounds.right, bounds.top, Color.WHITE,
                Color.HSVToColor(new float[]{colorModel.getHue(), 1f, 1f}), Shader.TileMode.CLAMP);

        ComposeShader composeShader = new ComposeShader(gradient1, gradient2, PorterDuff.Mode.MULTIPLY);
        fillPaint.setShader(composeShader);

    }

    @Override
    public final void onColorModelChanged() {
        // Changes that arrive before the first layout are skipped. onSizeChanged later builds the
        // shader and touch point from the current color.
        if (bounds != null) {
            setNewShader();
            updateTouchPoint();
            invalidate();
        }
    }

    private void updateTouchPoint() {
        // Example: size 200, saturation 0.5 and value 0.3 place the ring at (100, 140).
        touchPoint[0] = colorModel.getSaturation() * size;
        touchPoint[1] = (1 - colorModel.getValue()) * size;
    }
}
