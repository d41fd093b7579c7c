package garteto.share;

import android.app.Activity;
import android.media.MediaScannerConnection;

/**
 * Adds a saved file to the device's gallery.
 */
public final class ImageShare {

    /**
     * Asks the media scanner to index the file at path, so gallery apps list it.
     */
    public ImageShare(Activity activity, String path, String mimeType) {
        MediaScannerConnection.scanFile(activity, new String[]{path}, new String[]{mimeType}, null);
    }
}
