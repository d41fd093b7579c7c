package com.renlenex.animator.drawing.state;

import com.renlenex.animator.drawing.layer.BlendMode;

import java.io.Serializable;

/**
 * One layer as a snapshot records it. key is the layer id; the pixels are in the buffer file
 * currentBufferKey, which lies in the original-buffers folder when it equals origBufferKey (the
 * layer title) and in the project root otherwise.
 */
public final class LayerMetaInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int width;
    public final int height;
    public final String key;
    public final String origBufferKey;
    public final String currentBufferKey;
    public final int opacity;
    public final boolean isVisible;
    private final BlendMode blendMode;

    public LayerMetaInfo(int width, int height, String key, String origBufferKey, String currentBufferKey,
                         int opacity, boolean isVisible, BlendMode blendMode) {
        this.width = width;
        this.height = height;
        this.key = key;
        this.origBufferKey = origBufferKey;
        this.currentBufferKey = currentBufferKey;
        this.opacity = opacity;
        this.isVisible = isVisible;
        this.blendMode = blendMode;
    }

    public final BlendMode getBlendMode() {
        return blendMode;
    }
}
