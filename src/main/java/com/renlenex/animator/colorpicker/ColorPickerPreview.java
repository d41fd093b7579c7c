package com.renlenex.animator.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.mobilelabs.animator.R;

/**
 * The class-view to preview the color.
 */
public class ColorPickerPreview extends View {

    /**
     * Paint for drawing inner bitmap bacground (in this case - transparency).
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * The bitmap drawn while no color is set.
     */
    private Bitmap swatch;

    /**
     * Stroke width of the outer frame.
     */
    private final int outerFrameWidth;

    /**
     * Padding to inset the outer frame stroke from inner and allows to make inner frame nested one in the outer.
     */
    private final int innerFrameWidth;

    /**
     * Paint for drawing outer frame.
     */
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Paint for filling background of inner frame.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The bounds for the outer square frame.
     */
    private final Rect outerRect = new Rect();

    /**
     * The bounds for the inner-slitted outer square frame.
     */
    private final RectF outerRoundRect = new RectF();

    /**
     * The bounds for the inner square.
     */
    private final Rect innerRect = new Rect();

    /**
     * Color for the centered fill.
     */
    private int color;

    /**
     * Flag that ensures the state of having color set.
     */
    private boolean hasColor;

    /**
     * Public constructor of the class.
     *
     * @param context the context in which it works.
     * @param attrs   the set of attributes.
     */
    public ColorPickerPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The swatch is decoded here, and again on a new attach after a detach recycled it. It is
        // drawn, scaled to the whole view, while no color has been set.
        swatch = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_color);
        outerFrameWidth = getResources().getDimensionPixelSize(R.dimen.color_picker_preview_outer_frame_width);
        innerFrameWidth = getResources().getDimensionPixelSize(R.dimen.color_picker_preview_inner_frame_width);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(getResources().getColor(R.color.preview_text));
        // The frame stroke is centered on its path, which is why onSizeChanged insets the frame
        // rectangle by half this width.
        framePaint.setStrokeWidth(outerFrameWidth);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Saves both the color and the flag, so a restored view shows the fill again rather than the
     * swatch.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.color = color;
        savedState.hasColor = hasColor;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the state built by onSaveInstanceState; the superclass receives only the wrapped
        // super state.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        color = savedState.color;
        hasColor = savedState.hasColor;
    }

    /**
     * Callback that instantly adjusts size of the component's drawing bounds on changing of it's size.
     *
     * @param w    width of the component size.
     * @param h    height of the component size.
     * @param oldw old width of the component size.
     * @param oldh old height of the component size.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        outerRect.set(0, 0, w, h);
        outerRoundRect.set(outerRect);
        // Insetting by half the stroke keeps the whole stroke inside the view: a 4 px frame is
        // inset 2 px and covers 0 to 4. Integer division drops the odd half, so a 5 px frame is
        // also inset only 2.
        outerRoundRect.inset(outerFrameWidth / 2, outerFrameWidth / 2);
        innerRect.set(outerRect);
        // The inner square lies inside the full outer stroke plus half of the inner frame width.
        innerRect.inset(outerFrameWidth, outerFrameWidth);
        innerRect.inset(innerFrameWidth / 2, innerFrameWidth / 2);
    }

    /**
     * The method for setting the color on model update.
     *
     * @param color the color to set.
     */
    public final void setColor(final int color) {
        this.color = color;
        // Nothing sets the flag back to false, so once any color is set the swatch is no longer
        // drawn.
        this.hasColor = true;
        invalidate();
    }

    /**
     * The callback-method that opens for visual customizing of the component.
     *
     * @param canvas canvas on which the content is drawn upon.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // With a color, the whole view is filled and framed with 2 px rounded corners. Without
        // one, the whole swatch bitmap (null source) is scaled into the view under a square frame.
        if (hasColor) {
            fillPaint.setColor(color);
            canvas.drawRect(outerRect, fillPaint);
            canvas.drawRoundRect(outerRoundRect, 2.0f, 2.0f, framePaint);
        } else {
            canvas.drawBitmap(swatch, null, outerRect, bitmapPaint);
            canvas.drawRect(outerRoundRect, framePaint);
        }
    }

    /**
     * This method is called when the view is attached to a window: a swatch recycled at a former
     * detach is decoded again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (swatch.isRecycled()) {
            swatch = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color);
        }
    }

    /**
     * This method is called when the view is detached from a window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        swatch.recycle();
    }

    /**
     * Carries the preview's color and flag through instance-state save and restore.
     */
    public static class SavedState extends BaseSavedState {

        int color;
        boolean hasColor;

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the fields in the order writeToParcel writes them: the color first, then the flag.
         */
        public SavedState(final Parcel in) {
            super(in);
            this.color = in.readInt();
            this.hasColor = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.color);
            // The flag is stored as an int, 1 for true and 0 for false.
            dest.writeInt(hasColor ? 1 : 0);
        }

        /**
         * Parcelable needs this creator so the state can be rebuilt from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
                public SavedState createFromParcel(final Parcel in) {
                    return new SavedState(in);
                }

                public SavedState[] newArray(final int size) {
                    return new SavedState[size];
                }
            };
    }

}
