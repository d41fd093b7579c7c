/*
 * Robolectric tests that drive the editor through its undo and redo buttons, checking the current
 * layer's pixels, which buttons are enabled, and the snapshot files the history keeps in the
 * project folder. Each test opens a new project editor from Fixtures. It draws with stroke(),
 * which waits until the history's current snapshot changes, and presses buttons with click(),
 * which waits until the history manager is no longer busy. Both helpers then idle, so assertions
 * see a settled state. layer() copies the bitmap, so a captured step cannot change later. The
 * tests also cover the twenty-step cap, reloading on recreation, and index files that fail to
 * load.
 */
package com.renlenex.animator.activities;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;

import com.mobilelabs.animator.R;
import com.renlenex.animator.Fixtures;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.overlay.ImageOverlay;
import com.renlenex.animator.drawing.overlay.TextOverlay;
import com.renlenex.animator.drawing.project.Project;
import com.renlenex.animator.drawing.state.Snapshot;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.photo.exception.InvalidIndexFileException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import garteto.history.HistoryManager;
import garteto.history.SnapshotIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Undo and redo in the editor: the buttons step the frame through its history, which is kept on
 * disk in the drawing project and read back when the editor is recreated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class EditorHistoryTest {

    @BeforeClass
    public static void servers() throws IOException {
        Fixtures.startServers();
    }

    @Test
    public void undoAndRedoRestoreTheExactPixels() {
        ActivityController<EditorActivity> editor = Fixtures.newProjectEditor();
        // A freshly opened frame has nothing to undo.
        assertButtons(editor, false, false);
        // Strokes at y 150 and 250 land on different rows, so the two captured layers differ,
        // which the next assertion confirms.
        Bitmap afterFirst = stroke(editor, 150);
        Bitmap afterSecond = stroke(editor, 250);
        assertFalse(afterFirst.sameAs(afterSecond));
        assertButtons(editor, true, false);
        // Layer visibility is captured here so the test can check that undo changes pixels only,
        // not which layers are shown.
        List<Boolean> visible = visibility(editor);

        click(editor, R.id.btn_undo);
        assertTrue(layer(editor).sameAs(afterFirst));
        assertButtons(editor, true, true);
        assertEquals(visible, visibility(editor));

        click(editor, R.id.btn_redo);
        assertTrue(layer(editor).sameAs(afterSecond));
        assertButtons(editor, true, false);

        // Two undos from the newest step reach the blank start, so undo turns off and redo stays
        // on.
        click(editor, R.id.btn_undo);
        click(editor, R.id.btn_undo);
        assertButtons(editor, false, true);
        stroke(editor, 300);
        // A new step drops the steps that could be redone.
        assertButtons(editor, true, false);
    }

    @Test
    public void undoFirstClosesAnOpenTextOrPhotoOverlay() {
        ActivityController<EditorActivity> editor = Fixtures.newProjectEditor();
        Bitmap blank = layer(editor);
        Bitmap afterStroke = stroke(editor, 200);
        DrawingView view = EditorActivity.getDrawingView(editor.get());

        // With a text overlay open, the first undo only closes it and returns to BRUSH mode; the
        // stroke stays on the layer.
        view.setEditingMode(DrawingView.EditingMode.TEXT);
        view.textController.setOverlay(new TextOverlay("Hi", new Paint(), new Paint(), false, 0, false, 0xff000000, 0xff000000));
        click(editor, R.id.btn_undo);
        assertNull(view.textController.overlay);
        assertEquals(DrawingView.EditingMode.BRUSH, view.getEditingMode());
        assertTrue(layer(editor).sameAs(afterStroke));

        // A photo overlay is likewise closed by undo without touching the layer.
        view.photoController.setOverlay(new ImageOverlay(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        click(editor, R.id.btn_undo);
        assertNull(view.photoController.overlay);
        assertTrue(layer(editor).sameAs(afterStroke));

        // Only the third undo, with no overlay open, takes the stroke away.
        click(editor, R.id.btn_undo);
        assertTrue(layer(editor).sameAs(blank));
    }

    @Test
    public void theTwentyFirstStepDropsTheOldest() {
        ActivityController<EditorActivity> editor = Fixtures.newProjectEditor();
        HistoryManager history = EditorActivity.getDrawingView(editor.get()).drawingState.historyManager;
        List<String> dropped = new ArrayList<>();
        // The keys of the starting snapshot and of the one after the first stroke are kept,
        // because the cap should drop exactly these two.
        dropped.add(history.getCurrentSnapshot().key);
        stroke(editor, 70);
        dropped.add(history.getCurrentSnapshot().key);
        Bitmap oldestKept = stroke(editor, 85);
        // The loop adds 19 strokes at y 100 to 370 in 15 px steps (55 + 15 * 3 to 55 + 15 * 21),
        // for 21 strokes in all. With the starting snapshot that makes 22 snapshots, and the cap
        // keeps 20.
        for (int i = 3; i <= 21; i++) {
            stroke(editor, 55 + 15 * i);
        }
        assertEquals(20, history.history.items.size());

        final File root = EditorActivity.getDrawingView(editor.get()).drawingState.project.getRootFolder();
        for (final String key : dropped) {
            // The dropped files are polled for because their removal may finish after the stroke's
            // snapshot is in place.
            Fixtures.waitFor(() -> !new File(root, key).exists());
        }
        for (Snapshot kept : history.history.items) {
            assertTrue(new File(root, kept.key).exists());
        }

        int undos = 0;
        // Undo is pressed until the button turns off; 20 kept snapshots give 19 steps back to the
        // oldest, which is the layer after the stroke at y 85.
        while (editor.get().findViewById(R.id.btn_undo).isEnabled()) {
            click(editor, R.id.btn_undo);
            undos++;
        }
        assertEquals(19, undos);
        assertTrue(layer(editor).sameAs(oldestKept));
    }

    @Test
    public void theHistoryReloadsFromDiskWhenTheEditorIsRecreated() {
        ActivityController<EditorActivity> editor = Fixtures.newProjectEditor();
        Bitmap afterFirst = stroke(editor, 150);
        Bitmap afterSecond = stroke(editor, 250);
        // One undo leaves a step to redo. After recreation, both buttons enabled shows that the
        // redo side was also read back from disk.
        click(editor, R.id.btn_undo);

        recreate(editor);
        assertTrue(layer(editor).sameAs(afterFirst));
        assertButtons(editor, true, true);
        click(editor, R.id.btn_redo);
        assertTrue(layer(editor).sameAs(afterSecond));
        click(editor, R.id.btn_undo);
        click(editor, R.id.btn_undo);
        assertButtons(editor, false, true);
    }

    @Test
    public void aBrokenIndexFileIsReportedNotCrashedOn() {
        ActivityController<EditorActivity> editor = Fixtures.newProjectEditor();
        stroke(editor, 200);
        Project project = EditorActivity.getDrawingView(editor.get()).drawingState.project;
        String selected = EditorActivity.getDrawingView(editor.get()).drawingState.historyManager.getCurrentSnapshot().key;

        // Keys of snapshots that are not there, or a last step whose chain misses the selected one.
        String[][] indexes = {{UUID.randomUUID().toString(), UUID.randomUUID().toString()}, {selected, UUID.randomUUID().toString()}};
        for (String[] index : indexes) {
            // Each index is written as two newline-separated keys, and loadHistory must reject
            // each one with InvalidIndexFileException.
            SnapshotIO.writeIndex(project, index[0] + "\n" + index[1]);
            try {
                SnapshotIO.loadHistory(project);
                fail("index accepted: " + index[0] + " " + index[1]);
            } catch (InvalidIndexFileException expected) {
            }
        }

        // A one-line index makes the recreated editor fail to load. The test waits for the
        // DrawingView log entry instead of an exception.
        SnapshotIO.writeIndex(project, "not an index");
        editor.recreate();
        Fixtures.waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DrawingView")) {
                if (item.msg.contains("Index file must contain 2 lines")) {
                    return true;
                }
            }
            return false;
        });
        Fixtures.idle();
        // The editor stays up, without a drawing.
        assertFalse(editor.get().isFinishing());
        assertEquals(DrawingView.State.INITIALIZING, EditorActivity.getDrawingView(editor.get()).initState);
    }

    /** A horizontal stroke across the canvas at view height y; the current layer once it is saved. */
    private static Bitmap stroke(ActivityController<EditorActivity> editor, float y) {
        final HistoryManager history = EditorActivity.getDrawingView(editor.get()).drawingState.historyManager;
        final Snapshot before = history.getCurrentSnapshot();
        Fixtures.drag(EditorActivity.getDrawingView(editor.get()), 40, y, 320, y, 2);
        // The comparison is by reference, so the wait ends once the history holds a new current
        // Snapshot object.
        Fixtures.waitFor(() -> history.getCurrentSnapshot() != before);
        Fixtures.idle();
        return layer(editor);
    }

    private static void click(final ActivityController<EditorActivity> editor, int id) {
        editor.get().findViewById(id).performClick();
        final HistoryManager history = EditorActivity.getDrawingView(editor.get()).drawingState.historyManager;
        // A button click may start history work that runs later, so the click counts as done only
        // once the manager reports not busy.
        Fixtures.waitFor(() -> !history.isBusy());
        Fixtures.idle();
    }

    /** Recreates the editor and waits until its frames are loaded into the restored drawing. */
    private static void recreate(final ActivityController<EditorActivity> editor) {
        editor.recreate();
        // The editor counts as restored once its frames adapter exists and has a listener set.
        Fixtures.waitFor(() -> EditorActivity.getFramesAdapter(editor.get()) != null
                && EditorActivity.getFramesAdapter(editor.get()).listener != null);
        Fixtures.idle();
    }

    private static Bitmap layer(ActivityController<EditorActivity> editor) {
        // copy(..., false) gives an immutable snapshot of the live bitmap, which later strokes
        // keep changing.
        return EditorActivity.getDrawingView(editor.get()).drawingState.currentLayer.bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    private static List<Boolean> visibility(ActivityController<EditorActivity> editor) {
        List<Boolean> visible = new ArrayList<>();
        for (BitmapLayer layer : EditorActivity.getDrawingView(editor.get()).drawingState.layers) {
            visible.add(layer.visible);
        }
        return visible;
    }

    private static void assertButtons(ActivityController<EditorActivity> editor, boolean undo, boolean redo) {
        View undoButton = editor.get().findViewById(R.id.btn_undo);
        View redoButton = editor.get().findViewById(R.id.btn_redo);
        // The messages name which button failed, since both checks compare plain booleans.
        assertEquals("undo enabled", undo, undoButton.isEnabled());
        assertEquals("redo enabled", redo, redoButton.isEnabled());
    }
}
