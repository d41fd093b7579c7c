/*
 * Records an overlay drawn into a layer, with the layer id and project key. It keeps Action's
 * defaults: always ready and needing no file, so the collector writes it at once.
 */
package com.renlenex.animator.videogenerator.actions;

import com.renlenex.animator.drawing.overlay.Overlay;

import java.util.UUID;

/**
 * An overlay (text, image, shape) drawn into a layer.
 */
public final class OverlayAdditionAction extends Action {

    private static final long serialVersionUID = 1L;

    public final Overlay overlay;
    public final UUID layerId;
    public final String projectKey;

    public OverlayAdditionAction(Overlay overlay, UUID layerId, String projectKey) {
        this.overlay = overlay;
        this.layerId = layerId;
        this.projectKey = projectKey;
    }
}
