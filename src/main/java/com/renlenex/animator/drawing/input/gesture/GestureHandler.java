package com.renlenex.animator.drawing.input.gesture;

import android.view.MotionEvent;

/**
 * One gesture recognizer of a {@link GestureRegistry}.
 */
public interface GestureHandler {

	GestureResponse handleEvent(MotionEvent event);

}
