package garteto.layers;

import android.animation.Animator;

import garteto.listeners.AnimatorEndAdapter;

final class LayersPreviewFragment$1$1 extends AnimatorEndAdapter
{
    private LayersPreviewFragment$1 outer;
    
    LayersPreviewFragment$1$1(final LayersPreviewFragment$1 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void onAnimationEnd(final Animator animator) {
        super.onAnimationEnd(animator);
        this.outer.fragment.refresh();
    }
}
