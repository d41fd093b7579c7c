package garteto.layers;

import android.view.View;

final class LayersPreviewFragment$6 implements View.OnClickListener
{
    final LayersPreviewFragment fragment;
    
    LayersPreviewFragment$6(final LayersPreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(final View view) {
        // Ignored while the panel is closed or still sliding in; otherwise slides back to
        // speedPanelX.
        if (this.fragment.speedPanelVisible) {
            this.fragment.speedPanel.animate().x(this.fragment.speedPanelX).setListener(new LayersPreviewFragment$6$1(this));
        }
    }
}
