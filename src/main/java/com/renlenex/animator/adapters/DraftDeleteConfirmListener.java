/*
 * Carries out a confirmed draft deletion. It asks ProjectManager to delete the draft in the
 * background. When that reports completion, it drops the draft from DraftProvider and its holder
 * from the adapter, then announces the removal.
 */
package com.renlenex.animator.adapters;

import android.content.DialogInterface;

import com.renlenex.animator.items.DraftMetaHolder;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;

final class DraftDeleteConfirmListener implements DialogInterface.OnClickListener {
    final DraftMeta meta;
    final DraftMetaHolder metaHolder;
    /**
     * Source of the adapter and of the position the card had when it was bound.
     */
    final DraftDeleteClickListener deleteListener;

    DraftDeleteConfirmListener(DraftDeleteClickListener deleteListener, DraftMeta draftMeta, DraftMetaHolder metaHolder) {
        this.deleteListener = deleteListener;
        this.meta = draftMeta;
        this.metaHolder = metaHolder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The draft is removed from the provider and from the adapter only in the completion
        // callback. Until deleteDraftAsync finishes, the list stays unchanged.
        ProjectManager.getInstance().deleteDraftAsync(this.meta, new ProjectManager.ResultCallback() {
            @Override
            public final void onComplete() {
                DraftProvider.getInstance().removeDraft(DraftDeleteConfirmListener.this.meta);
                DraftDeleteConfirmListener.this.deleteListener.adapter.remove(DraftDeleteConfirmListener.this.metaHolder);
                // The list entry is found by its holder, while the removal animation uses the
                // position stored in the delete listener at bind time.
                DraftDeleteConfirmListener.this.deleteListener.adapter.notifyItemRemoved(DraftDeleteConfirmListener.this.deleteListener.position);
            }
        });
    }
}
