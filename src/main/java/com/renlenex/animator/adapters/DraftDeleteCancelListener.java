/*
 * Closes the dialog it is attached to; the delete confirmation uses it for its Cancel button.
 */
package com.renlenex.animator.adapters;

import android.content.DialogInterface;

final class DraftDeleteCancelListener implements DialogInterface.OnClickListener {
    DraftDeleteCancelListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
