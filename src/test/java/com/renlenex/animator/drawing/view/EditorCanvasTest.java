/*
 * Each UI test builds an editor for a new project and drives it with touches and tool buttons. It
 * then inspects the current layer's bitmap, the view rendered into a bitmap, or the project's
 * stored frames and drafts. Pixel helpers at the end do the judging. countAlong and countOff
 * measure ink near a segment or away from its line, and sameHue compares hues above a saturation
 * floor. toCanvas maps view points into layer coordinates through the camera. The last three tests
 * check brush copies, the shape brush's touched rect and ReverseList directly.
 */
package com.renlenex.animator.drawing.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.renlenex.animator.Fixtures;
import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.activities.MainActivity;
import com.renlenex.animator.colorpicker.ColorModel;
import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.brush.BrushHistory;
import com.renlenex.animator.drawing.brush.ShapeBrush;
import com.renlenex.animator.drawing.brush.StickerBrush;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.util.ReverseList;
import com.renlenex.animator.project.ProjectLayer;
import com.renlenex.animator.project.ProjectManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's canvas as a user works it: brushes, eraser, fill, eye dropper, two-finger pan and
 * zoom, and the drawn frame kept in the project.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class EditorCanvasTest {

    /**
     * Opaque colours of clearly different hues, so sameHue tells them apart from each other and
     * from the default black.
     */
    private static final int BLUE = 0xFF2050E0;
    private static final int GREEN = 0xFF30B040;

    @BeforeClass
    public static void startServers() throws Exception {
        // Runs once before any test of the class.
        Fixtures.startServers();
    }

    @Test
    public void everyBrushDrawsAlongTheStrokeInTheCurrentColour() {
        EditorActivity activity = Fixtures.newProjectEditor().get();
        DrawingView view = EditorActivity.getDrawingView(activity);
        // Sets the current colour the way the colour picker would.
        new ColorModel.ColorSelectionHandler(activity).applyPickedColor(BLUE);
        RectF canvas = view.getCanvasRect();
        // The stroke runs diagonally across the canvas, 20 px in from each side and 80 px lower at
        // its end than its start, in view coordinates.
        float x0 = canvas.left + 20;
        float y0 = canvas.centerY() - 40;
        float x1 = canvas.right - 20;
        float y1 = canvas.centerY() + 40;
        // The same ends in layer coordinates, for checking the bitmap.
        PointF from = toCanvas(view, x0, y0);
        PointF to = toCanvas(view, x1, y1);

        // Every brush is chosen through the brush dialog and judged on the same stroke.
        for (int id : new int[]{1, 0, 2, 5, 6, 7, 8, 21, 22, 28}) {
            // Clearing first keeps each brush's ink apart from the previous brush's.
            view.clearSelectedLayer();
            chooseBrush(activity, id);
            Bitmap layer = view.drawingState.currentLayer.bitmap;
            boolean pathKind = id == 0 || id == 2 || id == 7;
            if (pathKind) {
                // Marker, emboss and neon show in the view while the finger is down, and land on lift.
                long down = Fixtures.press(view, x0, y0, x1, y1, 10);
                // Colour 0 makes countAlong count any pixel that is not transparent, so nothing at
                // all may be on the layer yet.
                assertEquals("brush " + id + " on the layer before lift", 0, countAlong(layer, from, to, 40, 0));
                // The rendered view is in view coordinates, hence the middle taken from the
                // view-space ends; radius 8 searches a 17 × 17 square.
                Bitmap shown = draw(view);
                PointF middle = new PointF((x0 + x1) / 2, (y0 + y1) / 2);
                assertTrue("brush " + id + " shown while drawing", hasHueNear(shown, middle, BLUE, 8));
                Fixtures.release(view, down, 10, x1, y1);
            } else {
                Fixtures.drag(view, x0, y0, x1, y1, 10);
            }
            // Each third of the stroke is drawn, and nothing lands far from it.
            float length = to.x - from.x;
            // For brush 21 only coverage is checked: colour 0 counts any visible pixel whatever
            // its hue.
            int colour = id == 21 ? 0 : BLUE;
            for (int third = 0; third < 3; third++) {
                PointF a = lerp(from, to, third / 3f);
                PointF b = lerp(from, to, (third + 1) / 3f);
                // The bar is one pixel per 30 px of horizontal span: a stroke spanning 540 px
                // needs more than 18 matching pixels within 40 px of each third.
                assertTrue("brush " + id + " third " + third, countAlong(layer, a, b, 40, colour) > length / 30);
            }
            // countOff measures from the infinite line through the ends, so only ink more than 60
            // px to either side of it counts.
            assertEquals("brush " + id + " off the stroke", 0, countOff(layer, from, to, 60));
        }
    }

    @Test
    public void eraserClearsWhereItGoes() {
        EditorActivity activity = Fixtures.newProjectEditor().get();
        DrawingView view = EditorActivity.getDrawingView(activity);
        RectF canvas = view.getCanvasRect();
        // A horizontal stroke through the canvas centre in the default black.
        Fixtures.drag(view, canvas.left + 30, canvas.centerY(), canvas.right - 30, canvas.centerY(), 10);
        Bitmap layer = view.drawingState.currentLayer.bitmap;
        // The test takes layer pixel (300,300) as lying under the canvas centre, on this stroke.
        assertEquals(Color.BLACK, layer.getPixel(300, 300));

        activity.findViewById(R.id.btn_eraser).performClick();
        assertEquals(DrawingView.DrawingMode.ERASE, view.getDrawingMode());
        // A vertical eraser pass through the centre crosses the black line there.
        Fixtures.drag(view, canvas.centerX(), canvas.top + 30, canvas.centerX(), canvas.bottom - 30, 10);

        assertEquals(Color.TRANSPARENT, layer.getPixel(300, 300));
        // Points 150 px to either side of the crossing are still black.
        assertEquals(Color.BLACK, layer.getPixel(150, 300));
        assertEquals(Color.BLACK, layer.getPixel(450, 300));
    }

    @Test
    public void fillFloodsTheTappedRegionAndATapOnItsColourClearsIt() {
        EditorActivity activity = Fixtures.newProjectEditor().get();
        DrawingView view = EditorActivity.getDrawingView(activity);
        RectF canvas = view.getCanvasRect();
        // A line from edge to edge splits the canvas into a left and a right part.
        Fixtures.drag(view, canvas.centerX(), canvas.top - 10, canvas.centerX(), canvas.bottom + 10, 10);
        // The fill colour is picked after the line is drawn, so the line stays black.
        new ColorModel.ColorSelectionHandler(activity).applyPickedColor(GREEN);
        activity.findViewById(R.id.btn_fill).performClick();
        assertEquals(DrawingView.EditingMode.BUCKET_FILL, view.getEditingMode());

        // Taps inside the left part.
        Fixtures.tap(view, canvas.left + 40, canvas.centerY());
        Bitmap layer = view.drawingState.currentLayer.bitmap;
        // Every 7th pixel in both directions is sampled; the band x = 280 to 320 around the line
        // at 300 is skipped except column 300 itself, which must stay black.
        for (int y = 0; y < 600; y += 7) {
            for (int x = 0; x < 280; x += 7) {
                assertEquals(x + "," + y, GREEN, layer.getPixel(x, y));
            }
            for (int x = 320; x < 600; x += 7) {
                assertEquals(x + "," + y, Color.TRANSPARENT, layer.getPixel(x, y));
            }
            assertEquals(Color.BLACK, layer.getPixel(300, y));
        }

        // The second tap lands on green, the fill's own colour, and clears that region back to
        // transparent while the line survives.
        Fixtures.tap(view, canvas.left + 40, canvas.centerY());
        assertEquals(Color.TRANSPARENT, layer.getPixel(20, 300));
        assertEquals(Color.BLACK, layer.getPixel(300, 300));
    }

    @Test
    public void eyeDropperTakesTheColourUnderTheFinger() {
        final EditorActivity activity = Fixtures.newProjectEditor().get();
        final DrawingView view = EditorActivity.getDrawingView(activity);
        RectF canvas = view.getCanvasRect();
        new ColorModel.ColorSelectionHandler(activity).applyPickedColor(GREEN);
        // A green stroke, after which black is picked again so that picking green is a visible
        // change.
        Fixtures.drag(view, canvas.left + 30, canvas.centerY(), canvas.right - 30, canvas.centerY(), 10);
        new ColorModel.ColorSelectionHandler(activity).applyPickedColor(Color.BLACK);

        activity.findViewById(R.id.btn_color_picker).performClick();
        // The colour picker is the newest dialog shown.
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btn_eye_dropper).performClick();
        assertEquals(DrawingView.EditingMode.COLOR_PICKER, view.getEditingMode());
        // The drag ends on the stroke at the canvas centre; the editor returns to brush mode when
        // the pick is done, which the wait below polls for.
        Fixtures.drag(view, canvas.centerX() - 60, canvas.centerY() - 60, canvas.centerX(), canvas.centerY(), 5);
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getEditingMode() == DrawingView.EditingMode.BRUSH;
            }
        });

        // The stroke's pixel under the finger, which may differ from GREEN in the last bit.
        PointF under = toCanvas(view, canvas.centerX(), canvas.centerY());
        int picked = view.drawingState.currentLayer.bitmap.getPixel((int) under.x, (int) under.y);
        assertTrue(sameHue(picked, GREEN));
        // The exact pixel, not GREEN, becomes the current colour.
        assertEquals(picked, view.color);
        Bitmap button = draw(activity.findViewById(R.id.btn_color_picker));
        // The picker button's centre shows the picked colour.
        assertEquals(picked, button.getPixel(button.getWidth() / 2, button.getHeight() / 2));
        // The next stroke takes the picked colour.
        Fixtures.drag(view, canvas.centerX(), canvas.top + 30, canvas.centerX(), canvas.top + 120, 5);
        // 80 px below the canvas top, on the new vertical stroke and well above the green one.
        PointF point = toCanvas(view, canvas.centerX(), canvas.top + 80);
        assertTrue(sameHue(view.drawingState.currentLayer.bitmap.getPixel((int) point.x, (int) point.y), GREEN));
    }

    @Test
    public void twoFingersPanAndZoomWithoutDrawing() {
        EditorActivity activity = Fixtures.newProjectEditor().get();
        DrawingView view = EditorActivity.getDrawingView(activity);
        // Camera values before the pinch, to compare against afterwards.
        float zoom = view.camera.zoom;
        float cameraX = view.camera.cameraX;
        RectF before = view.getCanvasRect();

        Fixtures.pinch(view, 180, 230, 100, 200, 40, 0, 8);

        // The pinch doubles the zoom within 0.01 and the canvas rect's width within 1 px.
        assertEquals(2 * zoom, view.camera.zoom, 0.01f);
        // cameraX falls, following the fingers.
        assertTrue("follows the fingers", view.camera.cameraX < cameraX);
        assertEquals(2 * before.width(), view.getCanvasRect().width(), 1f);
        // A segment from (0,0) to (600,600) with distance 900 takes in every pixel of a 600 × 600
        // layer. Each point projects onto the diagonal with t between 0 and 1, and the farthest, a
        // corner such as (600,0), lies about 424 px off it. So this asserts the layer is blank.
        assertEquals(0, countAlong(view.drawingState.currentLayer.bitmap, new PointF(0, 0), new PointF(600, 600), 900, 0));
        // A stroke then lands on the canvas under the finger, and shows there.
        Fixtures.drag(view, 100, 200, 260, 200, 10);
        // The zoomed camera maps the stroke's middle view point to a layer pixel that must be
        // black.
        PointF point = toCanvas(view, 180, 200);
        assertEquals(Color.BLACK, view.drawingState.currentLayer.bitmap.getPixel((int) point.x, (int) point.y));
        // The view itself also shows black at that same view point.
        assertEquals(Color.BLACK, draw(view).getPixel(180, 200));
    }

    @Test
    public void theStrokeIsKeptInTheFrameAndTheDraft() {
        Fixtures.freshDrafts();
        ActivityController<EditorActivity> editor = Fixtures.newProjectEditor();
        final EditorActivity activity = editor.get();
        DrawingView view = EditorActivity.getDrawingView(activity);
        RectF canvas = view.getCanvasRect();
        final View strip = activity.findViewById(R.id.frame_list);
        // Dark pixels in the frame strip before drawing, the baseline for the thumbnail wait.
        final int darkBefore = countDark(draw(strip));
        Fixtures.drag(view, canvas.left + 30, canvas.centerY(), canvas.right - 30, canvas.centerY(), 10);
        // A copy is kept to compare with the stored frame and with the reopened editor.
        Bitmap drawn = view.drawingState.currentLayer.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // The frames strip shows the stroke in the frame's thumb.
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The thumbnail must add more than 20 dark pixels, opaque with channels summing
                // below 60.
                return countDark(draw(strip)) > darkBefore + 20;
            }
        });

        ProjectLayer frames = ProjectManager.getInstance().getCurrentLayer();
        // The item index counts the editor's frame index back from the end of the project layer.
        int index = frames.getCount() - EditorActivity.getCurrentFrameIndex(activity);
        assertTrue(drawn.sameAs(frames.getItem(index)));
        Bitmap thumb = AppUtils.loadBitmap(frames.getItemThumbPath(index));
        // ORing in 0xFF000000 forces full alpha, so only the colour channels must be zero.
        assertEquals(Color.BLACK, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2) | 0xFF000000);
        // The display name is what identifies the draft's card in the main screen.
        String name = ProjectManager.getInstance().draft.getDisplayName();

        // Leave, saving the draft, and open it again from its card.
        activity.findViewById(R.id.btn_home).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // The old editor is taken through the rest of its lifecycle before the main screen is
        // built.
        editor.pause().stop().destroy();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();
        RecyclerView drafts = (RecyclerView) main.findViewById(R.id.drafts_list);
        View card = null;
        // If several cards share the name, the last one wins.
        for (int i = 0; i < drafts.getChildCount(); i++) {
            if (name.equals(((TextView) drafts.getChildAt(i).findViewById(R.id.draft_name)).getText().toString())) {
                card = drafts.getChildAt(i);
            }
        }
        assertNotNull(card);
        card.findViewById(R.id.btn_edit).performClick();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The click on edit starts the editor only later, so the test waits until a
                // started activity is queued.
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        final EditorActivity reopened = Robolectric.buildActivity(EditorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The comparison waits until the reopened drawing view reports INITIALIZED.
                return EditorActivity.getDrawingView(reopened).initState == DrawingView.State.INITIALIZED;
            }
        });
        Fixtures.idle();
        // The reopened layer must match the drawn copy pixel for pixel.
        assertTrue(drawn.sameAs(EditorActivity.getDrawingView(reopened).drawingState.currentLayer.bitmap));
    }

    @Test
    public void aLockedLayerRefusesDrawingWithItsMessage() {
        EditorActivity activity = Fixtures.newProjectEditor().get();
        DrawingView view = EditorActivity.getDrawingView(activity);
        BitmapLayer layer = view.drawingState.currentLayer;
        // A layer not shown is locked.
        layer.visible = false;
        RectF canvas = view.getCanvasRect();
        // A full stroke across the hidden layer.
        Fixtures.drag(view, canvas.left + 30, canvas.centerY(), canvas.right - 30, canvas.centerY(), 10);

        // The same whole-layer count as in the pan test: nothing may have been drawn.
        assertEquals(0, countAlong(layer.bitmap, new PointF(0, 0), new PointF(600, 600), 900, 0));
        // The refusal is reported by a toast with the locked-layer message.
        assertEquals(activity.getString(R.string.msg_cannot_draw_on_locked_layer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBrushCopyDrawsTheSameStrokeAndStampsSitCentredOnIt() {
        // A zigzag stroke of four points inside a 300 × 220 bitmap.
        Stroke stroke = Stroke.obtain();
        stroke.setStartPoint(20, 100, 1, 0);
        stroke.addPoint(120, 160, 0, 1);
        stroke.addPoint(220, 60, 0, 1);
        stroke.addPoint(280, 140, 0, 1);
        // Brush 8 with thickness 50 and spacing 0.02.
        Brush nightmare = Brush.create(RuntimeEnvironment.getApplication(), 8);
        nightmare.setParams(new Brush.Params().setThickness(50).setSpacing(0.02f));
        Bitmap original = Bitmap.createBitmap(300, 220, Bitmap.Config.ARGB_8888);
        Bitmap copy = Bitmap.createBitmap(300, 220, Bitmap.Config.ARGB_8888);
        nightmare.draw(stroke, new Canvas(original));
        // A copy drawn onto its own bitmap must match the original pixel for pixel.
        nightmare.copy().draw(stroke, new Canvas(copy));
        // The non-blank check stops the test from passing when both draw nothing.
        assertFalse(original.sameAs(Bitmap.createBitmap(300, 220, Bitmap.Config.ARGB_8888)));
        assertTrue("the copy draws the original's lines", original.sameAs(copy));

        // A 200 px stamp at thickness 40 is 40 px wide, centred on the single stamp point.
        StickerBrush sticker = (StickerBrush) Brush.create(RuntimeEnvironment.getApplication(), 21);
        Bitmap stamp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        stamp.eraseColor(Color.RED);
        sticker.setStickerBitmap(stamp);
        // Spacing 0.99 on a 1 px stroke leaves one stamp.
        sticker.setParams(new Brush.Params().setThickness(40).setSpacing(0.99f));
        Stroke dot = Stroke.obtain();
        dot.setStartPoint(100, 100, 1, 0);
        dot.addPoint(101, 100, 0, 1);
        Bitmap stamped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        sticker.draw(dot, new Canvas(stamped));
        // The 40 px stamp spans 80 to 120 around the centre at 100: pixels 17 px from it (83 and
        // 117) are red, and those 23 px off (77 and 123) are clear.
        assertEquals(Color.RED, stamped.getPixel(83, 83));
        assertEquals(Color.RED, stamped.getPixel(117, 117));
        assertEquals(Color.TRANSPARENT, stamped.getPixel(77, 100));
        assertEquals(Color.TRANSPARENT, stamped.getPixel(123, 100));
    }

    @Test
    public void theShapeBrushDirtyRectHoldsItsStampsAndNoMore() {
        EditorActivity activity = Fixtures.newProjectEditor().get();
        DrawingView view = EditorActivity.getDrawingView(activity);
        chooseBrush(activity, 22);
        // The brush the dialog selected, read back from the stroke controller with its current
        // thickness.
        ShapeBrush brush = (ShapeBrush) view.strokeController.brush;
        Brush.Params params = new Brush.Params();
        brush.copyParamsTo(params);
        float thickness = params.getThickness();
        Stroke stroke = Stroke.obtain();
        stroke.setStartPoint(100, 300, 1, 0);
        stroke.addPoint(500, 300, 0, 1);
        Bitmap layer = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        RectF bounds = new RectF();
        // drawRange over the whole stroke, from 0 to its length, fills bounds with the area it
        // reports as touched.
        brush.drawRange(stroke, 0, stroke.getLength(), new Canvas(layer), bounds);

        // Starts inverted, so RectF.union takes the first pixel's cell as it is instead of joining
        // an empty rect.
        RectF drawn = new RectF(600, 600, 0, 0);
        int[] pixels = pixels(layer);
        for (int i = 0; i < pixels.length; i++) {
            if (Color.alpha(pixels[i]) > 0) {
                // Each visible pixel adds its 1 × 1 cell.
                drawn.union(i % 600, i / 600, i % 600 + 1, i / 600 + 1);
            }
        }
        RectF most = new RectF(100, 300, 500, 300);
        // The upper bound is the stroke's segment grown by twice the thickness on every side: at
        // thickness 30 it would be (40,240) to (560,360).
        most.inset(-2 * thickness, -2 * thickness);
        // More than 300 px of the 400 px stroke must carry stamps.
        assertTrue(drawn + " drawn", drawn.width() > 300);
        // bounds must hold every drawn pixel, and must itself lie within most.
        assertTrue(bounds + " holds " + drawn, bounds.contains(drawn));
        assertTrue(bounds + " within " + most, most.contains(bounds));
    }

    @Test
    public void theReversedLayerListInsertsSlicesAndCopiesInItsOwnOrder() {
        List<String> wrapped = new ArrayList<>(Arrays.asList("a", "b", "c"));
        // The reversed list shows the wrapped list back to front and writes through to it.
        ReverseList<String> reversed = new ReverseList<>(wrapped);

        reversed.add(0, "d");
        reversed.add(reversed.size(), "e");
        // Index 0 of the reversed view is the wrapped list's end, and index size is its start: "d"
        // lands last and "e" first in the wrapped list.
        assertEquals(Arrays.asList("e", "a", "b", "c", "d"), wrapped);
        // Slices keep their own order in the reversed view: inserting x, y at 1 shows d, x, y, c,
        // b, a, e, and appending p, q puts them at its end.
        reversed.addAll(1, Arrays.asList("x", "y"));
        reversed.addAll(Arrays.asList("p", "q"));
        List<String> shown = new ArrayList<>();
        for (String layer : reversed) {
            shown.add(layer);
        }
        assertEquals(Arrays.asList("d", "x", "y", "c", "b", "a", "e", "p", "q"), shown);
        assertEquals(Arrays.asList("x", "y", "c"), reversed.subList(1, 4));
        assertArrayEquals(new Object[]{"d", "x", "y", "c", "b", "a", "e", "p", "q"}, reversed.toArray());
        assertArrayEquals(new String[]{"d", "x", "y", "c", "b", "a", "e", "p", "q"}, reversed.toArray(new String[0]));
        // A second "d" goes to the end of the view, so the two copies sit at 0 and 9.
        reversed.add("d");
        assertEquals(0, reversed.indexOf("d"));
        assertEquals(9, reversed.lastIndexOf("d"));
    }

    /** Chooses the brush as the brush dialog returns it: the brush button opens it, the result comes back. */
    private static void chooseBrush(EditorActivity activity, int id) {
        activity.findViewById(R.id.btn_brushes).performClick();
        // The brush dialog's intent is only recorded; its serialized history is edited and
        // returned as the result.
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        BrushHistory history = (BrushHistory) dialog.getSerializableExtra("extra.brush.history");
        history.setSelectedBrushId(id, false);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("extra.brush.history", history));
        // The editor must still be running after taking the result.
        assertFalse(activity.isFinishing());
    }

    private static PointF toCanvas(DrawingView view, float x, float y) {
        PointF point = new PointF(x, y);
        // Converted in place, from view to canvas coordinates.
        view.camera.toCanvasPoint(point, point);
        return point;
    }

    private static PointF lerp(PointF a, PointF b, float t) {
        // t = 0 gives a and t = 1 gives b; the thirds use 1/3 and 2/3.
        return new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }

    private static Bitmap draw(View view) {
        // The view must be laid out, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Pixels within distance of the segment a-b (between its ends) that are of the colour's hue,
     * or, for colour 0, that are not transparent.
     */
    private static int countAlong(Bitmap bitmap, PointF a, PointF b, float distance, int colour) {
        int[] pixels = pixels(bitmap);
        int width = bitmap.getWidth();
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < width; x++) {
                // t is the pixel's projection onto a-b as a fraction of its length; for a = (0,0),
                // b = (10,0) and pixel (15,3), t = 1.5 and the pixel is skipped.
                float t = ((x - a.x) * (b.x - a.x) + (y - a.y) * (b.y - a.y)) / ((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y));
                if (t < 0 || t > 1 || distanceToLine(x, y, a, b) > distance) {
                    continue;
                }
                int pixel = pixels[y * width + x];
                // Colour 0 counts any visible pixel; otherwise a pixel needs alpha above 40 and a
                // matching hue.
                if (colour == 0 ? Color.alpha(pixel) > 0 : Color.alpha(pixel) > 40 && sameHue(pixel, colour)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Pixels that are not transparent farther than distance from the line through a and b. */
    private static int countOff(Bitmap bitmap, PointF a, PointF b, float distance) {
        int[] pixels = pixels(bitmap);
        int width = bitmap.getWidth();
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < width; x++) {
                // The distance is to the whole line, not the segment, and any nonzero alpha
                // counts.
                if (distanceToLine(x, y, a, b) > distance && Color.alpha(pixels[y * width + x]) > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int countDark(Bitmap bitmap) {
        int count = 0;
        for (int pixel : pixels(bitmap)) {
            // Dark means fully opaque with red, green and blue summing below 60.
            if (Color.alpha(pixel) == 255 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 60) {
                count++;
            }
        }
        return count;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so row y starts at y * width.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static float distanceToLine(float x, float y, PointF a, PointF b) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        // The cross product of b−a with the point's offset from a, divided by the length of b−a,
        // gives the perpendicular distance: for a = (0,0), b = (10,0) and point (5,3), |0·5 −
        // 10·3| / 10 = 3.
        return Math.abs(dy * (x - a.x) - dx * (y - a.y)) / (float) Math.hypot(dx, dy);
    }

    private static boolean hasHueNear(Bitmap bitmap, PointF point, int colour, int radius) {
        // Scans the square of side 2·radius+1 centred on point and stops at the first match.
        for (int y = (int) point.y - radius; y <= point.y + radius; y++) {
            for (int x = (int) point.x - radius; x <= point.x + radius; x++) {
                if (sameHue(bitmap.getPixel(x, y), colour)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean sameHue(int pixel, int colour) {
        float[] a = new float[3];
        float[] b = new float[3];
        Color.colorToHSV(pixel, a);
        Color.colorToHSV(colour, b);
        // The pixel needs saturation above 0.3, so black, white and grey never match, and a hue
        // within 12 degrees of the colour's.
        return a[1] > 0.3f && Math.abs(a[0] - b[0]) < 12;
    }
}
