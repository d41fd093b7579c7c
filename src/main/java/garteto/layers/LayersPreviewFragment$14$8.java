package garteto.layers;

import android.content.DialogInterface;

final class LayersPreviewFragment$14$8 implements DialogInterface.OnClickListener
{
    final LayersPreviewFragment$14 outer;
    
    LayersPreviewFragment$14$8(final LayersPreviewFragment$14 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // Confirmed delete runs in the onStopped callback passed to stopPlayback.
        LayersPreviewFragment.stopPlayback(this.outer.fragment, new LayersPreviewFragment$14$8$1(this));
    }
}
