/*
 * Runs the eye-dropper tool. While the starting finger moves, an overlay follows it, clamped to
 * the view bounds, and shows the colour sampled under it. When that finger lifts, a runnable
 * reposted on the main looper shrinks the overlay over 300 ms. It then sets that colour as the
 * view's current colour, runs the view's complete and dismiss callbacks and switches back to
 * drawing. Each step repaints only the rectangle around the overlay's bounds.
 */
package com.renlenex.animator.drawing.controller;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.DrawingHistory;
import com.renlenex.animator.drawing.Transform;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.overlay.EyeDropperOverlay;
import com.renlenex.animator.drawing.view.DrawingView;

public final class EyeDropperController extends DrawingHistory {
   /**
    * Shrinks the overlay linearly from scale 1 to 0 over 300 ms after releaseTime. It reposts
    * itself on the handler until the time is up.
    */
   private final Runnable fadeAnimation;
   final Handler handler = new Handler(Looper.getMainLooper());
   public DrawingView view;
   Rect dirtyRect;
   private int pointerId;
   RectF dirtyBounds;
   /**
    * Wall-clock time of the lift. The fade reads it to compute its progress.
    */
   long releaseTime;

   public EyeDropperController(DrawingView view) {
      this.dirtyRect = new Rect();
      this.dirtyBounds = new RectF();
      this.fadeAnimation = new Runnable() {
         @Override
         public final void run() {
            // For example, 150 ms after release the scale is 1 - 150/300 = 0.5.
            if(System.currentTimeMillis() - EyeDropperController.this.releaseTime <= 300L) {
               Transform transform = EyeDropperController.this.overlay.getTransform();
               // Bounds are taken before the scale changes, so the invalidated rectangle covers
               // the overlay as it was last drawn.
               EyeDropperController.this.dirtyBounds.set(EyeDropperController.this.overlay.getTransformedBounds(true));
               EyeDropperController.this.dirtyBounds.roundOut(EyeDropperController.this.dirtyRect);
               transform.setScale(1.0F - (System.currentTimeMillis() - EyeDropperController.this.releaseTime) / 300.0F);
               // Reposting keeps the fade running until more than 300 ms have passed.
               EyeDropperController.this.handler.post(this);
               EyeDropperController.this.view.invalidate(EyeDropperController.this.dirtyRect);
            } else {
               Transform transform = EyeDropperController.this.overlay.getTransform();
               EyeDropperController.this.dirtyBounds.set(EyeDropperController.this.overlay.getTransformedBounds(true));
               EyeDropperController.this.dirtyBounds.roundOut(EyeDropperController.this.dirtyRect);
               // On the final step, scale 0 hides the overlay. The sampled colour is then applied
               // and the view leaves eye-dropper mode.
               transform.setScale(0.0F);
               EyeDropperController.this.view.invalidate(EyeDropperController.this.dirtyRect);
               EyeDropperController controller = EyeDropperController.this;
               DrawingView drawingView = controller.view;
               drawingView.setCurrentColor(((EyeDropperOverlay)controller.overlay).getColor());
               if(drawingView.completeCallback != null) {
                  drawingView.completeCallback.run();
               }

               if(drawingView.dismissCallback != null) {
                  drawingView.dismissCallback.run();
               }

               drawingView.setEditingMode(drawingView.editingMode);
               drawingView.setDrawingMode(DrawingView.DrawingMode.DRAW);
            }

         }
      };
      this.view = view;
   }

   @Override
   public final void commit() {
   }

   @Override
   public final void draw(Canvas canvas) {
      this.overlay.draw(canvas);
   }

   @Override
   public final void drawLayer(Canvas canvas, BitmapLayer layer) {
   }

   @Override
   public final TouchResponse onTouch(MotionEvent event) {
      int action = event.getActionMasked();
      int actionIndex = event.getActionIndex();
      switch(action) {
         case MotionEvent.ACTION_DOWN:
            // Remembers the first finger, since only its moves and its lift are acted on.
            this.pointerId = event.getPointerId(0);
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_POINTER_UP:
            // Only lifting the finger that started the gesture triggers the fade, whether it lifts
            // last or before another finger.
            if(event.getPointerId(actionIndex) == this.pointerId) {
               this.releaseTime = System.currentTimeMillis();
               this.handler.post(this.fadeAnimation);
            }
            break;
         case MotionEvent.ACTION_MOVE:
            // Looks up the tracked finger by id. If it is not in this event, the index is -1 and
            // the move is ignored.
            int pointerIndex = event.findPointerIndex(this.pointerId);
            if(pointerIndex >= 0) {
               float x = event.getX(pointerIndex);
               float y = event.getY(pointerIndex);
               RectF bounds = this.view.getViewBounds();
               // The overlay's bounds before and after the move are unioned, so the repaint clears
               // the old spot and draws the new one.
               this.dirtyBounds.set(this.overlay.getTransformedBounds(true));
               // Clamping keeps the sample point inside the view. For example, x = -10 becomes
               // bounds.left.
               if(x > bounds.right) {
                  x = bounds.right;
               } else if(x < bounds.left) {
                  x = bounds.left;
               }

               if(y < bounds.top) {
                  y = bounds.top;
               } else if(y > bounds.bottom) {
                  y = bounds.bottom;
               }

               this.overlay.getTransform().setPosition(x, y);
               this.dirtyBounds.union(this.overlay.getTransformedBounds(true));
               ((EyeDropperOverlay)this.overlay).setColor(this.view.getColorAt((int)x, (int)y));
               // The union is rounded outward to whole pixels, so partly covered pixels are still
               // repainted.
               this.dirtyBounds.roundOut(this.dirtyRect);
               this.view.invalidate(this.dirtyRect);
            }
            break;
         default:
            break;
      }

      // Every event is accepted, so this controller keeps the whole gesture.
      return TouchResponse.ACCEPT;
   }
}
