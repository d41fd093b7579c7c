package garteto.layers;

import android.animation.Animator;

import com.mobilelabs.animator.R;

import garteto.listeners.AnimatorEndAdapter;

final class LayersPreviewFragment$5$1$1 extends AnimatorEndAdapter
{
    private LayersPreviewFragment$5$1 runnable;
    
    LayersPreviewFragment$5$1$1(final LayersPreviewFragment$5$1 runnable) {
        this.runnable = runnable;
    }
    
    /**
     * speedPanelVisible flips only at the end, so a close tap during the slide is ignored.
     */
    @Override
    public final void onAnimationEnd(final Animator animator) {
        this.runnable.outer.fragment.speedPanelVisible = true;
    }
    
    @Override
    public final void onAnimationStart(final Animator animator) {
        // 4 is INVISIBLE and 0 VISIBLE: the speed button hides as the panel starts sliding in.
        this.runnable.outer.fragment.rootView.findViewById(R.id.btn_speed).setVisibility(4);
        this.runnable.outer.fragment.speedPanel.setVisibility(0);
    }
}
