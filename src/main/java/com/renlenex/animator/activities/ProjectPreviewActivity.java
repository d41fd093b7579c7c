/*
 * Shows a looping preview of the current project, lets the user set playback speed and the draft's
 * display name, and saves the project before moving on to sharing. State comes from the
 * ProjectManager singleton. If it lost its project or draft, onCreate reopens the draft stored by
 * onSaveInstanceState or returns to MainActivity. The done button checks the new name against
 * existing drafts, then saves directly, asks before replacing, or refuses the name. Each save
 * stops playback, shows a progress dialog and saves asynchronously, then restarts playback and
 * opens ProjectShareActivity; skipPlayback keeps onPostResume from starting playback mid-save.
 */
package com.renlenex.animator.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.DraftProvider.DraftTitleAction;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.project.SourceEnum;
import com.renlenex.animator.utils.PlaybackTask;

import garteto.analytics.AnalyticsTracker;
import garteto.touch.ActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback runs as a PlaybackTask drawing into previewView; it starts in onPostResume and stops in
 * onPause.
 */
public class ProjectPreviewActivity extends AnimatorBaseActivity {

    private static final String TAG = ProjectPreviewActivity.class.getSimpleName();

    EditText projectNameField;
    private ImageView previewView;
    private ImageView backgroundView;
    private ImageView watermarkView;

    ProgressDialog progressDialog;
    ProjectManager projectManager;

    /**
     * startPlayback only replaces this once it is null or cancelled, so a second task is not
     * started over a running one.
     */
    PlaybackTask playbackTask;


    /**
     * Screen size in pixels from the default display, read once in onCreate; the watermark layout
     * is computed against it.
     */
    private int screenWidth;
    private int screenHeight;
    private SeekBar speedBar;

    /**
     * True from the start of a save until its completion callback runs, so onPostResume does not
     * restart playback while saving.
     */
    boolean skipPlayback = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_preview_activity);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        watermarkView = (ImageView) findViewById(R.id.watermark_view);

        projectManager = ProjectManager.getInstance();
        previewView = (ImageView) findViewById(R.id.preview);
        // A non-null bundle means the activity is being recreated and the singleton may have lost
        // its project or draft, so the draft saved under activeDraftMeta is reopened.
        if (savedInstanceState != null) {
            if (projectManager.project == null || projectManager.draft == null) {
                DraftMeta draft;
                draft = (DraftMeta) savedInstanceState.getSerializable("activeDraftMeta");
                DraftProvider.getInstance().getDrafts();
                // With no saved draft, or when openDraft returns false, the user goes back to
                // MainActivity with CLEAR_TOP and this activity finishes, returning before any
                // view setup reads the project.
                if (draft == null) {
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(ProjectPreviewActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                } else {
                    boolean done = projectManager.openDraft(draft);
                    if (!done) {
                        Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(ProjectPreviewActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        return;
                    }

                }


            }
        }

        // Tapping the watermark opens WaterMarkPreviewActivity.
        watermarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProjectPreviewActivity.this, WaterMarkPreviewActivity.class);
                startActivity(intent);
            }
        });

        // Clears the shared frame cache from index 0 onward before the preview plays.
        FrameCache.getInstance().clearFrom(0);
        previewView = (ImageView) findViewById(R.id.preview);
        TextView backButton = (TextView) findViewById(R.id.btn_back);
        // Back and done listeners come from createButtonListener, keyed by view id.
        backButton.setOnClickListener(createButtonListener(R.id.btn_back));

        TextView doneButton = (TextView) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(createButtonListener(R.id.btn_done));

        backgroundView = (ImageView) findViewById(R.id.preview_bg);
        if (projectManager.project != null) {
            // The background shows the bitmap returned by getLayerItem(0, 0).
            backgroundView.setImageBitmap(projectManager.project.getLayerItem(0, 0));
        }

        // Fit the first frame into the screen to find where the image is drawn
        int w = screenWidth;
        int h = screenHeight;
        Bitmap bitmap = projectManager.project.getLayerItem(0, 0);
        float imgProportion = (float) bitmap.getWidth() / bitmap.getHeight();
        float wndProportion = (float) w / h;
        float width = 0;
        float height = 0;
        float x = 0;
        float y = 0;

        // When the image is wider than the screen, both sides are scaled by wndProportion /
        // imgProportion and the rect is centred vertically: a 1080 x 1080 image on a 1080 x 1920
        // screen gives 0.5625, so 607.5 x 1080 at y 420, bottom 1500.
        if (imgProportion > wndProportion) {
            width = w * (wndProportion / imgProportion);
            height = wndProportion / imgProportion * h;
            y = (h - height) / 2;
        } else {
            // Otherwise the full height is kept and the width narrowed and centred: a 540 x 1920
            // image on that screen gives width 540 at x 270.
            width = imgProportion / wndProportion * w;
            height = h;
            x = (w - width) / 2;
        }
        // Of this rect only the bottom edge is read below.
        RectF imageRect = new RectF(x, y, x + width, y + height);
        int watermarkPaddingPx = 8;

        // The watermark scale is a fraction of the screen width.
        int watermarkImageWidth = (int) (projectManager.project.getWatermark().scale * screenWidth);
        // The height keeps the screen aspect: width 1080 and ratio 0.25 give 270, height 1920 *
        // 270 / 1080 = 480; on a 360 x 640 screen, ratio 0.18 gives 64 x 113.
        int watermarkImageHeight = screenHeight * watermarkImageWidth / screenWidth;

        // The padding term is 8 - 4 = 4 px. An x of 1.0 on that example gives 1080 - 270 - 4 =
        // 806.
        float watermarkX = projectManager.project.getWatermark().x * (screenWidth - watermarkImageWidth - (watermarkPaddingPx - watermarkPaddingPx / 2));
        float watermarkY = projectManager.project.getWatermark().y * (screenHeight - watermarkImageHeight - (watermarkPaddingPx - watermarkPaddingPx / 2));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(watermarkImageWidth, watermarkImageHeight);
        watermarkView.setLayoutParams(params);
        watermarkView.setX(watermarkX);
        // Moves the watermark up by the gap between the image bottom and the screen bottom, so y
        // is measured against the image: with the 1080 x 1080 example (bottom 1500), a 480 px
        // watermark and y 1.0, 1436 becomes 1016.
        watermarkY -= (screenHeight - imageRect.bottom);
        watermarkView.setY(watermarkY);

        final TextView speedText = (TextView) findViewById(R.id.speed_text);
        // Starts at 1, matching seek bar progress 0; startPlayback then sets the bar from the
        // saved speed.
        speedText.setText("1");

        speedBar = (SeekBar) findViewById(R.id.speed_bar);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress p maps to speed 1 / (p + 1) and a frame delay of 1000 / (p + 1) ms:
                // progress 4 shows 5, delays 200 ms and stores 0.2. The project is saved on every
                // change.
                speedText.setText(String.valueOf(progress + 1));
                // The running task's delay is changed in place rather than starting a new task.
                if (playbackTask != null) {
                    playbackTask.frameDelay = (1000 / (progress + 1));
                }
                projectManager.project.setSpeed(1f / (progress + 1));
                projectManager.project.save();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ImageButton imageButton = (ImageButton) findViewById(R.id.btn_edit);
        projectNameField = (EditText) findViewById(R.id.et_project_name);
        // The field starts with the draft's current display name.
        projectNameField.setText(projectManager.draft.getDisplayName());
        projectNameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                projectNameField.setCursorVisible(true);
            }
        });
        projectNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only an Enter key event is handled; editor actions with a null event return
                // false and get default handling. An emptied field gets the draft's name back,
                // then the cursor and soft keyboard are hidden.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String displayName = projectNameField.getText().toString();
                    if (displayName.isEmpty()) {
                        projectNameField.setText(projectManager.draft.getDisplayName());
                    }
                    projectNameField.setCursorVisible(false);

                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager
                            .hideSoftInputFromWindow(projectNameField.getApplicationWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });
        // The edit button focuses the name field and asks for the soft keyboard.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                projectNameField.setCursorVisible(true);
                projectNameField.requestFocus();

                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.showSoftInput(projectNameField, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Builds the click listener for the back or done button; any other id yields null. Back logs
     * the edit click and goes through onBackPressed so its preference flag is set. Done validates
     * the name and runs one of the save paths below.
     */
    private View.OnClickListener createButtonListener(int buttonId) {
        View.OnClickListener btnLis = null;

        switch (buttonId) {
            case R.id.btn_back:
                final Activity activity = this;
                btnLis = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.logLayerEditClicked(projectManager.project.getProjectRealName(), "topbar");
                        activity.onBackPressed();
                    }
                };
                break;
            case R.id.btn_done:
                final ProjectPreviewActivity previewActivity = this;
                btnLis = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // An empty field is refilled with the draft's name before the name is read
                        // back.
                        String displayName = projectNameField.getText().toString();
                        if (displayName.isEmpty()) {
                            projectNameField.setText(projectManager.draft.getDisplayName());

                        }
                        // The name is trimmed and each newline-then-space pair removed: 'My', a
                        // newline and ' Film ' is stored as 'MyFilm'.
                        projectManager.draft.setDisplayName(projectNameField.getText().toString().trim().replaceAll("\n ", ""));
                        final String title = projectManager.draft.getDisplayName();
                        final boolean sameWithModelProject;

                        // True when the new title differs from the project's current title.
                        sameWithModelProject = !projectManager.project.title.equals(title);

                        DraftProvider draftProvider = DraftProvider.getInstance();
                        final List<DraftMeta> drafts = new ArrayList<DraftMeta>();

                        // Scans non-temporary drafts with the same display name: a match from
                        // SourceEnum.APP stops the scan with MUST_CHANGE, any other match gives
                        // WILL_REPLACE, and no match leaves NONE. An APP match found after another
                        // match still ends as MUST_CHANGE.
                        DraftTitleAction action = DraftTitleAction.NONE;
                        for (DraftMeta meta : draftProvider.drafts) {

                            if (meta.getDisplayName().equals(title) && !meta.isTemporary()) {
                                if (meta.getSource().equals(SourceEnum.APP)) {
                                    action = DraftTitleAction.MUST_CHANGE;
                                    break;
                                }
                                drafts.add(meta);
                                action = DraftTitleAction.WILL_REPLACE;
                            }
                        }

                        switch (action) {
                            case MUST_CHANGE:
                                // The refused name does not stay on the draft.
                                projectManager.draft.setDisplayName(projectManager.project.title);
                                Toast.makeText(previewActivity, "This name is reserved. Please try setting another name.", Toast.LENGTH_LONG).show();
                                return;
                            case NONE:
                                // No clash: saveAs calls onAction to prepare the UI, onActionIndex
                                // to advance the bar and onActionName to start the project save.
                                ProjectManager.saveAs(title, new ActionListener() {
                                    @Override
                                    public void onAction() {
                                        // Playback stops and a non-cancellable dialog counts up to
                                        // min(5, frame count): 12 frames give a maximum of 5, 3
                                        // frames give 3.
                                        stopPlayback(null);

                                        progressDialog = new ProgressDialog(previewActivity);
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                                        progressDialog.setTitle(getString(R.string.msg_saving));
                                        progressDialog.setCancelable(false);
                                        int maxProgressValue = Math.min(5, projectManager.project.getFramesLength());

                                        progressDialog.setMax(maxProgressValue);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        progressDialog.show();
                                        // Set once the dialog is up, so a post-resume during the
                                        // save leaves playback stopped.
                                        skipPlayback = true;
                                    }

                                    @Override
                                    public void onActionIndex(int index) {
                                        progressDialog.setProgress(index);
                                    }

                                    @Override
                                    public void onActionName(String name) {
                                        projectManager.saveProjectAsync(new ProjectManager.CompletionCallback() {
                                            @Override
                                            public void onFinished() {
                                                // After the async save the crashed-draft preference
                                                // is removed (putString with null) and written
                                                // synchronously by commit; then the dialog closes,
                                                // playback restarts, the save is logged and the
                                                // share screen opens.
                                                SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(previewActivity).edit();
                                                settings.putString("crashed-draft", null);
                                                settings.commit();
                                                dismissProgressDialog();
                                                startPlayback();
                                                skipPlayback = false;
                                                AnalyticsTracker.logSaveProject(projectManager.project.getProjectRealName(), projectManager.project.getLayersCount(),
                                                        projectManager.project.getFramesLength(), projectManager.project.getMaxStart(),
                                                        projectManager.project.getSpeed());
                                                final Intent intent = new Intent(previewActivity, ProjectShareActivity.class);
                                                startActivity(intent);
                                            }
                                        });

                                    }
                                });
                                return;
                            case WILL_REPLACE:

                                // A same-named draft with an unmodified project keeping its own
                                // title is replaced at once without asking; every other
                                // WILL_REPLACE case goes to the confirmation dialog.
                                if (!projectManager.modified && !sameWithModelProject) {
                                    projectManager.replaceAndSaveAsAsync(title, new ActionListener() {


                                        @Override
                                        public void onAction() {
                                            // Same UI preparation as the saveAs path, with
                                            // skipPlayback set before playback stops.
                                            skipPlayback = true;
                                            stopPlayback(null);

                                            progressDialog = new ProgressDialog(previewActivity);
                                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                                            progressDialog.setTitle(getString(R.string.msg_saving));
                                            progressDialog.setCancelable(false);
                                            int maxProgressValue = Math.min(5, projectManager.project.getFramesLength());

                                            progressDialog.setMax(maxProgressValue);
                                            progressDialog.setCanceledOnTouchOutside(false);
                                            progressDialog.show();

                                        }

                                        @Override
                                        public void onActionIndex(int index) {
                                            progressDialog.setProgress(index);

                                        }

                                        @Override
                                        public void onActionName(String name) {
                                            projectManager.saveProjectAsync(new ProjectManager.CompletionCallback() {


                                                @Override
                                                public void onFinished() {
                                                    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(previewActivity).edit();
                                                    settings.putString("crashed-draft", null);
                                                    settings.commit();
                                                    // On this path playback restarts before the dialog
                                                    // is dismissed, and the incoming cumming.from extra
                                                    // is passed on to the share screen.
                                                    startPlayback();
                                                    dismissProgressDialog();
                                                    skipPlayback = false;
                                                    final Intent intent = new Intent(previewActivity, ProjectShareActivity.class);
                                                    intent.putExtra("cumming.from", getIntent().getStringExtra("cumming.from"));
                                                    startActivity(intent);
                                                }
                                            });

                                        }
                                    });
                                    // Leaves the switch, so the dialog below is built only when
                                    // the direct replace did not run.
                                    break;
                                }
                                // Cancel closes the dialog and gives the draft back its name.
                                AlertDialog.Builder builderSingle = new AlertDialog.Builder(previewActivity);
                                builderSingle.setMessage("Project with this name already exists, do you want to replace it?");
                                builderSingle.setTitle("Warning");
                                // Replace runs the same replace-and-save sequence as the direct
                                // path, with the same progress dialog and playback handling.
                                builderSingle.setPositiveButton("Replace", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        projectManager.replaceAndSaveAsAsync(title, new ActionListener() {
                                            @Override
                                            public void onAction() {
                                                skipPlayback = true;
                                                stopPlayback(null);

                                                progressDialog = new ProgressDialog(previewActivity);
                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                                                progressDialog.setTitle(getString(R.string.msg_saving));
                                                progressDialog.setCancelable(false);
                                                int maxProgressValue = Math.min(5, projectManager.project.getFramesLength());

                                                progressDialog.setMax(maxProgressValue);
                                                progressDialog.setCanceledOnTouchOutside(false);
                                                progressDialog.show();
                                            }

                                            @Override
                                            public void onActionIndex(int index) {
                                                progressDialog.setProgress(index);
                                            }

                                            @Override
                                            public void onActionName(String name) {
                                                projectManager.saveProjectAsync(new ProjectManager.CompletionCallback() {


                                                    @Override
                                                    public void onFinished() {
                                                        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(previewActivity).edit();
                                                        settings.putString("crashed-draft", null);
                                                        settings.commit();
                                                        startPlayback();
                                                        dismissProgressDialog();
                                                        skipPlayback = false;
                                                        // This completion logs the save to analytics and
                                                        // opens the share screen without passing on the
                                                        // incoming extra.
                                                        AnalyticsTracker.logSaveProject(projectManager.project.getProjectRealName(), projectManager.project.getLayersCount(),
                                                                projectManager.project.getFramesLength(), projectManager.project.getMaxStart(),
                                                                projectManager.project.getSpeed());
                                                        final Intent intent = new Intent(previewActivity, ProjectShareActivity.class);
                                                        startActivity(intent);
                                                    }
                                                });

                                            }
                                        });


                                    }
                                });
                                builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        projectManager.draft.setDisplayName(projectManager.project.title);
                                        dialog.dismiss();
                                    }
                                });
                                builderSingle.create().show();
                        }


                    }
                };
                break;
        }

        return btnLis;
    }


    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    protected void onPause() {
        // Playback stops whenever the activity leaves the foreground; onPostResume starts it
        // again.
        stopPlayback(null);
        super.onPause();
    }

    /**
     * Starts a PlaybackTask into previewView when none is running, then moves the seek bar to
     * match the project speed.
     */
    public final void startPlayback() {
        if (playbackTask == null || playbackTask.isCancelled()) {
            // Speed is 1 / n from the seek bar, so fps is n: 0.2 gives 5 fps and a 200 ms delay. A
            // speed above 2 would give fps 0 and divide by zero.
            int fps = Math.round(1.0f / projectManager.project.getSpeed());
            playbackTask = new PlaybackTask((1000 / fps), previewView, true);
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing
            // on the serial executor.
            playbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (projectManager.project != null) {
            // Progress is ceil(1 / speed) - 1, the inverse of the seek bar mapping: speed 0.2
            // gives progress 4.
            speedBar.setProgress((int) (Math.ceil(1 / projectManager.project.getSpeed()) - 1));
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Skipped while a save is in progress.
        if (!skipPlayback) {
            startPlayback();

        }
        AnalyticsTracker.trackScreen("preview_screen");
    }

    /**
     * Detaches the target view and clears looping before cancel(true), which may interrupt the
     * task's thread.
     */
    private void stopPlayback(PlaybackTask.PlaybackListener listener) {
        if (playbackTask != null && !playbackTask.isCancelled()) {
            playbackTask.targetView = null;
            playbackTask.looping = false;
            playbackTask.cancel(true);
        }
    }

    /**
     * Closes the dialog through AppUtils only when it exists and is showing.
     */
    final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            AppUtils.dismissDialog(this, progressDialog);
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog left over from a save is closed along with the activity.
        dismissProgressDialog();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle instanceState) {
        // Stores the active draft so onCreate can reopen it after recreation.
        instanceState.putSerializable("activeDraftMeta", projectManager.draft);
        super.onSaveInstanceState(instanceState);
    }


    @Override
    public void onBackPressed() {
        final SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Records that the user left from the preview, written asynchronously with apply before
        // the activity finishes.
        settings.putBoolean("is.from.preview", true);
        settings.apply();
        super.onBackPressed();
    }
}
