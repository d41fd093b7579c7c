package garteto.touch;

import android.view.MotionEvent;

/**
 * Masks the pointer index out of the action by hand.
 */
public final class TouchHandlerLegacy extends MultiTouchSupport {
    @Override
    final int getActionMasked(MotionEvent event) {
        return event.getAction() & MotionEvent.ACTION_MASK;
    }
}
