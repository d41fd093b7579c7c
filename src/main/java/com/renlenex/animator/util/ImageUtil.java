package com.renlenex.animator.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renlenex.animator.common.RenlenexContext;

import java.io.File;


public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Null when the bytes are no image.
     */
    public static Bitmap decode(byte[] data) {
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Decodes a file, or else an asset of that path; null when there is neither.
     */
    public static Bitmap decode(String path) {
        if (path == null) {
            return null;
        }
        if (new File(path).isFile()) {
            return BitmapFactory.decodeFile(path);
        }
        return decode(AppUtils.readAssetBytes(RenlenexContext.getContext().getResources(), path));
    }
}
