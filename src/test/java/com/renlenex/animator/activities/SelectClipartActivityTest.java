/*
 * Drives the clip art picker end to end under Robolectric. Each test builds an editor for a new
 * project, opens the picker through the editor's own buttons, and starts the screen from the
 * intent the editor recorded. One test taps a second category and then an item with no pause
 * between, and expects the item from the list still on screen. The other waits for the second
 * category's items and picks one. It hands the result back to the editor, follows the clip art
 * from a shape overlay into the frame, then reopens the picker to see the loaded category return
 * without waiting.
 */
package com.renlenex.animator.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.mobilelabs.animator.R;
import com.renlenex.animator.Fixtures;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.utils.ClipArtCategoryLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SelectClipartActivityTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once before any test of the class, so every test finds the fixture servers already
        // started.
        Fixtures.startServers();
    }

    /** Opens the tools panel, taps "Clip art" and starts the screen it asks for. */
    private static SelectClipartActivity open(EditorActivity editor) {
        editor.findViewById(R.id.btn_more_tools).performClick();
        Fixtures.idle();
        editor.findViewById(R.id.btn_clipart).performClick();
        // Under Robolectric the editor's request is only recorded; building the picker from that
        // same intent gives it the extras the editor sent.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SelectClipartActivity.class, request).setup().get();
    }

    private static void waitForItems(final RecyclerView items, final int count) {
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The child count is checked along with the adapter count because the taps below
                // pick children by index, which needs them laid out.
                return items.getAdapter() != null && items.getAdapter().getItemCount() == count && items.getChildCount() == count;
            }
        });
    }

    private static void tapChild(RecyclerView list, int index) {
        View child = list.getChildAt(index);
        // Child x and y are relative to the list, so the centre is in the list's own coordinates,
        // as the tap on the list needs.
        Fixtures.tap(list, child.getX() + child.getWidth() / 2f, child.getY() + child.getHeight() / 2f);
    }

    /** A tap whose click is handled at once, with no time for loads to finish and be shown. */
    private static void tapChildNow(RecyclerView list, int index) {
        View child = list.getChildAt(index);
        // Down and up share one down time, with the up stamped 50 ms later, and both go straight
        // to dispatchTouchEvent, so nothing queued runs between them.
        long down = SystemClock.uptimeMillis();
        float x = child.getX() + child.getWidth() / 2f;
        float y = child.getY() + child.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, down + (action == MotionEvent.ACTION_UP ? 50 : 0), action, x, y, 0);
            list.dispatchTouchEvent(event);
            // Each obtained event goes back to the pool once it has been dispatched.
            event.recycle();
        }
    }

    @Test
    public void anItemTappedWhileAnotherCategoryLoadsIsOneOfTheItemsShown() {
        EditorActivity editor = Fixtures.newProjectEditor().get();
        SelectClipartActivity screen = open(editor);
        RecyclerView categories = (RecyclerView) screen.findViewById(R.id.clipart_category_list);
        RecyclerView items = (RecyclerView) screen.findViewById(R.id.category_items_list);
        waitForItems(items, 2);
        // the second category starts loading; the first one's items are still shown
        tapChildNow(categories, 1);
        // The triangle expected below is the second item of the first category, still shown while
        // the second category loads.
        tapChildNow(items, 1);
        assertEquals("cliparts/shapes/triangle.svg", shadowOf(screen).getResultIntent().getStringExtra("selectedClipArtPath"));
    }

    @Test
    public void clipArtPickedFromASecondCategoryIsPlacedOnTheCanvasAndDrawnIntoTheFrame() {
        EditorActivity editor = Fixtures.newProjectEditor().get();
        SelectClipartActivity screen = open(editor);
        RecyclerView categories = (RecyclerView) screen.findViewById(R.id.clipart_category_list);
        RecyclerView items = (RecyclerView) screen.findViewById(R.id.category_items_list);
        waitForItems(items, 2);
        assertEquals(2, categories.getChildCount());

        tapChild(categories, 1);
        waitForItems(items, 2);
        // The picked item's preview is on disk once its category has loaded; the reopen at the end
        // relies on it.
        assertTrue(new File(ClipArtCategoryLoader.previewPath("cliparts/signs/diamond")).isFile());
        tapChild(items, 1);
        assertEquals("cliparts/signs/diamond.svg", shadowOf(screen).getResultIntent().getStringExtra("selectedClipArtPath"));

        // The result goes back with the picker's own intent, as the editor would receive it.
        shadowOf(editor).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Fixtures.idle();
        DrawingView view = EditorActivity.getDrawingView(editor);
        assertEquals(DrawingView.EditingMode.SHAPE, view.getEditingMode());
        assertNotNull(view.shapeController.overlay);
        PointF center = new PointF(view.getWidth() / 2f, view.getHeight() / 2f);
        view.camera.toCanvasPoint(center, center);
        // While the clip art is still an overlay, the frame under the view's centre stays fully
        // transparent.
        assertEquals(0, Color.alpha(view.drawingState.currentLayer.bitmap.getPixel((int) center.x, (int) center.y)));

        // A tap near the corner, away from the overlay, draws it into the frame and drops the
        // overlay.
        Fixtures.tap(view, 20, 20);
        assertNull(view.shapeController.overlay);
        assertEquals(255, Color.alpha(view.drawingState.currentLayer.bitmap.getPixel((int) center.x, (int) center.y)));

        // A category loaded once shows its previews at once the next time.
        SelectClipartActivity reopened = open(editor);
        // Read right after setup with no wait, so the two items must come from what was stored on
        // the first load.
        assertEquals(2, ((RecyclerView) reopened.findViewById(R.id.category_items_list)).getAdapter().getItemCount());
    }
}
