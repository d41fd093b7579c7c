package garteto.cache;

import android.graphics.Bitmap;

import com.renlenex.animator.drawing.util.LruCache;
import com.renlenex.animator.util.ImageUtil;

/**
 * Decoded images by path (an asset path or a file path), the most recent eight kept. An image
 * that cannot be decoded is kept as null. Evicted bitmaps are recycled, so holders must check
 * isRecycled and fetch again.
 */
public final class BitmapCache extends LruCache<String, Object> {

    private static final BitmapCache INSTANCE = new BitmapCache();

    private BitmapCache() {
        super(8);
    }

    public static BitmapCache getInstance() {
        return INSTANCE;
    }

    @Override
    public Object create(String key) {
        return ImageUtil.decode(key);
    }

    @Override
    public void onEvict(Object value) {
        if (value instanceof Bitmap) {
            ((Bitmap) value).recycle();
        }
    }
}
