/*
 * Exercises the shape overlay controller through the editor. pickShape selects a shape the way a
 * user would, and frameAlphaAt reads the frame's alpha under a view point through the camera. A
 * shape first lives as an overlay that can be moved and resized without touching the frame. A tap
 * outside it, or a switch to the selection tool, draws it into the frame. The last test works the
 * photo controller directly with image and eye dropper overlays.
 */
package com.renlenex.animator.drawing.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.widget.CheckBox;
import android.widget.GridView;

import com.mobilelabs.animator.R;
import com.renlenex.animator.Fixtures;
import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.draw.dialog.SelectShapeDialog;
import com.renlenex.animator.draw.shape.ShapeResources;
import com.renlenex.animator.drawing.overlay.EyeDropperOverlay;
import com.renlenex.animator.drawing.overlay.ImageOverlay;
import com.renlenex.animator.drawing.view.DrawingView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ShapeOverlayControllerTest {

    @BeforeClass
    public static void servers() throws Exception {
        Fixtures.startServers();
    }

    /** Opens the tools panel, taps the shapes button and picks the named shape, filled. */
    static void pickShape(EditorActivity editor, String name) {
        editor.findViewById(R.id.btn_more_tools).performClick();
        Fixtures.idle();
        editor.findViewById(R.id.btn_shapes).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        SelectShapeDialog dialog = Robolectric.buildActivity(SelectShapeDialog.class, request).setup().get();
        ((CheckBox) dialog.findViewById(R.id.shape_stroke)).setChecked(false);
        GridView grid = (GridView) dialog.findViewById(R.id.shape_list);
        // The grid position is taken as the name's index in ShapeResources.shapeNames, so the grid
        // must list shapes in that order; an unknown name gives -1, and getChildAt then returns
        // null.
        int position = Arrays.asList(ShapeResources.shapeNames).indexOf(name);
        grid.performItemClick(grid.getChildAt(position), position, position);
        // The editor receives the dialog's result with its own request intent, as if the dialog
        // had finished.
        shadowOf(editor).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        Fixtures.idle();
    }

    /** The alpha of the frame being edited under a view point. */
    static int frameAlphaAt(DrawingView view, float x, float y) {
        PointF point = new PointF(x, y);
        // The point is converted in place, from view to canvas coordinates.
        view.camera.toCanvasPoint(point, point);
        // The casts truncate, so a canvas x of 99.7 reads pixel column 99.
        return Color.alpha(view.drawingState.currentLayer.bitmap.getPixel((int) point.x, (int) point.y));
    }

    @Test
    public void aDraggedShapeIsMovedAndResizedAsAnOverlayThenDrawnIntoTheFrameByATapOutside() {
        EditorActivity editor = Fixtures.newProjectEditor().get();
        DrawingView view = EditorActivity.getDrawingView(editor);
        pickShape(editor, "svgs/src_3_rect.svg");
        assertEquals(DrawingView.EditingMode.SHAPE, view.getEditingMode());

        // Dragging from (60,120) to (140,200) in 8 steps lays out the rectangle, with (100,160) at
        // its centre.
        Fixtures.drag(view, 60, 120, 140, 200, 8);
        assertNotNull(view.shapeController.overlay);
        assertEquals(0, frameAlphaAt(view, 100, 160));
        // Moved 100 right and 120 down by a drag inside it, then its corner handle dragged 40 further.
        Fixtures.drag(view, 100, 160, 200, 280, 8);
        // After the move the rectangle spans (160,240) to (240,320), so this drag starts on its
        // corner handle and pulls it to (280,360).
        Fixtures.drag(view, 240, 320, 280, 360, 8);
        Fixtures.tap(view, 20, 40);

        assertNull(view.shapeController.overlay);
        // (200,280) is the moved centre and (270,350) lies inside the enlarged part; the old
        // centre (100,160) and (300,380), beyond the new corner, stay empty.
        assertEquals(255, frameAlphaAt(view, 200, 280));
        assertEquals(255, frameAlphaAt(view, 270, 350));
        assertEquals(0, frameAlphaAt(view, 100, 160));
        assertEquals(0, frameAlphaAt(view, 300, 380));
    }

    @Test
    public void aPlacedLineIsDrawnIntoTheFrameBeforeSelectionOpens() {
        EditorActivity editor = Fixtures.newProjectEditor().get();
        DrawingView view = EditorActivity.getDrawingView(editor);
        pickShape(editor, "line");
        // The line from (60,120) to (260,220) has its midpoint at (160,170), which is checked
        // before and after the tool switch.
        Fixtures.drag(view, 60, 120, 260, 220, 8);
        assertEquals(0, frameAlphaAt(view, 160, 170));

        editor.findViewById(R.id.btn_more_tools).performClick();
        Fixtures.idle();
        editor.findViewById(R.id.btn_selection).performClick();
        Fixtures.idle();

        assertEquals(255, frameAlphaAt(view, 160, 170));
        // 50 px above the line nothing is drawn.
        assertEquals(0, frameAlphaAt(view, 160, 120));
    }

    @Test
    public void thePhotoControllerFreesAnImageItDropsAndTakesOneAfterAnotherOverlay() {
        EditorActivity editor = Fixtures.newProjectEditor().get();
        DrawingView view = EditorActivity.getDrawingView(editor);
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        view.photoController.setOverlay(new ImageOverlay(picture));
        // Clearing recycles the bitmap of the image overlay the controller held.
        view.photoController.clear();
        assertTrue(picture.isRecycled());

        view.photoController.setOverlay(new EyeDropperOverlay(40));
        ImageOverlay next = new ImageOverlay(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        // The image overlay becomes the controller's overlay even though an eye dropper overlay
        // was set just before.
        view.photoController.setOverlay(next);
        assertEquals(next, view.photoController.overlay);
    }
}
