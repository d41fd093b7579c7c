/*
 * A controller that does nothing: commit, draw and drawLayer are empty, and onTouch returns null
 * instead of a TouchResponse.
 */
package com.renlenex.animator.drawing.controller;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.renlenex.animator.drawing.DrawingHistory;
import com.renlenex.animator.drawing.input.TouchResponse;
import com.renlenex.animator.drawing.layer.BitmapLayer;

public final class EmptyController extends DrawingHistory {
   @Override
   public final void commit() {
   }

   @Override
   public final void draw(Canvas canvas) {
   }

   @Override
   public final void drawLayer(Canvas canvas, BitmapLayer layer) {
   }

   @Override
   public final TouchResponse onTouch(MotionEvent event) {
      return null;
   }
}
