package com.renlenex.animator.drawing.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One step of the history: the layers as they were, stored in the project root under its key.
 * previousSnapshotKey names the step it followed, so the steps form a chain back to the first.
 */
public final class Snapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String key;
    public final String previousSnapshotKey;
    public final List<LayerMetaInfo> layerInfoList;
    public final LayerMetaInfo cameraLayerInfo;
    public final long creationDate;
    /**
     * Position of the selected layer in layerInfoList, -1 for none.
     */
    public final int currentIndex;

    public Snapshot(String previousSnapshotKey, List<LayerMetaInfo> layerInfoList, LayerMetaInfo cameraLayerInfo,
                    long creationDate, int currentIndex) {
        this.key = UUID.randomUUID().toString();
        this.previousSnapshotKey = previousSnapshotKey;
        this.layerInfoList = new ArrayList<>(layerInfoList);
        this.cameraLayerInfo = cameraLayerInfo;
        this.creationDate = creationDate;
        this.currentIndex = currentIndex;
    }
}
