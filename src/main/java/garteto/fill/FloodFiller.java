package garteto.fill;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Scanline flood fill on a copy of the bitmap's pixels. Changes reach the bitmap only at the end
 * of fill.
 */
public final class FloodFiller
{
    private Queue<Span> spans;
    private boolean[] visited;
    public Bitmap bitmap = null;
    /**
     * Tolerances for red, green and blue. All are zero here, so only an exact RGB match counts.
     * Alpha always uses a fixed range of ±20 in matchesTarget.
     */
    private int[] tolerance = new int[] { 0, 0, 0, 0 };
    private int width = 0;
    private int height = 0;
    private int[] pixels = null;
    private int fillColor = 0;
    private int[] targetColor =  new int[] { 0, 0, 0, 0 };

    public final class Span
    {
        public int left;
        public int right;
        public int row;

        public Span(int left, int right, int row) {
            this.left = left;
            this.right = right;
            this.row = row;
        }
    }

    public FloodFiller(final Bitmap bitmap, final int tagetColor, final int fillColor) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.bitmap = bitmap;
        // Pixels are stored row by row, so index = y * width + x. In a 100x50 bitmap, pixel (3, 2)
        // is at 203.
        this.pixels = new int[width * height];
        this.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        this.fillColor = fillColor;
        this.targetColor[0]= Color.red(tagetColor);
        this.targetColor[1]= Color.green(tagetColor);
        this.targetColor[2]= Color.blue(tagetColor);
        this.targetColor[3]= Color.alpha(tagetColor);
    }

    public final void fill(int x, int y) {
        // Painted pixels are marked visited, so a pixel is never filled twice. This matters when
        // fillColor itself matches the target.
        visited = new boolean[pixels.length];
        spans = new LinkedList<Span>();
        // a zero red component means the target color is taken from the seed pixel
        if(targetColor[0] == 0) {
            // x and y must lie inside the bitmap, because nothing checks them. The seed color
            // stays in targetColor, so later fills on this instance reuse it unless its red is
            // also zero.
            int color = pixels[y * width + x];
            targetColor[0] = (color >> 16) & 0xFF;
            targetColor[1] = (color >> 8) & 0xFF;
            targetColor[2] = color & 0xFF;
            targetColor[3] = (color >> 24) & 0xFF;
        }
        scanFill(x, y);
        while (spans.size() > 0) {
            Span span = spans.remove();
            // c and p follow i along the rows below and above the span. The row guards are tested
            // first, so an index outside the array is never read.
            int c = width * (span.row + 1) + span.left;
            int p = width * (span.row - 1) + span.left;
            int above = span.row - 1;
            int below = span.row + 1;
            for (int i = span.left; i <= span.right; ++i) {
                if (span.row > 0 && !visited[p] && matchesTarget(p)) {
                    scanFill(i, above);
                }
                if (span.row < height - 1 && !visited[c] && matchesTarget(c)) {
                    scanFill(i, below);
                }
                ++c;
                ++p;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Paints left and right from (x, y) while pixels are unvisited and match the target. It then
     * queues the covered run so fill can scan the rows next to it. The seed pixel is always
     * painted.
     */
    private void scanFill(int x, int y) {
        int c;
        int x1 = x;
        int x2 = x;
        final int y1 = y;
        c = width * y1 + x1;
        do {
            pixels[c] = fillColor;
            visited[c] = true;
            --x1;
            --c;
        } while (x1 >= 0 && !visited[c] && matchesTarget(c));
        // The loop stops one step past the run, so step back.
        ++x1;
        c = width * y1 + x2;
        do {
            pixels[c] = fillColor;
            visited[c] = true;
            ++x2;
            ++c;
        } while (x2 < width && !visited[c] && matchesTarget(c));
        Span span = new Span(x1, x2 - 1, y1);
        spans.offer(span);
    }

    /**
     * The unsigned shift keeps alpha in 0..255.
     */
    private boolean matchesTarget(int c) {
        int r = (pixels[c] >>> 16) & 0xFF;
        int g = (pixels[c] >>> 8) & 0xFF;
        int b = pixels[c] & 0xFF;
        int a = (pixels[c] >>> 24) & 0xFF;
        return (r>= targetColor[0] - tolerance[0] && r<= targetColor[0] + tolerance[0]) &&
                (g>= targetColor[1] - tolerance[1] && g<= targetColor[1] + tolerance[1]) &&
                (b>= targetColor[2] - tolerance[2] && b<= targetColor[2] + tolerance[2]) &&
                (a >= targetColor[3] - 20 && a<= targetColor[3] + 20);
    }
}
