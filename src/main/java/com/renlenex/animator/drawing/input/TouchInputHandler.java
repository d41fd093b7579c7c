package com.renlenex.animator.drawing.input;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

/**
 * Holds touch tracking state (pointer IDs, points and timeouts) for a {@link TouchCallback}, along with
 * helpers for reading pointer positions.
 */
public final class TouchInputHandler {

	/**
	 * Timeouts are fixed by the constructor: the double-tap window (300) is three times the tap
	 * window (100).
	 */
	public TouchCallback callback;
	public Handler mainHandler = new Handler(Looper.getMainLooper());

	public long tapTimeout;
	public long doubleTapTimeout;

	public boolean tapPending;
	public boolean scaling;
	public boolean moved;
	public boolean holding;

	public int primaryPointerId;
	public int secondaryPointerId;

	public PointF downPoint = new PointF();
	public PointF lastPoint = new PointF();
	public PointF currentPoint = new PointF();
	public PointF secondPoint = new PointF();

	public interface TouchCallback {

		void onPointerDown(PointF point);

		/**
		 * Notification sent when two fingers are found on the screen.
		 */
		void onTwoPointerDown(PointF upper, PointF lower);

		void onPointerMove(PointF primary);

		void onTwoPointerMove(PointF primary, PointF secondary);

		void onReset();

	}

	public final class LongPressRunnable implements Runnable {

		private LongPressRunnable() {
		}

		@Override
		public final void run() {

		}
	}

	public final LongPressRunnable longPressRunnable = new LongPressRunnable();

	public TouchInputHandler(TouchCallback callback) {
		this.callback = callback;

		doubleTapTimeout = 300;
		tapTimeout = 100;
	}

	/* Stores the IDs of the first two pointers other than the excluded index; with a single pointer,
		only the primary ID is set. */
	public final void assignPointerIds(MotionEvent event, int pointerCount, int excludedIndex) {
		if (event.getPointerCount() >= 2) {
			int firstIndex = -1;
			int secondIndex = -1;
			// Passing -1 as excludedIndex skips nothing. The loop stops once two indices are
			// taken, so further pointers are ignored.
			for (int i = 0; i < pointerCount; i++) {
				if (i == excludedIndex) {
					continue;
				} else if (firstIndex == -1) {
					firstIndex = i;
				} else if (secondIndex == -1) {
					secondIndex = i;
				} else {
					break;
				}
			}
			primaryPointerId = event.getPointerId(firstIndex);
			// With one pointer left after the exclusion, secondaryPointerId keeps its value.
			if (secondIndex != -1) {
				secondaryPointerId = event.getPointerId(secondIndex);
			}
		} else {
			// With one pointer, secondaryPointerId keeps whatever value it held before.
			primaryPointerId = event.getPointerId(0);
		}
	}

	/**
	 * Returns a new point each call, or null when the ID is not part of this event.
	 */
	public static PointF getPointerPosition(MotionEvent event, int pointerId) {
		int pointerIndex = event.findPointerIndex(pointerId);
		if (pointerIndex >= 0 && pointerIndex < event.getPointerCount()) {
			return new PointF(event.getX(pointerIndex), event.getY(pointerIndex));
		}
		return null;
	}

	/**
	 * Fills output in place instead of allocating. When the ID is missing, output is left
	 * unchanged and false is returned.
	 */
	public static boolean readPointerPosition(MotionEvent event, int pointerId, PointF output) {
		int pointerIndex = event.findPointerIndex(pointerId);
		if (pointerIndex >= 0 && pointerIndex < event.getPointerCount()) {
			output.set(event.getX(pointerIndex), event.getY(pointerIndex));
			return true;
		}
		return false;
	}

}
