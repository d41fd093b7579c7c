package com.renlenex.animator.activities;

import android.animation.Animator;
import android.view.View;

import garteto.listeners.AnimatorEndAdapter;

/**
 * The arrow has turned back: the frame's context menu hides.
 */
final class EditorActivity$12 extends AnimatorEndAdapter
{
    private EditorActivity activity;
    
    EditorActivity$12(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onAnimationEnd(final Animator animator) {
        super.onAnimationEnd(animator);
        this.activity.contextMenu.setVisibility(View.INVISIBLE);
    }
}
