package com.renlenex.animator.videogenerator.actions;

import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.stroke.Stroke;

import java.util.UUID;

/**
 * A stroke drawn on a layer: the points, the brush type and params and the scale it was drawn
 * at, with the key of the history step it was drawn on.
 */
public final class DrawPathAction extends Action {

    private static final long serialVersionUID = 1L;

    public final UUID layerId;
    public final Stroke stroke;
    public final int brushType;
    public final Brush.Params params = new Brush.Params();
    public final String snapshotKey;
    public final float scale;

    public DrawPathAction(UUID layerId, Stroke stroke, Brush brush, String snapshotKey, float scale) {
        this.layerId = layerId;
        this.stroke = stroke;
        this.brushType = brush.getType();
        brush.copyParamsTo(params);
        this.snapshotKey = snapshotKey;
        this.scale = scale;
    }
}
