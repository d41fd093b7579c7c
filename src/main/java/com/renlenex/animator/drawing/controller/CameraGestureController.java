/*
 * Turns touch events on a drawing view into camera pans and pinch zooms. handleEvent runs the
 * TouchInputHandler state machine inline, and that machine calls back into onPointerDown and
 * onPointerMove for one-finger drags and into onTwoPointerDown and onTwoPointerMove for pinches.
 * Each drag or pinch records the camera position at its start, and later moves are applied
 * relative to that snapshot rather than step by step. The consumed flag is cleared at the start of
 * each event and set by those callbacks, and it decides whether the event is reported as accepted.
 * zoomToFit separately frames one rectangle inside a target area.
 */
package com.renlenex.animator.drawing.controller;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.input.TouchInputHandler;
import com.renlenex.animator.drawing.input.TouchListener;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.view.Camera;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.util.Geom;

public final class CameraGestureController implements TouchInputHandler.TouchCallback, TouchListener {
   /**
    * Holds the view bounds from before and after each camera move, so it spans both the old and
    * the new visible area.
    */
   private RectF dirtyBounds;
   /**
    * Keeps the gesture state that handleEvent reads and writes directly: the down point, pointer
    * ids and tap, hold and move flags. This controller is passed to it as the callback.
    */
   private TouchInputHandler input;
   /**
    * Screen point where the current drag began. It stays null until the first enabled
    * pointer-down, and onPointerMove does not pan while it is null.
    */
   private PointF dragStart;
   /**
    * Camera position captured at drag start. Every move offsets from these values, so rounding
    * does not build up across moves.
    */
   private float startCameraX;
   private float startCameraY;
   /**
    * Finger spacing and zoom at the start of the pinch. The new zoom is the spacing ratio times
    * startZoom.
    */
   private float startDistance;
   private float startZoom;
   /**
    * Camera position and finger midpoint at the start of the pinch. The camera pans by how far the
    * midpoint has travelled since then.
    */
   private float pinchCameraX;
   private float pinchCameraY;
   private float pinchMidX;
   private float pinchMidY;
   /**
    * Only gates one-finger panning. Pinch zoom in onTwoPointerMove runs whatever its value. It
    * starts false.
    */
   public boolean enabled;
   private boolean pinching;
   private final DrawingView view;
   /**
    * Cleared at the start of handleEvent and set by the callbacks that event triggers. It decides
    * between ACCEPT and UNDEFINED.
    */
   private boolean consumed;

   public CameraGestureController(DrawingView view) {
      this.dirtyBounds = new RectF();
      this.input = new TouchInputHandler(this);
      this.enabled = false;
      this.view = view;
   }

   @Override
   public final void onPointerDown(PointF point) {
      if (this.enabled) {
         this.consumed = true;
         this.dragStart = new PointF(point.x, point.y);
         this.startCameraX = this.view.camera.cameraX;
         this.startCameraY = this.view.camera.cameraY;
      }

   }

   @Override
   public final void onPointerMove(PointF point) {
      if(this.enabled && point != null && this.dragStart != null) {
         float dx = point.x - this.dragStart.x;
         float dy = point.y - this.dragStart.y;
         // Bounds are captured before and after moveTo, so dirtyBounds covers both the old and the
         // new view area.
         this.dirtyBounds.set(this.view.getViewBounds());
         Camera camera = this.view.camera;
         // Screen offsets are turned into canvas units by dividing by zoom. For example, a 100 px
         // drag to the right at zoom 2 moves the camera 50 units left, so the content follows the
         // finger.
         camera.moveTo(this.startCameraX - dx / camera.zoom, this.startCameraY - dy / camera.zoom);
         this.dirtyBounds.union(this.view.getViewBounds());
         this.view.invalidate();
         this.consumed = true;
      }

   }

   @Override
   public final void onTwoPointerDown(PointF first, PointF second) {
      // If both fingers start on the same point, this distance is 0. onTwoPointerMove then does
      // not zoom and leaves consumed false.
      this.startDistance = Geom.distance(first, second);
      this.startZoom = this.view.camera.zoom;
      this.pinchCameraX = this.view.camera.cameraX;
      this.pinchCameraY = this.view.camera.cameraY;
      this.pinchMidX = (first.x + second.x) / 2.0F;
      this.pinchMidY = (first.y + second.y) / 2.0F;
      this.pinching = true;
   }

   @Override
   public final void onTwoPointerMove(PointF first, PointF second) {
      garteto.listeners.Listener listener;
      if(this.pinching) {
         if(this.view.transformListener != null) {
            listener = this.view.transformListener;
         }
         this.pinching = false;
      }

      float distance = Geom.distance(first, second);
      // A zero start distance would make the ratio below divide by zero, so no zoom is applied in
      // that case.
      if(this.startDistance != 0.0F) {
         // Zoom scales with how far the fingers spread. Starting 200 px apart at zoom 1.5 and
         // moving to 300 px gives 300/200*1.5 = 2.25, which is then clamped to the range 0.1 to
         // 10.
         float zoom = distance / this.startDistance * this.startZoom;
         if(zoom < 0.1F) {
            zoom = 0.1F;
         } else if(zoom > 10.0F) {
            zoom = 10.0F;
         }

         // The midpoint's travel pans the camera. It is divided by the zoom read before setZoom
         // below, so this step's pan uses the previous scale.
         float dx = (first.x + second.x) / 2.0F - this.pinchMidX;
         float dy = (first.y + second.y) / 2.0F - this.pinchMidY;
         float currentZoom = this.view.camera.zoom;
         this.dirtyBounds.set(this.view.getViewBounds());
         Camera camera = this.view.camera;
         camera.moveTo(this.pinchCameraX - dx / currentZoom, this.pinchCameraY - dy / currentZoom);
         camera.setZoom(zoom);
         this.dirtyBounds.union(this.view.getViewBounds());
         this.view.invalidate();
         this.consumed = true;
         if(this.view.transformListener != null) {
            listener = this.view.transformListener;
         }
      } else {
         this.consumed = false;
      }

   }

   @Override
   public final void onReset() {
      if(this.view.transformListener != null) {
         garteto.listeners.Listener listener = this.view.transformListener;
      }

      this.pinching = false;
   }

   /**
    * Picks the smaller of the width and height ratios so that all of bounds fits inside target,
    * then clamps the result to 0.1 to 10. For example, bounds of 400x200 into an 800x800 target
    * gives ratios 2 and 4, so the zoom is 2.
    */
   public final void zoomToFit(RectF bounds, RectF target) {
      float widthRatio = target.width() / bounds.width();
      float heightRatio = target.height() / bounds.height();
      float zoom;
      if(widthRatio < heightRatio) {
         zoom = target.width() / bounds.width();
      } else {
         zoom = target.height() / bounds.height();
      }

      if(zoom > 10.0F) {
         zoom = 10.0F;
      } else if(zoom < 0.1F) {
         zoom = 0.1F;
      }

      Camera camera = this.view.camera;
      // setZoom runs first because both coordinate offsets below are divided by the new zoom.
      // update() is called after each coordinate is written directly.
      camera.setZoom(zoom);
      camera.cameraX = bounds.centerX() + (camera.width / 2.0F - target.centerX()) / zoom;
      camera.update();
      camera.cameraY = bounds.centerY() + (camera.height / 2.0F - target.centerY()) / zoom;
      camera.update();
   }

   @Override
   public final void reset() {
   }

   /**
    * Runs the input handler's gesture logic inline for each MotionEvent. One finger counts as
    * holding once tapTimeout has passed since the down. It becomes a drag only after moving at
    * least 20 px from the down point, and at that moment onPointerDown is replayed with the
    * original down point before the first move. Events with two fingers are routed to the pinch
    * callbacks.
    */
   @Override
   public final TouchResponse handleEvent(MotionEvent event) {
      // Cleared for each event so the result reflects only what this event's callbacks did.
      this.consumed = false;
      int pointerCount = event.getPointerCount();
      int actionIndex = event.getActionIndex();
      // Gesture detection of the input handler, reporting back through this controller's callbacks
      switch(event.getActionMasked()) {
         // Any pending long-press is removed before a new one is posted.
         case MotionEvent.ACTION_DOWN: {
            float x = event.getX(0);
            float y = event.getY(0);
            input.downPoint.set(x, y);
            // The first finger's id is kept so that later multi-pointer moves can find it by id
            // even when pointer indices shift.
            input.primaryPointerId = event.getPointerId(0);
            input.tapPending = true;
            input.holding = false;
            input.mainHandler.removeCallbacks(input.longPressRunnable);
            new PointF(x, y);
            input.mainHandler.postDelayed(input.longPressRunnable, input.doubleTapTimeout);
            input.moved = false;
            break;
         }
         case MotionEvent.ACTION_UP:
            // A release within tapTimeout of the down counts as a tap and skips the hold handling,
            // unless a second finger cleared tapPending earlier.
            if(input.tapPending && event.getEventTime() - event.getDownTime() <= input.tapTimeout) {
               new PointF(event.getX(), event.getY());
               break;
            }
            if(input.holding) {
               new PointF(event.getX(), event.getY());
               input.holding = false;
            }
            break;
         case MotionEvent.ACTION_MOVE:
            if(pointerCount == 1) {
               float x = event.getX();
               float y = event.getY();
               Geom.distance(x, y, input.downPoint.x, input.downPoint.y);
               // Holding starts on the first move after tapTimeout. Moves before then do nothing,
               // however far they go.
               if(event.getEventTime() - event.getDownTime() >= input.tapTimeout) {
                  input.holding = true;
               }
               if(input.holding) {
                  input.currentPoint.set(x, y);
                  if(input.moved) {
                     input.callback.onPointerMove(input.currentPoint);
                     break;
                  }
                  // This is the 20 px slop. A move to 15 px away does nothing, while one to 25 px
                  // sets moved and starts the pan from downPoint, so the first 20 px of travel
                  // still count toward the pan.
                  if(Geom.distance(input.currentPoint, input.downPoint) >= 20.0F) {
                     input.moved = true;
                     input.callback.onPointerDown(input.downPoint);
                     input.callback.onPointerMove(input.currentPoint);
                  }
               }
               break;
            }
            if(pointerCount > 1) {
               // Both fingers are looked up by id, and a move is forwarded only if both are still
               // in the event.
               boolean firstFound = TouchInputHandler.readPointerPosition(event, input.primaryPointerId, input.currentPoint);
               boolean secondFound = TouchInputHandler.readPointerPosition(event, input.secondaryPointerId, input.secondPoint);
               if(firstFound && secondFound) {
                  input.callback.onTwoPointerMove(input.currentPoint, input.secondPoint);
               }
            }
            break;
         case MotionEvent.ACTION_POINTER_DOWN:
            input.tapPending = false;
            // Only the step to exactly two fingers starts a pinch, with the second id taken from
            // pointer index 1. A third finger landing is not handled here.
            if(pointerCount == 2) {
               input.secondaryPointerId = event.getPointerId(1);
               PointF first = TouchInputHandler.getPointerPosition(event, input.primaryPointerId);
               PointF second = TouchInputHandler.getPointerPosition(event, input.secondaryPointerId);
               if(first != null && second != null) {
                  input.callback.onTwoPointerDown(first, second);
                  input.holding = false;
               }
            }
            break;
         case MotionEvent.ACTION_POINTER_UP:
            // Going from two fingers to one ends the pinch and moves downPoint to the finger that
            // stays. If index 0 lifted, the remaining finger is at index 1; otherwise it is at
            // index 0.
            if(pointerCount == 2) {
               input.callback.onReset();
               if(actionIndex == 0) {
                  input.downPoint.set(event.getX(1), event.getY(1));
                  break;
               }
               input.downPoint.set(event.getX(0), event.getY(0));
               break;
            }
            if(pointerCount > 2) {
               input.assignPointerIds(event, pointerCount, actionIndex);
            }
            break;
         default:
            break;
      }
      return this.consumed?TouchResponse.ACCEPT:TouchResponse.UNDEFINED;
   }
}
