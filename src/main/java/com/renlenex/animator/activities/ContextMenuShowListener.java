/*
 * Animation end listener that makes the editor's frame context menu visible once the attached
 * animator finishes.
 */
package com.renlenex.animator.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * The arrow has turned open: the frame's context menu shows.
 */
final class ContextMenuShowListener extends AnimatorListenerAdapter
{
    private EditorActivity activity;
    
    ContextMenuShowListener(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onAnimationEnd(final Animator animator) {
        super.onAnimationEnd(animator);
        // The menu appears only when the animation ends, not while it runs, because visibility is
        // set in onAnimationEnd.
        this.activity.contextMenu.setVisibility(View.VISIBLE);
    }
}
