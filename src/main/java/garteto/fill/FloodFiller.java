/*
 * Replaces a 4-connected region of matching pixels in a bitmap with one fill colour, using a queue
 * of horizontal runs. The constructor copies the bitmap into the pixels array and splits the
 * target colour into channels. fill seeds the region with scanFill, which paints one horizontal
 * run and queues it as a Span. The loop then drains the queue, starting new runs in the rows above
 * and below each span. All painting happens on the array, which fill writes back to the bitmap
 * once at the end.
 */
package garteto.fill;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedList;
import java.util.Queue;

public final class FloodFiller
{
    private Queue<Span> spans;
    /**
     * One flag per pixel, set when it is painted. The fill colour may itself match the target, so
     * these flags are what stop a pixel from being painted and queued again.
     */
    private boolean[] visited;
    public Bitmap bitmap = null;
    /**
     * Allowed distance from targetColor for red, green and blue; all zero here, so those channels
     * must match exactly.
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

    public FloodFiller(final Bitmap bitmap, final int target, final int fillColor) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.bitmap = bitmap;
        this.pixels = new int[width * height];
        this.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        this.fillColor = fillColor;
        this.targetColor[0]= Color.red(target);
        this.targetColor[1]= Color.green(target);
        this.targetColor[2]= Color.blue(target);
        this.targetColor[3]= Color.alpha(target);
    }

    /**
     * x and y must lie inside the bitmap.
     */
    public final void fill(int x, int y) {
        visited = new boolean[pixels.length];
        spans = new LinkedList<Span>();
        // a zero red component means the target color is taken from the seed pixel
        if(targetColor[0] == 0) {
            int color = pixels[y * width + x];
            targetColor[0] = (color >> 16) & 0xFF;
            targetColor[1] = (color >> 8) & 0xFF;
            targetColor[2] = color & 0xFF;
            targetColor[3] = (color >> 24) & 0xFF;
        }
        scanFill(x, y);
        while (spans.size() > 0) {
            Span span = spans.remove();
            // belowIndex and aboveIndex follow i along the rows below and above the span. The row
            // guards are tested first, so an index outside the array is never read.
            int belowIndex = width * (span.row + 1) + span.left;
            int aboveIndex = width * (span.row - 1) + span.left;
            int above = span.row - 1;
            int below = span.row + 1;
            for (int i = span.left; i <= span.right; ++i) {
                if (span.row > 0 && !visited[aboveIndex] && matchesTarget(aboveIndex)) {
                    scanFill(i, above);
                }
                if (span.row < height - 1 && !visited[belowIndex] && matchesTarget(belowIndex)) {
                    scanFill(i, below);
                }
                ++belowIndex;
                ++aboveIndex;
            }
        }
        // Copies the painted array back in one call; Android requires the bitmap to be mutable for
        // this.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private void scanFill(int x, int y) {
        int index;
        int left = x;
        int right = x;
        // Walks left from the seed, painting each pixel, until it reaches the edge, a visited
        // pixel or a non-matching one; left ends one past the run, and the step after the loop
        // moves it back.
        index = width * y + left;
        do {
            pixels[index] = fillColor;
            visited[index] = true;
            --left;
            --index;
        } while (left >= 0 && !visited[index] && matchesTarget(index));
        ++left;
        // The right walk restarts at the seed, so right ends one past the last painted pixel,
        // hence right - 1 in the span. Example: a run over x 3..7 seeded at 5 gives left 3 after
        // the step back and right 8, so the span is 3..7.
        index = width * y + right;
        do {
            pixels[index] = fillColor;
            visited[index] = true;
            ++right;
            ++index;
        } while (right < width && !visited[index] && matchesTarget(index));
        Span span = new Span(left, right - 1, y);
        spans.offer(span);
    }

    /**
     * Unpacks the ARGB int and tests each channel against its target range. Alpha always allows 20
     * either side, so a target alpha of 255 accepts 235 through 255.
     */
    private boolean matchesTarget(int index) {
        int r = (pixels[index] >>> 16) & 0xFF;
        int g = (pixels[index] >>> 8) & 0xFF;
        int b = pixels[index] & 0xFF;
        int a = (pixels[index] >>> 24) & 0xFF;
        return (r>= targetColor[0] - tolerance[0] && r<= targetColor[0] + tolerance[0]) &&
                (g>= targetColor[1] - tolerance[1] && g<= targetColor[1] + tolerance[1]) &&
                (b>= targetColor[2] - tolerance[2] && b<= targetColor[2] + tolerance[2]) &&
                (a >= targetColor[3] - 20 && a<= targetColor[3] + 20);
    }
}
