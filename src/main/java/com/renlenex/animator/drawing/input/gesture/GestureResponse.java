package com.renlenex.animator.drawing.input.gesture;

/**
 * Whether a gesture goes on with the event (ACCEPT) or drops out (REJECT).
 */
public enum GestureResponse {
	ACCEPT,
	REJECT
}
