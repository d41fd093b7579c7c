package garteto.layers;

import android.animation.Animator;

import com.mobilelabs.animator.R;

import garteto.listeners.AnimatorEndAdapter;

final class LayersPreviewFragment$6$1 extends AnimatorEndAdapter
{
    private LayersPreviewFragment$6 clickListener;
    
    LayersPreviewFragment$6$1(final LayersPreviewFragment$6 clickListener) {
        this.clickListener = clickListener;
    }
    
    @Override
    public final void onAnimationEnd(final Animator animator) {
        // Panel hides and the speed button returns before the open state clears.
        this.clickListener.fragment.speedPanel.setVisibility(4);
        this.clickListener.fragment.rootView.findViewById(R.id.btn_speed).setVisibility(0);
        this.clickListener.fragment.speedPanelVisible = false;
    }
}
