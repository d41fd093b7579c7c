package com.renlenex.animator.activities;

import android.animation.ValueAnimator;
import android.view.View;

import com.renlenex.animator.util.Geom;

/**
 * Opens the tools panel: its height grows from 0 to the height of its buttons over the animation,
 * the reverse of hideToolsPanel.
 */
final class ToolsPanelOpenListener implements ValueAnimator.AnimatorUpdateListener
{
    private EditorActivity activity;
    private float fullHeight;
    
    ToolsPanelOpenListener(final EditorActivity activity) {
        this.activity = activity;
        final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        activity.toolsContainer.measure(unspecified, unspecified);
        this.fullHeight = activity.toolsContainer.getMeasuredHeight();
    }
    
    @Override
    public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
        this.activity.toolsContainer.getLayoutParams().height = (int)Geom.lerp(0.0f, this.fullHeight, valueAnimator.getAnimatedFraction());
        this.activity.toolsContainer.requestLayout();
    }
}
