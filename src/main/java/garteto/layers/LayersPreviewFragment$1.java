package garteto.layers;

import com.renlenex.animator.drawing.view.DrawingView;

final class LayersPreviewFragment$1 implements DrawingView.ReadyListener
{
    final LayersPreviewFragment fragment;
    
    LayersPreviewFragment$1(final LayersPreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    /**
     * Adapters are attached only here, once the fragment's views and rows are built.
     */
    @Override
    public final void onViewReady() {
        this.fragment.leftList.setAdapter(this.fragment.leftAdapter);
        this.fragment.rightList.setAdapter(this.fragment.rightAdapter);
        LayersPreviewFragment.attachTouchListeners(this.fragment);
        LayersPreviewFragment.clearEditedFrames();
        if (this.fragment.animatePanel) {
            // Slides the layer panel to screenSize over 200 ms; the refresh follows in the end
            // callback.
            this.fragment.layerPanel.animate().y(this.fragment.screenSize).setDuration(200L).setListener(new LayersPreviewFragment$1$1(this));
        }
        this.fragment.refreshPanels();
        LayersPreviewFragment.showCurrentFrame(this.fragment);
    }
}
