/*
 * Button listener that only closes its dialog; the no-network prompt uses it as Cancel.
 */
package com.renlenex.animator.adapters;

import android.content.DialogInterface;

public final class DraftDismissListener implements DialogInterface.OnClickListener {
    public DraftDismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
