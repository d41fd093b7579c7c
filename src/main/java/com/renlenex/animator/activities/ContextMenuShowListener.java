package com.renlenex.animator.activities;

import android.animation.Animator;
import android.view.View;

import garteto.listeners.AnimatorEndAdapter;

/**
 * The arrow has turned open: the frame's context menu shows.
 */
final class ContextMenuShowListener extends AnimatorEndAdapter
{
    private EditorActivity activity;
    
    ContextMenuShowListener(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onAnimationEnd(final Animator animator) {
        super.onAnimationEnd(animator);
        this.activity.contextMenu.setVisibility(View.VISIBLE);
    }
}
