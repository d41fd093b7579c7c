/*
 * Draws a seek bar whose fill grows outward from the horizontal centre toward the thumb, with a
 * marker bitmap at the centre. onDraw paints a thin background track, the centre bitmap, and a
 * fill on whichever side of centre the progress lies. It then lets the superclass paint the stock
 * bar on top. The geometry treats progress 500 as the centre and 1000 as the full span.
 */
package com.renlenex.commonsui.seek_bar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.mobilelabs.animator.R;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

public class TwoDirectionSeekbar extends SeekBar{
    private Rect trackRect;
    private Paint trackPaint;
    /**
     * In pixels: the background track is trackHeight/4 above and below centre (1 px each way with
     * integer division), and the fill is trackHeight/2 each way (3 px).
     */
    private int trackHeight;
    private Context context;
    /**
     * Decoded once per instance in each constructor and reused on every draw.
     */
    private Bitmap centerBitmap;

    public TwoDirectionSeekbar(Context context) {
        super(context);
        this.context = context;
        trackRect = new Rect();
        trackPaint = new Paint();
        trackHeight = 6;
        centerBitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.seekbar_center);
    }

    public TwoDirectionSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        trackRect = new Rect();
        trackPaint = new Paint();
        trackHeight = 6;
        centerBitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.seekbar_center);
    }

    public TwoDirectionSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        trackRect = new Rect();
        trackPaint = new Paint();
        trackHeight = 6;
        centerBitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.seekbar_center);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Inset by the thumb offset at both ends so the track lines up with the thumb's travel.
        trackRect.set(getThumbOffset(), getHeight()/2 - trackHeight/4, getWidth() - getThumbOffset(), getHeight()/2 + trackHeight/4);
        trackPaint.setColor(context.getResources().getColor(R.color.colorSeekBarTrack));
        canvas.drawRect(trackRect, trackPaint);

        int width = getWidth();
        int height = getHeight();
        // Centres the marker bitmap on the view in both directions.
        canvas.drawBitmap(centerBitmap, width / 2 - centerBitmap.getWidth() / 2, height / 2 - centerBitmap.getHeight() / 2, null);

        // At progress exactly 500 neither branch runs, so no fill is drawn.
        if (getProgress() > 500) {
            // The right edge shrinks the thumb offset in proportion to progress. With width 1000,
            // offset 20 and progress 750, it is 500 + 250 - 10 = 740; at progress 1000 it is 980,
            // matching the track end.
            trackRect.set(getWidth()/2 , getHeight()/2 - trackHeight/2, getWidth()/2  + (getWidth() * (getProgress() - 500)/1000) - ((getProgress() - 500) * getThumbOffset() / 500), getHeight()/2 +trackHeight/2);
            trackPaint.setColor(context.getResources().getColor(R.color.colorSeekBarFill));
            canvas.drawRect(trackRect, trackPaint);
        }

        if (getProgress() < 500) {
            // Mirrors the right-side fill. With width 1000, offset 20 and progress 0, the left
            // edge is 500 - 500 + 20 = 20.
            trackRect.set(getWidth()/2   - (getWidth() * (500 - getProgress()) / 1000) + ((500 - getProgress()) * getThumbOffset() / 500 ), getHeight()/2 - trackHeight/2, getWidth()/2 , getHeight()/2 + trackHeight/2);
            trackPaint.setColor(context.getResources().getColor(R.color.colorSeekBarFill));
            canvas.drawRect(trackRect, trackPaint);
        }
        // Called last so the stock progress drawable and thumb are painted over the custom track.
        super.onDraw(canvas);
    }
}
