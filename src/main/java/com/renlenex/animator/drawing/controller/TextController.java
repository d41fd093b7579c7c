/*
 * Places text along a finger or pen path. A touch becomes a stroke whose points feed a
 * TextOverlay; the overlay is drawn over the current layer while the touch moves and painted into
 * that layer on lift. configure must run before touches, because startText uses the text, paints
 * and style it stores. A finger must travel at least DrawingView.MIN_DRAG_DISTANCE, at least 100
 * ms after the down, before a stroke starts, while a stylus or mouse starts one on the down
 * itself. Committing saves the layer and records an action with ActionCollector. Colour and
 * drawing-mode changes from the view are passed on to the paints and the overlay.
 */
package com.renlenex.animator.drawing.controller;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.widget.Toast;

import com.mobilelabs.animator.R;
import com.renlenex.animator.drawing.DrawingHistory;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.layer.CameraMaskLayer;
import com.renlenex.animator.drawing.layer.Layer;
import com.renlenex.animator.drawing.overlay.TextOverlay;
import com.renlenex.animator.drawing.stroke.Stroke;
import com.renlenex.animator.drawing.textart.DrawTextStyle;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.util.GeometryUtil;
import com.renlenex.animator.videogenerator.ActionCollector;
import com.renlenex.animator.videogenerator.actions.DummyAction;
import com.renlenex.animator.videogenerator.actions.OverlayAdditionAction;

import java.util.UUID;

public final class TextController extends DrawingHistory implements DrawingView.ViewListener, DrawingView.DrawListener {
   /**
    * Id of the finger that started the gesture. Only that finger's moves extend the stroke, and
    * only its lift commits.
    */
   private int pointerId;
   public Parcelable savedState;
   private Paint fillPaint;
   public String text;
   /**
    * The down position in canvas coordinates. The stroke starts here even when it only begins
    * later, during a drag.
    */
   private PointF downPoint;
   /**
    * True between an accepted down and the end of the gesture. Moves while it is false are
    * rejected.
    */
   private boolean drawing;
   /**
    * Screen position of the down, used to measure drag distance before any stroke exists.
    */
   private PointF lastPoint;
   /**
    * True once a stroke exists. From then on, every move adds a point.
    */
   private boolean strokeStarted;
   private Stroke stroke;
   private Paint strokePaint;
   private DrawingView view;
   public DrawTextStyle textStyle;

   public TextController(DrawingView view) {
      this.downPoint = new PointF();
      this.lastPoint = new PointF();
      this.view = view;
   }

   /**
    * Does nothing until both a stroke and an overlay exist. After each point it sets the stroke on
    * the overlay again and repaints the whole view.
    */
   private void addStrokePoint(float x, float y) {
      if(this.stroke != null && this.overlay != null) {
         this.stroke.addPoint(x, y, 0.0F, 0.0F);
         ((TextOverlay)this.overlay).setStroke(this.stroke);
         this.view.invalidate();
      }

   }

   /**
    * Paints the overlay into the current layer, saves the layer and records an action, but only if
    * a stroke was actually started. In every case the stroke and overlay are then dropped, so a
    * tap without a drag leaves nothing behind.
    */
   private void commitText() {
      if(this.overlay != null && this.strokeStarted && this.stroke != null) {
         TextOverlay textOverlay = (TextOverlay)this.overlay;
         Layer layer;
         if(this.view.previewing) {
            layer = null;
         } else {
            layer = this.view.drawingState.currentLayer;
         }

         // Gradient colours are only applied to the overlay at commit time.
         if(this.textStyle.hasGradient) {
            textOverlay.setGradients(this.textStyle.fillColor, this.textStyle.gradientColor);
         }

         textOverlay.setMode(this.view.getDrawingMode());
         textOverlay.draw(layer.getCanvas());
         this.view.drawingState.saveLayer(layer);
         // Bitmap layers record an overlay-addition action tied to the layer id, which must parse
         // as a UUID. Camera mask layers record a DummyAction carrying only the project key.
         if(layer instanceof BitmapLayer) {
            ActionCollector.getInstance().record(new OverlayAdditionAction(this.overlay, UUID.fromString(layer.getId()), this.view.drawingState.project.key));
         } else if(layer instanceof CameraMaskLayer) {
            ActionCollector.getInstance().record(new DummyAction(this.view.drawingState.project.key));
         }
      }

      this.stroke = null;
      this.setOverlay(null);
   }

   /**
    * Builds a TextOverlay from copies of the configured fill and stroke paints, so later changes
    * to those paint objects do not reach an overlay that already exists. The current stroke is
    * attached to it.
    */
   private void startText(float x, float y) {
      TextOverlay textOverlay = new TextOverlay(this.text, new Paint(this.fillPaint), new Paint(this.strokePaint), this.textStyle.hasBorder, this.textStyle.textStyleData, this.textStyle.hasGradient, this.textStyle.fillColor, this.textStyle.gradientColor);
      String text = this.text;
      boolean hasGradient = this.textStyle.hasGradient;
      int fillColor = this.textStyle.fillColor;
      int gradientColor = this.textStyle.gradientColor;
      Rect textBounds = new Rect();
      Paint paint = new Paint();
      paint.getTextBounds(text, 0, text.length(), textBounds);
      if(hasGradient) {
         paint.setShader(new LinearGradient(x, y - textBounds.height(), x, y, fillColor, gradientColor, Shader.TileMode.CLAMP));
      } else {
         paint.setColor(fillColor);
      }

      textOverlay.setStroke(this.stroke);
      this.setOverlay(textOverlay);
   }

   @Override
   public final void commit() {
   }

   /**
    * Must be called before touches can place text. The fill paint must not be null, the stroke
    * paint may be null, and both take the xfermode of the view's current drawing mode.
    */
   public final void configure(String text, Paint fillPaint, Paint strokePaint, DrawTextStyle textStyle, Parcelable savedState) {
      this.fillPaint = fillPaint;
      this.strokePaint = strokePaint;
      this.textStyle = textStyle;
      this.text = text;
      this.savedState = savedState;
      fillPaint.setXfermode(this.view.getDrawingMode().xfermode);
      if(strokePaint != null) {
         strokePaint.setXfermode(this.view.getDrawingMode().xfermode);
      }

   }

   @Override
   public final void draw(Canvas canvas) {

   }

   @Override
   public final void drawLayer(Canvas canvas, BitmapLayer layer) {
      // Only the current, visible layer gets the in-progress overlay.
      if(this.view.drawingState.currentLayer == layer && this.overlay != null && layer.visible) {
         if(this.view.previewing) {
            Canvas maskCanvas = ((CameraMaskLayer)null).canvas;
            this.overlay.draw(maskCanvas);
         } else {
            // The canvas is clipped to the view bounds and the camera is applied, so the overlay,
            // kept in canvas coordinates, appears where the stroke was made. restore undoes both.
            canvas.save();
            canvas.clipRect(this.view.getViewBounds());
            this.view.camera.applyTo(canvas);
            this.overlay.draw(canvas);
            canvas.restore();
         }
      }

   }

   @Override
   @SuppressLint({"NewApi"})
   public final TouchResponse onTouch(MotionEvent event) {
      int action = event.getActionMasked();
      int actionIndex = event.getActionIndex();
      int penInput;
      // getToolType exists from API 14. A stylus or a mouse starts a stroke immediately on down.
      if(Build.VERSION.SDK_INT >= 14) {
         int toolType = event.getToolType(actionIndex);
         penInput = toolType != MotionEvent.TOOL_TYPE_STYLUS && toolType != MotionEvent.TOOL_TYPE_MOUSE ? 0 : 1;
      } else {
         penInput = 0;
      }

      switch(action) {
      case MotionEvent.ACTION_DOWN: {
         this.drawing = false;
         // A locked current layer rejects the gesture with a short message and leaves drawing
         // false.
         if(this.view.drawingState.currentLayer.isLocked()) {
            Toast.makeText(this.view.getContext(), R.string.msg_cannot_draw_on_locked_layer, Toast.LENGTH_SHORT).show();
            return TouchResponse.REJECT;
         }

         this.drawing = true;
         this.pointerId = event.getPointerId(0);
         float x = event.getX(0);
         float y = event.getY(0);
         this.lastPoint.set(x, y);
         // downPoint receives the canvas-space version of the screen point.
         this.view.camera.toCanvasPoint(this.lastPoint, this.downPoint);
         if(penInput != 0) {
            this.stroke = Stroke.obtain();
            this.stroke.setStartPoint(this.downPoint.x, this.downPoint.y, 0.0F, 0.0F);
            this.strokeStarted = true;
            this.startText(this.downPoint.x, this.downPoint.y);
            return TouchResponse.ACCEPT;
         }

         // A finger down returns UNDEFINED until the drag threshold in ACTION_MOVE is met.
         return TouchResponse.UNDEFINED;
      }
      case MotionEvent.ACTION_UP: {
         float x = event.getX();
         float y = event.getY();
         PointF point = new PointF(x, y);
         this.view.camera.toCanvasPoint(point, point);
         // The lift point is added only if a stroke exists. commitText runs either way, so any
         // overlay is cleared.
         if(this.strokeStarted) {
            this.addStrokePoint(point.x, point.y);
         }

         this.commitText();
         this.strokeStarted = false;
         this.drawing = false;
         return TouchResponse.REJECT;
      }
      case MotionEvent.ACTION_MOVE:
         if(this.drawing) {
            int pointerIndex = event.findPointerIndex(this.pointerId);
            // The tracked finger is missing from this event, so the gesture is rejected.
            if(pointerIndex == -1) {
               return TouchResponse.REJECT;
            }

            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);
            PointF point = new PointF(x, y);
            this.view.camera.toCanvasPoint(point, point);
            if(this.strokeStarted) {
               this.addStrokePoint(point.x, point.y);
               return TouchResponse.ACCEPT;
            }

            // Distance is measured in screen pixels from the down point. A finger that moves far
            // enough within 80 ms keeps getting UNDEFINED until 100 ms have passed.
            double distance = GeometryUtil.distance(x, y, this.lastPoint.x, this.lastPoint.y);
            long duration = event.getEventTime() - event.getDownTime();
            if(distance >= DrawingView.MIN_DRAG_DISTANCE && duration >= 100L) {
               this.strokeStarted = true;
               this.stroke = Stroke.obtain();
               // The stroke starts at the original down point, not where the threshold was
               // crossed, so the first part of the drag is kept.
               this.stroke.setStartPoint(this.downPoint.x, this.downPoint.y, 0.0F, 0.0F);
               this.startText(this.downPoint.x, this.downPoint.y);
               this.addStrokePoint(point.x, point.y);
               return TouchResponse.ACCEPT;
            }

            return TouchResponse.UNDEFINED;
         }

         return TouchResponse.REJECT;
      case MotionEvent.ACTION_POINTER_DOWN:
         // A second finger clears both flags and rejects the gesture.
         this.strokeStarted = false;
         this.drawing = false;
         if(this.strokeStarted) {
            this.commitText();
         }

         return TouchResponse.REJECT;
      case MotionEvent.ACTION_POINTER_UP:
         // Only the lift of the tracked finger commits. Another finger lifting returns UNDEFINED.
         if(event.getPointerId(actionIndex) == this.pointerId) {
            this.commitText();
            this.strokeStarted = false;
            this.drawing = false;
            return TouchResponse.REJECT;
         }

         return TouchResponse.UNDEFINED;
      default:
         // Any other action, such as a cancel, clears the flags without committing.
         this.strokeStarted = false;
         this.drawing = false;
         return TouchResponse.UNDEFINED;
      }
   }

   @Override
   public final void setColor(int color) {
      if(this.fillPaint != null) {
         this.fillPaint.setColor(color);
         this.textStyle.setFillColor(color);
      }

   }

   @Override
   public final void onDrawingModeChanged(DrawingView.DrawingMode mode) {
      if(this.fillPaint != null) {
         this.fillPaint.setXfermode(mode.xfermode);
      }

      if(this.strokePaint != null) {
         this.strokePaint.setXfermode(mode.xfermode);
      }

      if(this.overlay != null) {
         ((TextOverlay)this.overlay).setMode(mode);
      }

   }
}
