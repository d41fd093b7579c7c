package com.renlenex.animator.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import garteto.listeners.AnimatorEndAdapter;

/**
 * Start and end of the move into the layers panel: the frame image stands in for the canvas while
 * the bars fade (BarsFadeOutListener), then the panel opens. showDrawingAfterPreview undoes this.
 */
final class LayersPreviewTransitionListener extends AnimatorEndAdapter
{
    private EditorActivity activity;
    private ValueAnimator animator;
    
    LayersPreviewTransitionListener(final EditorActivity activity, final ValueAnimator animator) {
        this.activity = activity;
        this.animator = animator;
    }
    
    @Override
    public final void onAnimationStart(final Animator animator) {
        this.activity.drawSimulation.setVisibility(View.VISIBLE);
        EditorActivity.getDrawingView(this.activity).setVisibility(View.INVISIBLE);
    }
    
    @Override
    public final void onAnimationEnd(final Animator animator) {
        super.onAnimationEnd(animator);
        this.animator.removeAllUpdateListeners();
        EditorActivity.showLayersPreviewFragment(this.activity);
        EditorActivity.setLayersFragmentOpened(this.activity, true);
    }
}
