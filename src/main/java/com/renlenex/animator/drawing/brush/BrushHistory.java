package com.renlenex.animator.drawing.brush;

import com.renlenex.animator.drawing.util.ObjectStore;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The chosen brush and the params of every brush used, kept apart for drawing and for the eraser.
 * Each change is stored in the file brush-data of the project folder set last.
 */
public final class BrushHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String FILE_NAME = "brush-data";

    private static String projectFolderPath;

    private int selectedBrushId = 1;
    private int selectedEraserId = 1;
    private final HashMap<Integer, Brush.Params> brushParams = new HashMap<>();
    private final HashMap<Integer, Brush.Params> eraserParams = new HashMap<>();
    private int selectedStickerIndex;
    private String selectedShapeName = "svgs/shape_1.svg";

    /**
     * path ends with a separator.
     */
    public static void setProjectFolderPath(String path) {
        projectFolderPath = path;
    }

    /**
     * The history stored in the project folder, or a new one.
     */
    public static BrushHistory load() {
        Object stored = projectFolderPath == null ? null : ObjectStore.readObject(new File(projectFolderPath + FILE_NAME));
        return stored instanceof BrushHistory ? (BrushHistory) stored : new BrushHistory();
    }

    public final int getSelectedBrushId(boolean eraser) {
        return eraser ? selectedEraserId : selectedBrushId;
    }

    public final void setSelectedBrushId(int id, boolean eraser) {
        if (eraser) {
            selectedEraserId = id;
        } else {
            selectedBrushId = id;
        }
        save();
    }

    /**
     * The stored params of the brush, the brush's defaults the first time. Changes to the returned
     * object stay in the history.
     */
    public final Brush.Params getBrushSelectedParams(int id, boolean eraser) {
        HashMap<Integer, Brush.Params> map = eraser ? eraserParams : brushParams;
        Brush.Params params = map.get(id);
        if (params == null) {
            params = defaultParams(id);
            map.put(id, params);
        }
        return params;
    }

    public final void setBrushSelectedParams(int id, boolean eraser, Brush.Params params) {
        (eraser ? eraserParams : brushParams).put(id, params);
        save();
    }

    public final int getSelectedStickerIndex() {
        return selectedStickerIndex;
    }

    public final String getSelectedShapeName() {
        return selectedShapeName;
    }

    private void save() {
        if (projectFolderPath != null) {
            ObjectStore.writeObject(new File(projectFolderPath + FILE_NAME), this);
        }
    }

    private static Brush.Params defaultParams(int id) {
        switch (id) {
            case 0:
                return MarkerBrush.defaultParams();
            case 1:
                return RoundBrush.defaultParams();
            case 2:
                return EmbossBrush.defaultParams();
            case 5:
                return SmokeBrush.defaultParams();
            case 6:
                return Smoke2Brush.smokeParams();
            case 7:
                return NeonBrush.defaultParams();
            case 8:
                return NightmareBrush.defaultParams();
            case 21:
                return new Brush.Params().setThickness(48).setSpacing(0.99f);
            case 22:
                return ShapeBrush.defaultParams();
            default:
                return PatternBrush.defaultParams();
        }
    }
}
