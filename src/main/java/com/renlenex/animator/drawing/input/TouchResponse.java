package com.renlenex.animator.drawing.input;

/**
 * How a touch handler took an event: ACCEPT keeps the gesture for it, UNDEFINED waits for more
 * events, REJECT leaves the event to the others.
 */
public enum TouchResponse {
    ACCEPT,
    REJECT,
    UNDEFINED
}
