package garteto.layers;

final class LayersPreviewFragment$5$1 implements Runnable
{
    final LayersPreviewFragment$5 outer;
    
    LayersPreviewFragment$5$1(final LayersPreviewFragment$5 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        // Starts fully off the left edge at minus its measured width, then slides to x = 0.
        this.outer.fragment.speedPanelX = -this.outer.fragment.speedPanel.getMeasuredWidth();
        this.outer.fragment.speedPanel.setX(this.outer.fragment.speedPanelX);
        this.outer.fragment.speedPanel.animate().x(0.0f).setListener(new LayersPreviewFragment$5$1$1(this));
    }
}
