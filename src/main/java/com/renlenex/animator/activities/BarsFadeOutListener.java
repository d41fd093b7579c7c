package com.renlenex.animator.activities;

import android.animation.ValueAnimator;

/**
 * Fades the bars and the frame strip out while the layers panel comes.
 */
final class BarsFadeOutListener implements ValueAnimator.AnimatorUpdateListener
{
    private EditorActivity activity;
    
    BarsFadeOutListener(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
        final float alpha = 1.0f - valueAnimator.getAnimatedFraction();
        this.activity.topButtons.setAlpha(alpha);
        this.activity.bottomButtons.setAlpha(alpha);
        this.activity.framesContainer.setAlpha(alpha);
    }
}
