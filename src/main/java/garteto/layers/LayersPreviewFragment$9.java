package garteto.layers;

import android.animation.Animator;
import android.view.MotionEvent;
import android.view.View;

import garteto.listeners.AnimatorEndAdapter;

/**
 * Swipe-down on the panel: 50 px of net downward travel slides the panel to panelBottomY and opens
 * the editor.
 */
final class LayersPreviewFragment$9 implements View.OnTouchListener
{
    final LayersPreviewFragment fragment;
    private int accumulated;
    private float deltaY;
    private boolean dismissed;
    private float startY;
    private int threshold;
    
    LayersPreviewFragment$9(final LayersPreviewFragment fragment) {
        this.fragment = fragment;
        this.threshold = 50;
        this.dismissed = false;
    }
    
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Once fired, this listener ignores every later event.
        if (!this.dismissed) {
            switch (motionEvent.getAction()) {
                case 2: {
                    this.deltaY = motionEvent.getY() - this.startY;
                    this.startY = motionEvent.getY();
                    // Step is measured from the previous move, so upward motion subtracts; the int
                    // cast drops fractions each step.
                    this.accumulated = (int)(this.accumulated + this.deltaY);
                    if (this.accumulated >= this.threshold) {
                        this.accumulated = 0;
                        this.dismissed = true;
                        this.fragment.layerPanel.animate().y(this.fragment.panelBottomY).setListener(new AnimatorEndAdapter() {
                            @Override
                            public final void onAnimationEnd(final Animator animator) {
                                super.onAnimationEnd(animator);
                                LayersPreviewFragment$9.this.fragment.openEditor();
                            }
                        });
                        break;
                    }
                    break;
                }
                case 0: {
                    this.startY = motionEvent.getY();
                    break;
                }
                case 1: {
                    this.accumulated = 0;
                    break;
                }
            }
        }
        // Returns false so the view keeps handling the touch.
        return false;
    }
}
