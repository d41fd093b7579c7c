/*
 * Robolectric tests of ProjectPreviewActivity, the screen that plays a project and saves it under
 * a name. openPreview builds a new project's editor through Fixtures.newProjectEditor, draws one
 * stroke in each of two frames, and taps Done. It then builds the preview from the intent the
 * editor started, keeping the editor controller in a field so a test can return to it. The playing
 * frames are checked by counting pixels near a colour in regions of the shown bitmap. Other tests
 * follow the speed bar, the watermark chooser and the naming rules of Done into proj_config.json,
 * meta.json, drafts_meta.json and the DraftProvider list.
 */
package com.renlenex.animator.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobilelabs.animator.R;
import com.renlenex.animator.Fixtures;
import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview screen opened from the editor's Done on a project of two drawn frames: a "\" stroke
 * in frame 1 and a "/" stroke in frame 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ProjectPreviewActivityTest {

    /**
     * The no-argument openPreview sets this. Only the back test uses it again afterwards, to
     * restart the editor.
     */
    private ActivityController<EditorActivity> editor;

    @BeforeClass
    public static void servers() throws Exception {
        Fixtures.startServers();
    }

    private ActivityController<ProjectPreviewActivity> openPreview() {
        editor = Fixtures.newProjectEditor();
        return openPreview(editor);
    }

    /** Draws the two frames in a new project's editor, taps Done and starts the preview it asks for. */
    static ActivityController<ProjectPreviewActivity> openPreview(ActivityController<EditorActivity> editor) {
        View canvas = EditorActivity.getDrawingView(editor.get());
        // Dragging from (50, 100) to (250, 300) in ten steps draws the "\" stroke in frame 1. The
        // new-frame button then adds frame 2, which gets the "/" stroke.
        Fixtures.drag(canvas, 50, 100, 250, 300, 10);
        editor.get().findViewById(R.id.btn_new_context).performClick();
        Fixtures.idle();
        Fixtures.drag(canvas, 250, 100, 50, 300, 10);
        editor.get().findViewById(R.id.btn_done).performClick();
        Intent intent = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(ProjectPreviewActivity.class.getName(), intent.getComponent().getClassName());
        // The editor is paused and stopped before the preview is built.
        editor.pause().stop();
        ActivityController<ProjectPreviewActivity> preview = Robolectric.buildActivity(ProjectPreviewActivity.class, intent).setup();
        Fixtures.idle();
        return preview;
    }

    private static Bitmap shown(ProjectPreviewActivity activity) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.preview)).getDrawable();
        // The result is null until the playback has put a bitmap in the ImageView.
        return drawable == null ? null : drawable.getBitmap();
    }

    /** Pixels in the rectangle whose colour is near rgb. */
    private static int count(Bitmap bitmap, int left, int top, int right, int bottom, int rgb) {
        // The buffer holds the whole rectangle, row by row, with a stride equal to its width. For
        // example, 470..600 by 470..600 gives 130 x 130 = 16900 pixels.
        int[] pixels = new int[(right - left) * (bottom - top)];
        bitmap.getPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
        int n = 0;
        for (int p : pixels) {
            // A pixel counts if it is nearly opaque (alpha above 200) and each channel is within
            // 40 of the target. For 0x888888 each channel must be 97 to 175. For 0 each must be
            // below 40.
            if ((p >>> 24) > 200 && Math.abs(((p >> 16) & 0xff) - ((rgb >> 16) & 0xff)) < 40
                    && Math.abs(((p >> 8) & 0xff) - ((rgb >> 8) & 0xff)) < 40 && Math.abs((p & 0xff) - (rgb & 0xff)) < 40) {
                n++;
            }
        }
        return n;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void clickDone(ProjectPreviewActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.et_project_name)).setText(name);
        activity.findViewById(R.id.btn_done).performClick();
        // idle() runs the posted work. Saving can still be pending, so callers wait for the next
        // screen with waitForStarted.
        Fixtures.idle();
    }

    private static Intent waitForStarted(final ProjectPreviewActivity activity) {
        final Intent[] started = new Intent[1];
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll removes any started intent, so the first one found is kept in the
                // array and returned.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    @Test
    public void playsTheComposedFramesInTurnWithTheWatermarkUntilLeft() {
        ActivityController<ProjectPreviewActivity> preview = openPreview();
        final ProjectPreviewActivity activity = preview.get();
        // 125 ms is 1000 / 8, the 8 frames a second the speed bar starts at.
        assertEquals(125, activity.playbackTask.frameDelay);
        final boolean[] seen = new boolean[2];
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bitmap frame = shown(activity);
                if (frame != null) {
                    // 600 x 600 frames; the grey watermark sits in the bottom right corner.
                    assertTrue(count(frame, 470, 470, 600, 600, 0x888888) > 500);
                    // In the top 200 rows, "\" has its upper end on the left and "/" has its upper
                    // end on the right. Seeing each side dark alone proves both frames were shown
                    // in turn.
                    boolean left = count(frame, 0, 0, 300, 200, 0) > 3000;
                    boolean right = count(frame, 300, 0, 600, 200, 0) > 3000;
                    seen[0] |= left && !right;
                    seen[1] |= right && !left;
                }
                return seen[0] && seen[1];
            }
        });

        preview.pause();
        // Pausing the screen must cancel the playback task.
        assertTrue(activity.playbackTask.isCancelled());
        Bitmap last = shown(activity);
        Fixtures.idle();
        // After idle(), the same bitmap object must still be shown, which proves no later frame
        // was drawn.
        assertSame(last, shown(activity));
    }

    @Test
    public void theSpeedBarSetsFramesPerSecondAndSavesThemToTheProject() throws Exception {
        ActivityController<ProjectPreviewActivity> preview = openPreview();
        ProjectPreviewActivity activity = preview.get();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.speed_bar);
        // This is the track width per unit of progress, so a drag of one step moves the thumb by
        // one unit.
        float step = (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / (float) bar.getMax();
        // The thumb starts at 8 frames a second (progress 7); it is dragged one step down.
        Fixtures.drag(bar, bar.getPaddingLeft() + step * 7, bar.getHeight() / 2, bar.getPaddingLeft() + step * 6, bar.getHeight() / 2, 4);

        assertEquals("7", ((TextView) activity.findViewById(R.id.speed_text)).getText().toString());
        // 142 is 1000 / 7 = 142.86 without its fraction, the delay for the new 7 frames a second.
        assertEquals(142, activity.playbackTask.frameDelay);
        ProjectManager manager = ProjectManager.getInstance();
        AnimatorProjectFile session = manager.project;
        AnimatorProjectFile reloaded = AnimatorProjectFile.create(session.projectPath);
        // manager.project is set back to the object the screen uses, so the rest of the test works
        // on it.
        manager.project = session;
        // Reading the project again from disk shows that the new speed, 1 / 7, was saved.
        assertEquals(1f / 7, reloaded.getSpeed(), 1e-6);

        // Back on the screen, playback starts again from the saved speed at the same rate.
        preview.pause().stop().restart().start().resume();
        assertEquals("7", ((TextView) activity.findViewById(R.id.speed_text)).getText().toString());
        // After stopping and restarting, the screen shows the saved 7 frames a second and uses the
        // same 142 ms delay.
        assertEquals(142, activity.playbackTask.frameDelay);
    }

    @Test
    public void doneSavesTheDraftUnderTheNewNameAndOpensTheShareScreen() throws Exception {
        ProjectPreviewActivity activity = openPreview().get();
        DraftMeta draft = ProjectManager.getInstance().draft;
        String path = ProjectManager.getInstance().project.projectPath;
        clickDone(activity, "Walk cycle");
        Intent share = waitForStarted(activity);

        assertEquals(ProjectShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Walk cycle", draft.getDisplayName());
        assertFalse(draft.isTemporary());
        // Done renames the draft and clears its temporary flag. It also writes the title into
        // meta.json, a non-empty preview file, and the name into the drafts file.
        assertEquals("Walk cycle", new JSONObject(read(new File(path, "meta.json"))).getString("title"));
        assertTrue(new File(path, draft.getPreviewPath()).length() > 0);
        assertTrue(read(new File(EditorActivity.animatorDirPath, "drafts_meta.json")).contains("Walk cycle"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();
        RecyclerView drafts = (RecyclerView) main.findViewById(R.id.drafts_list);
        // A new drafts screen must list the saved project first, under its new name.
        assertEquals("Walk cycle", ((TextView) drafts.getChildAt(0).findViewById(R.id.draft_name)).getText().toString());
    }

    @Test
    public void backReturnsToTheEditorAndKeepsTheDraft() {
        ActivityController<ProjectPreviewActivity> preview = openPreview();
        DraftMeta draft = ProjectManager.getInstance().draft;
        String path = ProjectManager.getInstance().project.projectPath;
        preview.get().findViewById(R.id.btn_back).performClick();
        // Back only finishes the preview. The editor is then restarted to check that the draft
        // survived.
        assertTrue(preview.get().isFinishing());
        preview.pause().stop().destroy();

        editor.restart().resume();
        final EditorActivity activity = editor.get();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once is.from.preview reads false. The default is true, so a
                // missing key keeps the wait going.
                return !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is.from.preview", true);
            }
        });
        assertTrue(DraftProvider.getInstance().drafts.contains(draft));
        // The draft must still be listed and still be the manager's current draft, with its
        // meta.json on disk.
        assertSame(draft, ProjectManager.getInstance().draft);
        assertTrue(new File(path, "meta.json").exists());
        // The add cell and the two frames.
        assertEquals(3, EditorActivity.getFramesAdapter(activity).getItemCount());
    }

    @Test
    public void thePickedWatermarkAndColourAreSavedAndShownInTheFrames() throws Exception {
        ActivityController<ProjectPreviewActivity> preview = openPreview();
        final ProjectPreviewActivity activity = preview.get();
        activity.findViewById(R.id.watermark_view).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WaterMarkPreviewActivity.class.getName(), intent.getComponent().getClassName());
        preview.pause();
        ActivityController<WaterMarkPreviewActivity> chooser = Robolectric.buildActivity(WaterMarkPreviewActivity.class, intent).setup();
        Fixtures.idle();

        RecyclerView colours = (RecyclerView) chooser.get().findViewById(R.id.colors_list);
        View red = colours.getChildAt(2);
        // The tap uses getX and getY, the child's position inside the list, to hit the third
        // colour.
        Fixtures.tap(colours, red.getX() + red.getWidth() / 2, red.getY() + red.getHeight() / 2);
        RecyclerView marks = (RecyclerView) chooser.get().findViewById(R.id.watermarks_list);
        View first = marks.getChildAt(0);
        // Picking a watermark must finish the chooser and save both choices to proj_config.json,
        // the colour as a signed int.
        Fixtures.tap(marks, first.getX() + first.getWidth() / 2, first.getY() + first.getHeight() / 2);
        assertTrue(chooser.get().isFinishing());
        chooser.pause().stop().destroy();

        String path = ProjectManager.getInstance().project.projectPath;
        JSONObject config = new JSONObject(read(new File(path, "animator/proj_config.json")));
        assertEquals("watermark_1.png", config.getString("watermarkName"));
        assertEquals(0xFFF44336, config.getInt("watermarkColor"));

        // Resuming restarts playback with the new watermark. The grey count of 0 shows the default
        // mark is no longer drawn.
        preview.resume().postResume();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bitmap frame = shown(activity);
                // Scale 0.18 of 600: the red watermark in the bottom right 108 px.
                return frame != null && count(frame, 488, 488, 596, 596, 0xF44336) > 1000
                        && count(frame, 470, 470, 600, 600, 0x888888) == 0;
            }
        });

        // Shown again, the watermark box is 0.18 of the 360 x 640 screen at the screen's aspect:
        // 64 x 640 * 64 / 360.
        preview.recreate();
        ViewGroup.LayoutParams mark = preview.get().findViewById(R.id.watermark_view).getLayoutParams();
        // 0.18 x 360 = 64.8 becomes 64. 640 x 64 / 360 = 113.8 becomes 113.
        assertEquals(64, mark.width);
        assertEquals(113, mark.height);
    }

    @Test
    public void theNameRules() throws Exception {
        // A saved draft "Alpha" of an earlier session.
        ActivityController<ProjectPreviewActivity> first = openPreview();
        DraftMeta alpha = ProjectManager.getInstance().draft;
        String alphaPath = ProjectManager.getInstance().project.projectPath;
        // The first project is saved as "Alpha" before the second project's preview is opened, so
        // "Alpha" is a name already taken.
        clickDone(first.get(), "Alpha");
        waitForStarted(first.get());
        first.pause().stop();

        ProjectPreviewActivity activity = openPreview().get();
        DraftMeta draft = ProjectManager.getInstance().draft;
        String name = draft.getDisplayName();

        // A bundled draft's name must change: the message, and the draft keeps its name.
        clickDone(activity, "Sample");
        // "Sample" is refused with a toast. No screen is started and the draft keeps its name.
        assertEquals("This name is reserved. Please try setting another name.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(name, draft.getDisplayName());

        // A taken name asks first; cancel keeps both drafts as they were.
        clickDone(activity, "Alpha");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Project with this name already exists, do you want to replace it?", shadowOf(ask).getMessage().toString());
        // Cancelling the replace prompt must leave both drafts unchanged.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Fixtures.idle();
        assertEquals(name, draft.getDisplayName());
        assertTrue(DraftProvider.getInstance().drafts.contains(alpha));

        // An emptied field saves under the current name.
        clickDone(activity, "");
        // An empty field keeps the current name but still saves, opens the share screen and clears
        // the temporary flag.
        assertEquals(ProjectShareActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        assertEquals(name, draft.getDisplayName());
        assertFalse(draft.isTemporary());

        // The same name again on the saved, unchanged draft saves without asking.
        ShadowAlertDialog.reset();
        clickDone(activity, name);
        assertEquals(ProjectShareActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        // Only the saving progress was shown.
        assertTrue(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog);

        // Replace: the other "Alpha" goes from the list and the disk.
        clickDone(activity, "Alpha");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStarted(activity);
        assertEquals("Alpha", draft.getDisplayName());
        assertFalse(DraftProvider.getInstance().drafts.contains(alpha));
        // Confirming the replacement renames this draft to "Alpha" and removes the older "Alpha"
        // from the list and its folder from disk.
        assertFalse(new File(alphaPath).exists());
    }
}
