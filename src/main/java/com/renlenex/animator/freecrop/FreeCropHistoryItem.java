/*
 * One recorded free-crop edit that can be drawn onto a mask canvas and sent through a Parcel. type
 * picks its meaning: 0 strokes path at width and 1 fills it, while FreeCropHistory.renderMask
 * reads 2 as a shift by offsetX and offsetY and 3 as an alpha inversion; erase makes a draw clear
 * pixels instead of painting black. The parcel constructor and writeToParcel must keep the same
 * field order: path, width, erase as a byte, type, offsetX, offsetY.
 */
package com.renlenex.animator.freecrop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlenex.animator.utils.ParcelablePath;

public class FreeCropHistoryItem implements Parcelable {
    public static final Creator<FreeCropHistoryItem> CREATOR = new Creator<FreeCropHistoryItem>() {
        @Override
        public final FreeCropHistoryItem createFromParcel(Parcel in) {
            return new FreeCropHistoryItem(in);
        }

        @Override
        public final FreeCropHistoryItem[] newArray(int size) {
            return new FreeCropHistoryItem[size];
        }
    };
    public int type = 0;
    public ParcelablePath path;
    public float width;
    public boolean erase;
    public float offsetX;
    public float offsetY;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Every field read from the freshly obtained parcel is overwritten below.
        FreeCropHistoryItem item = new FreeCropHistoryItem(Parcel.obtain());
        item.path = new ParcelablePath(this.path);
        item.width = this.width;
        item.erase = this.erase;
        item.type = this.type;
        item.offsetX = this.offsetX;
        item.offsetY = this.offsetY;
        return item;
    }
    public FreeCropHistoryItem() {
        this.path = new ParcelablePath();
    }

    protected FreeCropHistoryItem(Parcel in) {
        this.path = in.readParcelable(ParcelablePath.class.getClassLoader());
        this.width = in.readFloat();
        this.erase = in.readByte() != 0;
        this.type = in.readInt();
        this.offsetX = in.readFloat();
        this.offsetY = in.readFloat();
    }

    /**
     * Draws at scale 1, so the stored path is used as it stands.
     */
    public final void draw(Canvas canvas, Paint strokePaint, Paint fillPaint) {
        drawScaled(canvas, strokePaint, fillPaint, 1.0f);
    }

    public final void drawScaled(Canvas canvas, Paint strokePaint, Paint fillPaint, float scale) {
        Path drawPath = this.path;
        // At scale 1 the stored path is drawn directly; otherwise a scaled copy about the origin
        // is drawn and the stored path is not changed. E.g. scale 0.5 maps point (200, 100) to
        // (100, 50) and width 20 to a stroke of 10.
        if (scale != 1.0f) {
            drawPath = new Path();
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            this.path.transform(matrix, drawPath);
        }
        // Only type 0 is stroked; every other type is drawn as a filled path.
        if (this.type == 0) {
            float strokeWidth = this.width * scale;
            if (this.erase) {
                // CLEAR sets covered pixels to transparent whatever the paint color, so erasing
                // works on any mask.
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                strokePaint.setColor(Color.argb(255, 255, 255, 255));
                strokePaint.setStrokeWidth(strokeWidth);
                canvas.drawPath(drawPath, strokePaint);
                return;
            }
            strokePaint.setColor(Color.BLACK);
            strokePaint.setAlpha(255);
            // The xfermode is reset because the caller shares this paint across items, and an
            // earlier erase may have left CLEAR on it.
            strokePaint.setXfermode(null);
            strokePaint.setStrokeWidth(strokeWidth);
            canvas.drawPath(drawPath, strokePaint);
        } else if (this.erase) {
            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            fillPaint.setColor(Color.argb(255, 255, 255, 255));
            fillPaint.setAlpha(255);
            canvas.drawPath(drawPath, fillPaint);
        } else {
            fillPaint.setXfermode(null);
            fillPaint.setColor(Color.BLACK);
            fillPaint.setAlpha(255);
            canvas.drawPath(drawPath, fillPaint);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.path, flags);
        dest.writeFloat(this.width);
        // Written as 1 or 0; the parcel constructor reads any non-zero byte as true.
        dest.writeByte(this.erase ? (byte) 1 : 0);
        dest.writeInt(this.type);
        dest.writeFloat(this.offsetX);
        dest.writeFloat(this.offsetY);
    }
}
