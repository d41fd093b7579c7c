/*
 * Turns single-pointer touch sequences into pan calls on a DragCallback, whose default moves the
 * drawing controller's transform matrix. handleEvent keeps two flags: pressed, from the first
 * touch until the press ends, and dragging, once the pointer has moved at least the touch slop
 * from its start point. Once dragging, each move forwards the current position to continueDrag.
 * The method returns ACCEPT while either flag is set, and REJECT when disabled or idle.
 */
package com.renlenex.animator.drawing.input.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.controller.DrawingViewTouchController;
import com.renlenex.animator.util.Geom;

import junit.framework.Assert;

/**
 * A gesture for handling single-pointer pans via the passed callback.
 *
 */
public final class DragGesture implements GestureHandler {

	private float touchSlop;

	private boolean enabled;

	private boolean pressed;
	private boolean dragging;

	private float startX;
	private float startY;

	private DragCallback callback;

	/**
	 * Provides method hooks for execution of pans, with default transformation implementation.
	 */
	public static class DragCallback {

		public void beginDrag(float initialX, float initialY) {
			// The reference to the camera matrix is stored, so postTranslate in continueDrag
			// changes that same matrix object.
			controller.transformMatrix = controller.drawingView.camera.transform.matrix;
			controller.midPoint = new PointF(initialX, initialY);
		}

		public void continueDrag(float x, float y) {

			// Deltas are taken from midPoint, the last applied position, and midPoint then
			// advances, so each call applies only the increment: midPoint (100,100) and a move to
			// (110,95) translate by (10,-5) and leave midPoint at (110,95).
			float deltaX = x - controller.midPoint.x;
			float deltaY = y - controller.midPoint.y;

			float absoluteDeltaX = x - controller.center.x;
			float absoluteDeltaY = y - controller.center.y;
			controller.transformMatrix.postTranslate(deltaX, deltaY);

			controller.midPoint.x += deltaX;
			controller.midPoint.y += deltaY;

			// Adding x minus center leaves center equal to (x, y).
			controller.center.x += absoluteDeltaX;
			controller.center.y += absoluteDeltaY;

		}


		public DrawingViewTouchController controller;

		public DragCallback(DrawingViewTouchController controller) {
			this.controller = controller;
		}
	}

	public DragGesture(DragCallback callback) {
		Assert.assertNotNull(callback);

		this.callback = callback;

		touchSlop = 20;

		enabled = true;
	}

	@Override
	public final GestureResponse handleEvent(MotionEvent event) {
		if (!enabled) {
			return GestureResponse.REJECT;
		}

		int action = event.getActionMasked();
		int count = event.getPointerCount();
		int index = event.getActionIndex();

		float x = event.getX();
		float y = event.getY();
		// Without an index, getX and getY read the pointer at index 0.
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				startX = x;
				startY = y;
				dragging = false;
				pressed = true;
				break;

			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					int historyLength = event.getHistorySize();
					if (historyLength > 0) {
						for (int i = 0; i < historyLength; i++) {
							event.getHistoricalX(i);
							event.getHistoricalY(i);
						}
					}
					callback.continueDrag(x, y);


				} else if (pressed) {
					float dragDelta = Geom.distance(startX, startY, x, y);
					// The slop is a straight-line distance: a start at (0,0) and a move to (12,16)
					// give 20, which reaches the threshold and starts the drag.
					if (dragDelta >= touchSlop) {
						dragging = true;
						// beginDrag gets the start point rather than the current one, so the first
						// continueDrag applies the whole movement since the press, slop included.
						callback.beginDrag(startX, startY);
						callback.continueDrag(x, y);
					}
				}

				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (count == 2) {
					// With two pointers down, 1 - index picks the one that stays (index 0 gives 1,
					// index 1 gives 0); the press restarts from its position, so the slop is
					// checked again instead of the pan jumping.
					index = 1 - index;
					startX = event.getX(index);
					startY = event.getY(index);
					dragging = false;
					pressed = true;
				}
				break;


			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (dragging) {
					dragging = false;
				}
				// A second pointer going down or the last one lifting ends the press; a later
				// pointer-up that leaves one finger re-arms it.
				pressed = false;
				break;
		}
		return dragging || pressed ? GestureResponse.ACCEPT : GestureResponse.REJECT;
	}
}
