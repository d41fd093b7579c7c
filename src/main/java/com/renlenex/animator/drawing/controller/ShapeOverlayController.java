package com.renlenex.animator.drawing.controller;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.Toast;

import com.mobilelabs.animator.R;
import com.renlenex.animator.drawing.DrawingHistory;
import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.gizmo.Gizmo;
import com.renlenex.animator.drawing.gizmo.SimpleTransformGizmo;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.overlay.LineOverlay;
import com.renlenex.animator.drawing.overlay.Overlay;
import com.renlenex.animator.drawing.overlay.ShapeOverlay;
import com.renlenex.animator.drawing.svg.ShapeParams;
import com.renlenex.animator.drawing.svg.SvgLoader;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.util.Geom;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.UUID;

/**
 * Places shapes, lines, arrows and clip art. A drag on the canvas draws the chosen shape over the
 * dragged area; the shape then stays an overlay that the gizmo moves and scales, until a tap
 * outside it or applyOverlay draws it into the current layer.
 */
public final class ShapeOverlayController extends DrawingHistory {

    public enum ShapeType {
        LINE,
        ARROW,
        SVG
    }

    /**
     * CREATE waits for a drag to place a shape, EDIT has a placed shape under the gizmo.
     */
    public enum EditMode {
        CREATE,
        EDIT
    }

    public ShapeParams currentParams;
    public String shapeName;
    /**
     * The clip art data for clip art, null for shapes from the assets.
     */
    public Serializable svg;
    public ShapeType shapeType;
    public EditMode editMode = EditMode.CREATE;

    private final DrawingView view;
    private final Brush outlineBrush;
    private SimpleTransformGizmo gizmo;
    private final PointF downPoint = new PointF();
    private final PointF downCanvasPoint = new PointF();
    private boolean dragging;

    public ShapeOverlayController(DrawingView view) {
        this.view = view;
        // The marker (type 0) outlines stroke shapes.
        outlineBrush = Brush.create(view.getContext(), 0);
    }

    /**
     * Applies any placed shape and makes the next drag place the given one.
     */
    public final void setShape(ShapeType type, String name, ShapeParams params) {
        applyOverlay();
        shapeType = type;
        shapeName = name;
        currentParams = params;
        svg = null;
    }

    /**
     * Applies any placed shape and places the clip art at the view center, half the smaller view
     * side in size, in the current params.
     */
    public final void setClipArt(byte[] data) {
        applyOverlay();
        String name = "clipart/" + UUID.randomUUID();
        SvgLoader.load(name, new ByteArrayInputStream(data));
        shapeType = ShapeType.SVG;
        shapeName = name;
        svg = data;
        if (currentParams == null) {
            currentParams = new ShapeParams.Builder().setColor(view.color).build();
        }
        Overlay clipArt = new ShapeOverlay(name, currentParams, outlineBrush);
        clipArt.getViewportTransform(view.camera).setPosition(view.getWidth() / 2f, view.getHeight() / 2f);
        clipArt.setSizeInViewport(Math.min(view.getWidth(), view.getHeight()) / 2f, view.camera);
        place(clipArt);
    }

    /**
     * Draws the placed shape into the current layer and saves the layer. Nothing happens without
     * a placed shape.
     */
    public final void applyOverlay() {
        if (overlay == null) {
            return;
        }
        BitmapLayer layer = view.drawingState.currentLayer;
        if (layer.isLocked()) {
            Toast.makeText(view.getContext(), R.string.msg_cannot_draw_on_locked_layer, Toast.LENGTH_SHORT).show();
        } else {
            overlay.draw(layer.canvas);
            view.drawingState.saveLayer(layer);
        }
        setOverlay(null);
        gizmo = null;
        dragging = false;
        editMode = EditMode.CREATE;
        view.invalidate();
    }

    @Override
    public final TouchResponse onTouch(MotionEvent event) {
        if (gizmo != null) {
            Gizmo.TouchResponse response = gizmo.onTouch(event);
            if (response == Gizmo.TouchResponse.TAP_OUTSIDE) {
                applyOverlay();
                return TouchResponse.REJECT;
            }
            if (response == Gizmo.TouchResponse.TRANSFORMED) {
                view.invalidate();
                return TouchResponse.ACCEPT;
            }
            return response == Gizmo.TouchResponse.FOCUSED ? TouchResponse.ACCEPT : TouchResponse.UNDEFINED;
        }
        if (shapeType == null || currentParams == null) {
            return TouchResponse.REJECT;
        }
        PointF point = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downPoint.set(point);
                view.camera.toCanvasPoint(point, downCanvasPoint);
                return TouchResponse.UNDEFINED;

            case MotionEvent.ACTION_MOVE:
                if (!dragging && Geom.distance(point, downPoint) < DrawingView.touchSlop) {
                    return TouchResponse.UNDEFINED;
                }
                dragging = true;
                view.camera.toCanvasPoint(point, point);
                setOverlay(createOverlay(downCanvasPoint, point));
                view.invalidate();
                return TouchResponse.ACCEPT;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    view.camera.toCanvasPoint(point, point);
                    place(createOverlay(downCanvasPoint, point));
                }
                return TouchResponse.REJECT;

            default:
                // A second finger drops the shape being dragged.
                onCancel();
                return TouchResponse.REJECT;
        }
    }

    @Override
    public final void onCancel() {
        if (dragging) {
            dragging = false;
            setOverlay(null);
            view.invalidate();
        }
    }

    /**
     * Shows the overlay over the current layer, through the camera and inside the canvas.
     */
    @Override
    public final void drawLayer(Canvas canvas, BitmapLayer layer) {
        if (overlay != null && layer == view.drawingState.currentLayer) {
            canvas.save();
            canvas.clipRect(view.getImageBounds());
            view.camera.applyTo(canvas);
            overlay.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (gizmo != null) {
            gizmo.draw(canvas, view.camera);
        }
    }

    /**
     * Shapes placed from now on take the color, keeping their opacity.
     */
    @Override
    public final void setColor(int color) {
        if (currentParams != null) {
            ShapeParams.Builder builder = new ShapeParams.Builder().setColor(color).setOpacity(Color.alpha(currentParams.getColor()));
            builder.thickness = currentParams.getSize();
            builder.stroke = currentParams.isStroke();
            currentParams = builder.build();
        }
    }

    private void place(Overlay placed) {
        setOverlay(placed);
        gizmo = SimpleTransformGizmo.create(view.getResources(), placed, view);
        gizmo.selected = true;
        editMode = EditMode.EDIT;
        view.invalidate();
    }

    /**
     * The shape spanning the drag from start to end, in canvas coordinates.
     */
    private Overlay createOverlay(PointF start, PointF end) {
        if (shapeType != ShapeType.SVG) {
            return new LineOverlay(currentParams, start.x, start.y, end.x, end.y, shapeType == ShapeType.ARROW);
        }
        ShapeOverlay shape = new ShapeOverlay(shapeName, currentParams, outlineBrush);
        shape.getTransform().setPosition((start.x + end.x) / 2f, (start.y + end.y) / 2f);
        float scale = Math.max(Math.abs(end.x - start.x) / SvgLoader.getWidth(shapeName),
                Math.abs(end.y - start.y) / SvgLoader.getHeight(shapeName));
        shape.getTransform().setScale(scale);
        return shape;
    }
}
