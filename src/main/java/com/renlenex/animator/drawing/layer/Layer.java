package com.renlenex.animator.drawing.layer;

import android.graphics.Canvas;

import java.nio.Buffer;

public interface Layer {
    
    /**
     * Clear this layer.
     */
    public void clear();
    
    
    /**
     * @return
     *      The canvas of this layer.
     */
    public Canvas getCanvas();
    
    
    /**
     * @return
     *      The byte size of the layer's pixels.
     */
    public int getByteCount();
    
    /**
     * The shown implementations copy the whole bitmap, so the buffer needs at least getByteCount
     * bytes remaining.
     */
    public void readPixels(Buffer pixels);
    public void writePixels(Buffer pixels);
    
    public void setTitle(String title);
    public void setPath(String path);
    
    public String getTitle();
    public String getPath();
    public String getId();
}
