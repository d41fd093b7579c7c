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

	public List<GestureHandler> activeGestures;
	public List<GestureHandler> rejectedGestures;

	public GestureRegistry() {
		// addGesture only appends to gestures; activeGestures and rejectedGestures start empty.
		gestures = new LinkedList<>();

		activeGestures = new ArrayList<>();
		rejectedGestures = new ArrayList<>();
	}

	public final void addGesture(GestureHandler gesture) {
		gestures.add(gesture);
	}

}
