/*
 * Holds one audio track's placement and playback settings (start, duration, pitch, speed, volume,
 * mute) together with its file path and layer type. It converts these to and from a string-keyed
 * map for saving. There are three ways to build one: from a path with neutral defaults, as a copy
 * of another layer, or from a saved map. Every setter flags the shared ProjectHolder project as
 * modified, so any edit made through them is noticed.
 */
package com.renlenex.animator.project;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class AudioLayer implements Serializable {

    private LayerType type;

    private float start;
    private float duration;
    private float pitch;
    private float speed;
    private float volume;

    private String path;

    private boolean muted;
    private boolean recorded;

    /**
     * Pitch, speed and volume start at 1, meaning unchanged playback. recorded stays false.
     */
    public AudioLayer(String path, LayerType layerType) {
        this.path = path;
        this.type = layerType;

        start    = 0;
        duration = 0;
        pitch    = 1;
        speed    = 1;
        volume   = 1;
        muted    = false;
    }

    public AudioLayer(AudioLayer copyLayer) {
        this.type     = copyLayer.type;
        this.start    = copyLayer.start;
        this.duration = copyLayer.duration;
        this.path     = copyLayer.path;
        this.pitch    = copyLayer.pitch;
        this.speed    = copyLayer.speed;
        this.volume   = copyLayer.volume;
        this.muted    = copyLayer.muted;
    }

    /**
     * Keys that are absent leave Java defaults (0, null, false), not the 1s set by the path
     * constructor. Numeric values must be boxed as Double and "muted" as Boolean, or the casts
     * throw ClassCastException. A null map returns early, so recorded also stays false.
     */
    public AudioLayer(HashMap<String, Object> layerData) {
        if (layerData == null) return;

        if (layerData.containsKey("type"))
            this.type = (LayerType) layerData.get("type");

        if (layerData.containsKey("start"))
            this.start = ((Double) layerData.get("start")).floatValue();

        if (layerData.containsKey("duration"))
            this.duration = ((Double) layerData.get("duration")).floatValue();

        if (layerData.containsKey("path"))
            this.path = (String) layerData.get("path");

        if (layerData.containsKey("pitch"))
            this.pitch = ((Double) layerData.get("pitch")).floatValue();

        if (layerData.containsKey("speed"))
            this.speed = ((Double) layerData.get("speed")).floatValue();

        if (layerData.containsKey("volume"))
            this.volume = ((Double) layerData.get("volume")).floatValue();

        if (layerData.containsKey("muted"))
            this.muted = (Boolean) layerData.get("muted");

        // Any non-null map, even an empty one, marks the layer as recorded.
        this.recorded = true;
    }

    public void setDuration(float duration) {
        this.duration = duration;
        ProjectHolder.getInstance().modified = true;
    }

    public void setType(LayerType type) {
        this.type = type;
        ProjectHolder.getInstance().modified = true;
    }

    public void setRecorded(boolean value) {
        this.recorded = value;
        ProjectHolder.getInstance().modified = true;
    }

    /**
     * Takes a whole frame index and stores it in the float start field.
     */
    public void setStart(int frameIndex) {
        this.start = frameIndex;
        ProjectHolder.getInstance().modified = true;
    }

    public void setPath(String path) {
        this.path = path;
        ProjectHolder.getInstance().modified = true;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
        ProjectHolder.getInstance().modified = true;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        ProjectHolder.getInstance().modified = true;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        ProjectHolder.getInstance().modified = true;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        ProjectHolder.getInstance().modified = true;
    }

    public String getSerializablePath() {
        // The path must contain "res/", or index [1] throws ArrayIndexOutOfBoundsException. For
        // "/data/x/res/audio/a.aac" the result is "audio/a.aac"; a second "res/" would cut the
        // result off there.
        return path.split("res/")[1];
    }

    public String getPath() {
        return path;
    }

    // Tries up to three times; succeeds if any attempt does not throw
    public boolean delete() {
        // With a null path, new File throws NullPointerException on each of the three tries, so
        // the result is false.
        boolean deleted = false;
        for (int i = 0; i < 3; i++) {
            try {
                File file = new File(path);
                file.delete();
            } catch (Exception e) {
                continue;
            }
            deleted = true;
            break;
        }
        return deleted;
    }

    public HashMap<String, Object> serialize() {
        HashMap<String, Object> layerData = new HashMap<String, Object>();

        // The type goes in as the LayerType object itself. The numeric fields go in boxed as
        // Float.
        layerData.put("type", type);

        layerData.put("start", start);
        layerData.put("duration", duration);

        // Stores the path relative to "res/", so the same precondition as getSerializablePath
        // applies.
        layerData.put("path", getSerializablePath());

        layerData.put("pitch", pitch);
        layerData.put("speed", speed);
        layerData.put("volume", volume);

        layerData.put("muted", muted);

        return layerData;
    }

    public float getStart() {
        return start;
    }

    public LayerType getType() {
        return type;
    }

    public float getDuration() {
        return duration;
    }

    public float getPitch() {
        return pitch;
    }

    public boolean isRecorded() {
        return recorded;
    }

    public float getSpeed() {
        return speed;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isMuted() {
        return muted;
    }
}
