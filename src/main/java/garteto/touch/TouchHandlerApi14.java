/*
 * Lets the platform mask the pointer index out of the action.
 */
package garteto.touch;

import android.view.MotionEvent;

public final class TouchHandlerApi14 extends MultiTouchSupport {
    @Override
    final int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}
