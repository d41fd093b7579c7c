package com.renlenex.animator.videogenerator.actions;

import java.util.UUID;

/**
 * A layer added to the drawing; ready once its buffer is saved under imageBufferPath.
 */
public final class LayerAdditionAction extends AsyncAction {

    private static final long serialVersionUID = 1L;

    private final UUID layerId;
    private String imageBufferPath;

    public LayerAdditionAction(UUID layerId) {
        this.layerId = layerId;
    }

    public UUID getLayerId() {
        return layerId;
    }

    public void setImageBufferPath(String imageBufferPath) {
        this.imageBufferPath = imageBufferPath;
    }

    @Override
    public String getFileName() {
        return imageBufferPath;
    }
}
