package com.renlenex.animator.project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * Which frame of a layer shows at each frame of the animation, as the playback composes them: the
 * layer's start, duration, slow motion (scale) and auto-reverse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LayerTimingTest {

    @Test
    public void startDurationScaleAndAutoReversePlaceTheLayersFrames() {
        // '-' is a frame where the layer shows nothing.
        assertEquals("--abcdabcd", frames(layer("abcd", 2, 0, 1, false), 10));
        assertEquals("-abcda----", frames(layer("abcd", 1, 5, 1, false), 10));
        assertEquals("aabbccddaa", frames(layer("abcd", 0, 0, 2, false), 10));
        assertEquals("abcdcbabcd", frames(layer("abcd", 0, 0, 1, true), 10));
        assertEquals("abababab", frames(layer("ab", 0, 0, 1, true), 8));
        assertEquals("-aabbccddccbbaa", frames(layer("abcd", 1, 0, 2, true), 15));

        // The animation lasts as long as its longest layer.
        AnimatorProjectFile project = new AnimatorProjectFile();
        project.insertLayer(layer("a", 0, 0, 1, false), 0);
        project.insertLayer(layer("abcd", 3, 0, 2, true), 1);
        assertEquals(15, project.getFramesLength());
        project.insertLayer(layer("ab", 10, 7, 1, false), 2);
        assertEquals(17, project.getFramesLength());
    }

    /** A layer whose frames are files named by the letters. */
    private static ProjectLayer layer(String names, int start, int duration, int scale, boolean autoReverse) {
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
