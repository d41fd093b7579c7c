/*
 * Drives the editor's layers panel under Robolectric. Each test builds a project through the
 * editor, opens the panel, and works it with touch events dispatched from the window's decor view.
 * It then checks the panel's lists, timeline, preview and the project file reloaded from disk. The
 * helpers find rows through panel.selectedPosition, so a tap on the selected row's preview comes
 * before option or pick. waitForPanel records the panel in lastPanel for the after-test hook.
 * Composed frames are read from the frame cache only after stopPlayback.
 */
package garteto.layers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.renlenex.animator.Fixtures;
import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.items.FrameItem;
import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectLayer;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.utils.LayerDetailsView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The layers panel over the editor, run as a user does: a new project gets two frames of its own
 * drawing, the panel opens from the layers button, and a layer copy made in the panel gives the
 * project a second drawing layer. Frames are composed here only while the panel's playback is
 * stopped, as the panel's own changes do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LayersPanelTest {

    /** The panel last opened, whose playback a test may leave running. */
    static LayersPreviewFragment lastPanel;

    /**
     * Fixtures.startServers runs once for the whole class, before any editor is built.
     */
    @BeforeClass
    public static void servers() throws Exception {
        Fixtures.startServers();
    }

    /** A panel left open would play on into the next test's project; it stops as a pause stops it. */
    @After
    public void stopLeftPlayback() {
        // lastPanel is null when a test never opened a panel, and playbackTask is null when the
        // panel had not started playing; either way there is nothing to stop.
        if (lastPanel != null && lastPanel.playbackTask != null) {
            lastPanel.playbackTask.stop(null);
        }
        // Clearing the field keeps a later test that opens no panel from stopping this one's task
        // again.
        lastPanel = null;
    }

    @Test
    public void listsTheLayersBesideTheirTimelineAndPlaysTheAnimation() {
        EditorActivity editor = twoFrameEditor();
        // An upward swipe on the frames strip opens the panel too.
        View strip = editor.findViewById(R.id.frame_list);
        // The finger goes from the strip's centre 80 px straight up in 8 steps.
        Fixtures.drag(strip, strip.getWidth() / 2f, strip.getHeight() / 2f, strip.getWidth() / 2f, strip.getHeight() / 2f - 80, 8);
        LayersPreviewFragment panel = waitForPanel(editor);
        copySelectedLayer(editor, panel);
        // A new project counts 2 layers with its single drawing layer, so the copy makes 3.
        assertEquals(3, ProjectManager.getInstance().project.getLayersCount());

        // Rows 1 and 2 hold the two drawing layers, the original and its copy.
        for (int position = 1; position <= 2; position++) {
            View row = panel.leftList.getLayoutManager().findViewByPosition(position);
            assertNotNull(((ImageView) row.findViewById(R.id.layer_item_preview)).getDrawable());
            LayerDetailsView details = (LayerDetailsView) panel.rightList.getLayoutManager().findViewByPosition(position).findViewById(R.id.layer_details_item);
            // Each details view keeps one bitmap per frame, so two here, and the second frame's
            // bitmap must be loaded.
            assertEquals(2, details.layerBitmaps.size());
            assertNotNull(details.layerBitmaps.get(1));
        }
        // The timeline draws one marker per frame.
        assertEquals(2, panel.timeline.markerRects.size());

        // Each frame's own stroke comes and goes in the preview while the panel is open.
        final ImageView preview = (ImageView) panel.getView().findViewById(R.id.layers_preview);
        // first is a pixel drawn only on frame 0 and second one drawn only on frame 1. The two
        // waits pass only if the playback alternates between the frames.
        final int[] first = onlyIn(0, 1);
        final int[] second = onlyIn(1, 0);
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dark(preview, first) && !dark(preview, second);
            }
        });
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dark(preview, second) && !dark(preview, first);
            }
        });

        // Back closes the panel, and waitUntilClosed waits until the strip shows frames again.
        editor.onBackPressed();
        waitUntilClosed(editor);
    }

    @Test
    public void aSelectedLayerOpensInTheEditorWithItsFrames() {
        final EditorActivity editor = twoFrameEditor();
        LayersPreviewFragment panel = openPanel(editor);
        copySelectedLayer(editor, panel);
        ProjectManager manager = ProjectManager.getInstance();
        ProjectLayer original = manager.project.getLayer(1);
        ProjectLayer copy = manager.project.getLayer(2);
        // A fresh copy matches the original bitmap for bitmap.
        assertTrue(sameFrames(copy, original));

        tapView(editor, selectedRow(panel).findViewById(R.id.layer_item_preview));
        option(editor, panel, R.id.btn_edit);
        waitUntilClosed(editor);
        // Index 2 is the copy, which the copy step left selected.
        assertEquals(2, manager.layerIndex);
        // The editor's frame strip now lists the copy's image paths.
        assertEquals(copy.getImagePaths(), stripPaths(editor));
        // A stroke now goes into the copy only.
        Fixtures.drag(EditorActivity.getDrawingView(editor), 40, 150, 280, 150, 10);
        // The stroke lands in the copy's current frame, so the two layers no longer match.
        assertFalse(sameFrames(copy, original));

        panel = openPanel(editor);
        // With three layers, the row at position 2 holds layer 1, so this tap selects the
        // original.
        tapView(editor, panel.leftList.getLayoutManager().findViewByPosition(2).findViewById(R.id.layer_item_preview));
        assertEquals(1, manager.layerIndex);
        tapView(editor, selectedRow(panel).findViewById(R.id.layer_item_preview));
        option(editor, panel, R.id.btn_edit);
        waitUntilClosed(editor);
        // Editing the original brings its own paths back to the strip.
        assertEquals(original.getImagePaths(), stripPaths(editor));
    }

    @Test
    public void layerOptionsAreSavedAndPlayed() {
        EditorActivity editor = twoFrameEditor();
        LayersPreviewFragment panel = openPanel(editor);
        copySelectedLayer(editor, panel);
        tapView(editor, selectedRow(panel).findViewById(R.id.layer_item_preview));
        // A picked opacity of 40 is saved as 0.4 (checked below).
        pick(editor, panel, R.id.btn_opacity, 40);
        pick(editor, panel, R.id.btn_scale, 2);
        pick(editor, panel, R.id.btn_duration, 3);
        pick(editor, panel, R.id.btn_layer_start, 1);
        option(editor, panel, R.id.btn_auto_reverse);

        // The copy joins at frame 1 at 40 %; the playback shows it.
        final ImageView preview = (ImageView) panel.getView().findViewById(R.id.layers_preview);
        final int[] first = onlyIn(0, 1);
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                BitmapDrawable shown = (BitmapDrawable) preview.getDrawable();
                // 153 is 255 × (1 − 0.4), the value a stroke of brightness 0 at 40 % gives over a
                // pixel of brightness 255. The check allows 20 either way.
                return shown != null && Math.abs(brightness(shown.getBitmap(), first) - 153) < 20;
            }
        });
        // At slow motion 2 it shows its second frame at frame 3 (at 1 it would show its first
        // again), and it ends after three frames.
        stopPlayback(panel);
        // Playback must be stopped first, or composing here would race the panel's own task.
        assertEquals(255, brightness(composed(3), first), 40);
        // The frame count is start 1 plus duration 3, which gives 4.
        assertEquals(4, ProjectManager.getInstance().project.getFramesLength());

        // Reloading from the project path checks what was written to disk, not the in-memory
        // layer.
        AnimatorProjectFile reloaded = AnimatorProjectFile.create(ProjectManager.getInstance().project.projectPath);
        ProjectLayer copy = reloaded.getLayer(2);
        assertEquals(0.4f, copy.getOpacity(), 0.001f);
        assertEquals(2, copy.getScale());
        assertEquals(3, copy.getDuration());
        assertEquals(1, copy.getStart());
        assertTrue(copy.isAutoReverse());
        // Only the selected copy took the options; layer 1 keeps full opacity.
        assertEquals(1.0f, reloaded.getLayer(1).getOpacity(), 0.001f);
    }

    @Test
    public void aPickerLetGoWithoutAChangeKeepsTheLayersOptions() {
        EditorActivity editor = Fixtures.newProjectEditor().get();
        LayersPreviewFragment panel = openPanel(editor);
        tapView(editor, selectedRow(panel).findViewById(R.id.layer_item_preview));
        // Duration 3 and start 1 are set first so that a picker falling back to a default would
        // show in the asserts below.
        pick(editor, panel, R.id.btn_duration, 3);
        pick(editor, panel, R.id.btn_layer_start, 1);
        editor.onBackPressed();
        waitUntilClosed(editor);

        // Opened anew, each picker is touched and let go without its value changing.
        panel = openPanel(editor);
        tapView(editor, selectedRow(panel).findViewById(R.id.layer_item_preview));
        // Each picker is opened, nudged and closed in turn, and each goes back to the options
        // before the next.
        for (int id : new int[] {R.id.btn_opacity, R.id.btn_duration, R.id.btn_layer_start}) {
            option(editor, panel, id);
            nudge(editor, (NumberPicker) selectedRow(panel).findViewById(R.id.number_picker_option));
            tapView(editor, selectedRow(panel).findViewById(R.id.btn_back_to_options));
        }
        // Opacity stays 1.0 and duration and start keep 3 and 1, read from disk.
        ProjectLayer layer = AnimatorProjectFile.create(ProjectManager.getInstance().project.projectPath).getLayer(1);
        assertEquals(1.0f, layer.getOpacity(), 0.001f);
        assertEquals(3, layer.getDuration());
        assertEquals(1, layer.getStart());
    }

    @Test
    public void layersAreCopiedAndDeletedWithConfirmationButTheLastOneStays() {
        EditorActivity editor = Fixtures.newProjectEditor().get();
        LayersPreviewFragment panel = openPanel(editor);
        ProjectManager manager = ProjectManager.getInstance();
        tapView(editor, selectedRow(panel).findViewById(R.id.layer_item_preview));
        // With one drawing layer, delete shows a toast and opens no dialog, and the count stays at
        // 2.
        option(editor, panel, R.id.btn_layer_delete);
        assertEquals(editor.getString(R.string.can_not_delete_layer), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, manager.project.getLayersCount());

        option(editor, panel, R.id.btn_layer_copy);
        assertEquals(3, manager.project.getLayersCount());
        assertEquals(3, panel.leftList.getAdapter().getItemCount());
        ProjectLayer copy = manager.getCurrentLayer();
        // The copy becomes the current layer at index 2.
        assertEquals(2, manager.layerIndex);

        tapView(editor, selectedRow(panel).findViewById(R.id.layer_item_preview));
        option(editor, panel, R.id.btn_layer_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.layer_delete_confirm_text), shadowOf(dialog).getMessage().toString());
        // Nothing is deleted until the dialog's positive button is clicked, and the idle that
        // follows lets the removal finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals(2, manager.project.getLayersCount());
        // indexOf returns −1 because the copy's own object is gone from the project, not just a
        // layer with equal content.
        assertEquals(-1, manager.project.indexOf(copy));
        assertEquals(2, panel.leftList.getAdapter().getItemCount());
        // The file on disk also drops back to two layers.
        assertEquals(2, AnimatorProjectFile.create(manager.project.projectPath).getLayersCount());
    }

    @Test
    public void aLayerDraggedDownALineGoesUnderTheOneBelow() {
        EditorActivity editor = twoFrameEditor();
        LayersPreviewFragment panel = openPanel(editor);
        copySelectedLayer(editor, panel);
        tapView(editor, selectedRow(panel).findViewById(R.id.layer_item_preview));
        // The copy starts at frame 1 before it is moved, so the move can be seen in the
        // composition.
        pick(editor, panel, R.id.btn_layer_start, 1);
        tapView(editor, selectedRow(panel).findViewById(R.id.layer_item_preview));
        View row = selectedRow(panel);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() / 2f;
        float y = at[1] + row.getHeight() / 2f;
        // The drag runs from the row's centre down by its own height plus 10 px, just over one
        // line.
        Fixtures.drag(editor.getWindow().getDecorView(), x, y, x, y + row.getHeight() + 10, 10);

        ProjectManager manager = ProjectManager.getInstance();
        // The moved copy is now layer 1 at row 2, the same reverse order as before.
        assertEquals(1, manager.layerIndex);
        assertEquals(2, panel.selectedPosition);
        // The layers up to 1 now hold the copy, which starts a frame late.
        stopPlayback(panel);
        int[] first = onlyIn(0, 1);
        // Composed up to layer 1, frame 0 holds only the copy, which starts at frame 1, so the
        // pixel stays bright (about 255). Up to layer 2 adds the original's stroke, so the pixel
        // is dark (about 0).
        assertEquals(255, brightness(composed(1, 0), first), 40);
        assertEquals(0, brightness(composed(2, 0), first), 60);
        AnimatorProjectFile reloaded = AnimatorProjectFile.create(manager.project.projectPath);
        // The start values moved with their layers: 1 for the copy and 0 for the original.
        assertEquals(1, reloaded.getLayer(1).getStart());
        assertEquals(0, reloaded.getLayer(2).getStart());
    }

    @Test
    public void aStartHandleDraggedRightWidensTheStripsByItsTravel() {
        EditorActivity editor = Fixtures.newProjectEditor().get();
        LayersPreviewFragment panel = openPanel(editor);
        View details = panel.rightList.getLayoutManager().findViewByPosition(1).findViewById(R.id.layer_details_item);
        int width = panel.rightList.getLayoutParams().width;
        int[] at = new int[2];
        details.getLocationInWindow(at);
        // The finger takes the start handle 60 px to the right in 10 px steps, then rests there.
        long down = SystemClock.uptimeMillis();
        // There are twelve events. i = 0 is the press, i = 1 to 10 are moves, and i = 11 is the
        // lift. x stops growing after i = 6, at 60 px of travel.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The width is checked before the lift is dispatched, so it reflects the moves alone.
            if (action == MotionEvent.ACTION_UP) {
                // Each step widened the strips by one and a half times its travel.
                assertEquals(width + 90, panel.rightList.getLayoutParams().width);
                assertEquals(width + 90, LayersPreviewFragment.getTimelineContent(panel).getLayoutParams().width);
            }
            // Each event touches 12 px in from the details view's top left corner plus the travel
            // so far, 40 ms after the last.
            MotionEvent event = MotionEvent.obtain(down, down + 40L * i, action, at[0] + 12 + 10 * Math.min(i, 6), at[1] + 12, 0);
            editor.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        Fixtures.idle();
        // The drag is saved to disk as a start of 1.
        assertEquals(1, AnimatorProjectFile.create(ProjectManager.getInstance().project.projectPath).getLayer(1).getStart());
    }

    @Test
    public void aTapOnTheTimelinePointerLeavesTheNextSlideAlone() {
        EditorActivity editor = Fixtures.newProjectEditor().get();
        LayersPreviewFragment panel = openPanel(editor);
        int[] at = new int[2];
        panel.timeline.getLocationInWindow(at);
        // The tap and the slide both run along the middle of the timeline's track.
        float y = at[1] + panel.timeline.trackRect.centerY();
        View window = editor.getWindow().getDecorView();
        // The tap lands 22 px in from the timeline's left edge.
        Fixtures.tap(window, at[0] + 22, y);
        // The scroll offset is recorded after the tap, so that only the slide is measured.
        int scrolled = LayersPreviewFragment.getTimelineScrollView(panel).getScrollX();
        // A slide along the track away from the pointer does not take the pointer along.
        Fixtures.drag(window, at[0] + 200, y, at[0] + 260, y, 6);
        assertEquals(scrolled, LayersPreviewFragment.getTimelineScrollView(panel).getScrollX());
    }

    @Test
    public void aClearedLayerListShowsNoRows() {
        EditorActivity editor = Fixtures.newProjectEditor().get();
        LayersPreviewFragment panel = openPanel(editor);
        // A new project shows one row per layer, so two rows.
        assertEquals(2, panel.leftList.getChildCount());
        panel.leftAdapter.clear();
        // The idle lets the RecyclerView lay out again after the adapter is cleared.
        Fixtures.idle();
        assertEquals(0, panel.leftList.getChildCount());
    }

    @Test
    public void theSpeedPanelSetsThePlaybackSpeed() {
        EditorActivity editor = Fixtures.newProjectEditor().get();
        final LayersPreviewFragment panel = openPanel(editor);
        tapView(editor, panel.getView().findViewById(R.id.btn_speed));
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return panel.speedPanelVisible;
            }
        });
        SeekBar bar = (SeekBar) panel.getView().findViewById(R.id.layers_speed_bar);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // The tap lands one pixel inside the bar's right padding, at the far end of the track,
        // which sets the highest progress.
        Fixtures.tap(editor.getWindow().getDecorView(), at[0] + bar.getWidth() - bar.getPaddingRight() - 1, at[1] + bar.getHeight() / 2f);
        // Progress 23 is shown as 24 frames per second, one more than the progress.
        assertEquals(23, bar.getProgress());
        assertEquals("24", ((TextView) panel.getView().findViewById(R.id.layers_speed_text)).getText().toString());
        // 1000 / 24 uses integer division, so the delay is 41 ms.
        assertEquals(1000 / 24, panel.playbackTask.frameDelay);

        tapView(editor, panel.getView().findViewById(R.id.btn_speed_close));
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !panel.speedPanelVisible;
            }
        });
        assertEquals(View.VISIBLE, panel.getView().findViewById(R.id.btn_speed).getVisibility());
        // The speed is saved as seconds per frame: 1 / 24.
        assertEquals(1.0f / 24, AnimatorProjectFile.create(ProjectManager.getInstance().project.projectPath).getSpeed(), 1e-4f);
    }

    /** A new project with a stroke on each of two frames, the second added with the strip's plus. */
    static EditorActivity twoFrameEditor() {
        EditorActivity editor = Fixtures.newProjectEditor().get();
        View canvas = EditorActivity.getDrawingView(editor);
        // The first stroke is a diagonal on the first frame.
        Fixtures.drag(canvas, 60, 60, 250, 250, 10);
        RecyclerView frames = (RecyclerView) editor.findViewById(R.id.frame_list);
        // Position 0 of the frame strip holds the plus that adds a frame.
        View plus = frames.getLayoutManager().findViewByPosition(0);
        Fixtures.tap(frames, plus.getLeft() + plus.getWidth() / 2f, plus.getTop() + plus.getHeight() / 2f);
        // The second stroke is the opposite diagonal, so each frame has pixels the other lacks, as
        // onlyIn needs.
        Fixtures.drag(canvas, 250, 60, 60, 250, 10);
        assertEquals(2, ProjectManager.getInstance().getCurrentLayer().getCount());
        return editor;
    }

    static LayersPreviewFragment openPanel(final EditorActivity editor) {
        tapView(editor, editor.findViewById(R.id.btn_layers));
        return waitForPanel(editor);
    }

    static LayersPreviewFragment waitForPanel(final EditorActivity editor) {
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                LayersPreviewFragment panel = (LayersPreviewFragment) editor.getFragmentManager().findFragmentByTag("LayersPreviewMainFragment");
                // The panel counts as open only once it is resumed and its playback task exists,
                // because tests read playbackTask and the after-test hook stops it.
                return panel != null && panel.isResumed() && panel.playbackTask != null;
            }
        });
        // The fragment is looked up again by tag because the callable's local cannot be returned.
        lastPanel = (LayersPreviewFragment) editor.getFragmentManager().findFragmentByTag("LayersPreviewMainFragment");
        return lastPanel;
    }

    static void waitUntilClosed(final EditorActivity editor) {
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The strip must hold more than its plus item at position 0, so the frames are
                // back in the editor.
                return editor.getFragmentManager().findFragmentByTag("LayersPreviewMainFragment") == null
                        && EditorActivity.getFramesAdapter(editor).getItemCount() > 1;
            }
        });
        Fixtures.idle();
    }

    /** Opens the selected row's options and copies its layer. */
    static void copySelectedLayer(EditorActivity editor, LayersPreviewFragment panel) {
        tapView(editor, selectedRow(panel).findViewById(R.id.layer_item_preview));
        option(editor, panel, R.id.btn_layer_copy);
    }

    static View selectedRow(LayersPreviewFragment panel) {
        return panel.leftList.getLayoutManager().findViewByPosition(panel.selectedPosition);
    }

    /** Taps an option of the selected row, first sliding the options strip along when it is out of sight. */
    static void option(EditorActivity editor, LayersPreviewFragment panel, int id) {
        View row = selectedRow(panel);
        View button = row.findViewById(id);
        Rect seen = new Rect();
        // getGlobalVisibleRect is false for a button fully out of sight, and a narrower visible
        // width means it is clipped.
        if (!button.getGlobalVisibleRect(seen) || seen.width() < button.getWidth()) {
            int[] at = new int[2];
            row.getLocationInWindow(at);
            // The slide moves left 220 px, from x 340 to x 120, along the row's vertical centre to
            // bring later options into view.
            slide(editor.getWindow().getDecorView(), 340, 120, at[1] + row.getHeight() / 2f);
        }
        tapView(editor, button);
    }

    /** Opens an option's picker on the selected row, types the value into it and goes back to the options. */
    static void pick(EditorActivity editor, LayersPreviewFragment panel, int id, int value) {
        option(editor, panel, id);
        NumberPicker picker = (NumberPicker) selectedRow(panel).findViewById(R.id.number_picker_option);
        // The tap gives the picker's text input focus, which is asserted below.
        tapView(editor, picker);
        EditText input = null;
        // The loop keeps the last EditText child it finds.
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (picker.getChildAt(i) instanceof EditText) {
                input = (EditText) picker.getChildAt(i);
            }
        }
        assertTrue(input.hasFocus());
        input.setText(String.valueOf(value));
        // The DONE action makes the picker take the typed value, and the idle lets it be applied.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Fixtures.idle();
        tapView(editor, selectedRow(panel).findViewById(R.id.btn_back_to_options));
    }

    /** A finger presses the picker, slides just past the touch slop, rests there and lifts: a scroll that moves no value. */
    static void nudge(EditorActivity editor, NumberPicker picker) {
        int[] at = new int[2];
        picker.getLocationInWindow(at);
        float x = at[0] + picker.getWidth() / 2f;
        float y = at[1] + picker.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 8; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The first event is at the centre and every later one is 20 px lower. Moves 1 to 7
            // sit on the same point, so the lift carries no velocity.
            MotionEvent event = MotionEvent.obtain(down, down + 40L * i, action, x, i == 0 ? y : y + 20, 0);
            editor.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        Fixtures.idle();
    }

    /** A finger slides slowly from x0 to x1 and lifts, so the strip stops where it is without a fling. */
    static void slide(View view, float x0, float x1, float y) {
        long down = SystemClock.uptimeMillis();
        // There is one move per pixel of distance, 40 ms apart. For example, 340 to 120 gives 220
        // moves, plus the press and the lift.
        int steps = (int) Math.abs(x1 - x0);
        for (int i = 0; i <= steps + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps + 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // min(i, steps) keeps the lift at x1.
            MotionEvent event = MotionEvent.obtain(down, down + 40L * i, action, x0 + (x1 - x0) * Math.min(i, steps) / steps, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        Fixtures.idle();
    }

    /** A tap on the middle of a view, dispatched from the window as a finger does. */
    static void tapView(EditorActivity editor, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Coordinates come from getLocationInWindow because the event is dispatched to the decor
        // view, whose origin is the window's.
        Fixtures.tap(editor.getWindow().getDecorView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    static ArrayList<String> stripPaths(EditorActivity editor) {
        ArrayList<String> paths = new ArrayList<>();
        // The walk runs from the strip's last item down to 1, skipping the plus at 0, so the paths
        // come out in reverse strip order.
        for (int position = EditorActivity.getFramesAdapter(editor).getItemCount() - 1; position >= 1; position--) {
            paths.add(((FrameItem) EditorActivity.getFramesAdapter(editor).getItem(position)).getForegroundBitmapPath());
        }
        return paths;
    }

    static boolean sameFrames(ProjectLayer a, ProjectLayer b) {
        // Only a's frame count is walked, with each frame loaded from disk and compared pixel by
        // pixel.
        for (int i = 0; i < a.getCount(); i++) {
            if (!AppUtils.loadBitmap(a.getItemPath(i)).sameAs(AppUtils.loadBitmap(b.getItemPath(i)))) {
                return false;
            }
        }
        return true;
    }

    /** A pixel drawn on frame a of layer 1 but not on frame b. */
    static int[] onlyIn(int a, int b) {
        ProjectLayer layer = ProjectManager.getInstance().project.getLayer(1);
        Bitmap in = AppUtils.loadBitmap(layer.getItemPath(a));
        Bitmap out = AppUtils.loadBitmap(layer.getItemPath(b));
        // Every second pixel in each direction is scanned, and the first opaque in frame a and
        // transparent in frame b is returned.
        for (int y = 0; y < in.getHeight(); y += 2) {
            for (int x = 0; x < in.getWidth(); x += 2) {
                if (Color.alpha(in.getPixel(x, y)) == 255 && Color.alpha(out.getPixel(x, y)) == 0) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("the frames are alike");
    }

    /** Stops the panel's playback as its own changes do, so the frames can be composed here. */
    static void stopPlayback(LayersPreviewFragment panel) {
        // The listener is empty; the call is made only to stop the task.
        LayersPreviewFragment.stopPlayback(panel, new com.renlenex.animator.utils.PlaybackTask.PlaybackListener() {
            @Override
            public void onStopped() {
            }
        });
    }

    /** The frame as the playback shows it: every layer composed. */
    static Bitmap composed(int frame) {
        // The highest layer index is the count minus one, so this composes every layer.
        return composed(ProjectManager.getInstance().project.getLayersCount() - 1, frame);
    }

    static Bitmap composed(int upToLayer, int frame) {
        // The composition is read from the file the frame cache names for that layer and frame.
        return AppUtils.loadBitmap(FrameCache.getInstance().getFramePath(upToLayer, frame, false));
    }

    static int brightness(Bitmap bitmap, int[] at) {
        int pixel = bitmap.getPixel(at[0], at[1]);
        // A transparent pixel counts as 255, as bright as an empty spot; otherwise the value is
        // the mean of red, green and blue, so opaque black gives 0.
        return Color.alpha(pixel) == 0 ? 255 : (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
    }

    static boolean dark(ImageView preview, int[] at) {
        BitmapDrawable drawable = (BitmapDrawable) preview.getDrawable();
        // A preview with no drawable yet never counts as dark.
        return drawable != null && brightness(drawable.getBitmap(), at) < 100;
    }
}
