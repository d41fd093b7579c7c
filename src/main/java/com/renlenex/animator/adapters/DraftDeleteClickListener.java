/*
 * Handles a tap on a card's delete button by asking for confirmation before anything is removed.
 * It looks up the draft at the position captured when the card was bound and shows an OK/Cancel
 * dialog. OK hands the draft and its holder to DraftDeleteConfirmListener, and Cancel just closes
 * the dialog.
 */
package com.renlenex.animator.adapters;

import android.app.AlertDialog;
import android.view.View;

import com.mobilelabs.animator.R;
import com.renlenex.animator.items.DraftMetaHolder;
import com.renlenex.animator.project.DraftMeta;

final class DraftDeleteClickListener implements View.OnClickListener {
    final DraftAdapter adapter;
    final int position;

    DraftDeleteClickListener(DraftAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        DraftMetaHolder metaHolder = null;
        // The bound position can fall outside a list that has shrunk since then, and in that case
        // no dialog is shown.
        if (this.position < this.adapter.getItemCount()) {
            metaHolder = (DraftMetaHolder) this.adapter.items.get(this.position);
        }
        if (metaHolder != null) {
            DraftMeta meta = metaHolder.draftMeta;
            AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.context);
            builder.setMessage(R.string.msg_delete_project_confirmation);
            builder.setPositiveButton(R.string.gen_ok, new DraftDeleteConfirmListener(this, meta, metaHolder));
            builder.setNegativeButton(R.string.gen_cancel, new DraftDeleteCancelListener());
            builder.create().show();
        }
    }
}
