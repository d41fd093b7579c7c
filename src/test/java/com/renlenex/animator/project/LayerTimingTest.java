/*
 * Checks, through ProjectLayer.getImagePath and AnimatorProjectFile.getFramesLength, which source
 * frame a layer shows at each animation frame, and that fromPngToBuffer turns readable png frames
 * into bitmaps. Layers are built from a data map whose paths are single letters, so the frames
 * helper can spell a run of frames as letters, with '-' wherever the path is null. The png test
 * writes its files into a folder set up by AnimatorProjectFile.create and clears the manager's
 * modified flag before converting.
 */
package com.renlenex.animator.project;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Which frame of a layer shows at each frame of the animation, as the playback composes them: the
 * layer's start, duration, slow motion (scale) and auto-reverse; and how an opened draft's png
 * frames become buffers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LayerTimingTest {

    @Test
    public void startDurationScaleAndAutoReversePlaceTheLayersFrames() {
        // '-' is a frame where the layer shows nothing.
        assertEquals("--abcdabcd", frames(layer("abcd", 2, 0, 1, false), 10));
        // With start 1 and duration 5 the layer fills frames 1 to 5 only, cycling abcd and
        // starting again at a; a duration of 0, as on the line above, keeps it showing to the end.
        assertEquals("-abcda----", frames(layer("abcd", 1, 5, 1, false), 10));
        assertEquals("aabbccddaa", frames(layer("abcd", 0, 0, 2, false), 10));
        // Auto-reverse plays back without repeating the end frames: abcdcb is one cycle of 2 * 4 -
        // 2 = 6 frames, and for two frames the cycle ab is just 2.
        assertEquals("abcdcbabcd", frames(layer("abcd", 0, 0, 1, true), 10));
        assertEquals("abababab", frames(layer("ab", 0, 0, 1, true), 8));
        // Scale and reverse combine: after the one-frame start, the source steps a b c d c b a
        // each last 2 frames, 14 frames in all.
        assertEquals("-aabbccddccbbaa", frames(layer("abcd", 1, 0, 2, true), 15));
        // A scale of -1 keeps the layer's own: one frame each.
        assertEquals("abcdabcdab", frames(layer("abcd", 0, 0, -1, false), 10));

        // The animation lasts as long as its longest layer.
        AnimatorProjectFile project = new AnimatorProjectFile();
        project.insertLayer(layer("a", 0, 0, 1, false), 0);
        project.insertLayer(layer("abcd", 3, 0, 2, true), 1);
        // 15 is the second layer's start 3 plus one reversing cycle of 6 steps at scale 2; the
        // one-frame layer is shorter.
        assertEquals(15, project.getFramesLength());
        project.insertLayer(layer("ab", 10, 7, 1, false), 2);
        // A set duration bounds the layer, so this one ends at start 10 plus duration 7 = 17.
        assertEquals(17, project.getFramesLength());
    }

    @Test
    public void aPngFrameBecomesABufferAndOneThatCannotBeReadKeepsItsFile() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "png_project");
        Bitmap white = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // The res folder must exist after create, since the png files are written into it next.
        AnimatorProjectFile.create(folder.getPath(), white);
        File good = new File(folder, "res/good.png");
        FileOutputStream out = new FileOutputStream(good);
        white.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        File bad = new File(folder, "res/bad.png");
        // Three bytes that are not a png, so decoding this frame fails.
        Files.write(bad.toPath(), new byte[]{1, 2, 3});
        HashMap<String, Object> data = new HashMap<>();
        data.put("imagePaths", new ArrayList<>(Arrays.asList(good.getPath(), bad.getPath())));
        data.put("thumbPaths", new ArrayList<>(Arrays.asList(good.getPath(), bad.getPath())));
        data.put("start", 0);
        data.put("duration", 0);
        data.put("scale", 1);
        data.put("autoReverse", false);
        ProjectLayer layer = new ProjectLayer(data);
        // Cleared first, so the check at the end passes only if fromPngToBuffer marks the project
        // modified.
        ProjectManager.getInstance().modified = false;

        layer.fromPngToBuffer();
        assertFalse(good.exists());
        assertEquals(Color.WHITE, layer.getItem(0).getPixel(5, 5));
        assertTrue(bad.exists());
        assertEquals(bad.getPath(), layer.getItemPath(1));
        // The new paths are saved with the project.
        assertTrue(ProjectManager.getInstance().modified);
    }

    /** A layer whose frames are files named by the letters. */
    private static ProjectLayer layer(String names, int start, int duration, int scale, boolean autoReverse) {
        // One path per letter; the same list serves as both the image and the thumb paths.
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(names.split("")));
        HashMap<String, Object> data = new HashMap<>();
        data.put("imagePaths", paths);
        data.put("thumbPaths", paths);
        data.put("start", start);
        data.put("duration", duration);
        data.put("scale", scale);
        data.put("autoReverse", autoReverse);
        return new ProjectLayer(data);
    }

    private static String frames(ProjectLayer layer, int length) {
        StringBuilder shown = new StringBuilder();
        for (int frame = 0; frame < length; frame++) {
            String path = layer.getImagePath(frame);
            shown.append(path == null ? "-" : path);
        }
        return shown.toString();
    }
}
