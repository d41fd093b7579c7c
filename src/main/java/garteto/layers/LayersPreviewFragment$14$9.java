package garteto.layers;

import android.content.DialogInterface;

final class LayersPreviewFragment$14$9 implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // Cancel only closes the dialog; no layer changes.
        dialogInterface.dismiss();
    }
}
