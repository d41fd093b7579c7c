/*
 * Draws a horizontal timeline editor: a start handle, then a strip of layer cells, then an end
 * handle whose distance from the start sets a duration in cells. Dragging the start handle moves
 * it freely, reports each cell-width step through LayerDetailsListener, and snaps it to a cell
 * boundary on release. Dragging the end handle adds or removes one cell of duration per layerWidth
 * of movement. setResourcePaths decodes the frame bitmaps, and setDuration (also called by
 * setScale) rebuilds which bitmap each cell shows via computeLayerIndex, so paths, scale and
 * mirrored need to be set before the duration.
 */
package com.renlenex.animator.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mobilelabs.animator.R;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.ArrayList;

public class LayerDetailsView extends View {

	/**
	 * Set on ACTION_DOWN when the touch hits endRect and cleared on release or when the handle is
	 * pushed back onto the start handle; while it is set, onDraw leaves endRect where the finger
	 * put it.
	 */
	public  boolean					draggingEnd;
	public  boolean					draggingStart;
	/**
	 * Number of cells setDuration builds when the duration is 0; it has no effect until the next
	 * setDuration or setScale call.
	 */
	public  int						maxDuration;
    private LayerDetailsListener    listener;
    /**
     * Holds the x of the previous touch event, not only the down event, because ACTION_MOVE
     * overwrites it, which makes deltaX a per-event step.
     */
    private float                   touchDownX;

	private Paint                   bitmapPaint            = new Paint();
	private Bitmap                  startBitmap;
	private Bitmap                  endBitmap;
	private Bitmap                  layerBitmap;
	private Rect                    startSrcRect           = new Rect();
    private Rect                    endSrcRect             = new Rect();
    private RectF                   endRect                = new RectF();
    private RectF                   startRect              = new RectF();
    private RectF                   layersRect             = new RectF();
    private Rect                    layerSrcRect           = new Rect();
    private RectF                   timelineRect           = new RectF();
    public  ArrayList<Bitmap>       layerBitmaps           = new ArrayList<Bitmap>();
    private ArrayList<Integer>      layerIndices           = new ArrayList<Integer>();
    private Paint                   rectPaint              = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix                  matrix                 = new Matrix();
    private Shader                  shader;
    private Paint                   shaderPaint;
    /**
     * 0 means no duration is set; setDuration then fills maxDuration cells and onDraw dims every
     * one of them.
     */
    private int                     duration               = 0;
    /**
     * Number of consecutive cells that show the same frame; computeLayerIndex divides by it, so it
     * must not be 0 once resource paths are set.
     */
    public  int                     scale                  = 1;
    public  int                     start                  = 0;
    public  boolean                 mirrored               = false;
    /**
     * Count of cell thresholds crossed in the current drag; the next threshold is layerWidth *
     * dragSteps + layerWidth / 2 away from where the drag began, and it resets to 0 on release.
     */
    private int                     dragSteps              = 0;
    /**
     * Cell width in pixels, taken from the layer drawable; cells are drawn square from it.
     */
    private int                     layerWidth;
    private float                   deltaX                 = 0;
    /**
     * Sum of the per-event deltaX values since the drag began, or since the end handle last
     * changed direction.
     */
    private float                   totalDeltaX            = 0;
    private ArrayList<String>       resourcePaths          = new ArrayList<String>();
    private BitmapFactory.Options   decodeOptions;
    /**
     * endRect as it was at ACTION_DOWN, restored on release when the end drag did not cross a
     * threshold.
     */
    private RectF                   savedEndRect;

    public LayerDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // The handle and cell images are decoded once here; every rectangle below is sized from
        // their pixel dimensions.
        startBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.btn_start);
        endBitmap = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.btn_end);
        layerBitmap = BitmapFactoryInstrumentation
                .decodeResource(getResources(), R.drawable.layer);
        rectPaint.setColor(getResources().getColor(R.color.black_25));
        rectPaint.setStyle(Paint.Style.FILL);
        layerWidth = layerBitmap.getWidth();
        startSrcRect.set(0, 0, startBitmap.getWidth(), startBitmap.getHeight());
        endSrcRect.set(0, 0, endBitmap.getWidth(), endBitmap.getHeight());
        // Only the top-left layerWidth by layerWidth square of the layer image is drawn into each
        // cell.
        layerSrcRect.set(0, 0, layerWidth, layerWidth);
        startRect.set(0,0,startBitmap.getWidth(),startBitmap.getHeight());
        // The end handle starts directly after the start handle, which is also where onDraw puts
        // it for a duration of 0.
        endRect.set(startRect.right,startRect.top,startRect.right + endBitmap.getWidth(),startRect.bottom);
        shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Tiles the layer image as the strip background; the matrix lines the tile grid up with
        // the start handle's initial right edge.
        shader = new BitmapShader(layerBitmap,Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        matrix.setTranslate(startRect.right,startRect.top);
        shader.setLocalMatrix(matrix);
        shaderPaint.setShader(shader);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
		// The start handle is drawn before the strip, and the end handle after the try block so it
		// still appears if drawing the strip throws.
		canvas.drawBitmap(startBitmap, startSrcRect, startRect, bitmapPaint);
        try {
            // The strip spans one cell per entry in layerIndices; for example, 5 entries with a 40
            // px layer image give a 200 px strip after the start handle.
            timelineRect.set(startRect.right, startRect.top, startRect.right + (layerBitmap.getWidth() * layerIndices.size()), startRect.bottom);
            canvas.drawRect(timelineRect, shaderPaint);
            // A zero-width rect at the start handle's right edge; each loop pass moves it one cell
            // to the right.
            layersRect.set(startRect.right, startRect.top, startRect.right, startRect.bottom);
            for (int i = 0; i < layerIndices.size(); i++) {
                layersRect.set(layersRect.right, layersRect.top, layersRect.right + layerWidth, layersRect.bottom);
                // The index comes from computeLayerIndex, which returns -1 when no resource paths
                // are set; the get then throws and the catch below ends the strip drawing.
                Bitmap bitmap = layerBitmaps.get(layerIndices.get(i));
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, layerSrcRect, layersRect, bitmapPaint);
                    // A cell is left undimmed only when a duration is set, the cell lies within
                    // one pass of the frames (paths * scale) and it is the first cell of its scale
                    // group. With 3 paths and scale 2, cells 0, 2 and 4 stay clear and cells 1, 3
                    // and 5 onward are dimmed.
                    if (!((i < (resourcePaths.size() * scale)) && (i % scale == 0) && duration != 0)) {
                        canvas.drawRoundRect(layersRect, 4, 4, rectPaint);
                    }
                }
            }
            // When not being dragged, the end handle follows the strip: after the start handle for
            // duration 0, otherwise after the last cell drawn.
            if (!draggingEnd) {
                if (duration == 0) {
                    endRect.set(startRect.right, startRect.top, startRect.right + endBitmap.getWidth(), startRect.bottom);
                } else {
                    endRect.set(layersRect.right, layersRect.top, layersRect.right + endBitmap.getWidth(), layersRect.bottom);
                }
            }
        } catch (Exception ex) {
        }
        canvas.drawBitmap(endBitmap, endSrcRect, endRect, bitmapPaint);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		    case MotionEvent.ACTION_MOVE:
                // deltaX is the movement since the previous event, and totalDeltaX accumulates it
                // over the drag to compare against the cell thresholds.
                deltaX = event.getX() - touchDownX;
                touchDownX = event.getX();
                totalDeltaX += deltaX;
                if (draggingStart) {
                    if (deltaX > 0) {
                        startRect.offset(deltaX, 0);
                        // With a 40 px cell, the first step is reported after more than 20 px of
                        // rightward travel, the next after 60, then 100, so steps fall on cell
                        // midpoints.
                        if (totalDeltaX > (((layerWidth * dragSteps) + (layerWidth / 2)))) {
                            if (listener != null) {
                                listener.onStartDragged((int) Math.ceil(startRect.left / layerWidth));
                            }
                            dragSteps++;
                        }
                    } else {
                        // Dragging the start handle past the left edge snaps it to the origin,
                        // ends the drag and reports a start of 0 at once.
                        if (startRect.left + deltaX < 0) {
                            startRect.set(0, 0, startBitmap.getWidth(), startBitmap.getHeight());
                            draggingStart = false;
                            setStart(0);
                            listener.onStartChanged(start);
                        } else {
                            startRect.offset(deltaX, 0);
                            // Leftward steps use the same half-cell thresholds with a negative
                            // sign and report the rounded cell under the handle's left edge.
                            if (totalDeltaX < (-((layerWidth * dragSteps) + (layerWidth / 2)))) {
                                if (listener != null) {
                                    listener.onStartDragged(Math.round(startRect.left / layerWidth));
                                }
                                dragSteps++;
                            }
                        }
                    }
                    invalidate();
                } else if (draggingEnd) {
                    if (deltaX > 0) {
                        // A reversal from leftward to rightward restarts the step count from here;
                        // deltaX is zeroed too, so this event's movement is dropped.
                        if (totalDeltaX < 0) {
                            totalDeltaX = deltaX = dragSteps = 0;
                        }
                        endRect.offset(deltaX, 0);
                        // Each crossed threshold adds one cell: setDuration rebuilds the strip and
                        // the listener gets the new count during the drag.
                        if (totalDeltaX > (((layerWidth * dragSteps) + (layerWidth / 2)))) {
                            duration++;
                            dragSteps++;
                            setDuration(duration);
                            listener.onDurationDragged(duration);
                        }
                    } else {
                        // Moving the end handle onto the start handle snaps it back, ends the drag
                        // and sets the duration to 0.
                        if (endRect.left + deltaX < startRect.right) {
                            endRect.set(startRect.right, startRect.top, startRect.right + endBitmap.getWidth(), startRect.bottom);
                            draggingEnd = false;
                            setDuration(0);
                            listener.onDurationChanged(duration);
                        } else {
                            if (totalDeltaX > 0) {
                                totalDeltaX = deltaX = dragSteps = 0;
                            }
                            endRect.offset(deltaX, 0);
                            // Mirrors the rightward case with one cell removed per threshold;
                            // setDuration clamps the result at 0.
                            if (totalDeltaX < -(((layerWidth * dragSteps) + (layerWidth / 2)))) {
                                duration--;
                                dragSteps++;
                                setDuration(duration);
                                listener.onDurationDragged(duration);
                            }
                        }
                    }
                    invalidate();
                }
			break;
			case MotionEvent.ACTION_DOWN :
                RectF savedStartRect = new RectF(startRect);
                savedEndRect = new RectF(endRect);
                touchDownX = event.getX();
                // Hit tests allow 8 px of slop. The start handle is tested first and wins when
                // both handles are under the finger.
                if (startRect.contains(event.getX(), event.getY())||startRect.contains(event.getX()+8,event.getY()+8)||startRect.contains(event.getX()-8,event.getY()-8)) {
                    draggingStart = true;
                }
                else if (endRect.contains(event.getX(), event.getY())||endRect.contains(event.getX()+8,event.getY())||endRect.contains(event.getX()-8,event.getY())) {
                    draggingEnd = true;
                }
			break;

			case MotionEvent.ACTION_UP :
				if (draggingStart) {
					// Snaps to the nearest cell boundary; with a 40 px cell and a left edge of 95,
					// round(2.375) gives 2, so the handle moves to 80 and the listener gets 2.
					int snappedStartValue = Math.round(startRect.left / layerWidth);
					startRect.left = snappedStartValue * layerWidth;
					startRect.right = startRect.left + startBitmap.getWidth();
					int layerIndex = ((int) startRect.left) / layerWidth;
                    if (listener != null) {
                        listener.onStartChanged(layerIndex);
                    }
					invalidate();
					draggingStart = false;
				}
				if (draggingEnd) {
					int durationValue = duration;
					// The sign of the last event's deltaX picks the direction. Past the next
					// threshold the handle is nudged on by one cell and one cell is added;
					// otherwise endRect returns to its ACTION_DOWN position, and onDraw lays it
					// out after the cells again once draggingEnd is cleared.
					if (deltaX >= 0) {
						if(totalDeltaX > (layerWidth*dragSteps + layerWidth/2)) {
							endRect.offset(layerWidth - deltaX, 0);
							durationValue++;
						} else {
						    endRect = new RectF(savedEndRect);
                        }
					} else {
						if(totalDeltaX < (layerWidth*dragSteps  - layerWidth/2)){
							endRect.offset(-deltaX-layerWidth, 0);
						} else {
                            endRect = new RectF(savedEndRect);
                        }
					}
					// The listener is told the final duration even when it equals the value
					// already reported during the drag.
					setDuration(durationValue);
                    if(listener != null) {
                        listener.onDurationChanged(durationValue);
                    }
					invalidate();
					draggingEnd = false;
				}
                // Clears the step bookkeeping so the next gesture measures thresholds from its own
                // start.
                dragSteps = 0;
                totalDeltaX = deltaX = 0;
			break;
		}
		return false;
	}

    /**
     * Moves the start handle to cell start while keeping its width; for example, start 3 with 40
     * px cells puts its left edge at 120. It neither redraws nor notifies the listener.
     */
    public void setStart(int start){
        this.start = start;
        if(this.start != 0) {
            startRect.right = startRect.right + this.start * layerWidth - startRect.left;
            startRect.left = this.start * layerWidth;
        } else startRect.set(0, 0, startBitmap.getWidth(), startBitmap.getHeight());
    }

    public void setDuration(int value){
        if(value<0)value = 0;
        duration = value;
        // removeAll with the list itself clears it before the indices are rebuilt.
        layerIndices.removeAll(layerIndices);
        if(value==0){
            for (int i = 0; i < maxDuration; i++) {
                layerIndices.add(computeLayerIndex(i));
            }
        } else {
            for (int i = 0; i < value; i++) {
                layerIndices.add(computeLayerIndex(i));
            }
        }
        invalidate();
    }

    /**
     * Rebuilds the cell indices, since each frame's run length in the strip depends on the scale.
     */
    public void setScale(int value){
        scale = value;
        setDuration(duration);
    }

    public void setListener(LayerDetailsListener value){
        listener = value;
    }

    /**
     * Decodes each path in order as RGB_565, so layerBitmaps.get(n) is the frame for the nth path.
     * A file that fails to decode leaves a null entry, and onDraw skips such cells. The cell
     * indices are rebuilt only by a later setDuration or setScale.
     */
    public void setResourcePaths(ArrayList<String> value){
        resourcePaths = value;
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        layerBitmaps.clear();
        for(String res : value){
            layerBitmaps.add(BitmapFactoryInstrumentation.decodeFile(res, decodeOptions));
        }
    }

    /**
     * Maps cell i to a frame index, or -1 when i is beyond a nonzero duration or no paths are set.
     * With mirrored set and n > 2 paths, the cycle runs forward and back over 2n - 2 cells: for n
     * = 4 and scale 1, cells 0 to 5 give 0, 1, 2, 3, 2, 1. Scale 2 repeats each of these twice.
     */
    private int computeLayerIndex(int i){
    	int index = -1;
    	if((i<duration)||(duration==0)){
	    	int resNum = resourcePaths.size();
	    	if(resNum > 0){
                int resNumT = mirrored&&resNum>2 ? 2 * resNum - 2 : resNum;
	    		index = (i % (resNumT * scale))/scale;
	    		// Indices past the last frame belong to the return run and are reflected, as 4
	    		// becomes 2 * 4 - 4 - 2 = 2 for n = 4.
	    		if(index >= resourcePaths.size())
	    			index = 2 * resourcePaths.size() - index - 2;
	    	}
    	}
    	return index;
    }

    public void setMaxDuration(int value){
        maxDuration = value;
    }

	/**
	 * The Dragged callbacks fire for each threshold crossed during a move; the Changed callbacks
	 * fire on release or when a handle snaps back to its limit.
	 */
	public interface LayerDetailsListener{
        public void onDurationChanged(int value);
        public void onStartChanged(int value);
        public void onDurationDragged(int value);
        public void onStartDragged(int value);
    }
}
