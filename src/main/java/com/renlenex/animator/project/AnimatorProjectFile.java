/*
 * Holds an animation project's ordered layers, playback speed, watermark settings and frame size,
 * and maps them to and from the "proj_config.json" entry of the base project data. create(path,
 * item) and load register the object as ProjectManager's current project. load rebuilds each layer
 * from its stored map with image and thumbnail paths prefixed by the resource directory, then
 * reads speed and watermark values. save stores serialize's output before the base save runs. Most
 * mutators check layer indices with hasIndex and raise ProjectManager's shared modified flag when
 * they change the layer list, speed, draft metadata or name.
 */
package com.renlenex.animator.project;

import android.graphics.Bitmap;

import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.model.WaterMarkSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AnimatorProjectFile extends BaseProjectFile implements Serializable {
    /**
     * Frame width and height until init(path, item) replaces them with the first bitmap's size.
     */
    private static final int DEFAULT_SIZE = 600;
    /**
     * Restored by both init overloads; load replaces it only when the stored speed parses to a
     * nonzero value.
     */
    private static final float DEFAULT_SPEED = 0.125f;
    private String projectName;

    /**
     * List position is the layer index used by every index-based method; layer 0 is left out of
     * getLayersStart.
     */
    private ArrayList<ProjectLayer> layers = new ArrayList<>();

    private float speed;
    private WatermarkConfig watermark = new WatermarkConfig(); // keeps watermark name, color and scale
    public int frameWidth = DEFAULT_SIZE;
    public int frameHeight = DEFAULT_SIZE;

    public static AnimatorProjectFile create(String path, Bitmap item) {
        final AnimatorProjectFile p = new AnimatorProjectFile();
        p.init(path, item);
        return p;
    }

    public static AnimatorProjectFile create(String path) {
        final AnimatorProjectFile project = new AnimatorProjectFile();
        project.init(path);
        return project;
    }

    /**
     * The bitmap must be non-null, because its width and height are read after it is placed. The
     * layer list is empty at this point, so initLayers(0, ...) appends the first layer and
     * initLayerItem puts the bitmap at item 0 of it.
     */
    public void init(String projectPath, Bitmap item) {
        init(projectPath, "animator");
        layers = new ArrayList<>();
        speed = DEFAULT_SPEED;
        ProjectManager.getInstance().project = this;
        initLayers(0, new ProjectLayer());
        initLayerItem(0, 0, item);
        frameWidth = item.getWidth();
        frameHeight = item.getHeight();

    }

    @Override
    public void init(String projectPath) {
        layers = new ArrayList<>();
        speed = DEFAULT_SPEED;
        super.init(projectPath);
    }

    @Override
    public void init(String projectPath, String type) {
        super.init(projectPath, type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean load() {
        // Registration happens before the base load and stays in place even when this method
        // returns false.
        ProjectManager.getInstance().project = this;
        if (!super.load()) return false;
        HashMap<String, Object> projectSettings = (HashMap<String, Object>) getProject("proj_config.json");
        if (projectSettings == null) return false;
        if (projectSettings.containsKey("layers")) {
            ArrayList<Object> layerSettings = (ArrayList) projectSettings.get("layers");
            if (layerSettings != null) {
                // Layers are appended to whatever the list already holds. imagePaths is read
                // without a key check, so each stored layer map is expected to carry it, while
                // thumbPaths is optional.
                for (final HashMap<String, Object> layerSetting : (ArrayList<HashMap<String, Object>>) (ArrayList) layerSettings) {
                    ArrayList<String> arrayList = (ArrayList<String>) layerSetting.get("imagePaths");
                    arrayList =  addPathPrefix(arrayList, getResourceDirectory());
                    layerSetting.put("imagePaths", arrayList);
                    if (layerSetting.containsKey("thumbPaths")){
                        arrayList = (ArrayList<String>) layerSetting.get("thumbPaths");
                        arrayList =  addPathPrefix(arrayList, getResourceDirectory());
                        layerSetting.put("thumbPaths", arrayList);
                    }
                    ProjectLayer layer = new ProjectLayer(layerSetting);
                    layers.add(layer);
                }
            }
        }
        // A value that fails to parse is caught and leaves 0, and 0 keeps the speed set by init,
        // so only a parsed nonzero speed takes effect.
        float speed = 0;
        try {
            speed = Float.valueOf((String) projectSettings.get("speed"));
        } catch (NumberFormatException ignored) {

        }
        if (speed != 0) {
            this.speed = speed;
        }
        if (projectSettings.containsKey("watermarkName")) {
            String name = (String) projectSettings.get("watermarkName");
            if (name != null) {
                watermark.setWatermarkName(name);
            }
        }
        if (projectSettings.containsKey("watermarkColor")) {
            final int color = Integer.parseInt((String) projectSettings.get("watermarkColor"));
            watermark.setColor(color);
        }
        // scale of the watermark whose name matches, 0.18 if none matches
        String watermarkName = watermark.watermarkName;
        WaterMarkSettings waterMarkSettings = PABaseApplicationInstance.getInstance().getSettings().waterMarkSettings;
        if (waterMarkSettings != null) {
            float scale = 0.18f;
            for (WaterMarkSettings.WatermarkData data : waterMarkSettings.getWatermarks()) {
                // Every entry is scanned, so if several share the name, the last one's scale is
                // used. When waterMarkSettings is null, the scale already held by the watermark
                // object is left as it was.
                scale = data.getWatermarkName().equals(watermarkName) ? data.getWaterMarkScale().floatValue() : scale;
            }
            watermark.scale = scale;
        }
        return true;
    }

    @Override
    public boolean save() {
        // The configuration is stored first so that the base save writes the current layers, speed
        // and watermark.
        setProject("proj_config.json", serialize());
        return super.save();
    }

    private HashMap<String, Object> serialize() {
        HashMap<String, Object> projectSettings = new HashMap<>();
        projectSettings.put("speed", speed);

        projectSettings.put("watermarkName", watermark.watermarkName);
        projectSettings.put("watermarkColor", watermark.color);

        ArrayList<Object> layerSettings = new ArrayList<>();
        // Layers are written in list order, so load rebuilds them at the same indices.
        for (final ProjectLayer layer : layers) layerSettings.add(layer.serialize());
        projectSettings.put("layers", layerSettings);

        return projectSettings;
    }

    private void deleteItemOnLayer(final int layerIndex,
                                   final int itemIndex) {
        // Clearing an item can also remove its layer when the layer ends up empty; see
        // initLayerItem.
        initLayerItem(layerIndex, itemIndex, null);
    }

    /**
     * @param layerIndex      layer where the duplication will occur in
     * @param itemIndexToDup  item to duplicate
     * @param newItemIndexDup the duplicated item index
     */
    private boolean duplicateItemOnLayer(final int layerIndex,
                                         final int itemIndexToDup,
                                         final int newItemIndexDup) {
        // Returns false for an out-of-range layer; otherwise the layer decides whether the
        // duplication succeeds.
        return hasIndex(layerIndex) && getLayer(layerIndex).duplicateItemAtIndex(itemIndexToDup, newItemIndexDup);
    }

    /**
     * Returns the removed layer, or null if the index is out of range. Unlike initLayers with a
     * null layer, it does not call delete() on the removed layer, and it does not raise the
     * modified flag.
     */
    private ProjectLayer deleteLayerAtIndex(final int layerIndex) {
        if (hasIndex(layerIndex)) {
            final ProjectLayer result = getLayer(layerIndex);
            layers.remove(layerIndex);
            return result;
        }
        return null;
    }


    public void setSpeed(final float speed) {
        // Changes within 1E-5 are ignored, so setting 0.125000001 over 0.125 leaves the project
        // unmodified.
        if (Math.abs(speed - this.speed) > 1E-5) {
            this.speed = speed;
            ProjectManager.getInstance().modified = true;
        }
    }

    public float getSpeed() {
        return speed;
    }


    /**
     * A non-null layer replaces the one at an existing index or is appended when the index equals
     * the size; any other index is ignored. A null layer removes the layer at an existing index
     * after calling its delete().
     */
    public void initLayers(final int layerIndex, final ProjectLayer layer) {
        if (layer != null) {
            if (hasIndex(layerIndex)) {
                layers.set(layerIndex, layer);
                ProjectManager.getInstance().modified = true;
            } else if (layerIndex == layers.size()) {
                layers.add(layer);
                ProjectManager.getInstance().modified = true;
            }
        } else if (hasIndex(layerIndex)) {
            final ProjectLayer removedLayer = layers.get(layerIndex);
            removedLayer.delete();
            layers.remove(layerIndex);
            ProjectManager.getInstance().modified = true;
        }
    }

    public ProjectLayer getLayer(final int layerIndex) {
        if (!hasIndex(layerIndex)) {
            return null;
        }
        return layers.get(layerIndex);
    }

    /**
     * A non-null image goes on an existing layer, or on a new layer appended when the index equals
     * the size; larger indices are ignored. A null image clears the item and removes the layer
     * once it is empty, without calling delete() on it. Setting an item on an existing layer does
     * not raise the modified flag here.
     */
    public void initLayerItem(final int layerIndex, final int itemIndex, final Bitmap image) {
        if (image != null) {
            if (hasIndex(layerIndex)) {
                layers.get(layerIndex).setItem(itemIndex, image);
            } else if (layerIndex == layers.size()) {
                layers.add(new ProjectLayer());
                ProjectManager.getInstance().modified = true;
                layers.get(layerIndex).setItem(itemIndex, image);
            }
        } else if (hasIndex(layerIndex)) {
            final ProjectLayer layer = layers.get(layerIndex);
            layer.setItem(itemIndex, null);
            if (layer.isEmpty()) {
                layers.remove(layerIndex);
                ProjectManager.getInstance().modified = true;
            }
        }
    }

    /**
     * Only the layer index is checked here; the item index is left to ProjectLayer.
     */
    public Bitmap getLayerItem(final int layerIndex, final int itemIndex) {
        if (hasIndex(layerIndex)) {
            return layers.get(layerIndex).getItem(itemIndex);
        }
        return null;
    }

    public String getLayerItemPath(final int layerIndex, final int itemIndex) {
        if (hasIndex(layerIndex)) {
            return layers.get(layerIndex).getItemPath(itemIndex);
        }
        return null;
    }

    public String getLayerItemThumbPath(final int layerIndex, final int itemIndex) {
        if (hasIndex(layerIndex)) {
            return layers.get(layerIndex).getItemThumbPath(itemIndex);
        }
        return null;
    }

    /**
     * Removes image at specified index.
     * @param layerIndex layer index
     * @param itemIndex item index
     */
    public void deleteItemAtIndex(int layerIndex, int itemIndex) {
        initLayerItem(layerIndex, itemIndex, null);
    }

    /**
     * Inserts layer at specified index.
     * @param layer layer to be inserted
     * @param index layers insertion index
     */
    public void insertLayer(ProjectLayer layer, int index) {
        // No range check is made: List.add throws IndexOutOfBoundsException for an index below 0
        // or above the layer count.
        layers.add(index, layer);
        ProjectManager.getInstance().modified = true;
    }

    /**
     * Swaps layers to specified indices.
     * @param firstLayerIndex first layer index
     * @param secondLayerIndex second layer index
     */
    public boolean swapLayers(int firstLayerIndex, int secondLayerIndex) {
        // If either index is out of range, nothing is swapped and false is returned.
        if (hasIndex(firstLayerIndex) && hasIndex(secondLayerIndex)) {
            Collections.swap(layers, firstLayerIndex, secondLayerIndex);
            ProjectManager.getInstance().modified = true;
            return true;
        }
        return false;
    }

    /**
     * Checks whether the layers list has specified index. If index is negative or not less than
     * layers size, returns false.
     * @param index index to be checked
     * @return true if collection has index, false - vice versa
     */
    public boolean hasIndex(int index) {
        return index >= 0 && index < layers.size();
    }

    /**
     * @return number of layers in collection
     */
    public int getLayersCount() {
        return layers.size();
    }

    /**
     *
     * @return start times of all layers except the first one
     */
    public ArrayList<Integer> getLayersStart() {
        ArrayList<Integer> starts = new ArrayList<Integer>();
        for (int i = 1; i < layers.size(); i++) {
            starts.add(layers.get(i).getStart());
        }

        return starts;
    }

    /**
     *
     * @return max start
     */
    public int getMaxStart() {
        // Needs at least two layers, because Collections.max throws NoSuchElementException on the
        // empty list returned for one layer or none.
        return Collections.max(getLayersStart());
    }


    /**
     * Returns layers.
     * @return layers
     */
    public ArrayList<ProjectLayer> getLayers() {
        // Returns the live list, so callers' changes alter the project directly without raising
        // the modified flag.
        return layers;
    }

    /**
     * Calculates frames length of project.
     * @return frames length
     */
    public int getFramesLength() {
        // The result is the largest end frame over all layers, and 0 when there are no layers.
        int length = 0;

        for (ProjectLayer layer : layers) {
            // A zero duration means the length comes from the image count. Auto-reverse plays
            // forward then back without repeating the end frames, and only applies above two
            // images. For example, count 5 with auto-reverse, scale 2 and start 3 gives 5*2-2 = 8,
            // then 8*2 = 16, then 16+3 = 19.
            if (layer.getDuration() == 0) {
                int layerLength = layer.getCount();
                if (layer.isAutoReverse() && layerLength > 2) {
                    layerLength = layerLength * 2 - 2;
                }
                layerLength *= layer.getScale();
                layerLength += layer.getStart();

                if (layerLength > length) {
                    length = layerLength;
                }
            } else {
                // A nonzero duration overrides the count, so the layer ends at start + duration,
                // for example 10 + 30 = 40.
                int layerLength = layer.getStart() + layer.getDuration();

                if (layerLength > length) {
                    length = layerLength;
                }
            }
        }
        return length;
    }

    /**
     * Calculates frames length of project except specified layer index.
     *
     * @param exceptLayerIndex the layer index to be excluded
     * @return frames length
     */
    public int getFramesLengthExcept(int exceptLayerIndex) {
        int length = 0;

        for (int i = 0; i < layers.size(); i++) {
            // An index outside the layer range excludes nothing, giving the same result as
            // getFramesLength.
            if (i != exceptLayerIndex) {
                ProjectLayer layer = layers.get(i);
                if (layer.getDuration() == 0) {
                    int layerLength = layer.getCount();
                    if (layer.isAutoReverse() && layerLength > 2) {
                        layerLength = layerLength * 2 - 2;
                    }
                    layerLength *= layer.getScale();
                    layerLength += layer.getStart();

                    if (layerLength > length) {
                        length = layerLength;
                    }
                } else {
                    int layerLength = layer.getStart() + layer.getDuration();

                    if (layerLength > length) {
                        length = layerLength;
                    }
                }
            }
        }
        return length;
    }

    public void setDraftMeta(DraftMeta draftMeta) {
        // A null argument is ignored and leaves any stored metadata in place.
        if (draftMeta != null) {
            projectData.put("draft-meta", draftMeta.serialize());
            ProjectManager.getInstance().modified = true;
        }
    }

    public HashMap<String, Object> getDraftMeta() {
        // Returns null when no draft metadata has been stored.
        return (HashMap<String, Object>) projectData.get("draft-meta");
    }

    public String getProjectName() {
        if(projectData != null){
            // Whenever projectData is set, a "draft-meta" map is expected to exist. Even this read
            // refreshes the cached name and raises the modified flag.
            projectName = (String) ((HashMap<String, Object>) projectData.get("draft-meta")).get("displayName");
            ProjectManager.getInstance().modified = true;
        }
        return projectName;
    }

    public void setProjectName(String projectname) {
        // Writes displayName into the stored metadata map in place, under the same "draft-meta"
        // precondition as getProjectName.
        if (projectData != null) {
            ((HashMap<String, Object>) projectData.get("draft-meta")).put("displayName", projectname);
            ProjectManager.getInstance().modified = true;
        }
    }

    public int indexOf(ProjectLayer layer) {
        // Returns -1 when the layer is not in the list.
        return layers.indexOf(layer);
    }

    public ProjectLayer getLast() {
        // Throws IndexOutOfBoundsException when there are no layers.
        return layers.get(layers.size() - 1);
    }

    public WatermarkConfig getWatermark() {
        // Returns the live object, so edits to it change what the next save writes.
        return watermark;
    }

    public String generatePreview(final String nameWithoutExtension) {
        // The stored preview path is relative to the project, while the returned one is prefixed
        // with projectPath. For example, a temporary directory "t" and name "clip" store
        // "t/clip.gif" and return projectPath + "/t/clip.gif".
        final String previewPath = generateTempPreviewPath() + "/" + nameWithoutExtension + ".gif";
        setMainPreview(previewPath);
        return projectPath + "/" + previewPath;
    }

    private ArrayList<String> addPathPrefix(ArrayList<String> paths, String prefix) {
        // Rewrites the list in place and returns that same list. For example, prefix "/res" turns
        // "a.png" into "/res/a.png".
        for (int i = 0; i < paths.size(); i++) {
            paths.set(i, prefix + "/" + paths.get(i));
        }
        return paths;
    }

    public static String uniqueFileNameForPath() {
        // Uniqueness rests on the millisecond clock, so calls within the same millisecond return
        // the same name.
        return "project_" + System.currentTimeMillis();
    }

}
