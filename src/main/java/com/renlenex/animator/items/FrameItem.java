/*
 * Serializable record of one frame's image file paths (foreground bitmap, thumbnail and thumbnail
 * background) together with a GlideLoader signature, exposed through plain getters and setters.
 */
package com.renlenex.animator.items;

import com.renlenex.animator.utils.GlideLoader;

import java.io.Serializable;

public class FrameItem implements Serializable {

    private String foregroundBitmapPath;
    private String frameThumbPath;
    private String frameThumbBgPath;
    /**
     * Java serialization of a FrameItem also writes this field, so the object it holds must itself
     * be serializable, or be null, for writing to succeed.
     */
    private GlideLoader.GlideSignature signature;

    public FrameItem() {
    }

    /**
     * Leaves frameThumbBgPath null until setFrameThumbBgPath is called; the no-argument
     * constructor leaves every field null.
     */
    public FrameItem(String foregroundBitmapPath, String frameThumbPath, GlideLoader.GlideSignature signature) {
        this.foregroundBitmapPath = foregroundBitmapPath;
        this.frameThumbPath = frameThumbPath;
        this.signature = signature;
    }

    public void setForegroundBitmapPath(String foregroundBitmapPath) {
        this.foregroundBitmapPath = foregroundBitmapPath;
    }

    public String getForegroundBitmapPath() {
        return foregroundBitmapPath;
    }

    public String getFrameThumbBgPath() {
        return frameThumbBgPath;
    }

    public void setFrameThumbBgPath(String frameThumbBgPath) {
        this.frameThumbBgPath = frameThumbBgPath;
    }

    public String getFrameThumbPath() {
        return frameThumbPath;
    }

    public void setFrameThumbPath(String frameThumbPath) {
        this.frameThumbPath = frameThumbPath;
    }

    public GlideLoader.GlideSignature getSignature() {
        return signature;
    }

    public void setSignature(GlideLoader.GlideSignature signature) {
        this.signature = signature;
    }
}
