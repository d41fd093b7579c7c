package com.renlenex.animator.drawing.input.gesture;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Container class for gestures used at a given time.
 *
 */
public final class GestureRegistry {

	public List<GestureHandler> gestures;

	public List<GestureHandler> touchGestures;
	public List<GestureHandler> otherGestures;

	public GestureRegistry() {
		// addGesture only appends to gestures; touchGestures and otherGestures start empty.
		gestures = new LinkedList<>();

		touchGestures = new ArrayList<>();
		otherGestures = new ArrayList<>();
	}

	public final void addGesture(GestureHandler gesture) {
		gestures.add(gesture);
	}

}
