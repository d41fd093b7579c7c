/*
 * Draws a rounded track with a draggable pointer bitmap and thin markers at frame positions, and
 * turns touches into scroll requests for a timeline in LayersPreviewFragment. Touches on the track
 * go through a GestureDetector so a single tap jumps the scroll to that spot. A press on the
 * pointer starts a drag that is clamped to the track and scrolls as it moves, and a press on a
 * marker selects that layer. Track geometry is fixed on the first layout, and markers are placed
 * from the frame positions given to setLayersData, each frame getting trackRect.width() /
 * frameCount pixels.
 */
package com.renlenex.animator.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mobilelabs.animator.R;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.ArrayList;

import garteto.layers.LayersPreviewFragment;

public class LayersTimelineView extends View{

    public RectF                trackRect             = new RectF();
    private RectF               pointerRect           = new RectF();
    private Bitmap              pointerBitmap;
    private Rect                bitmapSrcRect         = new Rect();
    public ArrayList<RectF>     markerRects           = new ArrayList<>();
    private ArrayList<Integer>  positions             = new ArrayList<>();
    private Paint               bitmapPaint           = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint               trackPaint            = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint               markerPaint           = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Keeps onLayout from recomputing the track and pointer after the first pass, so later size
     * changes leave the geometry as it was first set.
     */
    private boolean             laidOut               = false;
    private boolean             draggingPointer;
    /**
     * Pixel width of one frame on the track; a frame at position p starts at trackRect.left + p *
     * frameWidth.
     */
    public  float               frameWidth;
    private int                 itemCount;
    public  int                 frameCount;
    private float               lastTouchX;
    private float               deltaX                = 0;
    private float               touchX;
    private float               touchY;
    private GestureDetector     gestureDetector;
    private TimelineListener    listener;

    public LayersTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointerBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.btn_timeline);
        bitmapSrcRect.set(0,0,pointerBitmap.getWidth(),pointerBitmap.getHeight());
        trackPaint.setColor(getResources().getColor(R.color.layersTimeLine));
        trackPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(getResources().getColor(R.color.layersStart));
        markerPaint.setStyle(Paint.Style.FILL);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(trackRect, 8, 8, trackPaint);
        canvas.drawBitmap(pointerBitmap,bitmapSrcRect,pointerRect,bitmapPaint);
        for(RectF rect : markerRects){
            canvas.drawRect(rect,markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        touchX = event.getX();
        touchY = event.getY();
        // Touches within 10 px above or below the track also count. A single tap there scrolls to
        // the touch fraction, ends any pointer drag and returns false without reaching the switch
        // below.
        if(trackRect.contains(touchX,touchY)||trackRect.contains(touchX,touchY-10)||trackRect.contains(touchX,touchY+10)) {
            // The detector returns true here only for a single tap, so a press or move falls
            // through to the switch below. The fraction divides the raw touch x by the track
            // width; with a 400 px track a tap at x = 200 gives 0.5.
            if (gestureDetector.onTouchEvent(event) && listener != null) {
                float position = touchX / trackRect.width();
                draggingPointer = false;
                listener.scrollToFraction(position);
                invalidate();
                return (result);
            }
            // Any other touch on the track is consumed, so the view keeps receiving the rest of
            // the gesture.
            result = true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                // The pointer accepts touches up to 10 px to either side of its image.
                if(pointerRect.contains(touchX,touchY)||pointerRect.contains(touchX+10,touchY)||pointerRect.contains(touchX-10,touchY)){
                    draggingPointer = true;
                    result = true;
                } else {
                    // Markers accept touches 5 px off diagonally; every marker that matches is
                    // selected in index order.
                    for (int i = 0; i < markerRects.size(); i++) {
                        if(markerRects.get(i).contains(touchX, touchY)||markerRects.get(i).contains(touchX+5, touchY+5)||markerRects.get(i).contains(touchX-5, touchY-5)){
                            listener.selectLayer(i);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if(draggingPointer) {
                    draggingPointer = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                deltaX   = touchX - lastTouchX;
                lastTouchX = touchX;
                // The scroll fraction tracks the finger itself, while the pointer is moved by
                // deltaX and clamped.
                float position=  touchX/trackRect.width();
                if(draggingPointer){
                    if(deltaX<0){
                        // The pointer's left edge stays at 10 px or more, and its right edge at
                        // most 10 px past the track's right end.
                        if(pointerRect.left+deltaX < 10){
                            pointerRect.set(10,pointerRect.top,pointerBitmap.getWidth()+10,pointerRect.bottom);
                        } else {
                            pointerRect.offset(deltaX,0);
                        }
                    } else {
                        if(pointerRect.right+deltaX < trackRect.right + 10) {
                            pointerRect.offset(deltaX, 0);
                        } else {
                            pointerRect.set(trackRect.right + 10 - pointerBitmap.getWidth(),pointerRect.top,trackRect.right + 10,pointerRect.bottom);
                        }
                    }
                    if(listener != null){
                        listener.scrollToFraction(position);
                    }
                    invalidate();
                    result = true;
                }
                break;
        }
        return (result);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(!laidOut) {
            // The track is inset 20 px on every side; the pointer is 12 px shorter than the view
            // at top and bottom, so it stands out beyond the track.
            trackRect.set(20, 20, right - left - 20, bottom - top - 20);
            pointerRect.set(10, 12, pointerBitmap.getWidth() + 10, bottom - top - 12);
            // Float division, so a frameCount of 0 gives an infinite width rather than an
            // exception.
            frameWidth = trackRect.width() / frameCount;
            markerRects.removeAll(markerRects);
            for(int i = 0; i < itemCount; i++){
                // positions must hold at least itemCount values; each marker is 2 px wide and
                // spans the track's height.
                markerRects.add(new RectF(trackRect.left + positions.get(i) * frameWidth, trackRect.top, trackRect.left + positions.get(i) * frameWidth + 2, trackRect.bottom));
            }
            laidOut = true;
        }
    }

    /**
     * Stores the data and rebuilds the markers at once. Before the first layout trackRect is still
     * empty, so every marker lands at 0 until onLayout places them again.
     */
    public void setLayersData(int count,int frames,ArrayList<Integer> values){
        itemCount = count;
        positions = values;
        frameCount = frames;
        rebuildMarkers(frameCount);
        invalidate();
    }

    public final void rebuildMarkers(int frameCount){
        markerRects.removeAll(markerRects);
        frameWidth = trackRect.width() / frameCount;
        for(int i = 0; i < itemCount; i++){
            markerRects.add(new RectF(trackRect.left + positions.get(i) * frameWidth, trackRect.top, trackRect.left + positions.get(i) * frameWidth + 2, trackRect.bottom));
        }
    }

    /**
     * position is a fraction of the track width; with a 400 px track, 0.5 puts the pointer's left
     * edge at 210. Only the right side is clamped, keeping the pointer's right edge within 10 px
     * past the track end.
     */
    public void setTimeLinePointerPosition(float position){
        float left = 10+trackRect.width()*position;
        float right = left + pointerRect.width();
        if(right > trackRect.right+10){
            right = trackRect.right+10;
            left = right - pointerRect.width();
        }
        pointerRect.set(left, pointerRect.top, right, pointerRect.bottom);
        invalidate();
    }

    public void setListener(TimelineListener value){
        listener = value;
    }

    /**
     * Scrolls and queries the owner fragment's views through its static accessors; visibleRect is
     * reused on every call.
     */
    public static class TimelineListener {
        public LayersPreviewFragment owner;
        public Rect                  visibleRect;

        public TimelineListener(LayersPreviewFragment owner) {
            this.owner = owner;
            this.visibleRect = new Rect();
        }

        /**
         * Maps the fraction onto the scrollable range, the content width minus the visible width;
         * with 2000 px of content and 500 px visible, 0.5 scrolls to 750. The content's layout
         * width must be a pixel size for this to hold.
         */
        public void scrollToFraction(float value) {
            LayersPreviewFragment.getTimelineContent(owner).getGlobalVisibleRect(visibleRect);
            LayersPreviewFragment.getTimelineScrollView(owner).smoothScrollTo((int) ((LayersPreviewFragment.getTimelineContent(owner).getLayoutParams().width - visibleRect.width()) * value), 0);
        }

        public void selectLayer(int index) {
            LayersPreviewFragment.getController(owner).project.getLayer(index).getStart();
        }
    }
}
