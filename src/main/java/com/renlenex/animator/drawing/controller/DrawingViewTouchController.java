package com.renlenex.animator.drawing.controller;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.input.TouchListener;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.input.gesture.DragGesture;
import com.renlenex.animator.drawing.input.gesture.GestureHandler;
import com.renlenex.animator.drawing.input.gesture.GestureRegistry;
import com.renlenex.animator.drawing.input.gesture.GestureResponse;
import com.renlenex.animator.drawing.input.gesture.TwoFingerGesture;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.view.DrawingView;

/**
 * This class is responsible for handling touch events of {@link DrawingView}.<br>
 * It combines different Gesture to decide the behavior that will performed based on current touch interaction.
 */
public final class DrawingViewTouchController implements TouchListener {
  /**
   * Euclidean distance between two points, for example (0, 0) to (3, 4) gives 5.
   */
  public static double distance(float x1, float y1, float x2, float y2) {
    return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
  }
  
  /**
   * Start at the identity transform: scale 1, no rotation.
   */
  public float scale = 1;
  public float rotation = 0;
  
  public PointF lastPoint;
  public PointF startPoint;
  public PointF midPoint;
  public PointF previousMidPoint;
  
  public Matrix transformMatrix;
  public PointF center;

  /**
   * Two-finger transform state: the finger positions when it began, the pivot following the
   * first finger, and the rotation and scale already applied.
   */
  public PointF firstTouchStart;
  public PointF secondTouchStart;
  public PointF transformPivot;
  public float lastRotation;
  public float lastScale;
  
  public DrawingView drawingView;
  private DragGesture.DragCallback panListener = new DragGesture.DragCallback(this);
  private TwoFingerGesture.TwoFingerCallback rotationListener = new TwoFingerGesture.TwoFingerCallback(this);
  
  private GestureRegistry gestureDispatcher;
  
  public DrawingViewTouchController(DrawingView view) {
    drawingView = view;
    
    gestureDispatcher = new GestureRegistry();
    gestureDispatcher.addGesture(new DragGesture(panListener));
    gestureDispatcher.addGesture(new TwoFingerGesture(rotationListener));
    
    new Matrix();
    new Matrix();
    new Matrix();
    new ValueAnimator();
  }
  
  public void captureCenter() {
    final BitmapLayer currentLayer = drawingView.drawingState.currentLayer;
    // The center is the view's bounds center, not the layer's, and is recomputed on every call.
    center = new PointF(drawingView.getViewBounds().centerX(), drawingView.getViewBounds().centerY());
    new Matrix(currentLayer.matrix);
  }
  
  /**
   * Handles touch events.
   *
   * @param event MotionEvent: One or more touch event.
   * @return always {@link TouchResponse#ACCEPT}.
   */
  @Override
  public TouchResponse handleEvent(MotionEvent event) {
    final GestureRegistry dispatcher = gestureDispatcher;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        // While moving, drop the active gestures that reject the event.
        if (dispatcher.activeGestures.size() > 0) {
          // Rejections are collected first and removed after the loop, so activeGestures is never
          // changed while it is being iterated.
          dispatcher.rejectedGestures.clear();
          for (GestureHandler gesture : dispatcher.activeGestures) {
            if (gesture.handleEvent(event) == GestureResponse.REJECT) {
              dispatcher.rejectedGestures.add(gesture);
            }
          }
          for (GestureHandler gesture : dispatcher.rejectedGestures) {
            dispatcher.activeGestures.remove(gesture);
          }
        }
        break;
      default:
        // Any other action restarts with the gestures that accept it.
        dispatcher.activeGestures.clear();
        for (GestureHandler gesture : dispatcher.gestures) {
          if (gesture.handleEvent(event) == GestureResponse.ACCEPT) {
            dispatcher.activeGestures.add(gesture);
          }
        }
        break;
    }
    dispatcher.activeGestures.size();
    // The view is redrawn after every event, whether or not any gesture handled it.
    drawingView.invalidate();
    return TouchResponse.ACCEPT;
  }
  
  @Override
  public void reset() {
    
  }
}
