package com.renlenex.animator.activities;

import android.content.DialogInterface;
import android.widget.Toast;

import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;

/**
 * "Save As" on leaving a modified project: the draft is saved under the saving dialog and the
 * editor closes when it is done. On failure the editor stays open.
 */
final class SaveAsOnExitListener implements DialogInterface.OnClickListener, ProjectManager.TaskListener
{
    private EditorActivity activity;
    
    SaveAsOnExitListener(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        this.activity.saving = true;
        this.activity.showSavingDialog();
        FrameCache.getInstance().clearFrom(0);
        EditorActivity.getProjectSession(this.activity).saveDraftAsync(EditorActivity.getProjectSession(this.activity).draft, this);
    }
    
    @Override
    public final void onSuccess() {
        this.activity.saving = false;
        this.activity.dismissSavingDialog();
        this.activity.finish();
    }
    
    @Override
    public final void onFailure() {
        this.activity.saving = false;
        this.activity.dismissSavingDialog();
        Toast.makeText(this.activity, "Something went wrong", Toast.LENGTH_LONG).show();
    }
}
