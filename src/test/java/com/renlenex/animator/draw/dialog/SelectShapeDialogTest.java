/*
 * Checks that the shape picker returns the chosen shape with its thickness, opacity and stroke
 * setting. It then checks that the editor switches into shape mode with that shape, and that
 * opening the picker again starts from the same settings. The widgets are changed before the oval
 * is clicked, because the click on a cell is what sets the result.
 */
package com.renlenex.animator.draw.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.GridView;

import com.mobilelabs.animator.R;
import com.renlenex.animator.Fixtures;
import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.drawing.controller.ShapeOverlayController;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.commonsui.seek_bar.FloatSeekBar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SelectShapeDialogTest {

    @BeforeClass
    public static void servers() throws Exception {
        Fixtures.startServers();
    }

    /**
     * Same route as the editor's buttons: the tools panel is opened first, and the picker is built
     * from the intent the editor recorded.
     */
    private static SelectShapeDialog open(EditorActivity editor) {
        editor.findViewById(R.id.btn_more_tools).performClick();
        Fixtures.idle();
        editor.findViewById(R.id.btn_shapes).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SelectShapeDialog.class, request).setup().get();
    }

    @Test
    public void returnsTheChosenShapeAndSettingsToTheEditorAndStartsFromThemNextTime() {
        EditorActivity editor = Fixtures.newProjectEditor().get();
        SelectShapeDialog dialog = open(editor);
        ((FloatSeekBar) dialog.findViewById(R.id.shape_thickness)).setValue(40f);
        ((FloatSeekBar) dialog.findViewById(R.id.shape_opacity)).setValue(50f);
        ((CheckBox) dialog.findViewById(R.id.shape_stroke)).setChecked(false);
        GridView grid = (GridView) dialog.findViewById(R.id.shape_list);
        // The fifth cell is the oval.
        grid.performItemClick(grid.getChildAt(4), 4, 4);

        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        Bundle extras = result.getExtras();
        assertEquals("svgs/src_1_oval.svg", extras.getString("extra.shape.name"));
        assertEquals(40f, extras.getFloat("extra.shape.thickness"), 0.1f);
        // An opacity of 50 arrives as 128, consistent with 50% of 255 = 127.5 rounded up.
        assertEquals(128, extras.getInt("extra.shape.opacity"));
        // The default of true makes a missing extra fail as well as a true one.
        assertFalse(extras.getBoolean("extra.shape.style", true));

        shadowOf(editor).receiveResult(dialog.getIntent(), Activity.RESULT_OK, result);
        Fixtures.idle();
        ShapeOverlayController shapes = EditorActivity.getDrawingView(editor).shapeController;
        assertEquals(DrawingView.EditingMode.SHAPE, EditorActivity.getDrawingView(editor).getEditingMode());
        assertEquals(ShapeOverlayController.ShapeType.SVG, shapes.shapeType);
        assertEquals("svgs/src_1_oval.svg", shapes.shapeName);
        // The opacity travels as the alpha of the shape parameters' colour.
        assertEquals(128, Color.alpha(shapes.currentParams.getColor()));

        SelectShapeDialog again = open(editor);
        // The tolerances allow for the trip through the stored values: 128 read back as a
        // percentage is 128 / 2.55 ≈ 50.2, within 0.5 of 50.
        assertEquals(40f, ((FloatSeekBar) again.findViewById(R.id.shape_thickness)).getValue(), 0.2f);
        assertEquals(50f, ((FloatSeekBar) again.findViewById(R.id.shape_opacity)).getValue(), 0.5f);
        assertFalse(((CheckBox) again.findViewById(R.id.shape_stroke)).isChecked());
    }
}
