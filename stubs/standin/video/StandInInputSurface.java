/*
 * Stand-in for an encoder's input surface (a device buffer queue, not available here): each
 * lockCanvas gives a canvas on a new bitmap of the encoder's size, and unlockCanvasAndPost hands
 * the drawn bitmap to the encoder as the next frame.
 */
package standin.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

final class StandInInputSurface extends Surface {

    private final StandInMediaCodec codec;
    private final int width;
    private final int height;
    private Bitmap frame;

    StandInInputSurface(StandInMediaCodec codec, int width, int height) {
        this.codec = codec;
        this.width = width;
        this.height = height;
    }

    @Override
    public Canvas lockCanvas(Rect inOutDirty) {
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return new Canvas(frame);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        codec.encode(frame);
        frame.recycle();
        frame = null;
    }
}
