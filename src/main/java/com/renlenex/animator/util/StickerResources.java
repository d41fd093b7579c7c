/*
 * Builds one cached, index-addressed list of asset paths per category. getInstance creates it once
 * under the class lock and keeps it in a static map. The constructor lists and sorts the folder,
 * every accessor reads the same paths array by index, and getStickerData reads the bytes through
 * AppUtils with the stored resources.
 */
package com.renlenex.animator.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;


/**
 * The sticker images of one category, the PNG assets under stickers/<category>/ in name order.
 * A sticker's key is its asset path.
 */
public final class StickerResources {

    private static final Map<String, StickerResources> instances = new HashMap<>();

    private final Resources resources;
    private final String[] paths;

    private StickerResources(Context context, String category) {
        // Only the application's resources are kept, so the cached instance holds no reference to
        // the context that was passed in.
        resources = context.getApplicationContext().getResources();
        String folder = "stickers/" + category;
        String[] names;
        try {
            names = resources.getAssets().list(folder);
        } catch (IOException e) {
            names = null;
        }
        // A failed listing ends as an empty array, so any index then throws
        // ArrayIndexOutOfBoundsException.
        if (names == null) {
            names = new String[0];
        }
        // Plain String order, so "10.png" comes before "2.png".
        Arrays.sort(names);
        paths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            paths[i] = folder + "/" + names[i];
        }
    }

    public static synchronized StickerResources getInstance(Context context, String category) {
        // Keyed by category alone, so later calls get the cached instance whatever context they
        // pass.
        StickerResources resources = instances.get(category);
        if (resources == null) {
            resources = new StickerResources(context, category);
            instances.put(category, resources);
        }
        return resources;
    }

    public static StickerResources get(Context context, String category) {
        return getInstance(context, category);
    }

    public final String getImageKey(int index) {
        return paths[index];
    }

    public final String getSticker(int index) {
        return getImageKey(index);
    }

    public final String getImagePath(int index) {
        return paths[index];
    }

    /**
     * The PNG bytes of the sticker; null when the asset cannot be read.
     */
    public final byte[] getStickerData(int index) {
        return AppUtils.readAssetBytes(resources, paths[index]);
    }
}
