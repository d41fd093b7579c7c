/*
 * Second stage of the edit flow, reached either directly from DraftEditClickListener or through a
 * fetch task. It keeps that click listener to reach the adapter's context and the card position.
 * It also keeps the loading dialog that the click listener opened.
 */
package com.renlenex.animator.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;

/**
 * Called with a ready draft. It builds the project, then opens the editor on success or reports a
 * corrupted draft on failure. The loading dialog is passed to AppUtils.dismissDialog on both paths.
 */
final class DraftEditDraftListener implements DraftProvider.DraftListener {
    final DraftEditClickListener editListener;
    final Dialog dialog;

    DraftEditDraftListener(DraftEditClickListener editListener, Dialog dialog) {
        this.editListener = editListener;
        this.dialog = dialog;
    }

    @Override
    public final void onDraftUpdated(DraftMeta draftMeta) {
        ProjectManager.getInstance().openDraftAsync(draftMeta, new ProjectManager.TaskListener() {
            @Override
            public final void onSuccess() {
                Intent intent = new Intent(DraftEditDraftListener.this.editListener.adapter.context, EditorActivity.class);
                // Marks the editor launch as coming from the draft list and passes the card
                // position recorded at bind time as the draft index.
                intent.putExtra("cumming.from", "draft");
                intent.putExtra("draft.index", DraftEditDraftListener.this.editListener.position);
                DraftEditDraftListener.this.editListener.adapter.context.startActivity(intent);
                // The dialog is closed only after startActivity has been called.
                AppUtils.dismissDialog((Activity)DraftEditDraftListener.this.editListener.adapter.context, DraftEditDraftListener.this.dialog);
            }

            @Override
            public final void onFailure() {
                // On failure the dialog is closed first, then a long toast reports the draft as
                // corrupted, and the editor is not opened.
                AppUtils.dismissDialog((Activity)DraftEditDraftListener.this.editListener.adapter.context, DraftEditDraftListener.this.dialog);
                Toast.makeText(DraftEditDraftListener.this.editListener.adapter.context, "Draft is corrupted", Toast.LENGTH_LONG).show();
            }
        });
    }
}
