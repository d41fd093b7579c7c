/*
 * Robolectric tests of the editor screen around the canvas: the frames strip, onion skin,
 * playback, the colour and brush choosers, the tools panel, leaving the editor, and restoring it.
 * Each test starts from fresh drafts, opens a new project editor with open(), draws with stroke()
 * and taps strip cells with tapFrame(). later() then advances the main looper by a fixed time so
 * that animations and delayed posts have run. Results are checked on the live screen (adapter,
 * currentFrameIndex, pixels) and against the project on disk, reloaded by reloadedFrames() and
 * assertStrokes(). Both reload helpers put the live project back into the ProjectManager
 * singleton, which holds the session's draft and project, so the editor keeps working on the same
 * object.
 */
package com.renlenex.animator.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.mobilelabs.animator.R;
import com.renlenex.animator.Fixtures;
import com.renlenex.animator.draw.dialog.SelectBrushDialog;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.items.FrameItem;
import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectLayer;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.commonsui.seek_bar.FloatSeekBar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor around the canvas: the frames strip, onion skin, play, the colour and brush choosers,
 * the tools panel, and leaving and restoring the editor. The strip lists the frames last slot
 * first after the "+" cell; at 360 px its cells are 64 px wide with the current one at x 148.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class EditorScreenTest {

    /** A point on the stroke that stroke() draws, in view coordinates of the canvas. */
    private static final float STROKE_X = 175;
    /**
     * Midpoint of the drag in stroke(): (100 + 250) / 2 = 175 and (150 + 250) / 2 = 200.
     */
    private static final float STROKE_Y = 200;

    @BeforeClass
    public static void servers() throws Exception {
        Fixtures.startServers();
    }

    @Before
    public void freshDrafts() {
        // Runs before every test, so draft counts and names do not carry over between tests.
        Fixtures.freshDrafts();
    }

    @Test
    public void framesAddedClonedDeletedAndNewAreInTheProjectAfterAReload() {
        EditorActivity a = open().get();
        stroke(a);
        // Position 1 is the only frame, since position 0 is the "+" cell; tapping the current cell
        // opens the context menu.
        tapFrame(a, 1);
        assertEquals(View.VISIBLE, a.contextMenu.getVisibility());
        a.findViewById(R.id.btn_clone_context).performClick();
        tapFrame(a, 0);
        // Item count minus one leaves out the "+" cell. currentFrameIndex is an adapter position,
        // so 1 is the blank frame that "+" just added.
        assertEquals(3, a.framesAdapter.getItemCount() - 1);
        assertEquals(1, a.currentFrameIndex);
        a.findViewById(R.id.btn_delete_context).performClick();
        a.findViewById(R.id.btn_new_context).performClick();
        later(500);

        // The clone went after the drawn frame, "+" and "New" each put a blank one at the end, and
        // delete took the blank current one away.
        assertEquals(frames(a), reloadedFrames());
        // The strip holds three frames: the drawn one, its clone, and the blank one that "New"
        // added.
        assertEquals(3, frames(a).size());
        assertStrokes(new boolean[]{true, true, false});
    }

    @Test
    public void aLongPressDragsAFrameToANewPlace() {
        EditorActivity a = open().get();
        stroke(a);
        tapFrame(a, 0);
        List<String> before = frames(a);

        // With 64 px cells and the current cell at x 148, x 114 lies in the cell left of it (84 to
        // 148) and x 194 inside it (148 to 212). The drag moves a frame across one slot.
        longPressDrag(a, 114, 194);

        assertEquals(2, a.framesAdapter.getItemCount() - 1);
        // The two frames swap slots on disk, and the strip matches disk afterwards.
        assertEquals(before.get(0), reloadedFrames().get(1));
        assertEquals(before.get(1), reloadedFrames().get(0));
        assertEquals(frames(a), reloadedFrames());
    }

    @Test
    public void scrollingTheStripSnapsAFrameToTheCentreAndMakesItCurrent() {
        EditorActivity a = open().get();
        stroke(a);
        tapFrame(a, 0);
        // Two taps on "+" give three frames, with the drawn frame in the first slot at adapter
        // position 3.
        tapFrame(a, 0);

        // Flung towards the first frame, the strip comes to rest with it in the centre.
        Fixtures.drag(a.framesList, 100, 32, 300, 32, 5);
        later(3000);

        View centre = a.framesList.findChildViewUnder(a.screenWidth / 2, 30);
        assertEquals(3, a.framesList.getChildAdapterPosition(centre));
        // The centred cell's left edge is (screenWidth - framesItemWidth) / 2, for example (360 -
        // 64) / 2 = 148.
        assertEquals((a.screenWidth - a.framesItemWidth) / 2, (int) centre.getX());
        assertEquals(3, a.currentFrameIndex);
        // The snapped frame became current: its layer has the black stroke.
        assertEquals(0xFF000000, layerPixel(a, STROKE_X, STROKE_Y));
    }

    @Test
    public void slotsAtTheEndsOfTheStrip() {
        EditorActivity a = open().get();
        stroke(a);
        tapFrame(a, 1);
        // The only frame cannot be deleted.
        a.findViewById(R.id.btn_delete_context).performClick();
        // The count is read from the session's current layer, which should still hold one frame
        // after the ignored delete.
        assertEquals(1, ProjectManager.getInstance().getCurrentLayer().getCount());
        // The clone of the first frame goes into slot 1; "+" appends a blank slot 2.
        a.findViewById(R.id.btn_clone_context).performClick();
        tapFrame(a, 0);
        assertStrokes(new boolean[]{true, true, false});
        // At the far end of the strip (the first frame), "New" goes into slot 1.
        tapFrame(a, 3);
        a.findViewById(R.id.btn_new_context).performClick();
        assertEquals(3, a.currentFrameIndex);
        // Slots on disk are now: drawn frame, new blank, clone, blank from "+". The current index
        // stays 3, which is now the new blank.
        assertStrokes(new boolean[]{true, false, true, false});
        // Deleting the first frame at the far end steps the current frame back one.
        tapFrame(a, 4);
        a.findViewById(R.id.btn_delete_context).performClick();
        later(500);
        assertEquals(3, a.currentFrameIndex);
        // With the first slot gone, the current index stays 3 (now the clone) and the remaining
        // slots are blank, drawn, blank.
        assertStrokes(new boolean[]{false, true, false});
        assertEquals(frames(a), reloadedFrames());
    }

    @Test
    public void onionSkinShowsTheNeighbourFramesFaintly() {
        EditorActivity a = open().get();
        stroke(a);
        tapFrame(a, 0);
        // After "+", the drawn frame neighbours the blank current frame, so the canvas shows the
        // stroke faintly. A red channel between 60 and 200 is neither the stroke's black nor
        // white.
        int faint = shownPixel(a);
        assertTrue(Integer.toHexString(faint), Color.red(faint) > 60 && Color.red(faint) < 200);

        // The first press hides the faint neighbour, leaving white. The second press brings back
        // the same pixel value.
        a.findViewById(R.id.btn_show_layer).performClick();
        assertEquals(Color.WHITE, shownPixel(a));
        a.findViewById(R.id.btn_show_layer).performClick();
        assertEquals(faint, shownPixel(a));
    }

    @Test
    public void playShowsTheFramesOverTheCanvasLocksTheStripAndStopsOnPause() {
        ActivityController<EditorActivity> controller = open();
        final EditorActivity a = controller.get();
        stroke(a);
        tapFrame(a, 0);
        // Playback speed is set before play starts.
        ProjectManager.getInstance().project.setSpeed(5f);

        a.findViewById(R.id.btn_play_preview).performClick();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Playback counts as started once the preview view has a drawable.
                return a.framesPreview.getDrawable() != null;
            }
        });
        assertEquals(View.VISIBLE, a.framesPreview.getVisibility());
        assertEquals(View.GONE, EditorActivity.getDrawingView(a).getVisibility());
        // While playing, a tap on "+" adds no frame, so the count stays 2.
        tapFrame(a, 0);
        assertEquals(2, ProjectManager.getInstance().getCurrentLayer().getCount());

        controller.pause();
        // Pausing the activity stops playback. The canvas comes back visible and the preview turns
        // invisible.
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return EditorActivity.getDrawingView(a).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.INVISIBLE, a.framesPreview.getVisibility());
        controller.resume();
        later(500);
        // After resume the strip responds again, and "+" brings the count to 3.
        tapFrame(a, 0);
        assertEquals(3, ProjectManager.getInstance().getCurrentLayer().getCount());
    }

    @Test
    public void theColourPickerAndItsEyeDropperSetTheNextStrokesColour() {
        ActivityController<EditorActivity> controller = open();
        final EditorActivity a = controller.get();
        Dialog picker = openColourPicker(a);
        View red = picker.findViewById(R.id.color_picker_red);
        // A tap at the right end of the red slider, starting from black, sets full red, which
        // gives Color.RED.
        Fixtures.tap(red, red.getWidth() - 1, red.getHeight() / 2f);
        picker.findViewById(R.id.btn_color_ok).performClick();
        assertFalse(picker.isShowing());
        stroke(a);
        assertEquals(Color.RED, layerPixel(a, STROKE_X, STROKE_Y));
        assertEquals(Color.RED, shownColourButton(a));

        // Back to black, then the eye dropper takes red from the stroke again.
        picker = openColourPicker(a);
        red = picker.findViewById(R.id.color_picker_red);
        // A tap at x 0 takes red back to zero, which is black.
        Fixtures.tap(red, 0, red.getHeight() / 2f);
        picker.findViewById(R.id.btn_color_ok).performClick();
        assertEquals(Color.BLACK, EditorActivity.getDrawingView(a).color);
        openColourPicker(a).findViewById(R.id.btn_eye_dropper).performClick();
        assertEquals(DrawingView.EditingMode.COLOR_PICKER, EditorActivity.getDrawingView(a).getEditingMode());
        // The eye-dropper drag ends on the red stroke. The mode returning to BRUSH shows that a
        // colour was picked.
        Fixtures.drag(EditorActivity.getDrawingView(a), 60, 300, STROKE_X, STROKE_Y, 6);
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return EditorActivity.getDrawingView(a).getEditingMode() == DrawingView.EditingMode.BRUSH;
            }
        });
        assertEquals(Color.RED, EditorActivity.getDrawingView(a).color);
        assertEquals(Color.RED, shownColourButton(a));

        // The picked colour is the last colour, which a recreated editor comes back with.
        EditorActivity b = recreate(controller);
        // The colour survives recreation, both in the view and on the colour button.
        assertEquals(Color.RED, EditorActivity.getDrawingView(b).color);
        assertEquals(Color.RED, shownColourButton(b));
    }

    @Test
    public void theBrushChooserChangesTheNextStroke() {
        EditorActivity a = open().get();
        stroke(a);
        // The stroke's height in rows at its midpoint column is the baseline for the default
        // brush.
        int thin = strokeRows(a);

        // The brush is the active tool, so a tap opens the chooser.
        a.findViewById(R.id.btn_brushes).performClick();
        float thickness = chooseThickBrush(a, false);

        // The layer is cleared so that the rows counted come only from the new stroke.
        EditorActivity.getDrawingView(a).drawingState.currentLayer.clear();
        stroke(a);
        assertEquals(0, EditorActivity.getDrawingView(a).strokeController.brush.getType());
        assertEquals(thickness, EditorActivity.getDrawingView(a).strokeController.brushParams.getThickness(), 0.5f);
        // The message shows both row counts if the thicker brush does not widen the stroke.
        assertTrue(thin + " " + strokeRows(a), strokeRows(a) > thin);
    }

    @Test
    public void theBrushAndTheEraserKeepTheirOwnChoicesAcrossASwitchAndARestore() {
        ActivityController<EditorActivity> controller = open();
        EditorActivity a = controller.get();
        stroke(a);
        int thin = strokeRows(a);
        // The first press selects the eraser. The second, with the eraser already active, opens
        // the chooser for the eraser.
        a.findViewById(R.id.btn_eraser).performClick();
        a.findViewById(R.id.btn_eraser).performClick();
        float thick = chooseThickBrush(a, true);

        a.findViewById(R.id.btn_brushes).performClick();
        EditorActivity.getDrawingView(a).drawingState.currentLayer.clear();
        stroke(a);
        // The same row count as before shows that the brush kept its own thickness and did not
        // take the eraser's.
        assertEquals(thin, strokeRows(a));

        a.findViewById(R.id.btn_eraser).performClick();
        // The eraser is active at recreation, so the restored editor comes back in ERASE mode with
        // the eraser's thick setting.
        EditorActivity b = recreate(controller);
        assertEquals(DrawingView.DrawingMode.ERASE, EditorActivity.getDrawingView(b).getDrawingMode());
        assertEquals(thick, EditorActivity.getDrawingView(b).strokeController.brushParams.getThickness(), 0.5f);
    }

    @Test
    public void moreToolsOpensAndClosesTheToolsPanel() {
        EditorActivity a = open().get();
        a.findViewById(R.id.btn_more_tools).performClick();
        later(500);
        // Opened, the panel is more than three tool buttons tall. The 500 ms lets its height
        // animation finish.
        assertTrue(a.toolsContainer.getHeight() > a.findViewById(R.id.btn_fill).getHeight() * 3);
        a.findViewById(R.id.btn_more_tools).performClick();
        later(500);
        assertEquals(0, a.toolsContainer.getHeight());
    }

    @Test
    public void doneOpensThePreview() {
        EditorActivity a = open().get();
        a.findViewById(R.id.btn_done).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ProjectPreviewActivity.class.getName(), intent.getComponent().getClassName());
        // The preview is started with the extra and value that the editor sets.
        assertEquals("quick_start", intent.getStringExtra("cumming.from"));
    }

    @Test
    public void backWithChangesOffersToSaveAndDontSaveDropsTheNewDraft() {
        final EditorActivity a = open().get();
        DraftMeta draft = ProjectManager.getInstance().draft;
        stroke(a);
        a.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to save changes to a new draft?", shadowOf(dialog).getMessage().toString());
        // Leaving with unsaved strokes on a new draft asks before finishing; the positive button
        // is "Save As".
        assertEquals("Save As", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFinishing(a);
        // "Don't save" removes the new draft from the provider and deletes its folder under the
        // projects directory.
        assertEquals(null, DraftProvider.getInstance().findByName(draft.getName()));
        assertFalse(new File(EditorActivity.projectsDirPath, draft.getLocalPath()).exists());
    }

    @Test
    public void saveAsKeepsTheDraftAndLeavingItUntouchedLaterLeavesNoCopy() {
        final EditorActivity a = open().get();
        DraftMeta draft = ProjectManager.getInstance().draft;
        stroke(a);
        a.findViewById(R.id.btn_home).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFinishing(a);
        assertFalse(draft.isTemporary());
        int listed = DraftProvider.getInstance().getDrafts().size();

        // Opened again from the drafts screen, the editor works on a copy; leaving without
        // changes asks nothing and drops the copy.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.drafts_list);
        // The first draft card is tapped so its edit button can be pressed.
        Fixtures.tap(cards, cards.getChildAt(0).getWidth() / 2f, cards.getChildAt(0).getHeight() / 2f);
        cards.getChildAt(0).findViewById(R.id.btn_edit).performClick();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        // Editing an existing draft adds a copy to the provider before the editor starts.
        assertEquals(listed + 1, DraftProvider.getInstance().getDrafts().size());
        final EditorActivity again = Robolectric.buildActivity(EditorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An item count of 2 means the "+" cell and the single saved frame.
                return again.framesAdapter != null && again.framesAdapter.getItemCount() == 2;
            }
        });
        again.onBackPressed();
        waitFinishing(again);
        // Leaving the copy unchanged drops it, so the count returns to the earlier value and the
        // saved draft and its folder remain.
        assertEquals(listed, DraftProvider.getInstance().getDrafts().size());
        assertNotNull(DraftProvider.getInstance().findByName(draft.getName()));
        assertTrue(new File(EditorActivity.projectsDirPath, draft.getLocalPath()).exists());
    }

    @Test
    public void aRecreatedEditorComesBackOnTheSameDraftFrameAndTool() {
        ActivityController<EditorActivity> controller = open();
        EditorActivity a = controller.get();
        stroke(a);
        tapFrame(a, 0);
        // After "+", position 2 is the drawn frame, and tapping it makes it current again.
        tapFrame(a, 2);
        a.findViewById(R.id.btn_eraser).performClick();
        String draft = ProjectManager.getInstance().draft.getName();

        // The process goes away with the activity: the session is empty when it comes back.
        Bundle state = new Bundle();
        // The state is saved and the activity destroyed, then the singleton's draft and project
        // are cleared, so the new editor must rebuild everything from the intent and the bundle.
        controller.saveInstanceState(state).pause().stop().destroy();
        ProjectManager.getInstance().draft = null;
        ProjectManager.getInstance().project = null;
        final EditorActivity b = Robolectric.buildActivity(EditorActivity.class, a.getIntent()).setup(state).get();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A count of 3 is the "+" cell and two frames.
                return b.framesAdapter != null && b.framesAdapter.getItemCount() == 3;
            }
        });
        later(500);

        assertEquals(draft, ProjectManager.getInstance().draft.getName());
        // The restored editor is on the drawn frame, which is centred in the strip, and the eraser
        // is still the selected tool.
        assertEquals(2, b.currentFrameIndex);
        View centre = b.framesList.findChildViewUnder(b.screenWidth / 2, 30);
        assertEquals(2, b.framesList.getChildAdapterPosition(centre));
        assertEquals(0xFF000000, layerPixel(b, STROKE_X, STROKE_Y));
        assertEquals(DrawingView.DrawingMode.ERASE, EditorActivity.getDrawingView(b).getDrawingMode());
        assertTrue(b.findViewById(R.id.btn_eraser).isSelected());
    }

    private static ActivityController<EditorActivity> open() {
        ActivityController<EditorActivity> controller = Fixtures.newProjectEditor();
        // 500 ms lets the new editor finish its delayed setup before the test acts.
        later(500);
        return controller;
    }

    /** Recreates the editor as the system does, and waits until it is ready to draw. */
    private static EditorActivity recreate(final ActivityController<EditorActivity> controller) {
        controller.recreate();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ready means the drawing view reached INITIALIZED. The following 500 ms settles
                // the rest of the screen.
                return EditorActivity.getDrawingView(controller.get()).initState == DrawingView.State.INITIALIZED;
            }
        });
        later(500);
        return controller.get();
    }

    /**
     * In the brush chooser the editor started (for the eraser or not), takes the second kind 30
     * steps thicker and hands the result back; returns the thickness.
     */
    private static float chooseThickBrush(EditorActivity a, boolean eraser) {
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SelectBrushDialog.class.getName(), request.intent.getComponent().getClassName());
        // The default is the opposite of what is expected, so a missing extra fails the check.
        assertEquals(eraser, request.intent.getBooleanExtra("extra.is.eraser", !eraser));
        SelectBrushDialog chooser = Robolectric.buildActivity(SelectBrushDialog.class, request.intent).setup().get();
        Fixtures.idle();
        ListView kinds = (ListView) chooser.findViewById(R.id.brush_list);
        // List entry 1 is the second brush kind.
        kinds.performItemClick(kinds.getChildAt(1), 1, 1);
        Fixtures.idle();
        View thicknessRow = chooser.findViewById(R.id.brushParam_thickness);
        for (int i = 0; i < 30; i++) {
            thicknessRow.findViewById(R.id.btn_increment).performClick();
        }
        // The thickness is read from the seek bar after the 30 increments, so it reflects wherever
        // the steps stop.
        float thickness = ((FloatSeekBar) thicknessRow.findViewById(R.id.seekBar)).getValue();
        chooser.findViewById(R.id.btn_brush_done).performClick();
        assertTrue(chooser.isFinishing());
        // The chooser's result is handed to the editor by hand, because Robolectric does not
        // return it on its own.
        shadowOf(a).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        return thickness;
    }

    /** Runs the main looper as if that much time went by (animations, delayed posts), then settles. */
    private static void later(long millis) {
        // idleFor moves the looper's clock forward, so posts and animations due within that time
        // run. Fixtures.idle then settles what remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Fixtures.idle();
    }

    /** A black stroke across the middle of the current frame. */
    private static void stroke(EditorActivity a) {
        // The drag runs from (100, 150) to (250, 250) in view coordinates, through (STROKE_X,
        // STROKE_Y).
        Fixtures.drag(EditorActivity.getDrawingView(a), 100, 150, 250, 250, 8);
    }

    /** Taps the strip cell at that adapter position; taps are apart in time, so none is a double tap. */
    private static void tapFrame(EditorActivity a, int position) {
        // The cell must be laid out; findViewByPosition returns null for a position that is not on
        // screen. The later() in this helper spaces taps 500 ms apart.
        View cell = a.framesList.getLayoutManager().findViewByPosition(position);
        Fixtures.tap(a.framesList, cell.getX() + cell.getWidth() / 2f, cell.getY() + cell.getHeight() / 2f);
        later(500);
    }

    /** Presses on the strip at x, waits for the long press, moves to x1 and lets go. */
    private static void longPressDrag(EditorActivity a, float x0, float x1) {
        long down = SystemClock.uptimeMillis();
        touch(a.framesList, down, MotionEvent.ACTION_DOWN, x0);
        // Holding for 700 ms without moving passes Android's default long-press timeout before the
        // drag starts.
        later(700);
        for (int i = 1; i <= 10; i++) {
            // Ten moves of a tenth of the distance each, 50 ms apart; from 114 to 194 that is 8 px
            // per move.
            touch(a.framesList, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10);
            later(50);
        }
        touch(a.framesList, down, MotionEvent.ACTION_UP, x1);
        later(1000);
    }

    private static void touch(View view, long down, int action, float x) {
        // Every event shares the same down time, so the view treats them as one gesture. y 32 is
        // inside the strip's row.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 32, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The frame files the strip shows, in slot order (the strip lists them from the last). */
    private static List<String> frames(EditorActivity a) {
        List<String> paths = new ArrayList<String>();
        // Positions run from the last down to 1, skipping the "+" cell at 0, which turns the
        // strip's last-slot-first order into slot order.
        for (int position = a.framesAdapter.getItemCount() - 1; position >= 1; position--) {
            paths.add(((FrameItem) a.framesAdapter.getItem(position)).getForegroundBitmapPath());
        }
        return paths;
    }

    /** The frame files of the frames layer as the project on disk has them. */
    private static List<String> reloadedFrames() {
        AnimatorProjectFile live = ProjectManager.getInstance().project;
        // Layer 1 of a project freshly read from disk. Creating it may change the singleton's
        // project, so the live one is put back.
        ProjectLayer layer = AnimatorProjectFile.create(live.projectPath).getLayer(1);
        ProjectManager.getInstance().project = live;
        return layer.getImagePaths();
    }

    /** Which frames of the project on disk, in slot order, have the stroke. */
    private static void assertStrokes(boolean[] expected) {
        AnimatorProjectFile live = ProjectManager.getInstance().project;
        ProjectLayer layer = AnimatorProjectFile.create(live.projectPath).getLayer(1);
        ProjectManager.getInstance().project = live;
        boolean[] actual = new boolean[layer.getCount()];
        for (int i = 0; i < actual.length; i++) {
            Bitmap frame = layer.getItem(i);
            // The pixel is taken at a fixed fraction of the frame's width and height, so the check
            // works at any frame size. Any non-zero ARGB value counts as part of the stroke.
            actual[i] = frame.getPixel(frame.getWidth() * 291 / 600, frame.getHeight() * 246 / 600) != 0;
        }
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
    }

    /** The pixel of the current frame's layer under a point of the canvas view. */
    private static int layerPixel(EditorActivity a, float x, float y) {
        DrawingView view = EditorActivity.getDrawingView(a);
        RectF canvas = view.getCanvasRect();
        Bitmap layer = view.drawingState.currentLayer.bitmap;
        // View coordinates are scaled from the canvas rectangle to the bitmap. For example, with
        // the canvas at left 0 and 360 wide and a 720-wide bitmap, x 175 maps to 350.
        return layer.getPixel((int) ((x - canvas.left) * layer.getWidth() / canvas.width()),
                (int) ((y - canvas.top) * layer.getHeight() / canvas.height()));
    }

    /** How many rows of the current frame the stroke covers straight down through its middle. */
    private static int strokeRows(EditorActivity a) {
        int rows = 0;
        // Rows 100 to 299 cover the stroke's path, which crosses x 175 near y 200, so the count
        // measures its thickness in that column.
        for (int y = 100; y < 300; y++) {
            if (layerPixel(a, STROKE_X, y) != 0) {
                rows++;
            }
        }
        return rows;
    }

    /** What the canvas shows at the stroke's point. */
    private static int shownPixel(EditorActivity a) {
        DrawingView view = EditorActivity.getDrawingView(a);
        // The whole view is drawn into a bitmap so the result is what is shown on screen,
        // including the faint neighbour frames.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown.getPixel((int) STROKE_X, (int) STROKE_Y);
    }

    private static int shownColourButton(EditorActivity a) {
        View preview = a.findViewById(R.id.color_picker_preview);
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        // The centre pixel of the drawn preview is the colour shown on the colour button.
        return shown.getPixel(preview.getWidth() / 2, preview.getHeight() / 2);
    }

    private static Dialog openColourPicker(EditorActivity a) {
        a.findViewById(R.id.btn_color_picker).performClick();
        // The 100 ms lets the dialog appear before it is read as the latest one.
        later(100);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        return picker;
    }

    private static void waitFinishing(final EditorActivity a) {
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The activity finishes only after the dialog's action or its save has been
                // handled, so the test polls for it.
                return a.isFinishing();
            }
        });
    }
}
