/*
 * Both the dab placement and the dirty area come from RoundBrush.renderSegment, and this class
 * replaces only preparePaint. Before each segment is stamped, the paint's shader is pointed at an
 * 8-pixel tile built from the current color. The tile and the color it was built for are cached,
 * so it is rebuilt only when the color changes. In this override the dab color comes from the
 * shader, and the round brush's color and blur setup is not applied.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Shader;

import com.renlenex.animator.drawing.stroke.Stroke;

/**
 * The round brush's dabs, filled with a repeating tile in the brush color. The tile design follows
 * patternType: dots, horizontal, vertical or diagonal lines, checks or cross-hatch.
 */
public final class PatternBrush extends RoundBrush {

    /**
     * Every design repeats every 4 pixels, which divides 8, so the tiles join without seams.
     */
    private static final int TILE_SIZE = 8;

    /**
     * Taken modulo 6, so 6 draws the same design as 0. A negative value gives a remainder from -1
     * to -5 and gets the default cross-hatch.
     */
    public int patternType;

    /**
     * tileColor is the cache key for tile; a null tile forces the first build.
     */
    private int tileColor;
    private Bitmap tile;

    public static Params defaultParams() {
        return new Params().setThickness(40).setSpacing(0.1f);
    }

    PatternBrush(int patternType) {
        this.patternType = patternType;
        // Replaces the round defaults (thickness 20) with the pattern defaults (thickness 40).
        params.set(defaultParams());
    }

    /**
     * renderSegment under the name and argument order the stroke controller uses.
     */
    public void drawPattern(Stroke stroke, float start, float end, Canvas canvas, RectF dirty) {
        renderSegment(start, end, stroke, canvas, dirty);
    }

    /**
     * Rebuilds the tile when the color changed; the tile holds the color's alpha.
     */
    @Override
    protected void preparePaint(float radius) {
        int color = params.getColor();
        if (tile != null && tileColor == color) {
            return;
        }
        tileColor = color;
        // A new ARGB_8888 bitmap starts fully transparent, so off pixels stay clear and only on
        // pixels take the color.
        tile = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < TILE_SIZE; y++) {
            for (int x = 0; x < TILE_SIZE; x++) {
                boolean on;
                switch (patternType % 6) {
                    case 0:
                        on = (x % 4 < 2) && (y % 4 < 2);
                        break;
                    case 1:
                        on = y % 4 < 2;
                        break;
                    case 2:
                        on = x % 4 < 2;
                        break;
                    case 3:
                        // This gives diagonal bands 2 pixels wide: (0,0) and (1,0) are on, (2,0)
                        // and (1,1) are off, and (3,1) is on again.
                        on = (x + y) % 4 < 2;
                        break;
                    case 4:
                        // A pixel is on when it is in both the top and left halves, or in neither,
                        // so each tile holds two diagonal 4x4 squares and repeats as a
                        // checkerboard.
                        on = (x < TILE_SIZE / 2) == (y < TILE_SIZE / 2);
                        break;
                    default:
                        // One-pixel lines at x or y equal to 0 and 4.
                        on = x % 4 == 0 || y % 4 == 0;
                        break;
                }
                if (on) {
                    tile.setPixel(x, y, color);
                }
            }
        }
        // Repeating in both axes covers any dab, and the pattern stays tied to canvas coordinates,
        // not to the stroke.
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    @Override
    public Brush copy() {
        // The copy starts with no tile and builds its own on its first render; only the xfermode
        // is taken from this paint.
        PatternBrush copy = new PatternBrush(patternType);
        copy.paint.setXfermode(paint.getXfermode());
        copy.params.set(params);
        copy.setBaseParams(baseParams);
        return copy;
    }

    @Override
    public int getType() {
        // The same type is returned for every patternType.
        return 28;
    }

    @Override
    public String toString() {
        return "Pattern " + patternType;
    }
}
