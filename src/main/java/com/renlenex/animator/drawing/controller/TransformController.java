/*
 * Lets the user move and resize an overlay with a transform gizmo before it is painted into the
 * current layer. Setting an overlay centres it in the view at half the smaller view side and
 * creates a selected gizmo. Touches go to the gizmo, and a tap outside it commits the overlay into
 * the layer, records an action and returns the view to brush mode. While active, the overlay is
 * drawn over the current layer through the camera, and the gizmo is drawn on top.
 */
package com.renlenex.animator.drawing.controller;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.Toast;

import com.mobilelabs.animator.R;
import com.renlenex.animator.drawing.DrawingHistory;
import com.renlenex.animator.drawing.gizmo.Gizmo;
import com.renlenex.animator.drawing.gizmo.SimpleTransformGizmo;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.overlay.ImageOverlay;
import com.renlenex.animator.drawing.overlay.Overlay;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.videogenerator.ActionCollector;
import com.renlenex.animator.videogenerator.actions.OverlayAdditionAction;

import java.util.UUID;

public final class TransformController extends DrawingHistory {
   /**
    * Screen-space bounds of the overlay and gizmo after a gizmo move. They are unioned into
    * dirtyBounds.
    */
   private RectF afterBounds;
   /**
    * Screen-space bounds of the overlay and gizmo before the gizmo handles the event.
    */
   private RectF dirtyBounds;
   private RectF gizmoBounds;
   private SimpleTransformGizmo gizmo;
   private Paint outlinePaint;
   public final DrawingView view;

   public TransformController(DrawingView view) {
      this.outlinePaint = new Paint();
      this.dirtyBounds = new RectF();
      this.afterBounds = new RectF();
      this.gizmoBounds = new RectF();
      this.view = view;
      this.outlinePaint.setColor(Color.RED);
      this.outlinePaint.setStyle(Paint.Style.STROKE);
      this.outlinePaint.setStrokeWidth(5.0F);
   }

   /**
    * Drops both the overlay and the gizmo. Through setOverlay, an ImageOverlay is recycled first.
    */
   public final void clear() {
      this.setOverlay(null);
      this.gizmo = null;
   }

   @Override
   public final void commit() {
      if(this.overlay != null) {
         // On a locked layer nothing is drawn and a message is shown instead. The overlay is
         // discarded by clear() either way.
         if(this.view.drawingState.currentLayer.isLocked()) {
            Toast.makeText(this.view.getContext(), R.string.msg_cannot_draw_on_locked_layer, Toast.LENGTH_SHORT).show();
         } else {
            Overlay overlay = this.overlay;
            overlay.draw(this.view.drawingState.currentLayer.canvas);
            this.view.drawingState.saveLayer(this.view.drawingState.currentLayer);
            // The current layer's id must parse as a UUID.
            ActionCollector.getInstance().record(new OverlayAdditionAction(overlay, UUID.fromString(this.view.drawingState.currentLayer.id), this.view.drawingState.project.key));
         }

         this.clear();
      }

   }

   @Override
   public final void drawLayer(Canvas canvas, BitmapLayer layer) {
      if(this.overlay != null) {
         if(layer == this.view.drawingState.currentLayer && layer.visible) {
            canvas.save();
            canvas.clipRect(this.view.getViewBounds());
            this.view.camera.applyTo(canvas);
            this.overlay.draw(canvas);
            canvas.restore();
         }

      }
   }

   @Override
   public final void draw(Canvas canvas) {
      if(this.gizmo != null) {
         this.gizmo.draw(canvas, this.view.camera);
      }

   }

   @Override
   public final TouchResponse onTouch(MotionEvent event) {
      Gizmo.TouchResponse response = null;
      if(this.gizmo != null) {
         // Bounds are captured in screen coordinates before the gizmo handles the event, so the
         // repaint covers the old position.
         this.dirtyBounds.set(this.overlay.getTransformedBounds(true));
         this.view.camera.mapToScreen(this.dirtyBounds);
         this.gizmo.updateBounds(this.gizmoBounds);
         this.dirtyBounds.union(this.gizmoBounds);
         Gizmo.TouchResponse result = this.gizmo.onTouch(event);
         response = result;
         if (result == Gizmo.TouchResponse.TRANSFORMED) {
            this.afterBounds.set(this.overlay.getTransformedBounds(true));
            this.view.camera.mapToScreen(this.afterBounds);
            this.gizmo.updateBounds(this.gizmoBounds);
            this.afterBounds.union(this.gizmoBounds);
            // Old and new areas are unioned. For example, moving a 100 px wide overlay from x 0 to
            // x 50 repaints x 0 to 150, plus the gizmo's own bounds.
            this.dirtyBounds.union(this.afterBounds);
            this.view.invalidateRect(this.dirtyBounds);
         } else {
            // A tap outside the gizmo paints the overlay into the layer and ends the transform.
            if (result == Gizmo.TouchResponse.TAP_OUTSIDE) {
               this.commit();
               this.view.setEditingMode(DrawingView.EditingMode.BRUSH);
            }
         }
      }

      // The whole view is invalidated on every event, in addition to the dirty rectangle above.
      this.view.invalidate();
      // Only events the gizmo reports as TRANSFORMED are accepted.
      return response == Gizmo.TouchResponse.TRANSFORMED ? TouchResponse.ACCEPT : TouchResponse.UNDEFINED;
   }

   @Override
   public final void setOverlay(Overlay overlay) {
      // A previous ImageOverlay is recycled before it is replaced, including when clearing with
      // null.
      if(this.overlay instanceof ImageOverlay) {
         ((ImageOverlay)this.overlay).recycle();
      }

      if(overlay != null) {
         super.setOverlay(overlay);
         if(overlay != null) {
            // The new overlay is centred in the view and sized to half the smaller view side. For
            // example, a 1080x1920 view gives 540.
            this.overlay.getViewportTransform(this.view.camera).setPosition(this.view.getWidth() / 2.0F, this.view.getHeight() / 2.0F);
            float size = Math.min(this.view.getWidth(), this.view.getHeight());
            this.overlay.setSizeInViewport(size / 2.0F, this.view.camera);
            this.gizmo = SimpleTransformGizmo.create(this.view.getResources(), this.overlay, this.view);
            this.gizmo.selected = true;
            this.view.invalidate();
         }
      } else {
         super.setOverlay(overlay);
      }

   }
}
