/*
 * Holds a drawing layer as an ordered list of DrawItem images, each stored by file path with a
 * thumbnail. It also keeps timing (start, duration, scale, autoReverse) and placement (x, y,
 * width, height, rotation, opacity). getImagePath maps a project frame index to one of those
 * images. Most editing methods save bitmaps through ProjectHolder's mediaStorage, keep thumbnails
 * in step and flag the project modified. serialize and the map constructor convert the layer to
 * and from a map whose paths are relative to "res/".
 */
package com.renlenex.animator.project;

import android.graphics.Bitmap;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.renlenex.animator.AnimatorApplication;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DrawLayer implements Serializable {

    private int start;
    /**
     * 0 means the layer has no end: getImagePath keeps looping the images for every frame from
     * start on.
     */
    private int duration;
    /**
     * Number of consecutive frames each image is held. getImagePath divides by it, so 0 would
     * throw ArithmeticException.
     */
    private int scale;
    private boolean autoReverse;

    private ArrayList<DrawItem> items = new ArrayList<DrawItem>();

    private int width;
    private int height;
    private int rotation;
    private float x;
    private float y;
    private float opacity;

    public DrawLayer() {
        start = 0;
        duration = 0;
        scale = 1;
        autoReverse = false;
        opacity = 1;
        items = new ArrayList<DrawItem>();
    }

    /**
     * Each image is reloaded and saved again as a new resource file, so the copy owns separate
     * files and does not share them with the source.
     */
    public DrawLayer(DrawLayer copyLayer) {
        this.start       = copyLayer.start;
        this.duration    = copyLayer.duration;
        this.scale       = copyLayer.scale;
        this.autoReverse = copyLayer.autoReverse;

        this.rotation = copyLayer.rotation;
        this.x = copyLayer.x;
        this.y = copyLayer.y;
        this.width = copyLayer.width;
        this.height = copyLayer.height;
        this.opacity = copyLayer.opacity;

        for (DrawItem item : copyLayer.items) {
            String itemPath = ProjectHolder.getInstance().mediaStorage.copyToResources(AppUtils.loadBitmap(item.path));
            // An item whose copy could not be saved is skipped, so the copy can hold fewer items
            // than the source.
            if (itemPath == null) continue;
            DrawItem copiedItem = new DrawItem(itemPath);
            copiedItem.createThumbnail(AppUtils.loadBitmap(item.path));

            if (items == null) {
                items = new ArrayList<DrawItem>();
            }

            items.add(copiedItem);
            ProjectHolder.getInstance().modified = true;
        }
    }

    public DrawLayer(HashMap<String, Object> layerData) {
        // this() sets the defaults first, and any keys present below then overwrite them.
        this();
        if (layerData == null) return;

        // When imagePaths is missing, the layer stays empty with the defaults of DrawLayer().
        items = new ArrayList<DrawItem>();

        ArrayList<String> imagePaths = (ArrayList<String>) layerData.get("imagePaths");
        ArrayList<String> thumbPaths = new ArrayList<String>();

        if (layerData.containsKey("thumbPaths"))
            thumbPaths = (ArrayList<String>) layerData.get("thumbPaths");

        if (imagePaths == null) return;

        for (int j = 0; j < imagePaths.size(); j++) {
            String imagePath = imagePaths.get(j);
            DrawItem item    = new DrawItem(imagePath);
            // When thumbPaths is given, it is read at the same index as imagePaths, so it must be
            // at least as long.
            if (thumbPaths.isEmpty()) {
                item.createThumbnail(AppUtils.loadBitmap(item.path));
            } else {
                item.thumbPath = thumbPaths.get(j);
            }
            items.add(item);
            ProjectHolder.getInstance().modified = true;
        }
        // start, duration and scale must be present as Integer, or unboxing throws. A value of -1
        // leaves the field at its default.
        int start = (Integer) layerData.get("start");
        if (start != -1) {
            this.start = start;
        }

        int duration = (Integer) layerData.get("duration");
        if (duration != -1) {
            this.duration = duration;
        }

        int scale = (Integer) layerData.get("scale");
        if (scale != -1) {
            this.scale = scale;
        }

        this.autoReverse = (Boolean) layerData.get("autoReverse");

        // The presence of "opacity" gates all placement fields. opacity must be a Float; rotation,
        // width and height must be Integers; x and y may be any Number.
        if (layerData.containsKey("opacity")) {
            this.opacity = (Float) layerData.get("opacity");

            this.rotation = (Integer) layerData.get("rotation");

            float x = ((Number) layerData.get("x")).floatValue();
            float y = ((Number) layerData.get("y")).floatValue();
            int width = (Integer) layerData.get("width");
            int height = (Integer) layerData.get("height");
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public boolean hasIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int getCount() {
        return items.size();
    }

    public int getStart() {
        return start;
    }

    public int getDuration() {
        return duration;
    }

    public float getOpacity() {
        return opacity;
    }

    public boolean isAutoReverse() {
        return autoReverse;
    }

    public int getScale() {
        return scale;
    }

    public void setAutoReverse(boolean autoReverse) {
        this.autoReverse = autoReverse;
        ProjectHolder.getInstance().modified = true;
    }

    public void setStart(int start) {
        this.start = start;
        ProjectHolder.getInstance().modified = true;
    }

    public void setDuration(int duration) {
        this.duration = duration;
        ProjectHolder.getInstance().modified = true;
    }

    public void setScale(int scale) {
        this.scale = scale;
        ProjectHolder.getInstance().modified = true;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        ProjectHolder.getInstance().modified = true;
    }

    public ArrayList<String> getImagePaths() {
        ArrayList<String> imagePaths = new ArrayList<String>();
        for(DrawItem item : items) {
            imagePaths.add(item.path);
        }
        return imagePaths;
    }

    public ArrayList<String> getImageThumbPaths() {
        ArrayList<String> imagePaths = new ArrayList<String>();
        for(DrawItem item : items) {
            imagePaths.add(item.thumbPath);
        }

        return imagePaths;
    }

    public String getImagePath(int frameIndex) {

        // i is the frame offset inside the layer. Frames before start give null.
        int i = frameIndex - start;

        if (i < 0) return null;


        boolean contain = false;
        if (i < duration) {
            contain = true;
        }

        // A duration of 0 makes every frame at or after start resolve to an image.
        if (contain || duration == 0) {
            int count = items.size();

            if (count <= 0) {
                return null;
            } else {
                // with auto reverse the items play forward and then backward
                int totalFrames = count;
                // Forward and back without repeating the end items: 4 items give 4*2-2 = 6 steps.
                // With 1 or 2 items, auto reverse has no effect.
                if (autoReverse && count > 2) {
                    totalFrames = (count * 2 - 2);
                }
                i = i % (totalFrames * scale);

                // Example: 4 items, autoReverse, scale 2. The cycle is 12 frames; i = 9 gives
                // binded 4, which folds to 8-4-2 = 2. The sequence of items is 0,1,2,3,2,1.
                int binded = i / scale;
                if (binded >= items.size()) {
                    binded = items.size() * 2 - binded - 2;
                }

                return items.get(binded).path;
            }
        }


        return null;
    }

    /**
     * idx must name an existing item. at may equal the size, which appends. The duplicate gets its
     * own saved buffer file, and on a save failure the list is left unchanged.
     */
    public boolean duplicateItemAtIndex(int idx, int at) {
        if (!hasIndex(idx) || at > items.size())
            return false;

        String imagePath = ProjectHolder.getInstance().mediaStorage.saveImageAsBuffer(AppUtils.loadBitmap(items.get(idx).path));
        if (imagePath == null)
            return false;

        DrawItem duplicatedDrawItem = new DrawItem(items.get(idx), imagePath);
        duplicatedDrawItem.createThumbnail(AppUtils.loadBitmap(items.get(idx).path));

        if (hasIndex(idx))
            items.add(at, duplicatedDrawItem);
        else
            items.add(duplicatedDrawItem);
        ProjectHolder.getInstance().modified = true;
        return true;
    }

    public boolean insertItemWithImage(Bitmap image, int idx) {
        // Only idx greater than the size is rejected. An index inside the list inserts before that
        // item; any other value, including negatives and the size itself, appends.
        if (!hasIndex(idx) && idx > items.size())
            return false;

        String imagePath = ProjectHolder.getInstance().mediaStorage.saveImageAsBuffer(image);
        if (imagePath == null)
            return false;

        DrawItem newDrawItem = new DrawItem(imagePath);
        newDrawItem.createThumbnail(image);
        if (hasIndex(idx))
            items.add(idx, newDrawItem);
        else
            items.add(newDrawItem);

        ProjectHolder.getInstance().modified = true;
        return true;
    }

    public void delete() {
        for(DrawItem item : items) {
            item.delete();
        }
        items.clear();
        ProjectHolder.getInstance().modified = true;
    }

    public Bitmap getItem(int idx) {
        if (hasIndex(idx))
            return AppUtils.loadBitmap(items.get(idx).path);
        return null;
    }

    public String getItemPath(int idx) {
        String result = null;
        if (hasIndex(idx))
            result = items.get(idx).path;
        return result;
    }

    public String getItemThumbPath(int idx) {
        String result = null;
        if (hasIndex(idx))
            result = items.get(idx).thumbPath;
        return result;
    }

    /**
     * Unlike the String overload, this regenerates the thumbnail from the bitmap instead of only
     * replacing the stored thumbnail path.
     */
    public void setItemThumbPath(int idx, Bitmap bitmap) {
        if (hasIndex(idx))
            items.get(idx).createThumbnail(bitmap);
    }

    public void setItemPath(int idx, String path) {
        if (hasIndex(idx))
            items.get(idx).path = path;
    }

    public void setItemThumbPath(int idx, String path) {
        if (hasIndex(idx))
            items.get(idx).thumbPath = path;
    }

    /**
     * A non-null bitmap overwrites the item at idx, or appends a new item when idx is out of
     * range. A null bitmap deletes and removes the item at idx.
     */
    public void setItem(int idx, Bitmap bitmap) {
        if (bitmap != null) {
            if (hasIndex(idx)) {
                DrawItem drawItem = items.get(idx);
                // When thumbnailEnabled is false, the image file is not rewritten and only the
                // modified flag is set.
                if (drawItem.thumbnailEnabled) {
                    try {
                        if (drawItem.path != null) {
                            AppUtils.writeBuffer(bitmap, drawItem.path);

                            if (bitmap != null) {
                                int dimen = (int) AnimatorApplication.b().getResources().getDimension(R.dimen.frames_list_wrapper_size);
                                // The size is rounded up to an even number, and the shorter side
                                // is scaled to it. Example: a dimension of 99 gives 100, and a
                                // 400x200 bitmap gives scale 2.0 and a 200x100 thumbnail.
                                int size = dimen % 2 != 0 ? dimen + 1 : dimen;
                                float scale = (float) Math.min(bitmap.getWidth(), bitmap.getHeight()) / size;
                                Bitmap imageBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale),
                                        (int) (bitmap.getHeight() / scale), false);
                                ProjectHolder.getInstance().mediaStorage.updateThumb(imageBitmap, drawItem.thumbPath);
                            }

                            drawItem.thumbnailStale = false;
                        } else {
                            // A stale thumbnail is rebuilt from the image file on the next
                            // serialize.
                            drawItem.thumbnailStale = true;
                        }
                    } catch (Exception e) {
                        drawItem.thumbnailStale = true;
                    }
                }
                ProjectHolder.getInstance().modified = true;
            } else {
                String imagePath = ProjectHolder.getInstance().mediaStorage.saveImageAsBuffer(bitmap);
                if (imagePath != null) {
                    DrawItem newDrawItem = new DrawItem(imagePath);
                    newDrawItem.createThumbnail(bitmap);
                    items.add(newDrawItem);
                    ProjectHolder.getInstance().modified = true;
                }
            }

        } else if (hasIndex(idx)) {

            items.get(idx).delete();
            items.remove(idx);
            ProjectHolder.getInstance().modified = true;
        }
    }

    public boolean swapItems(int firstPos, int secondPos) {
        boolean swapped = false;
        if (hasIndex(firstPos) && hasIndex(secondPos)) {
            Collections.swap(items, firstPos, secondPos);
            swapped = true;
            ProjectHolder.getInstance().modified = true;
        }
        return swapped;
    }

    /**
     * Only the leading run of ".png" items is converted; the loop stops at the first other path.
     * A png file is deleted only once its buffer copy is saved.
     */
    public void fromPngToBuffer() {

        // Works on a snapshot of the paths; this local list hides the field, so replacements are
        // written through this.items at the same index.
        ArrayList<String> items = getImagePaths();
        if (items.size() > 0) {

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).endsWith(".png")) {
                    Bitmap source = AppUtils.loadRotatedBitmap(items.get(i), 0);
                    // If loading or saving fails, the png item is kept unchanged and the loop goes
                    // on to the next item.
                    if (source != null) {
                        String imagePath = ProjectHolder.getInstance().mediaStorage.saveImageAsBuffer(source);
                        if (imagePath != null) {
                            new File(items.get(i)).delete();
                            DrawItem drawItem = new DrawItem(imagePath);
                            drawItem.createThumbnail(source);
                            this.items.set(i, drawItem);
                            ProjectHolder.getInstance().modified = true;
                        }
                    }
                } else break;
            }
        }
    }

    public HashMap<String, Object> serialize() {
        HashMap<String, Object> layerData = new HashMap<String, Object>();

        ArrayList<String> imagePaths = new ArrayList<String>();
        ArrayList<String> thumbPaths = new ArrayList<String>();

        for(DrawItem item : items) {
            // Stale thumbnails are rebuilt before their paths are written, so the saved thumbnail
            // matches the image.
            if (item.thumbnailStale) {
                item.createThumbnail(AppUtils.loadBitmap(item.path));
                item.thumbnailStale = false;
            }

            // Both paths must contain "res/", or the [1] index throws. Each is saved as the text
            // after its first "res/".
            imagePaths.add(item.path.split("res/")[1]);
            thumbPaths.add(item.thumbPath.split("res/")[1]);
        }

        layerData.put("thumbPaths", thumbPaths);
        layerData.put("imagePaths", imagePaths);
        layerData.put("start", start);
        layerData.put("duration", duration);
        layerData.put("scale", scale);
        layerData.put("autoReverse", autoReverse);
        layerData.put("x", x);
        layerData.put("y", y);
        layerData.put("width", width);
        layerData.put("height", height);
        layerData.put("opacity", opacity);
        layerData.put("rotation", rotation);
        return layerData;
    }

}
