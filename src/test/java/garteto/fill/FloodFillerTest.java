/*
 * Checks the flood fill's colour match on a one-row ARGB_8888 bitmap, where the fill can only run
 * rightwards from the first pixel and stops at the first pixel that fails to match.
 */
package garteto.fill;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class FloodFillerTest {

    private static final int GREEN = 0xFF30B040;

    @Test
    public void redGreenAndBlueMustMatchExactlyAndAlphaWithinTwenty() {
        // Blue 255 and red, green 0 stay the same through the bitmap's premultiplied alpha.
        int[] rgb = fill(0xFF0000FF, 0xFF0000FF, 0xFF0100FF, 0xFF0000FF);
        assertEquals(GREEN, rgb[0]);
        assertEquals(GREEN, rgb[1]);
        // Pixel 2 differs from the target only by a red of 1, so it is not filled; the fill stops
        // there, and pixel 3 keeps its colour though it equals the target.
        assertEquals(0xFF0100FF, rgb[2]);
        assertEquals(0xFF0000FF, rgb[3]);

        // The target alpha 0xC8 is 200. Both 0xDC (220) and 0xB4 (180) lie 20 away and are filled.
        // 0xDD (221) lies 21 away and stops the fill, so the last pixel, equal to the target, is
        // never reached.
        int[] alpha = fill(0xC80000FF, 0xDC0000FF, 0xB40000FF, 0xDD0000FF, 0xC80000FF);
        assertEquals(GREEN, alpha[0]);
        assertEquals(GREEN, alpha[1]);
        assertEquals(GREEN, alpha[2]);
        assertEquals(0xDD0000FF, alpha[3]);
        assertEquals(0xC80000FF, alpha[4]);
    }

    /** Fills a one-row bitmap of these pixels from its first pixel, with that pixel's colour as target. */
    private static int[] fill(int... pixels) {
        Bitmap bitmap = Bitmap.createBitmap(pixels.length, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, pixels.length, 0, 0, pixels.length, 1);
        FloodFiller filler = new FloodFiller(bitmap, bitmap.getPixel(0, 0), GREEN);
        filler.fill(0, 0);
        int[] result = new int[pixels.length];
        // The result is read through the filler's own bitmap field rather than the local bitmap.
        filler.bitmap.getPixels(result, 0, pixels.length, 0, 0, pixels.length, 1);
        return result;
    }
}
