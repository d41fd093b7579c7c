/*
 * Drives the editor's selection tool through clicks and touch events on a new project, then checks
 * the layer's pixels, the selection mask, its undo history and the saved frame files. Setup opens
 * the editor and draws two horizontal strokes; each test opens the selection with openSelection,
 * selects on the selection view, cuts or copies, waits in waitForPiece until the controller has a
 * box, moves or transforms it and presses Apply or Cancel. Mask rendering and undo run on
 * SelectionDrawController.executor, so waitForTasks comes before any read of the mask. The alpha
 * helper maps each checked view point to a bitmap pixel through the canvas rectangle.
 */
package com.renlenex.animator.select;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.mobilelabs.animator.R;
import com.renlenex.animator.Fixtures;
import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.items.FrameItem;
import com.renlenex.animator.project.ProjectLayer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import com.renlenex.animator.util.AppUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The selection over the editor's canvas, driven as a user does: the tools button opens it, the
 * tool buttons and touches on its view select, cut or copy and transform, Apply or Cancel close it.
 * Points are in the canvas view's coordinates, which the selection view shares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SelectionFragmentTest {

    private EditorActivity activity;
    private DrawingView drawingView;
    /** The canvas in view coordinates. */
    private RectF canvas;
    /**
     * The canvas's vertical centre in view coordinates, where the first stroke runs; the second
     * runs 40 below it.
     */
    private float cy;

    @BeforeClass
    public static void servers() throws Exception {
        Fixtures.startServers();
    }

    /** A new project with two strokes across the frame, at cy and cy + 40. */
    @Before
    public void drawTwoStrokes() {
        activity = Fixtures.newProjectEditor().get();
        drawingView = EditorActivity.getDrawingView(activity);
        canvas = drawingView.getCanvasRect();
        cy = canvas.centerY();
        // Each stroke spans the canvas width less 20 at each end, in 10 drag steps.
        Fixtures.drag(drawingView, canvas.left + 20, cy, canvas.right - 20, cy, 10);
        Fixtures.drag(drawingView, canvas.left + 20, cy + 40, canvas.right - 20, cy + 40, 10);
    }

    @Test
    public void rectangleCutMovedAndAppliedIsOneUndoStepWithANewThumb() {
        SelectionFragment fragment = openSelection();
        View view = selectionView();
        FrameItem item = (FrameItem) EditorActivity.getFramesAdapter(activity).getItem(EditorActivity.getCurrentFrameIndex(activity));
        // Signature and thumb are taken before editing so the end can show that Apply replaced
        // both.
        Object signature = item.getSignature();
        Bitmap thumb = AppUtils.loadBitmap(item.getFrameThumbPath());
        click(R.id.selection_tool_rectangle);
        // The rectangle spans x 40 to 120 and y cy - 30 to cy + 70, so it holds a piece of both
        // strokes.
        Fixtures.drag(view, 40, cy - 30, 120, cy + 70, 5);
        click(R.id.selection_cut);
        waitForPiece(fragment);
        // Starting inside the piece at (80, cy + 20) and ending at (180, cy + 120) moves it by 100
        // both ways: the stroke pixel at (80, cy) lands at (180, cy + 100) and the one at (80, cy
        // + 40) at (180, cy + 140).
        Fixtures.drag(view, 80, cy + 20, 180, cy + 120, 10);
        click(R.id.selection_apply);

        Bitmap layer = drawingView.drawingState.currentLayer.bitmap;
        assertEquals(0, alpha(layer, 80, cy));
        assertEquals(0, alpha(layer, 80, cy + 40));
        assertTrue(alpha(layer, 180, cy + 100) > 200);
        assertTrue(alpha(layer, 180, cy + 140) > 200);
        // Between the two moved strokes the piece stays transparent, and at x 300, outside the
        // rectangle, the original stroke remains.
        assertEquals(0, alpha(layer, 180, cy + 120));
        assertTrue(alpha(layer, 300, cy) > 200);
        // saved into the frame's file, with a new thumb signature
        ProjectLayer projectLayer = EditorActivity.getProjectSession(activity).getCurrentLayer();
        // The current frame's file is the layer item at the adapter's item count - 1 minus the
        // current frame index.
        int slot = EditorActivity.getFramesAdapter(activity).getItemCount() - 1 - EditorActivity.getCurrentFrameIndex(activity);
        assertTrue(AppUtils.loadBitmap(projectLayer.getItemPath(slot)).sameAs(layer));
        assertNotSame(signature, item.getSignature());
        assertFalse(AppUtils.loadBitmap(item.getFrameThumbPath()).sameAs(thumb));
        assertClosed();

        click(R.id.btn_undo);
        // Undo is awaited by polling, since the restored pixel at (80, cy) is what shows it has
        // run.
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alpha(drawingView.drawingState.currentLayer.bitmap, 80, cy) > 200;
            }
        });
        assertEquals(0, alpha(drawingView.drawingState.currentLayer.bitmap, 180, cy + 100));
        // One undo removed the whole cut, move and apply; the steps of the strokes drawn in setup
        // are still there.
        assertTrue(drawingView.drawingState.historyManager.canUndo());
    }

    @Test
    public void lassoCopyKeepsTheSource() {
        SelectionFragment fragment = openSelection();
        View view = selectionView();
        click(R.id.selection_tool_lasso);
        long down = SystemClock.uptimeMillis();
        // A closed quadrilateral from x 30 to 130 and y cy - 30 to cy + 60 around both strokes;
        // the last point returns near the first.
        float[][] points = {{30, cy - 30}, {130, cy - 30}, {130, cy + 60}, {30, cy + 60}, {30, cy - 25}};
        // Raw events with set times, 40 ms apart and the lift at 400 ms, place every vertex
        // exactly where given.
        dispatch(view, down, 0, MotionEvent.ACTION_DOWN, points[0][0], points[0][1]);
        for (int i = 1; i < points.length; i++) {
            dispatch(view, down, 40 * i, MotionEvent.ACTION_MOVE, points[i][0], points[i][1]);
        }
        dispatch(view, down, 400, MotionEvent.ACTION_UP, points[4][0], points[4][1]);
        click(R.id.selection_copy);
        waitForPiece(fragment);
        Fixtures.drag(view, 80, cy + 20, 180, cy + 120, 10);
        click(R.id.selection_apply);

        Bitmap layer = drawingView.drawingState.currentLayer.bitmap;
        // With copy the source strokes stay, while the copy moved by 100 in x and y shows at (180,
        // cy + 100) and (180, cy + 140); (250, cy + 100) would come from (150, cy), right of the
        // lasso's x 130, so it stays empty.
        assertTrue(alpha(layer, 80, cy) > 200);
        assertTrue(alpha(layer, 80, cy + 40) > 200);
        assertTrue(alpha(layer, 180, cy + 100) > 200);
        assertTrue(alpha(layer, 180, cy + 140) > 200);
        // outside the lasso nothing was copied
        assertEquals(0, alpha(layer, 250, cy + 100));
    }

    @Test
    public void brushEraserAndOvalSelectAndUndoDropsTheLastStep() {
        final SelectionFragment fragment = openSelection();
        final SelectionDrawController controller = fragment.selectionController;
        View view = selectionView();
        // With no tool clicked the brush is in use; two vertical strokes at x 60 and x 120, each
        // from cy to cy + 60, give two mask steps.
        Fixtures.drag(view, 60, cy, 60, cy + 60, 6);
        Fixtures.drag(view, 120, cy, 120, cy + 60, 6);
        waitForTasks();
        assertTrue(alpha(controller.mask, 120, cy + 30) > 0);
        click(R.id.selection_undo);
        waitForTasks();
        // Undo drops the second stroke, leaving one history item and the mask only at x 60.
        assertEquals(1, controller.history.items.size());
        assertEquals(0, alpha(controller.mask, 120, cy + 30));
        assertTrue(alpha(controller.mask, 60, cy + 30) > 0);

        click(R.id.selection_tool_eraser);
        // A horizontal eraser drag along cy + 30 crosses the x 60 stroke; the mask 25 above that
        // line remains.
        Fixtures.drag(view, 30, cy + 30, 90, cy + 30, 6);
        waitForTasks();
        assertEquals(0, alpha(controller.mask, 60, cy + 30));
        assertTrue(alpha(controller.mask, 60, cy + 5) > 0);

        click(R.id.selection_tool_oval);
        // The oval fills the box x 150 to 250, y cy - 10 to cy + 70: its centre (200, cy + 30) is
        // inside, while (155, cy - 5) gives (45/50)² + (35/40)² ≈ 1.58 > 1, outside the ellipse.
        Fixtures.drag(view, 150, cy - 10, 250, cy + 70, 6);
        waitForTasks();
        assertTrue(alpha(controller.mask, 200, cy + 30) > 0);
        assertEquals(0, alpha(controller.mask, 155, cy - 5));

        // undo after a cut puts the cut pixels back and drops the piece
        click(R.id.selection_cut);
        waitForPiece(fragment);
        // The cut clears the stroke at (200, cy), inside the oval, from the shown frame.
        assertEquals(0, alpha(controller.frame, 200, cy));
        click(R.id.selection_undo);
        assertNull(controller.box);
        assertTrue(alpha(controller.frame, 200, cy) > 200);
    }

    @Test
    public void aSelectedDotOnePixelAcrossIsCutAsAOnePixelPiece() {
        Bitmap layer = drawingView.drawingState.currentLayer.bitmap;
        // k converts view distances to layer pixels, as in alpha; the layer is cleared and a
        // single black pixel set under the view point (60, cy + 30).
        float k = layer.getWidth() / canvas.width();
        layer.eraseColor(0);
        layer.setPixel((int) ((60 - canvas.left) * k), (int) ((cy + 30 - canvas.top) * k), Color.BLACK);
        SelectionFragment fragment = openSelection();
        // A brush drag from (60, cy) to (60, cy + 60) covers the dot.
        Fixtures.drag(selectionView(), 60, cy, 60, cy + 60, 6);
        waitForTasks();
        click(R.id.selection_cut);
        waitForPiece(fragment);
        assertEquals(1, fragment.cutBitmap.getWidth());
        assertEquals(1, fragment.cutBitmap.getHeight());
        assertEquals(0, alpha(fragment.selectionController.frame, 60, cy + 30));
    }

    @Test
    public void flipTwoFingersAndTheRotateHandleTransformThePieceAsShown() {
        // a short stroke under the left part of the others: the piece is not symmetric
        Fixtures.drag(drawingView, 50, cy + 80, 100, cy + 80, 5);
        SelectionFragment fragment = openSelection();
        View view = selectionView();
        click(R.id.selection_tool_rectangle);
        // The rectangle from x 40 to 200 and y cy - 20 to cy + 100 covers all three strokes, the
        // short one at cy + 80 included.
        Fixtures.drag(view, 40, cy - 20, 200, cy + 100, 5);
        click(R.id.selection_cut);
        waitForPiece(fragment);
        SelectionBox box = fragment.selectionController.box;
        // The width before the pinch, against which its scaling is measured.
        float width = box.bounds.width();
        click(R.id.selection_flip_horizontal);
        // fingers 80 apart spread to 126 and turned by 18.4 degrees
        float x = box.bounds.centerX();
        float y = box.bounds.centerY();
        // The vector between the fingers goes from (80, 0) to (120, 40): length 80 to √16000 ≈
        // 126.5, a factor of about 1.58 on the width, and atan2(40, 120) ≈ 18.4 degrees.
        pinch(view, x - 50, y + 10, x + 30, y + 10, x - 70, y - 10, x + 50, y + 30);
        assertEquals(width * Math.sqrt(120 * 120 + 40 * 40) / 80, box.bounds.width(), 1);
        assertEquals(18.4, box.angle, 0.5);
        // the rotate handle, drawn above the top right corner, dragged a further quarter turn
        float[] handle = shown(box, box.bounds.right, box.bounds.top - box.rotateHandleSize);
        float[] center = shown(box, box.bounds.centerX(), box.bounds.centerY());
        float[] target = SelectionGeometry.rotatePoint(handle, center[0], center[1], 90);
        Fixtures.drag(view, handle[0], handle[1], target[0], target[1], 8);
        assertEquals(108.4, box.angle, 1.5);
        // Taken before Apply from the final box: after the flip the short stroke sits near the
        // bottom right, and the mirrored spot near the bottom left must stay empty.
        float[] shortStroke = shown(box, box.bounds.right - 0.15f * box.bounds.width(), box.bounds.bottom - 0.1f * box.bounds.height());
        float[] mirror = shown(box, box.bounds.left + 0.15f * box.bounds.width(), box.bounds.bottom - 0.1f * box.bounds.height());
        click(R.id.selection_apply);

        Bitmap layer = drawingView.drawingState.currentLayer.bitmap;
        assertTrue(alpha(layer, shortStroke[0], shortStroke[1]) > 200);
        assertEquals(0, alpha(layer, mirror[0], mirror[1]));
    }

    /** Where a point of the box's unturned bounds is shown: turned by its angle about its pivot. */
    private static float[] shown(SelectionBox box, float x, float y) {
        // The pivot is held as fractions of the bounds, so (0.5, 0.5) turns about the centre; the
        // angle is in degrees, as the 90 and 18.4 used in the test show.
        return SelectionGeometry.rotatePoint(new float[] {x, y}, box.bounds.left + box.pivot.x * box.bounds.width(),
                box.bounds.top + box.pivot.y * box.bounds.height(), box.angle);
    }

    @Test
    public void cancelLeavesTheFrameUnchanged() {
        // An immutable copy, since the live layer bitmap is edited while the selection is open.
        Bitmap before = drawingView.drawingState.currentLayer.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        SelectionFragment fragment = openSelection();
        View view = selectionView();
        click(R.id.selection_tool_rectangle);
        Fixtures.drag(view, 40, cy - 30, 120, cy + 70, 5);
        click(R.id.selection_cut);
        waitForPiece(fragment);
        Fixtures.drag(view, 80, cy + 20, 180, cy + 120, 10);
        click(R.id.selection_cancel);

        assertTrue(drawingView.drawingState.currentLayer.bitmap.sameAs(before));
        ProjectLayer projectLayer = EditorActivity.getProjectSession(activity).getCurrentLayer();
        int slot = EditorActivity.getFramesAdapter(activity).getItemCount() - 1 - EditorActivity.getCurrentFrameIndex(activity);
        assertTrue(AppUtils.loadBitmap(projectLayer.getItemPath(slot)).sameAs(before));
        assertClosed();
    }

    @Test
    public void changingFramesWhileOpenShowsTheNewFrameAndAppliesThere() {
        SelectionFragment fragment = openSelection();
        SelectionDrawController controller = fragment.selectionController;
        View view = selectionView();
        // the selection covers the canvas view exactly, so the frames strip stays free
        int[] shownAt = new int[2];
        int[] canvasAt = new int[2];
        view.getLocationOnScreen(shownAt);
        drawingView.getLocationOnScreen(canvasAt);
        assertArrayEquals(canvasAt, shownAt);
        assertEquals(drawingView.getHeight(), view.getHeight());
        click(R.id.selection_tool_rectangle);
        Fixtures.drag(view, 40, cy - 30, 120, cy + 70, 5);
        RecyclerView frames = (RecyclerView) activity.findViewById(R.id.frame_list);
        // the add-frame cell: a new blank frame becomes current and the selection starts over on it
        tapFrame(frames, 0);
        assertEquals(0, opaquePixels(controller.frame));
        assertFalse(controller.history.hasHistory());
        // the drawn frame shows faintly beside it
        assertTrue(alpha(controller.nextFrame, 80, cy) > 200);
        // back to the drawn frame, now at position 2
        tapFrame(frames, 2);
        assertTrue(alpha(controller.frame, 80, cy) > 200);
        Fixtures.drag(view, 40, cy - 30, 120, cy + 70, 5);
        click(R.id.selection_cut);
        waitForPiece(fragment);
        Fixtures.drag(view, 80, cy + 20, 180, cy + 120, 10);
        click(R.id.selection_apply);

        // With the add cell and two frames the adapter holds 3 items, so by count - 1 - position
        // the drawn frame at position 2 is item 0 and the blank one at position 1 is item 1; only
        // item 0 changed.
        ProjectLayer projectLayer = EditorActivity.getProjectSession(activity).getCurrentLayer();
        assertEquals(0, alpha(AppUtils.loadBitmap(projectLayer.getItemPath(0)), 80, cy));
        assertTrue(alpha(AppUtils.loadBitmap(projectLayer.getItemPath(0)), 180, cy + 100) > 200);
        assertEquals(0, opaquePixels(AppUtils.loadBitmap(projectLayer.getItemPath(1))));
    }

    private SelectionFragment openSelection() {
        // The selection button is reached through the more-tools button; the fragment is then
        // found by the same tag assertClosed checks is gone.
        click(R.id.btn_more_tools);
        click(R.id.btn_selection);
        return (SelectionFragment) activity.getFragmentManager().findFragmentByTag("SelectionMainFragment");
    }

    private View selectionView() {
        return activity.findViewById(R.id.selection_view);
    }

    private void click(int id) {
        // Fixtures.idle follows each click so work the click posts runs before the test goes on.
        activity.findViewById(id).performClick();
        Fixtures.idle();
    }

    private void assertClosed() {
        // Closed means the fragment is removed and both the canvas view and the top buttons are
        // visible.
        assertNull(activity.getFragmentManager().findFragmentByTag("SelectionMainFragment"));
        assertEquals(View.VISIBLE, drawingView.getVisibility());
        assertEquals(View.VISIBLE, EditorActivity.getTopButtons(activity).getVisibility());
    }

    private static void waitForPiece(final SelectionFragment fragment) {
        // The piece appears after cut or copy asynchronously, so this polls until the controller
        // has a box.
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.selectionController.box != null;
            }
        });
    }

    /** Waits until the mask renders and undo steps asked so far have run and handed over their result. */
    private static void waitForTasks() {
        // A task that does nothing, queued on the controller's executor; its completion, followed
        // by Fixtures.idle, is the signal this helper waits for.
        final FutureTask<Void> marker = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() {
                return null;
            }
        });
        SelectionDrawController.executor.execute(marker);
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return marker.isDone();
            }
        });
        Fixtures.idle();
    }

    /** The alpha of a frame-sized bitmap at a point of the canvas view. */
    private int alpha(Bitmap bitmap, float viewX, float viewY) {
        // k is bitmap pixels per view pixel: a 720-pixel-wide bitmap on a 360-wide canvas gives k
        // = 2, so view x 80 with canvas.left 0 reads column 160; the same k serves for y.
        float k = bitmap.getWidth() / canvas.width();
        return Color.alpha(bitmap.getPixel((int) ((viewX - canvas.left) * k), (int) ((viewY - canvas.top) * k)));
    }

    private static int opaquePixels(Bitmap bitmap) {
        int count = 0;
        // Samples every second row and column; callers compare the count only with 0.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void tapFrame(RecyclerView list, int position) {
        // Only cells laid out on screen are searched; a position with no visible cell fails the
        // test.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (list.getChildAdapterPosition(child) == position) {
                Fixtures.tap(list, child.getLeft() + child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f);
                return;
            }
        }
        throw new AssertionError("no frame cell at " + position);
    }

    private static void dispatch(View view, long down, long dt, int action, float x, float y) {
        // A single-pointer event at down + dt, recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(down, down + dt, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers from (ax0, ay0) and (bx0, by0) to (ax1, ay1) and (bx1, by1), in steps, then lifted. */
    private static void pinch(View view, float ax0, float ay0, float bx0, float by0, float ax1, float ay1, float bx1, float by1) {
        long down = SystemClock.uptimeMillis();
        // Pointer index 1 packed into the action bits, marking the second finger in POINTER_DOWN
        // and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        dispatch(view, down, 0, MotionEvent.ACTION_DOWN, ax0, ay0);
        twoFingers(view, down, 10, MotionEvent.ACTION_POINTER_DOWN | second, ax0, ay0, bx0, by0);
        for (int i = 1; i <= 10; i++) {
            float t = i / 10f;
            // Ten moves, 30 ms apart, place both fingers at fraction t = i / 10 of the way, ending
            // exactly on the targets.
            twoFingers(view, down, 10 + 30 * i, MotionEvent.ACTION_MOVE, ax0 + (ax1 - ax0) * t, ay0 + (ay1 - ay0) * t,
                    bx0 + (bx1 - bx0) * t, by0 + (by1 - by0) * t);
        }
        // The second finger lifts at 340 ms, before the first at 350 ms, so the gesture ends in
        // order.
        twoFingers(view, down, 340, MotionEvent.ACTION_POINTER_UP | second, ax1, ay1, bx1, by1);
        dispatch(view, down, 350, MotionEvent.ACTION_UP, ax1, ay1);
        Fixtures.idle();
    }

    private static void twoFingers(View view, long down, long dt, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
        }
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // Pointer ids 0 and 1 follow the order of the coordinates; the trailing arguments are meta
        // and button state 0, precision 1 in x and y, and device, edge flags, source and flags 0.
        MotionEvent event = MotionEvent.obtain(down, down + dt, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
