/*
 * Handles a tap on a card's edit button by making sure the draft is available locally and then
 * opening it. If there is no network and a remote draft is not yet stored locally, it offers the
 * network settings instead. Otherwise it shows a blocking loading dialog. It then either starts a
 * background task that downloads or copies the draft, or, when the draft already has a local path,
 * calls the DraftEditDraftListener at once; that listener opens the editor and closes the dialog.
 */
package com.renlenex.animator.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.View;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.renlenex.animator.items.DraftMetaHolder;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.LocationEnum;
import com.renlenex.animator.project.SourceEnum;

import java.util.concurrent.Executor;

final class DraftEditClickListener implements View.OnClickListener {
    final DraftAdapter adapter;
    /**
     * Holder as bound. It is used only for the network check, while the draft to open is read from
     * DraftProvider.
     */
    private DraftMetaHolder metaHolder;
    final int position;

    DraftEditClickListener(DraftAdapter adapter, DraftMetaHolder metaHolder, int position) {
        this.adapter = adapter;
        this.metaHolder = metaHolder;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        // A remote draft with no local path is not loaded when AppUtils.isNetworkAvailable is false.
        // Instead the user is offered the network settings screen, and the click ends here.
        if (this.metaHolder.draftMeta.getLocation().equals(LocationEnum.REMOTE) && TextUtils.isEmpty(this.metaHolder.draftMeta.getLocalPath()) && !AppUtils.isNetworkAvailable(this.adapter.context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.context);
            builder.setTitle("No network connection!");
            builder.setMessage("Do You want to open network settings?");
            builder.setPositiveButton("Ok", new DraftNetworkSettingsListener(this.adapter));
            builder.setNegativeButton("Cancel", new DraftDismissListener());
            builder.create().show();
            return;
        }
        // Full-screen, not cancelable and not closed by an outside touch, so the user cannot leave
        // it while the draft is fetched or opened.
        final Dialog dialog = new AppCompatDialog(this.adapter.context, R.style.Theme_Renlenex_Dialog_Fullscreen);
        dialog.setContentView(R.layout.dialog_content_loading);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        AppUtils.showDialog((Activity)this.adapter.context, dialog);
        DraftProvider provider = DraftProvider.getInstance();
        // Looks the draft up in DraftProvider by the bind-time position, so the provider's list
        // must be in the same order as the adapter's items.
        DraftMeta draftMeta = DraftProvider.getInstance().getDrafts().get(this.position);
        DraftProvider.DraftListener draftListener = new DraftEditDraftListener(this, dialog);
        // Only APP-source drafts get a fetch task here, REMOTE and LOCAL each with its own task.
        // Other sources close the loading dialog without calling draftListener.
        if (draftMeta.getLocalPath() == null || draftMeta.getLocalPath().isEmpty()) {
            switch (draftMeta.getLocation()) {
                case REMOTE:
                    // A bundled draft stored remotely is handed to DownloadDraftTask together with
                    // the listener, on the shared thread-pool executor with no parameters.
                    if (draftMeta.getSource().equals(SourceEnum.APP)) {
                        DraftProvider.DownloadDraftTask task = new DraftProvider.DownloadDraftTask(provider, draftMeta, draftListener);
                        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
                        Void[] params = new Void[0];
                        // A task that is an AsyncTask is started through
                        // AsyncTaskInstrumentation.executeOnExecutor; otherwise executeOnExecutor
                        // is called on it directly. Either way the method returns at once and the
                        // dialog stays up.
                        if (!(task instanceof AsyncTask)) {
                            task.executeOnExecutor(executor, params);
                        } else {
                            AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) task, executor, params);
                        }
                        return;
                    }
                    break;
                case LOCAL:
                    // A bundled draft stored locally is handed to CopyBundledDraftTask in the same
                    // way.
                    if (draftMeta.getSource().equals(SourceEnum.APP)) {
                        DraftProvider.CopyBundledDraftTask task = new DraftProvider.CopyBundledDraftTask(provider, draftMeta, draftListener);
                        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
                        Void[] params = new Void[0];
                        if (!(task instanceof AsyncTask)) {
                            task.executeOnExecutor(executor, params);
                        } else {
                            AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) task, executor, params);
                        }
                        return;
                    }
                    break;
                default:
                    break;
            }
            // No task can fetch this draft, so the loading dialog is closed.
            AppUtils.dismissDialog((Activity) this.adapter.context, dialog);
            return;
        }
        // A draft that already has a local path needs no fetch and goes straight to opening, with
        // the dialog still shown.
        draftListener.onDraftUpdated(draftMeta);
    }
}
