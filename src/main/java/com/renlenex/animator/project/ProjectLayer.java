/*
 * Holds one animation layer: an ordered list of frame images, each a ProjectEntry with an image
 * file and a thumbnail. It also holds the timing (start, duration, scale, auto-reverse) and
 * placement values that decide which image shows at a given frame. Layers are built from a
 * serialized map or copied from another layer, and serialize writes the map back out. Image files
 * are created through the current project held by ProjectManager, and every change sets that
 * manager's modified flag.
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

public class ProjectLayer implements Serializable {
    /**
     * start and duration are in frames, and duration 0 means the layer never ends. scale is how
     * many frames each image is held and is used as a divisor in getImagePath.
     */
    private int width, height, start, duration, scale, rotation;
    private float x, y, opacity;
    private boolean autoReverse;
    /**
     * Frame order is playback order. Indexes into this list are what the item methods take.
     */
    private ArrayList<ProjectEntry> items = new ArrayList<>();

    public ProjectLayer() {
        this.start = 0;
        this.duration = 0;
        this.scale = 1;
        this.autoReverse = false;
        this.opacity = 1.0f;
        this.items = new ArrayList<>();
    }

    /**
     * Restores a layer from the map that serialize produces. Image paths are required for anything
     * to load: without "imagePaths" every value keeps its default from the no-arg constructor.
     */
    public ProjectLayer(HashMap<String, Object> datajson) {
        this();
        if (datajson != null) {
            this.items = new ArrayList<>();
            String filename;
            ArrayList<String> thumbPaths = new ArrayList<>();
            ArrayList<String> imagePaths = (ArrayList<String>) datajson.get("imagePaths");
            if (datajson.containsKey("thumbPaths")) {
                thumbPaths = (ArrayList<String>) datajson.get("thumbPaths");
            }

            if (imagePaths != null) {
                ProjectEntry newEntry;
                for (int i = 0; i < imagePaths.size(); i++) {
                    filename = imagePaths.get(i);
                    newEntry = new ProjectEntry(filename);

                    // With no stored thumbnails, each one is regenerated from its image. Otherwise
                    // thumbPaths must have at least as many entries as imagePaths.
                    if (thumbPaths.isEmpty()) {
                        newEntry.saveThumbnail(AppUtils.loadBitmap(newEntry.localPath));
                    } else {
                        newEntry.thumbPath = thumbPaths.get(i);
                    }
                    items.add(newEntry);
                    // Loading marks the project modified, once for each image.
                    ProjectManager.getInstance().modified = true;
                }

                int tempStart = (Integer) datajson.get("start");
                int tempDuration = (Integer) datajson.get("duration");
                int tempScale = (Integer) datajson.get("scale");
                // -1 stored for start, duration or scale keeps the default of 0, 0 or 1 in turn.
                this.start = (tempStart == -1) ? start : tempStart;
                this.duration = (tempDuration == -1) ? duration : tempDuration;
                this.scale = (tempScale == -1) ? scale : tempScale;
                this.autoReverse = (Boolean) datajson.get("autoReverse");
                // Placement values are read only when "opacity" is present; otherwise x, y, width,
                // height and rotation stay 0.
                if (datajson.containsKey("opacity")) {
                    this.opacity = (Float) datajson.get("opacity");
                    this.rotation = (Integer) datajson.get("rotation");
                    int tempX = (Integer) datajson.get("x");
                    int tempY = (Integer) datajson.get("y");
                    int tempWidth = (Integer) datajson.get("width");
                    int tempHeight = (Integer) datajson.get("height");

                    this.x = tempX;
                    this.y = tempY;
                    this.width = tempWidth;
                    this.height = tempHeight;
                }
            }
        }
    }

    /**
     * Builds an independent layer. Each source image is loaded and copied into the project's
     * resources as a new file with its own thumbnail, so the two layers share no files.
     */
    public ProjectLayer(ProjectLayer layer) {
        this.start = layer.start;
        this.duration = layer.duration;
        this.scale = layer.scale;
        this.autoReverse = layer.autoReverse;
        this.rotation = layer.rotation;
        this.x = layer.x;
        this.y = layer.y;
        this.width = layer.width;
        this.height = layer.height;
        this.opacity = layer.opacity;
        ProjectEntry newEntry;
        for (int i = 0; i < layer.items.size(); i++) {
            String imgPath = ProjectManager.getInstance().
                    project.copyToResources(AppUtils.loadBitmap(layer.items.get(i).localPath));
            // A frame whose copy fails is dropped, so the new layer can have fewer frames than the
            // source.
            if (imgPath != null) {
                newEntry = new ProjectEntry(imgPath);
                newEntry.saveThumbnail(AppUtils.loadBitmap(layer.items.get(i).localPath));
                if (items == null) {
                    items = new ArrayList<>();
                }
                items.add(newEntry);
                ProjectManager.getInstance().modified = true;
            }
        }
    }

    public boolean hasIndex(int index) {
        // True for 0 through count-1. Most item getters and setters use it to quietly ignore bad
        // indexes.
        return (index >= 0 && index < items.size());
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

    /**
     * Each setter also marks the project modified so the change is saved.
     */
    public void setAutoReverse(boolean autoReverse) {
        this.autoReverse = autoReverse;
        ProjectManager.getInstance().modified = true;
    }

    public void setStart(int start) {
        this.start = start;
        ProjectManager.getInstance().modified = true;
    }

    public void setDuration(int duration) {
        this.duration = duration;
        ProjectManager.getInstance().modified = true;
    }

    public void setScale(int scale) {
        this.scale = scale;
        ProjectManager.getInstance().modified = true;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        ProjectManager.getInstance().modified = true;
    }

    /**
     * Returns a new list in frame order, so changing it leaves the layer as it is.
     */
    public ArrayList<String> getImagePaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (ProjectEntry entry : items) {
            paths.add(entry.localPath);
        }
        return paths;
    }

    public ArrayList<String> getImageThumbPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (ProjectEntry entry : items) {
            paths.add(entry.thumbPath);
        }
        return paths;
    }

    /**
     * Maps a timeline frame to an image path, or null when the frame is before start, at or after
     * start+duration (with a nonzero duration), or the layer has no images.
     */
    public String getImagePath(int frame) {
        String result = null;
        //check if the current frame is outside the layer
        int pos = frame - start;
        if (pos < 0) {
            return null;
        } else if (pos >= duration && duration != 0) {
            return null;
        }

        int count = items.size();
        if (count > 0) {
            //finding the needed image index
            int repeatLength = (autoReverse && count > 2) ? (count * 2 - 2) : count;
            repeatLength *= scale;
            pos = pos % repeatLength;
            pos = pos / scale;
            // Steps past the last image map back down. For example, with 4 images and scale 2,
            // frame offset 10 gives 10 % 12 = 10, then 10 / 2 = 5, then 4*2-5-2 = 1.
            if (pos >= items.size()){
                pos = items.size()*2-pos-2;
            }
            result = items.get(pos).localPath;
        }
        return result;
    }

    /**
     * Copies the image at readIndex into a new file and inserts the copy at pos, where pos equal
     * to the count appends. Returns false when readIndex is out of range, pos is past the end, or
     * the save fails.
     */
    public boolean duplicateItemAtIndex(int readIndex, int pos) {
        if (hasIndex(readIndex) && pos <= items.size()) {
            String newPath = ProjectManager.getInstance().
                    project.saveImageAsBuffer(AppUtils.loadBitmap(items.get(readIndex).localPath));
            if (newPath != null) {
                ProjectEntry newEntry = new ProjectEntry(items.get(readIndex),newPath);
                newEntry.saveThumbnail(AppUtils.loadBitmap(items.get(readIndex).localPath));
                if (hasIndex(readIndex)) {
                    items.add(pos,newEntry);
                } else {
                    items.add(newEntry);
                }
                ProjectManager.getInstance().modified = true;
                return true;
            }
        }
        return false;
    }

    public boolean insertItemWithImage(Bitmap image, int index) {
        // Any index up to the count passes. An index inside 0..count-1 inserts there; any other
        // passing index, including a negative one, appends.
        if (hasIndex(index) || index<=items.size()) {
            String imagePath = ProjectManager.getInstance().project.saveImageAsBuffer(image);
            if (imagePath != null) {
                ProjectEntry newEntry = new ProjectEntry(imagePath);
                newEntry.saveThumbnail(image);

                if (hasIndex(index)) {
                    items.add(index, newEntry);
                } else {
                    items.add(newEntry);
                }
                ProjectManager.getInstance().modified = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes every frame's files, then empties the list.
     */
    public void delete() {
        for (ProjectEntry entry : items) {
            entry.deleteFiles();
        }
        items.clear();
        ProjectManager.getInstance().modified = true;
    }

    public Bitmap getItem(int index) {
        return hasIndex(index) ? AppUtils.loadBitmap(items.get(index).localPath) : null;
    }

    public String getItemPath(int index) {
        return hasIndex(index) ? items.get(index).localPath : null;
    }

    public String getItemThumbPath(int index) {
        return hasIndex(index) ? items.get(index).thumbPath : null;
    }

    /**
     * Writes a new thumbnail image for the frame, unlike the String overload below, which only
     * changes the stored path.
     */
    public void setItemThumbPath(int index, Bitmap image) {
        if (hasIndex(index)) {
            ProjectEntry entry = items.get(index);
            entry.saveThumbnail(image);
        }
    }

    public void setItemPath(int index, String path) {
        if (hasIndex(index)) {
            items.get(index).localPath = path;
        }
    }

    public void setItemThumbPath(int index, String path) {
        if (hasIndex(index)) {
            items.get(index).thumbPath = path;
        }
    }

    /**
     * Does three things depending on the arguments. A non-null image with a valid index rewrites
     * that frame's file and thumbnail. A non-null image with any other index appends a new frame.
     * A null image with a valid index deletes the frame and its files.
     */
    public void setItem(int index, Bitmap image) {
        if (image != null) {
            if (hasIndex(index)) {
                ProjectEntry entry = items.get(index);
                if (entry.enabled) {
                    if (entry.localPath != null) {
                        try {
                            AppUtils.writeBuffer(image, entry.localPath);
                            if (image != null) {
                                // The thumbnail is scaled so its shorter side equals the wrapper
                                // size rounded up to even. For example, a size of 61 becomes 62,
                                // and a 1240x620 image gives a factor of 10 and a 124x62
                                // thumbnail.
                                int wrapperSize = (int) AnimatorApplication.getAppContext().getResources()
                                        .getDimension(R.dimen.frames_list_wrapper_size);

                                if (wrapperSize % 2 != 0)
                                    wrapperSize += 1;
                                float imageDiminish = (float) Math.min(image.getWidth(), image.getHeight()) / wrapperSize;
                                Bitmap smallImage = Bitmap.createScaledBitmap(image, (int) (image.getWidth() / imageDiminish),
                                        (int) (image.getHeight() / imageDiminish), false);
                                ProjectManager.getInstance().project.updateThumb(smallImage, entry.thumbPath);
                            }
                            entry.temporary = false;

                        } catch (Exception e) {
                            // A temporary entry gets its thumbnail rebuilt from the image file the
                            // next time serialize runs.
                            entry.temporary = true;
                        }
                    } else {
                        entry.temporary = true;
                    }
                }
                // The project is flagged modified even for a disabled entry, whose image is left
                // untouched.
                ProjectManager.getInstance().modified = true;
            } else {
                String path = ProjectManager.getInstance().project.saveImageAsBuffer(image);
                if (path != null) {
                    ProjectEntry newEntry = new ProjectEntry(path);
                    newEntry.saveThumbnail(image);
                    items.add(newEntry);
                    ProjectManager.getInstance().modified = true;
                }
            }
        } else if (hasIndex(index)) {
            items.get(index).deleteFiles();
            items.remove(index);
            ProjectManager.getInstance().modified = true;
        }
    }

    public boolean swapItems(int index1, int index2) {
        if (hasIndex(index1) && hasIndex(index2)) {
            Collections.swap(this.items, index1, index2);
            ProjectManager.getInstance().modified = true;
            return true;
        }
        return false;
    }

    /**
     * Converts only the leading run of .png frames into the buffer format and stops at the first
     * frame that is not a png. A frame whose bitmap fails to load or save stays as a png while the
     * loop continues.
     */
    public void fromPngToBuffer() {
        ArrayList<String> layerPaths = getImagePaths();
        if (layerPaths.size() > 0) {
            Bitmap imageBitmap;
            //Re-saves the leading .png frames in the buffer format
            for (int iterator = 0; iterator < layerPaths.size() && layerPaths.get(iterator).endsWith(".png");
                 iterator++) {
                imageBitmap = AppUtils.loadRotatedBitmap(layerPaths.get(iterator), 0);

                if (imageBitmap != null) {
                    String newPath = ProjectManager.getInstance().
                            project.saveImageAsBuffer(imageBitmap);
                    if (newPath != null) {
                        // The png is deleted only once its buffer copy is in place.
                        new File(layerPaths.get(iterator)).delete();
                        ProjectEntry newEntry = new ProjectEntry(newPath);
                        newEntry.saveThumbnail(imageBitmap);
                        items.set(iterator, newEntry);
                        ProjectManager.getInstance().modified = true;
                    }
                }
            }
        }
    }

    /**
     * Produces the map that the HashMap constructor reads back. Note that x, y and opacity are
     * stored as floats and the other numbers as ints.
     */
    public HashMap<String, Object> serialize() {

        HashMap<String, Object> dataJson = new HashMap<>();
        ArrayList<String> imagePaths = new ArrayList<>();
        ArrayList<String> thumbPaths = new ArrayList<>();

        for (ProjectEntry entry : items) {
            // Temporary entries get a fresh thumbnail first, so the saved thumbnail paths point at
            // current images.
            if (entry.temporary) {
                entry.saveThumbnail(AppUtils.loadBitmap(entry.localPath));
                entry.temporary = false;
            }
            // Paths are stored relative to the project's res folder by keeping the text after
            // "res/". For example, ".../res/f1" is stored as "f1". A path with no "res/" throws
            // here.
            imagePaths.add(entry.localPath.split("res/")[1]);
            thumbPaths.add(entry.thumbPath.split("res/")[1]);
        }

        dataJson.put("thumbPaths", thumbPaths);
        dataJson.put("imagePaths", imagePaths);
        dataJson.put("start", start);
        dataJson.put("duration", duration);
        dataJson.put("scale", scale);
        dataJson.put("autoReverse", autoReverse);
        dataJson.put("x", x);
        dataJson.put("y", y);
        dataJson.put("width", width);
        dataJson.put("height", height);
        dataJson.put("opacity", opacity);
        dataJson.put("rotation", rotation);
        return dataJson;
    }
}
