package garteto.touch;

import android.view.MotionEvent;

import com.renlenex.animator.activities.EditorActivity;

/**
 * A finger landing on the canvas closes the tools panel, as a tap on any tool button does.
 */
public final class TouchCallback {
    private final EditorActivity activity;

    public TouchCallback(EditorActivity activity) {
        this.activity = activity;
    }

    final void onTouch(int action) {
        if (action == MotionEvent.ACTION_DOWN && EditorActivity.isToolsPanelOpen(this.activity)) {
            this.activity.hideToolsPanel();
        }
    }
}
