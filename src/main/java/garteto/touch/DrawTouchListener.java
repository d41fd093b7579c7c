package garteto.touch;

import android.view.MotionEvent;

import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.drawing.view.DrawingView;

/**
 * When the last finger leaves the canvas, the tool buttons are set from the view's modes, since a
 * touch can end a tool (for example an applied overlay returns to the brush).
 */
public final class DrawTouchListener {
    private final EditorActivity activity;

    public DrawTouchListener(EditorActivity activity) {
        this.activity = activity;
    }

    final void onTouch(int action) {
        if (action == MotionEvent.ACTION_UP) {
            DrawingView drawingView = EditorActivity.getDrawingView(this.activity);
            EditorActivity.updateToolButtons(this.activity, drawingView.getEditingMode(), drawingView.getDrawingMode());
        }
    }
}
