package com.renlenex.animator.drawing.input;

import android.view.MotionEvent;

/**
 * Used to handle raw touches, conditionally decide if the processed event was used or not.
 *
 */
public interface TouchListener {

	/**
	 * Handle touch event.
	 *
	 * @return Whether the event is used or not.
	 */
	TouchResponse handleEvent(MotionEvent event);

	/**
	 * Returns the listener to its starting state, apart from any event.
	 */
	void reset();

}
