package com.renlenex.animator.drawing.brush;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;

/**
 * Paints round dabs filled with a repeating tile in the brush color. The tile design follows
 * patternType: dots, horizontal, vertical or diagonal lines, checks or cross-hatch.
 */
public final class PatternBrush extends Brush {

    private static final int TILE_SIZE = 8;

    public int patternType;

    private Params params = defaultParams();
    private Paint paint;
    private float[] pos = new float[2];
    private int tileColor;
    private Bitmap tile;

    public static Params defaultParams() {
        return new Params().setThickness(40).setSpacing(0.1f);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    PatternBrush(int patternType) {
        this.patternType = patternType;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setParams(Params params) {
        this.params.set(params);
    }

    @Override
    public void copyParamsTo(Params destination) {
        destination.set(params);
    }

    @Override
    public void draw(Stroke stroke, Canvas canvas) {
        drawPattern(stroke, 0, stroke.getLength(), canvas, null);
    }

    /**
     * Draws the dabs whose distance along the stroke lies in [start, end); dirty, when given, is
     * set to the area drawn.
     */
    public void drawPattern(Stroke stroke, float start, float end, Canvas canvas, RectF dirty) {
        updateShader();

        float radius = Math.max(0.5f, params.getThickness() * scale / 2);
        float step = Math.max(0.5f, 2 * radius * params.getSpacing());

        int i = (int) (start / step);
        if (i * step < start) {
            i++;
        }

        if (dirty != null) {
            stroke.getPosTan(start, pos, null);
            dirty.set(pos[0], pos[1], pos[0], pos[1]);
        }

        float dist;
        while ((dist = i * step) < end) {
            stroke.getPosTan(dist, pos, null);
            canvas.drawCircle(pos[0], pos[1], radius, paint);
            if (dirty != null) {
                dirty.union(pos[0], pos[1]);
            }
            i++;
        }

        if (dirty != null) {
            dirty.inset(-radius - 1, -radius - 1);
        }
    }

    /**
     * Rebuilds the tile when the color changed; the tile holds the color's alpha.
     */
    private void updateShader() {
        int color = params.getColor();
        if (tile != null && tileColor == color) {
            return;
        }
        tileColor = color;
        tile = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
        int n = TILE_SIZE;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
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
                        on = (x + y) % 4 < 2;
                        break;
                    case 4:
                        on = (x < n / 2) == (y < n / 2);
                        break;
                    default:
                        on = x % 4 == 0 || y % 4 == 0;
                        break;
                }
                if (on) {
                    tile.setPixel(x, y, color);
                }
            }
        }
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    @Override
    public Brush copy() {
        PatternBrush copy = new PatternBrush(patternType);
        copy.paint.setXfermode(paint.getXfermode());
        copy.params.set(params);
        copy.setBaseParams(baseParams);
        return copy;
    }

    @Override
    public void expandBounds(float start, float end, Stroke stroke, RectF bounds) {
        stroke.computeBounds(bounds, true);
        float padding = -params.getThickness() * scale / 2 - 1;
        bounds.inset(padding, padding);
    }

    @Override
    public int getType() {
        return 28;
    }

    @Override
    public void setXfermode(Xfermode xfermode) {
        paint.setXfermode(xfermode);
    }

    @Override
    public String toString() {
        return "Pattern " + patternType;
    }
}
