/*
 * Tracks two pointer IDs through a touch sequence and drives a TwoFingerCallback, whose default
 * rotates, scales and moves the controller's transform matrix. A first touch only records an ID;
 * each further pointer going down calls beginTransform with the current pair and sets rotating,
 * and while rotating each move calls applyTransform. When a tracked pointer lifts with three or
 * more down, the transform is ended and restarted with another pointer in its place; when only two
 * were down, it ends. updatePoints refreshes firstPoint and secondPoint before every callback call
 * that takes positions.
 */
package com.renlenex.animator.drawing.input.gesture;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.controller.DrawingViewTouchController;

/**
 * Basic handler for two-finger operations, centralising pointer tracking logic. A callback parameter specifies
 * the start/transform/end transformation logic.
 *
 */
public class TwoFingerGesture implements GestureHandler {

	/**
	 * Overwritten by updatePoints just before each callback call, so each callback sees positions
	 * from the current event.
	 */
	private PointF firstPoint = new PointF();
	private PointF secondPoint = new PointF();

	private boolean enabled;
	/**
	 * Set by a pointer going down, cleared by a first touch or a two-pointer lift; applyTransform
	 * runs only while it is set.
	 */
	private boolean rotating;

	/**
	 * -1 means none assigned.
	 */
	private int firstPointerId;
	private int secondPointerId;

	private TwoFingerCallback listener;

	/**
	 * Logic for two-finger transformations. The {@link #beginTransform(float, float, float, float)} call
	 * should initialise the operation, {@link #applyTransform(float, float, float, float)} transform based on the
	 * points passed to it, and {@link #endTransform()} de-initialise the transformation.
	 */
	public static class TwoFingerCallback {

		public DrawingViewTouchController controller;

		public void beginTransform(float x1, float y1, float x2, float y2) {
			// As in DragGesture, the camera matrix reference is stored, so later post-operations
			// change that matrix.
			controller.transformMatrix = controller.drawingView.camera.transform.matrix;
			controller.firstTouchStart = new PointF(x1, y1);
			controller.secondTouchStart = new PointF(x2, y2);
			controller.transformPivot = new PointF(x1, y1);
			// Resetting these makes the first applyTransform compute its deltas from no rotation
			// and unit scale.
			controller.lastRotation = 0.0F;
			controller.lastScale = 1.0F;
		}

		public void applyTransform(float x1, float y1, float x2, float y2) {
			double startDistance = DrawingViewTouchController.distance(controller.firstTouchStart.x,
					controller.firstTouchStart.y, controller.secondTouchStart.x, controller.secondTouchStart.y);
			// Scale is the current finger distance over the starting one: fingers 100 apart at the
			// start and 150 apart now give 1.5.
			float scale = (float) (DrawingViewTouchController.distance(x1, y1, x2, y2) / startDistance);
			if (scale == 0.0F) {
				// A zero scale, from fingers at the same spot, becomes 1 so the next call's
				// division by lastScale stays finite.
				scale = 1.0F;
			}

			float startX1 = controller.firstTouchStart.x;
			float startY1 = controller.firstTouchStart.y;
			float startX2 = controller.secondTouchStart.x;
			// Angle of the starting finger line minus the current one, in degrees and reduced by %
			// 360; a start line at angle 0 turned to 90 degrees gives -90.
			float rotation = (float) Math.toDegrees((float) Math.atan2(startY1 - controller.secondTouchStart.y, startX1 - startX2)
					- (float) Math.atan2(y1 - y2, x1 - x2)) % 360.0F;
			// Folds the value into -180..180: 270 becomes -90 and -200 becomes 160.
			if (rotation < -180.0F) {
				rotation += 360.0F;
			}
			if (rotation > 180.0F) {
				rotation -= 360.0F;
			}

			Matrix matrix = controller.transformMatrix;
			// Only the change since the last call is applied, as the matrix already holds the
			// earlier part: lastRotation 10 and rotation 25 rotate by -15, lastScale 1.2 and scale
			// 1.5 scale by 1.25.
			float rotationDelta = -(rotation - controller.lastRotation);
			float scaleDelta = scale / controller.lastScale;

			PointF current = new PointF(x1, y1);
			PointF pivot = controller.transformPivot;
			PointF mappedPivot = new PointF(pivot.x, pivot.y);
			float deltaX = current.x - pivot.x;
			float deltaY = current.y - pivot.y;

			// The pivot is mapped in a copy, so transformPivot stays in touch coordinates while
			// rotation and scale center on the mapped point.
			controller.drawingView.pointMapper.mapPoint(mappedPivot, mappedPivot);
			matrix.postRotate(rotationDelta, mappedPivot.x, mappedPivot.y);
			matrix.postScale(scaleDelta, scaleDelta, mappedPivot.x, mappedPivot.y);

			// After rotating and scaling about the pivot, the matrix moves by the first finger's
			// travel since the last call and the pivot follows that finger.
			pivot.x += deltaX;
			pivot.y += deltaY;
			matrix.postTranslate(deltaX, deltaY);

			float centerDeltaX = current.x - controller.center.x;
			float centerDeltaY = current.y - controller.center.y;
			// This leaves center at the first finger's position.
			controller.center.x += centerDeltaX;
			controller.center.y += centerDeltaY;

			controller.lastRotation = rotation;
			controller.lastScale = scale;
		}

		public void endTransform() {
			// Only the start points are cleared; changes already applied to the matrix stay.
			controller.secondTouchStart = null;
			controller.firstTouchStart = null;
		}

		public TwoFingerCallback(DrawingViewTouchController controller) {
			this.controller = controller;
		}

	}

	public TwoFingerGesture(TwoFingerCallback callback) {
		// A Java assert only runs when assertions are enabled.
		assert callback != null;
		listener = callback;

		enabled = true;
	}

	@Override
	public final GestureResponse handleEvent(MotionEvent event) {
		if (!enabled) {
			return GestureResponse.REJECT;
		}

		int action = event.getActionMasked();
		int count = event.getPointerCount();
		// ID of the pointer this action refers to, which for a pointer-up is the one lifting.
		int pointerId = event.getPointerId(event.getActionIndex());

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				/* First finger touched the screen; the operation only starts with a second pointer. */
				firstPointerId = pointerId;
				// -1 lets the next pointer going down claim the second slot.
				secondPointerId = -1;
				rotating = false;
				return GestureResponse.REJECT;

			case MotionEvent.ACTION_POINTER_DOWN:
				// A third finger keeps the current second ID, but beginTransform still restarts
				// from the pair's current positions.
				if (secondPointerId == -1) {
					secondPointerId = pointerId;
				}

				updatePoints(event);
				listener.beginTransform(firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y);

				rotating = true;
				break;

			case MotionEvent.ACTION_MOVE:
				if (rotating) {
					updatePoints(event);
					listener.applyTransform(firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				/* One less finger is active. */

				if (count == 2) {
					// With two pointers the lifting one is still in the event; the gesture rejects
					// until another pointer goes down.
					updatePoints(event);
					if (rotating) {
						rotating = false;
						listener.endTransform();
					}

					/* No second pointer remains. */
					secondPointerId = -1;
					return GestureResponse.REJECT;
				}

				// In case a pointer goes up, we switch it with an inactive pointer ID, and restart
				// transformation.
				else if (firstPointerId == pointerId) {
					updatePoints(event);
					listener.endTransform();

					// Excluding both tracked IDs picks another pointer still down: with IDs 0, 1
					// and 2 down and 0 lifting, the pair becomes 2 and 1 and the transform
					// restarts from there.
					firstPointerId = findActivePointer(event, firstPointerId, secondPointerId);

					updatePoints(event);
					listener.beginTransform(firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y);
				} else if (secondPointerId == pointerId) {
					updatePoints(event);
					listener.endTransform();

					secondPointerId = findActivePointer(event, firstPointerId, secondPointerId);

					updatePoints(event);
					listener.beginTransform(firstPoint.x, firstPoint.y, secondPoint.x, secondPoint.y);
				}

				break;
		}

		return rotating ? GestureResponse.ACCEPT : GestureResponse.REJECT;
	}

	/**
	 * Picks the last pointer ID which is not excluded from the list.
	 *
	 * @return Another active pointer ID, or -1 if all pointers are excluded.
	 */
	private static int findActivePointer(MotionEvent event, int... excludedIds) {
		// Scans in index order and keeps the last non-excluded ID, so IDs 0, 1, 2 with 2 excluded
		// give 1; with no exclusions it returns the last pointer.
		int newPointerId = -1;
		int count = event.getPointerCount();
		for (int i = 0; i < count; i++) {
			int pointerId = event.getPointerId(i);
			boolean free = true;
			for (int oldId : excludedIds) {
				if (pointerId == oldId) {
					free = false;
					break;
				}
			}
			if (free) {
				newPointerId = pointerId;
			}
		}

		return newPointerId;
	}

	/**
	 * Validates and updates local vectors.
	 */
	private void updatePoints(MotionEvent event) {
		// Replaces an unset ID or one no longer present in the event.
		if (firstPointerId == -1 || event.findPointerIndex(firstPointerId) == -1) {
			firstPointerId = findActivePointer(event);
		}

		// The second ID must be present and differ from the first; a replacement excludes the
		// first.
		if (secondPointerId == -1 || event.findPointerIndex(secondPointerId) == -1 ||
				secondPointerId == firstPointerId) {
			secondPointerId = findActivePointer(event, firstPointerId);
		}

		// Requires at least two pointers in the event, so both IDs resolve to indices.
		int index1 = event.findPointerIndex(firstPointerId);
		int index2 = event.findPointerIndex(secondPointerId);

		firstPoint.set(event.getX(index1), event.getY(index1));
		secondPoint.set(event.getX(index2), event.getY(index2));
	}

}
