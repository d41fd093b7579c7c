package garteto.layers;

import android.view.View;

final class LayersPreviewFragment$5 implements View.OnClickListener
{
    final LayersPreviewFragment fragment;
    
    LayersPreviewFragment$5(final LayersPreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(final View view) {
        // Posted to the panel's queue so its measured width is read later, not during the click.
        this.fragment.speedPanel.post(new LayersPreviewFragment$5$1(this));
    }
}
