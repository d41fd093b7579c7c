package com.renlenex.animator.activities;

import android.animation.Animator;
import android.view.View;

import garteto.listeners.AnimatorEndAdapter;

/**
 * The arrow has turned back: the frame's context menu hides.
 */
final class ContextMenuHideListener extends AnimatorEndAdapter
{
    private EditorActivity activity;
    
    ContextMenuHideListener(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onAnimationEnd(final Animator animator) {
        super.onAnimationEnd(animator);
        this.activity.contextMenu.setVisibility(View.INVISIBLE);
    }
}
