package garteto.touch;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.animator.drawing.view.DrawingView;

/**
 * Watches the touches on the drawing view for the editor. It never consumes an event, so the
 * view's own touch handling still gets every one. Subclasses read the action for their API level.
 */
public abstract class MultiTouchSupport implements View.OnTouchListener {
    private TouchCallback touchCallback;
    private DrawTouchListener drawTouchListener;

    /**
     * Pointer indices and ACTION_POINTER_DOWN/UP exist from API 5.
     */
    public static boolean isMultiTouchSupported() {
        return Build.VERSION.SDK_INT >= 5;
    }

    public final void setTouchCallback(DrawingView view, TouchCallback callback) {
        this.touchCallback = callback;
        view.setOnTouchListener(this);
    }

    public final void setDrawTouchListener(DrawingView view, DrawTouchListener listener) {
        this.drawTouchListener = listener;
        view.setOnTouchListener(this);
    }

    abstract int getActionMasked(MotionEvent event);

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int action = getActionMasked(event);
        if (this.touchCallback != null) {
            this.touchCallback.onTouch(action);
        }
        if (this.drawTouchListener != null) {
            this.drawTouchListener.onTouch(action);
        }
        return false;
    }
}
