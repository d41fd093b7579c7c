/*
 * Builds the screen where a finished animation is saved or shared, as a GIF or as a video, and
 * first reopens the saved draft if the activity is being recreated. Every button gets its listener
 * from one factory, createClickListener. Most of these listeners slide out a small gif-or-video
 * panel inside the tapped button, and its choices generate the file in a background task only when
 * it is not already on disk. The resulting path is then routed by button id to shareFileTo or
 * shareVideoTo. Shared fields track the expanded panel so that opening one panel closes the
 * previous one. Back saves the draft asynchronously and navigates only if the screen is still
 * resumed, while onSaveInstanceState writes the draft for onCreate to restore.
 */
package com.renlenex.animator.activities;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renlenex.animator.util.AppUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.mobilelabs.animator.R;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.renlenex.animator.adapters.CrossPromotionAdapter;
import com.renlenex.animator.adapters.DraftDismissListener;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.utils.GifGenerateTask;
import com.renlenex.animator.utils.SpacingItemDecoration;
import com.renlenex.animator.utils.VideoGenerateTask;
import com.renlenex.animator.videogenerator.ProjectVideoGenerator;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.model.CrossPromotionItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import garteto.analytics.AnalyticsTracker;
import garteto.api.ApiClient;
import garteto.facebook.FacebookLoginCallback;
import garteto.facebook.FacebookShare;
import garteto.facebook.TokenCallback;
import garteto.touch.ActionListener;
import garteto.share.ImageShare;

/**
 * Fields below are shared by every listener that createClickListener builds, so a panel opened
 * from one button is closed by the next tap on any other.
 */
public class ProjectShareActivity extends AnimatorBaseActivity {
    /**
     * Receives results forwarded from onActivityResult; the same instance is passed to each
     * FacebookShare so login and share flows started there report back through this activity.
     */
    private CallbackManager callbackManager;
    /**
     * Process-wide session singleton holding the current project and draft; onCreate checks it for
     * a lost draft or project when restoring from saved state.
     */
    ProjectManager projectSession;
    /**
     * Non-cancelable wait dialog created once in onCreate and reused both for video generation and
     * for the draft save on back.
     */
    ProgressDialog generatingDialog;
    /**
     * Width of the panel being opened, measured inside a posted runnable; with screenWidth it
     * yields the panel's open x position.
     */
    int slideWidth;
    /**
     * Button view whose panel is currently slid in, or null; the next tap uses it to find and
     * close that panel.
     */
    View expandedView;
    /**
     * True while a panel is expanded; every panel-opening path sets it and every closing path
     * clears it together with expandedView.
     */
    boolean gifPanelOpen = false;
    /**
     * Local copy of the promotion items from settings; the adapter is built on this list, so it
     * stays empty when settings provide none.
     */
    private ArrayList<CrossPromotionItem> crossPromotionItems = new ArrayList<>();

    private RecyclerView crossPromotionRecycler;
    private CrossPromotionAdapter crossPromotionAdapter;
    /**
     * Full-screen loading dialog for a Facebook GIF share; a new instance replaces the field on
     * each share.
     */
    Dialog loadingDialog;
    /**
     * Horizontal GIF progress dialog, created anew in each generation's onAction; it is null until
     * the first GIF generation starts, which is why the callbacks check it.
     */
    ProgressDialog progressDialog;
    /**
     * Display width in pixels; used as the x coordinate that places a panel just past the right
     * edge.
     */
    int screenWidth;
    /**
     * True between onResume and onPause; the save callback in onBackPressed reads it before
     * navigating away.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized before the callback manager and any share or login class
        // is created, since those classes depend on an initialized SDK.
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.share_activity);
        callbackManager = new CallbackManagerImpl();

        boolean isOpenNeeded = getIntent().getBooleanExtra("isOpenNeeded", true);

        projectSession = ProjectManager.getInstance();
        // Restore runs only when recreating from a saved bundle and the session singleton lacks
        // the draft or the project; a launch with no saved state skips this block and uses the
        // session as it stands.
        if (savedInstanceState != null && (projectSession.draft == null || projectSession.project == null)) {
            // Reads the value written under the same key by onSaveInstanceState; null means no
            // draft was saved, so there is nothing to reopen.
            DraftMeta draft = (DraftMeta) savedInstanceState.getSerializable("active_draft_meta");
            DraftProvider.getInstance().getDrafts();
            // With no draft, the screen shows an error and opens MainActivity with CLEAR_TOP,
            // which finishes activities above an existing MainActivity; finish plus return keeps
            // the rest of onCreate from touching a missing project.
            if (draft == null) {
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            } else {
                // The draft is flagged temporary only around openDraft, and the flag is cleared
                // afterwards on projectSession.draft, not on the local copy.
                draft.setTemporary(true);
                boolean result = projectSession.openDraft(draft);
                // A failed open takes the same exit as a missing draft, so the code below never
                // runs without an opened project.
                if (!result) {
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                }
                projectSession.draft.setTemporary(false);
            }
        }
        // Because setCancelable is false, the back key cannot dismiss this dialog while a video is
        // generated or the draft is saved.
        generatingDialog = new ProgressDialog(this);
        generatingDialog.setMessage(getString(R.string.gen_please_wait));
        generatingDialog.setCancelable(false);
        // find the width of the screen
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getSize reports the app-usable display size in pixels, which can leave out system
        // decorations such as the navigation bar.
        display.getSize(size);
        screenWidth = size.x;
        // Each button gets its listener keyed by its own id; that id chooses the listener's
        // behaviour here and, later, the target branch in shareFileTo and shareVideoTo.
        findViewById(R.id.btn_start_over).setOnClickListener(createClickListener(R.id.btn_start_over));
        findViewById(R.id.btn_back).setOnClickListener(createClickListener(R.id.btn_back));
        findViewById(R.id.save_to_gallery).setOnClickListener(createClickListener(R.id.save_to_gallery));
        findViewById(R.id.share_to_facebook).setOnClickListener(createClickListener(R.id.share_to_facebook));
        findViewById(R.id.share_to_messenger).setOnClickListener(createClickListener(R.id.share_to_messenger));
        findViewById(R.id.share_to_youtube).setOnClickListener(createClickListener(R.id.share_to_youtube));
        findViewById(R.id.share_to_mail).setOnClickListener(createClickListener(R.id.share_to_mail));
        findViewById(R.id.btn_more).setOnClickListener(createClickListener(R.id.btn_more));


        // The header becomes visible only when the settings list has at least one item; with a
        // null list the recycler gets an empty list and the header keeps its layout visibility.
        if (PABaseApplicationInstance.getInstance().getSettings().crossPromotionItems != null) {
            crossPromotionItems.addAll(PABaseApplicationInstance.getInstance().getSettings().crossPromotionItems);
            if (PABaseApplicationInstance.getInstance().getSettings().crossPromotionItems.size() > 0) {
                findViewById(R.id.text_more_by_labs).setVisibility(View.VISIBLE);
            }
        }


        crossPromotionRecycler = (RecyclerView) findViewById(R.id.cross_prom_rec_view);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // and a one-column vertical grid lays the items out as a single list.
        crossPromotionRecycler.setHasFixedSize(true);
        crossPromotionRecycler.setClipToPadding(true);
        int gallery_columns = 1;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, gallery_columns, GridLayoutManager.VERTICAL, false);
        crossPromotionRecycler.setLayoutManager(gridLayoutManager);
        crossPromotionRecycler.setItemAnimator(new DefaultItemAnimator());
        crossPromotionRecycler.addItemDecoration(new SpacingItemDecoration(AppUtils.dpToPx(this, 4.0F)));
        // The adapter receives the activity as its context together with the copied list.
        crossPromotionAdapter = new CrossPromotionAdapter(crossPromotionItems, this);
        crossPromotionRecycler.setAdapter(crossPromotionAdapter);

        findViewById(R.id.share_scrollView).post(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the Facebook callback manager so that dialogs started through
        // the SDK, such as login with publish permissions, deliver their outcome to registered
        // callbacks.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a new listener for one of eight button ids; the if blocks are independent, but the
     * ids differ, so at most one assigns and any other id yields null. The captured activity lets
     * the nested anonymous classes reach this Activity.
     */
    private View.OnClickListener createClickListener(final int id) {
        final ProjectShareActivity activity = this;
        View.OnClickListener listener = null;
        if (id == R.id.btn_start_over) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the project, drops cached frames from index 0 on and opens MainActivity
                    // with CLEAR_TOP; this path neither saves the draft nor finishes this screen
                    // explicitly, unlike the back path.
                    AnalyticsTracker.logNewProjectClicked(projectSession.project.getProjectRealName());
                    FrameCache.getInstance().clearFrom(0);
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            };
        }

        if (id == R.id.btn_back) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The on-screen back button goes through onBackPressed, so it saves the draft
                    // the same way the system back key does.
                    activity.onBackPressed();
                }
            };
        }

        if (id == R.id.save_to_gallery) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // This local id shadows the factory parameter with the same constant and is
                    // captured by the GIF callbacks below; for this button shareFileTo only logs
                    // analytics, because the GIF is already written to the public directory.
                    final int id = R.id.save_to_gallery;

                    // The panel is looked up inside the tapped button, so each button carries its
                    // own panel instance.
                    final LinearLayout gifOrVideoLayout = (LinearLayout) view.findViewById(R.id.gif_or_video);
                    // Posting to the view's queue runs after pending layout, so getWidth returns
                    // the laid-out width; a width of 0 means the panel was never measured, and
                    // then nothing opens.
                    gifOrVideoLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            slideWidth = gifOrVideoLayout.getWidth();
                            // Any open panel is closed first: it slides back to x = screenWidth,
                            // its tagged child returns to full opacity and both tracking fields
                            // are cleared. Because expandedView is null afterwards, the check
                            // below lets the tapped panel open, even when it is the one just
                            // closed.
                            if (gifPanelOpen) {
                                final LinearLayout gifOrVideoLayout = (LinearLayout) expandedView.findViewById(R.id.gif_or_video);
                                expandedView.findViewWithTag("99").animate().alpha(1f);
                                gifOrVideoLayout.animate().x(screenWidth).setListener(null);
                                gifPanelOpen = false;
                                expandedView = null;
                            }
                            // Opening places the panel at x = screenWidth, just off the right
                            // edge, then animates it to screenWidth - slideWidth so its right edge
                            // meets the screen edge; on a 1080 px screen with a 300 px panel it
                            // ends at x = 780. Meanwhile the button's child tagged "99" fades to
                            // 0.
                            if (slideWidth != 0 && !view.equals(expandedView)) {
                                gifOrVideoLayout.setX(screenWidth);
                                gifOrVideoLayout.setVisibility(View.VISIBLE);
                                gifPanelOpen = true;
                                view.findViewWithTag("99").animate().alpha(0f);
                                expandedView = view;
                                gifOrVideoLayout.animate().x(screenWidth - slideWidth).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        gifOrVideoLayout.setX(screenWidth - slideWidth);
                                        gifOrVideoLayout.invalidate();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                }).setListener(null);

                            }
                        }
                    });
                    // The GIF choice is rewired on every tap, replacing any earlier listener on
                    // that child, so it always carries this button's id.
                    gifOrVideoLayout.findViewById(R.id.gif).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActionListener listener = new ActionListener() {
                                @Override
                                public void onAction() {
                                    // Each generation gets a fresh horizontal dialog whose maximum
                                    // is the frame count, so onActionIndex fills it in proportion;
                                    // with 24 frames, a progress value of 12 shows half. It can be
                                    // cancelled neither by back nor by touching outside.
                                    progressDialog = new ProgressDialog(activity);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressDialog.setTitle(getString(R.string.msg_generating_gif));
                                    progressDialog.setCancelable(false);
                                    progressDialog.setMax(projectSession.project.getFramesLength());
                                    progressDialog.setCanceledOnTouchOutside(false);

                                    progressDialog.show();
                                }

                                @Override
                                public void onActionIndex(final int progress) {
                                    // Guards against a progress callback arriving when no dialog
                                    // has been created yet.
                                    if (progressDialog != null) {
                                        progressDialog.setProgress(progress);
                                    }
                                }

                                @Override
                                public void onActionName(String path) {
                                    // The dialog is dismissed only if it is still showing; then
                                    // the save is announced and the generated path goes on to the
                                    // per-button routing in shareFileTo.
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            AppUtils.dismissDialog(activity, progressDialog);
                                        }
                                    }
                                    Toast.makeText(activity, R.string.msg_saved_to_gallery, Toast.LENGTH_SHORT).show();
                                    ImageShare galleryGifAddProcess = new ImageShare(activity, path, "image/*");
                                    shareFileTo(id, path);
                                }
                            };
                            // The GIF path is the public directory, the draft's local path and
                            // ".gif"; an existing file at that path is reused instead of being
                            // regenerated.
                            String filePath = EditorActivity.animatorPublicDirPath + "/" + projectSession.draft.getLocalPath() + ".gif";
                            File file = new File(filePath);
                            if (file.exists()) {
                                // "Already Saved" appears only for the gallery id; the other
                                // buttons share the existing file without this toast.
                                if (id == R.id.save_to_gallery) {
                                    Toast.makeText(activity, "Already Saved", Toast.LENGTH_SHORT).show();
                                }
                                shareFileTo(id, file.getAbsolutePath());
                            } else {
                                file.getAbsolutePath();
                                // Otherwise the GIF task runs on AsyncTask's shared thread pool
                                // through an instrumentation wrapper, with only the listener
                                // attached here; the listener drives the dialog and the final
                                // share.
                                GifGenerateTask gifGenerateTask = new GifGenerateTask();
                                gifGenerateTask.listener = listener;
                                AsyncTaskInstrumentation.executeOnExecutor(gifGenerateTask, AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                        }
                    });
                    // The video choice is handled by VideoOptionClickListener, given the activity
                    // and the same id.
                    gifOrVideoLayout.findViewById(R.id.video).setOnClickListener(new VideoOptionClickListener(activity, id));
                }
            };
        }
        if (id == R.id.share_to_facebook) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // This id routes the GIF result to the Facebook branch of shareFileTo, which
                    // requests a token instead of sending an intent.
                    final int id = R.id.share_to_facebook;
                    // Network is checked before any panel appears; without it, a dialog offers
                    // network settings through OpenNetworkSettingsListener, and cancelling uses
                    // DraftDismissListener, leaving the panel closed.
                    if (!AppUtils.isNetworkAvailable(activity)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                        alertDialogBuilder.setTitle("No network connection!");
                        alertDialogBuilder.setMessage("Do You want to open network settings?");
                        alertDialogBuilder.setPositiveButton("Ok", new OpenNetworkSettingsListener(activity));
                        alertDialogBuilder.setNegativeButton("Cancel", new DraftDismissListener());
                        alertDialogBuilder.create().show();
                    } else {
                        // Same measure, close and open sequence as the gallery button; only the
                        // captured id differs.
                        final LinearLayout gifOrVideoLayout = (LinearLayout) view.findViewById(R.id.gif_or_video);
                        gifOrVideoLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                slideWidth = gifOrVideoLayout.getWidth();
                                // Closing the panel of whichever button was expanded last keeps
                                // only one panel open across all buttons on the screen.
                                if (gifPanelOpen) {
                                    final LinearLayout gifOrVideoLayout = (LinearLayout) expandedView.findViewById(R.id.gif_or_video);
                                    expandedView.findViewWithTag("99").animate().alpha(1f);
                                    gifOrVideoLayout.animate().x(screenWidth).setListener(null);
                                    gifPanelOpen = false;
                                    expandedView = null;
                                }
                                if (slideWidth != 0 && !view.equals(expandedView)) {
                                    gifOrVideoLayout.setX(screenWidth);
                                    gifOrVideoLayout.setVisibility(View.VISIBLE);
                                    gifPanelOpen = true;
                                    view.findViewWithTag("99").animate().alpha(0f);
                                    expandedView = view;
                                    // Same slide target as the gallery panel: the right edge of
                                    // the panel lines up with the right edge of the screen.
                                    gifOrVideoLayout.animate().x(screenWidth - slideWidth).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            gifOrVideoLayout.setX(screenWidth - slideWidth);
                                            gifOrVideoLayout.invalidate();
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {

                                        }
                                    }).setListener(null);

                                }
                            }
                        });

                        // A fresh GIF listener is installed per tap so that its callbacks send the
                        // path to the Facebook branch.
                        gifOrVideoLayout.findViewById(R.id.gif).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActionListener listener = new ActionListener() {
                                    @Override
                                    public void onAction() {
                                        // The progress dialog field is overwritten here, so a
                                        // dialog from an earlier run is no longer referenced once
                                        // a new run starts.
                                        progressDialog = new ProgressDialog(activity);
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressDialog.setTitle(getString(R.string.msg_generating_gif));
                                        progressDialog.setCancelable(false);
                                        progressDialog.setMax(projectSession.project.getFramesLength());
                                        progressDialog.setCanceledOnTouchOutside(false);

                                        progressDialog.show();
                                    }

                                    @Override
                                    public void onActionIndex(final int progress) {
                                        if (progressDialog != null) {
                                            progressDialog.setProgress(progress);
                                        }
                                    }

                                    @Override
                                    public void onActionName(String path) {
                                        if (progressDialog != null) {
                                            if (progressDialog.isShowing()) {
                                                AppUtils.dismissDialog(activity, progressDialog);
                                            }
                                        }
                                        Toast.makeText(activity, R.string.msg_saved_to_gallery, Toast.LENGTH_SHORT).show();
                                        ImageShare galleryGifAddProcess = new ImageShare(activity, path, "image/*");
                                        shareFileTo(id, path);
                                    }
                                };
                                String filePath = EditorActivity.animatorPublicDirPath + "/" + projectSession.draft.getLocalPath() + ".gif";
                                File file = new File(filePath);
                                // An already generated GIF goes straight to shareFileTo with no
                                // progress dialog and no toast, since the id is not the gallery
                                // id.
                                if (file.exists()) {
                                    if (id == R.id.save_to_gallery) {
                                        Toast.makeText(activity, "Already Saved", Toast.LENGTH_SHORT).show();
                                    }
                                    shareFileTo(id, file.getAbsolutePath());
                                } else {
                                    file.getAbsolutePath();
                                    GifGenerateTask gifGenerateTask = new GifGenerateTask();
                                    gifGenerateTask.listener = listener;
                                    AsyncTaskInstrumentation.executeOnExecutor(gifGenerateTask, AsyncTask.THREAD_POOL_EXECUTOR);
                                }

                            }
                        });
                        // Video for this button is handled by VideoOptionClickListener with the
                        // Facebook id.
                        gifOrVideoLayout.findViewById(R.id.video).setOnClickListener(new VideoOptionClickListener(activity, id));
                    }

                }
            };
        }
        if (id == R.id.share_to_messenger) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // This id sends GIFs to a fixed messaging package through shareToPackage with
                    // the image/gif type.
                    final int id = R.id.share_to_messenger;
                    // Same network gate as the Facebook button; without a connection, no panel
                    // opens.
                    if (!AppUtils.isNetworkAvailable(activity)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                        alertDialogBuilder.setTitle("No network connection!");
                        alertDialogBuilder.setMessage("Do You want to open network settings?");
                        alertDialogBuilder.setPositiveButton("Ok", new OpenNetworkSettingsListener(activity));
                        alertDialogBuilder.setNegativeButton("Cancel", new DraftDismissListener());
                        alertDialogBuilder.create().show();
                    } else {
                        // Panel flow identical to the other share buttons, keyed to this button's
                        // view.
                        final LinearLayout gifOrVideoLayout = (LinearLayout) view.findViewById(R.id.gif_or_video);
                        gifOrVideoLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                slideWidth = gifOrVideoLayout.getWidth();
                                if (gifPanelOpen) {
                                    final LinearLayout gifOrVideoLayout = (LinearLayout) expandedView.findViewById(R.id.gif_or_video);
                                    expandedView.findViewWithTag("99").animate().alpha(1f);
                                    gifOrVideoLayout.animate().x(screenWidth).setListener(null);
                                    gifPanelOpen = false;
                                    expandedView = null;
                                }
                                // When slideWidth is 0 the panel stays hidden and gifPanelOpen
                                // stays false, because the measurement produced no usable width.
                                if (slideWidth != 0 && !view.equals(expandedView)) {
                                    gifOrVideoLayout.setX(screenWidth);
                                    gifOrVideoLayout.setVisibility(View.VISIBLE);
                                    gifPanelOpen = true;
                                    view.findViewWithTag("99").animate().alpha(0f);
                                    expandedView = view;
                                    gifOrVideoLayout.animate().x(screenWidth - slideWidth).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            gifOrVideoLayout.setX(screenWidth - slideWidth);
                                            gifOrVideoLayout.invalidate();
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {

                                        }
                                    }).setListener(null);

                                }
                            }
                        });

                        // The GIF choice for this button reuses any existing GIF file of the
                        // draft, which is shared with every button.
                        gifOrVideoLayout.findViewById(R.id.gif).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActionListener listener = new ActionListener() {
                                    @Override
                                    public void onAction() {
                                        progressDialog = new ProgressDialog(activity);
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressDialog.setTitle(getString(R.string.msg_generating_gif));
                                        progressDialog.setCancelable(false);
                                        progressDialog.setMax(projectSession.project.getFramesLength());
                                        progressDialog.setCanceledOnTouchOutside(false);

                                        progressDialog.show();
                                    }

                                    @Override
                                    public void onActionIndex(final int progress) {
                                        if (progressDialog != null) {
                                            progressDialog.setProgress(progress);
                                        }
                                    }

                                    @Override
                                    public void onActionName(String path) {
                                        if (progressDialog != null) {
                                            if (progressDialog.isShowing()) {
                                                AppUtils.dismissDialog(activity, progressDialog);
                                            }
                                        }
                                        // The toast says the file was saved, because generation
                                        // writes into the public directory before sharing.
                                        Toast.makeText(activity, R.string.msg_saved_to_gallery, Toast.LENGTH_SHORT).show();
                                        ImageShare galleryGifAddProcess = new ImageShare(activity, path, "image/*");
                                        shareFileTo(id, path);
                                    }
                                };
                                String filePath = EditorActivity.animatorPublicDirPath + "/" + projectSession.draft.getLocalPath() + ".gif";
                                File file = new File(filePath);
                                if (file.exists()) {
                                    if (id == R.id.save_to_gallery) {
                                        Toast.makeText(activity, "Already Saved", Toast.LENGTH_SHORT).show();
                                    }
                                    shareFileTo(id, file.getAbsolutePath());
                                } else {
                                    file.getAbsolutePath();
                                    GifGenerateTask gifGenerateTask = new GifGenerateTask();
                                    gifGenerateTask.listener = listener;
                                    AsyncTaskInstrumentation.executeOnExecutor(gifGenerateTask, AsyncTask.THREAD_POOL_EXECUTOR);
                                }

                            }
                        });
                        // Video choice for the messaging target, with the same id passed through.
                        gifOrVideoLayout.findViewById(R.id.video).setOnClickListener(new VideoOptionClickListener(activity, id));
                    }

                }
            };
        }
        if (id == R.id.share_to_youtube) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This button offers no GIF choice; after the network gate it closes any open
                    // panel and goes straight to video, since only shareVideoTo has a branch for
                    // this id.
                    if (!AppUtils.isNetworkAvailable(activity)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                        alertDialogBuilder.setTitle("No network connection!");
                        alertDialogBuilder.setMessage("Do You want to open network settings?");
                        alertDialogBuilder.setPositiveButton("Ok", new OpenNetworkSettingsListener(activity));
                        alertDialogBuilder.setNegativeButton("Cancel", new DraftDismissListener());
                        alertDialogBuilder.create().show();
                    } else {
                        // slide back any open gif/video panel
                        if (expandedView != null) {
                            // Unlike the other handlers, this one closes a panel without measuring
                            // or opening one, and only when expandedView is set.
                            final LinearLayout gifOrVideoLayout = (LinearLayout) expandedView.findViewById(R.id.gif_or_video);
                            gifOrVideoLayout.animate().x(screenWidth);
                            expandedView.findViewWithTag("99").animate().alpha(1f);
                            gifPanelOpen = false;
                            expandedView = null;
                        }

                        // Generation here uses the shared generatingDialog, which keeps the
                        // default spinner style, so the values passed to setProgress do not appear
                        // as a bar.
                        ActionListener listener = new ActionListener() {
                            @Override
                            public void onAction() {
                                generatingDialog.show();
                            }

                            @Override
                            public void onActionIndex(int progress) {
                                generatingDialog.setProgress(progress);
                            }

                            @Override
                            public void onActionName(String path) {
                                AppUtils.dismissDialog(activity, generatingDialog);
                                Toast.makeText(activity, R.string.msg_saved_to_gallery, Toast.LENGTH_SHORT).show();
                                // No local id exists in this handler, so this is the factory
                                // parameter captured from createClickListener, which selects this
                                // button's branch of shareVideoTo.
                                shareVideoTo(id, path);
                            }
                        };
                        int framesLength = projectSession.project.getFramesLength();
                        // speed is treated as seconds per frame and rounded to whole frames per
                        // second. For example, speed 0.125 gives fps 8, and speed 0.3 gives 3.33,
                        // which rounds to 3.
                        int fps = Math.round(1.0F / projectSession.project.getSpeed());
                        // Analytics receive the string extra that launched this screen together
                        // with the frame count and the computed fps.
                        AnalyticsTracker.logSaveVideo(activity.getIntent().getStringExtra("cumming.from"), framesLength, fps);
                        // Starting options; fps, duration and output path are replaced below, but
                        // only when a new video has to be generated.
                        ProjectVideoGenerator.VideoOptions videoOptions = new ProjectVideoGenerator.VideoOptions(8, 1.0F, 5, null,
                                ProjectVideoGenerator.VideoResolution.p496, ProjectVideoGenerator.VideoFormat.mp4, null);
                        // mp4 from API 18 (JELLY_BEAN_MR2) up and webm below; shareVideoTo applies
                        // the same test for its MIME type, so the file extension and the declared
                        // type agree.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            videoOptions.setFormat(ProjectVideoGenerator.VideoFormat.mp4);
                        } else {
                            videoOptions.setFormat(ProjectVideoGenerator.VideoFormat.webm);
                        }

                        // The format's string form is appended as the extension, so the video
                        // files of one draft are named after the draft's local path.
                        String videoPath = EditorActivity.animatorPublicDirPath + "/" + projectSession.draft.getLocalPath() + "." + videoOptions.getFormat();
                        File videoFile = new File(videoPath);
                        // An existing video is reused and shared directly, skipping generation and
                        // the dialog.
                        if (videoFile.exists()) {
                            if (id == R.id.save_to_gallery) {
                                Toast.makeText(activity, "Already Saved", Toast.LENGTH_SHORT).show();
                            }
                            shareVideoTo(id, videoFile.getAbsolutePath());
                        } else {
                            // Duration is whole seconds from integer division: 20 frames at 8 fps
                            // gives 20 / 8 = 2, dropping the extra half second.
                            videoOptions.setDuration(framesLength / fps);
                            videoOptions.setFps(fps);
                            videoOptions.setOutputPath(videoFile.toString());
                            // Only the image paths of the session's current layer are handed to
                            // the encoder.
                            ArrayList<String> imagePaths = projectSession.getCurrentLayer().getImagePaths();
                            projectSession.project.getLayerItem(0, 0);

                            // Runs on the thread pool like the GIF task; the listener shows
                            // generatingDialog, then dismisses it and passes the output path to
                            // shareVideoTo.
                            VideoGenerateTask videoGenerateTask = new VideoGenerateTask(videoOptions, imagePaths, activity);
                            videoGenerateTask.listener = listener;
                            AsyncTaskInstrumentation.executeOnExecutor(videoGenerateTask, AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            };
        }
        if (id == R.id.share_to_mail) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // This id routes GIFs to a fixed mail package through shareToPackage.
                    final int id = R.id.share_to_mail;
                    // Without network, the same settings dialog appears and no panel opens.
                    if (!AppUtils.isNetworkAvailable(activity)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                        alertDialogBuilder.setTitle("No network connection!");
                        alertDialogBuilder.setMessage("Do You want to open network settings?");
                        alertDialogBuilder.setPositiveButton("Ok", new OpenNetworkSettingsListener(activity));
                        alertDialogBuilder.setNegativeButton("Cancel", new DraftDismissListener());
                        alertDialogBuilder.create().show();
                    } else {
                        // Same panel handling as the other buttons, using the mail button's own
                        // panel.
                        final LinearLayout gifOrVideoLayout = (LinearLayout) view.findViewById(R.id.gif_or_video);
                        gifOrVideoLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                slideWidth = gifOrVideoLayout.getWidth();
                                if (gifPanelOpen) {
                                    final LinearLayout gifOrVideoLayout = (LinearLayout) expandedView.findViewById(R.id.gif_or_video);
                                    expandedView.findViewWithTag("99").animate().alpha(1f);
                                    gifOrVideoLayout.animate().x(screenWidth).setListener(null);
                                    gifPanelOpen = false;
                                    expandedView = null;
                                }
                                if (slideWidth != 0 && !view.equals(expandedView)) {
                                    gifOrVideoLayout.setX(screenWidth);
                                    gifOrVideoLayout.setVisibility(View.VISIBLE);
                                    gifPanelOpen = true;
                                    view.findViewWithTag("99").animate().alpha(0f);
                                    expandedView = view;
                                    gifOrVideoLayout.animate().x(screenWidth - slideWidth).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            gifOrVideoLayout.setX(screenWidth - slideWidth);
                                            gifOrVideoLayout.invalidate();
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {

                                        }
                                    }).setListener(null);

                                }
                            }
                        });

                        // GIF generation and reuse work exactly as for the other buttons; only the
                        // final routing differs.
                        gifOrVideoLayout.findViewById(R.id.gif).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActionListener listener = new ActionListener() {
                                    @Override
                                    public void onAction() {
                                        progressDialog = new ProgressDialog(activity);
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressDialog.setTitle(getString(R.string.msg_generating_gif));
                                        progressDialog.setCancelable(false);
                                        progressDialog.setMax(projectSession.project.getFramesLength());
                                        progressDialog.setCanceledOnTouchOutside(false);

                                        progressDialog.show();
                                    }

                                    @Override
                                    public void onActionIndex(final int progress) {
                                        if (progressDialog != null) {
                                            progressDialog.setProgress(progress);
                                        }
                                    }

                                    @Override
                                    public void onActionName(String path) {
                                        if (progressDialog != null) {
                                            if (progressDialog.isShowing()) {
                                                AppUtils.dismissDialog(activity, progressDialog);
                                            }
                                        }
                                        Toast.makeText(activity, R.string.msg_saved_to_gallery, Toast.LENGTH_SHORT).show();
                                        ImageShare galleryGifAddProcess = new ImageShare(activity, path, "image/*");
                                        shareFileTo(id, path);
                                    }
                                };
                                String filePath = EditorActivity.animatorPublicDirPath + "/" + projectSession.draft.getLocalPath() + ".gif";
                                File file = new File(filePath);
                                if (file.exists()) {
                                    if (id == R.id.save_to_gallery) {
                                        Toast.makeText(activity, "Already Saved", Toast.LENGTH_SHORT).show();
                                    }
                                    shareFileTo(id, file.getAbsolutePath());
                                } else {
                                    file.getAbsolutePath();
                                    GifGenerateTask gifGenerateTask = new GifGenerateTask();
                                    gifGenerateTask.listener = listener;
                                    AsyncTaskInstrumentation.executeOnExecutor(gifGenerateTask, AsyncTask.THREAD_POOL_EXECUTOR);
                                }

                            }
                        });
                        // The video choice for mail goes through VideoOptionClickListener with
                        // this id.
                        gifOrVideoLayout.findViewById(R.id.video).setOnClickListener(new VideoOptionClickListener(activity, id));
                    }

                }
            };
        }
        if (id == R.id.btn_more) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Like the gallery button, this one has no network check; its results go to
                    // the system chooser in shareWithChooser.
                    final int id = R.id.btn_more;
                    // The panel comes from inside the tapped view, as with every other panel
                    // button.
                    final LinearLayout gifOrVideoLayout = (LinearLayout) view.findViewById(R.id.gif_or_video);
                    gifOrVideoLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            slideWidth = gifOrVideoLayout.getWidth();
                            if (gifPanelOpen) {
                                final LinearLayout gifOrVideoLayout = (LinearLayout) expandedView.findViewById(R.id.gif_or_video);
                                expandedView.findViewWithTag("99").animate().alpha(1f);
                                gifOrVideoLayout.animate().x(screenWidth).setListener(null);
                                gifPanelOpen = false;
                                expandedView = null;
                            }
                            if (slideWidth != 0 && !view.equals(expandedView)) {
                                gifOrVideoLayout.setX(screenWidth);
                                gifOrVideoLayout.setVisibility(View.VISIBLE);
                                gifPanelOpen = true;
                                view.findViewWithTag("99").animate().alpha(0f);
                                expandedView = view;
                                gifOrVideoLayout.animate().x(screenWidth - slideWidth).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        gifOrVideoLayout.setX(screenWidth - slideWidth);
                                        gifOrVideoLayout.invalidate();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                }).setListener(null);

                            }
                        }
                    });

                    // GIF results for this button are logged as "more" and shared with the
                    // chooser.
                    gifOrVideoLayout.findViewById(R.id.gif).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActionListener listener = new ActionListener() {
                                @Override
                                public void onAction() {
                                    progressDialog = new ProgressDialog(activity);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressDialog.setTitle(getString(R.string.msg_generating_gif));
                                    progressDialog.setCancelable(false);
                                    progressDialog.setMax(projectSession.project.getFramesLength());
                                    progressDialog.setCanceledOnTouchOutside(false);

                                    progressDialog.show();
                                }

                                @Override
                                public void onActionIndex(final int progress) {
                                    if (progressDialog != null) {
                                        progressDialog.setProgress(progress);
                                    }
                                }

                                @Override
                                public void onActionName(String path) {
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            AppUtils.dismissDialog(activity, progressDialog);
                                        }
                                    }
                                    Toast.makeText(activity, R.string.msg_saved_to_gallery, Toast.LENGTH_SHORT).show();
                                    ImageShare galleryGifAddProcess = new ImageShare(activity, path, "image/*");
                                    shareFileTo(id, path);
                                }
                            };
                            String filePath = EditorActivity.animatorPublicDirPath + "/" + projectSession.draft.getLocalPath() + ".gif";
                            File file = new File(filePath);
                            if (file.exists()) {
                                if (id == R.id.save_to_gallery) {
                                    Toast.makeText(activity, "Already Saved", Toast.LENGTH_SHORT).show();
                                }
                                shareFileTo(id, file.getAbsolutePath());
                            } else {
                                file.getAbsolutePath();
                                GifGenerateTask gifGenerateTask = new GifGenerateTask();
                                gifGenerateTask.listener = listener;
                                AsyncTaskInstrumentation.executeOnExecutor(gifGenerateTask, AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                        }
                    });
                    // The video path for this button ends in the chooser branch of shareVideoTo.
                    gifOrVideoLayout.findViewById(R.id.video).setOnClickListener(new VideoOptionClickListener(activity, id));
                }
            };
        }
        // Null when the id matches none of the blocks above.
        return listener;
    }

    /**
     * Routes a finished GIF path by button id. Gallery only logs, with the size from File.length,
     * which is 0 for a missing file; messaging and mail go to fixed packages and "more" opens a
     * chooser. Any other id, including the video-only button, does nothing.
     */
    private void shareFileTo(int id, String path) {
        if (id == R.id.save_to_gallery) {
            AnalyticsTracker.logShareClicked(projectSession.project.getProjectRealName(), "gallery", "gif", new File(path).length());
        } else if (id == R.id.share_to_facebook) {
            // A token request is enqueued with a TokenCallback that holds the share process; the
            // loading dialog shown below is dismissed in resultListener's onActionName when it
            // receives the share response body.
            FacebookShare facebookShareProcess = new FacebookShare(this, callbackManager, path);
            ApiClient.getInstance(facebookShareProcess.context).service
                    .getToken("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "client_credentials", "client-basic")
                    .enqueue(new TokenCallback(facebookShareProcess));
            // The dialog cannot be cancelled by back or by touching outside, so the user waits for
            // the share response.
            loadingDialog = new AppCompatDialog(this, R.style.Theme_Renlenex_Dialog_Fullscreen);
            loadingDialog.setContentView(R.layout.dialog_content_loading);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);

            AppUtils.showDialog(this, loadingDialog);

            facebookShareProcess.resultListener = new ActionListener() {
                @Override
                public void onAction() {
                }

                @Override
                public void onActionName(String shareApiResponseBody) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        AppUtils.dismissDialog(ProjectShareActivity.this, loadingDialog);
                    }
                }

                @Override
                public void onActionIndex(int progress) {

                }
            };
        } else if (id == R.id.share_to_messenger) {
            // Each target logs its own channel name with the "gif" kind and the file size before
            // sharing.
            AnalyticsTracker.logShareClicked(projectSession.project.getProjectRealName(), "messenger", "gif", new File(path).length());
            shareToPackage("image/gif", path, "com.facebook.orca");
        } else if (id == R.id.share_to_mail) {
            AnalyticsTracker.logShareClicked(projectSession.project.getProjectRealName(), "mail", "gif", new File(path).length());
            shareToPackage("image/gif", path, "com.google.android.gm");
        } else if (id == R.id.btn_more) {
            AnalyticsTracker.logShareClicked(projectSession.project.getProjectRealName(), "more", "gif", new File(path).length());
            // "More" hands the GIF to the system chooser instead of a fixed package.
            shareWithChooser(path, "image/gif");
        }
    }

    /**
     * The MIME type follows the same API-level test used when the video was generated. Each target
     * logs analytics with the file size, then shares. Unlike GIFs, videos also have a branch for
     * the video-only button and a Facebook path that uses the SDK's share dialog.
     */
    void shareVideoTo(int id, String path) {
        String extension;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            extension = "video/mp4";
        } else {
            extension = "video/webm";
        }
        if (id == R.id.save_to_gallery) {
            AnalyticsTracker.logShareClicked(projectSession.project.getProjectRealName(), "gallery", "video", new File(path).length());
        } else if (id == R.id.share_to_facebook) {
            AnalyticsTracker.logShareClicked(projectSession.project.getProjectRealName(), "facebook", "video", new File(path).length());
            String videoPath = Uri.fromFile(new File(path)).toString();
            FacebookShare facebookShareProcess = new FacebookShare(this, callbackManager, videoPath);
            Uri videoUri = Uri.parse(facebookShareProcess.path);
            boolean isEnabled;
            // getApplicationInfo throws NameNotFoundException when the package is absent; that
            // case counts as not enabled.
            try {
                isEnabled = facebookShareProcess.context.getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                isEnabled = false;
            }
            // With the native app installed and enabled, the SDK's ShareDialog shares the local
            // video. Otherwise a login with publish permissions is started, and a
            // FacebookLoginCallback holding the video URI is registered on the callback manager
            // that onActivityResult feeds.
            if (AppUtils.isPackageInstalled(facebookShareProcess.context, "com.facebook.katana") && isEnabled) {
                ShareVideo.Builder videoBuilder = new ShareVideo.Builder();
                videoBuilder.setLocalUrl(videoUri);
                ShareVideo video = videoBuilder.build();
                ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).build();
                ShareDialog.show(facebookShareProcess.context, content);
            } else {
                LoginManager.getInstance().logInWithPublishPermissions(facebookShareProcess.context, Arrays.asList(new String[]{"publish_actions"}));
                LoginManager.getInstance().registerCallback(facebookShareProcess.callbackManager, new FacebookLoginCallback(facebookShareProcess, videoUri));
            }
            facebookShareProcess.resultListener = new ActionListener() {
                @Override
                public void onAction() {
                }

                @Override
                public void onActionIndex(int progress) {

                }

                @Override
                public void onActionName(String message) {
                }
            };
        } else if (id == R.id.share_to_messenger) {
            AnalyticsTracker.logShareClicked(projectSession.project.getProjectRealName(), "messenger", "video", new File(path).length());
            // Messaging, mail and the video-only target each use shareToPackage with a fixed
            // package name and the computed video type.
            shareToPackage(extension, path, "com.facebook.orca");
        } else if (id == R.id.share_to_mail) {
            AnalyticsTracker.logShareClicked(projectSession.project.getProjectRealName(), "mail", "video", new File(path).length());
            shareToPackage(extension, path, "com.google.android.gm");
        } else if (id == R.id.share_to_youtube) {
            AnalyticsTracker.logShareClicked(projectSession.project.getProjectRealName(), "youtube", "video", new File(path).length());
            shareToPackage(extension, path, "com.google.android.youtube");
        } else if (id == R.id.btn_more) {
            AnalyticsTracker.logShareClicked(projectSession.project.getProjectRealName(), "more", "video", new File(path).length());
            // "More" sends the video to the chooser with the same MIME type.
            shareWithChooser(path, extension);
        }

    }

    private void shareToPackage(String extension, String path, String packageName) {
        boolean isEnabled = false;
        try {
            isEnabled = getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (AppUtils.isPackageInstalled(this, packageName) && isEnabled) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(extension);
            Uri uri = Uri.fromFile(new File(path));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setPackage(packageName);
            startActivity(intent);
        } else Toast.makeText(this, "Application is disabled or not installed.", Toast.LENGTH_LONG).show();
    }

    /**
     * Wraps ACTION_SEND in a chooser titled "Share with"; any exception while building or starting
     * it is printed and swallowed, so the user sees nothing on failure.
     */
    private void shareWithChooser(String path, String extension) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(extension);
        Uri uri = Uri.fromFile(new File(path));
        try {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "Share with"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here so that a draft save finishing while the screen is in the background does
        // not trigger back navigation.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is tracked on every resume, including a return from a share target.
        AnalyticsTracker.trackScreen("share_screen");
        resumed = true;
    }

    /**
     * Clears cached frames, then saves the draft while generatingDialog is shown. On success the
     * dialog closes and the real back navigation runs only if the screen is still resumed. On
     * failure the user stays here with a toast. With no draft, MainActivity opens with CLEAR_TOP
     * instead, and this override does not finish the screen itself.
     */
    @Override
    public void onBackPressed() {
        final ProjectShareActivity activity = this;

        FrameCache.getInstance().clearFrom(0);

        DraftMeta draft = projectSession.draft;

        if (draft != null) {
            generatingDialog.show();
            projectSession.saveDraftAsync(draft, new ProjectManager.TaskListener() {
                @Override
                public void onSuccess() {
                    AppUtils.dismissDialog(activity, generatingDialog);
                    if (resumed) {
                        // The qualified super call reaches the inherited onBackPressed rather than
                        // this override, which would otherwise start another save.
                        ProjectShareActivity.super.onBackPressed();
                    }
                }

                @Override
                public void onFailure() {
                    AppUtils.dismissDialog(activity, generatingDialog);
                    Toast.makeText(activity, "Something went wrong", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Without a draft there is nothing to save, so the screen goes straight to
            // MainActivity with an error toast.
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Pairs with the read in onCreate; if the session's draft is null, null is stored, and on
        // restore with an empty session this leads to onCreate's error exit.
        state.putSerializable("active_draft_meta", projectSession.draft);
        super.onSaveInstanceState(state);
    }

}
