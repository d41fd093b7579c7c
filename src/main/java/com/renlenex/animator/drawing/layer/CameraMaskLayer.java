/*
 * Layer backed directly by its public bitmap and canvas fields, which it never creates itself, so
 * bitmap must be assigned before clear, getByteCount or pixel transfers run. Unlike BitmapLayer,
 * these calls check no released state.
 */
package com.renlenex.animator.drawing.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.Buffer;

public final class CameraMaskLayer implements Layer {

	public Canvas canvas;
	public Paint paint;
	public Bitmap bitmap;

	public BitmapLayer delegate;
	public MaskPlacement placement;

	private String path;
	private String title;

	@Override
	public final String getId() {
		// No ID is kept; getId returns null, unlike BitmapLayer's random UUID.
		return null;
	}

	@Override
	public final void clear() {
		bitmap.eraseColor(Color.TRANSPARENT);
	}

	@Override
	public final Canvas getCanvas() {
		return canvas;
	}

	@Override
	public final int getByteCount() {
		// Row stride times height: 100 rows of 400 bytes give 40000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	@Override
	public final void readPixels(Buffer pixels) {
		bitmap.copyPixelsToBuffer(pixels);
	}

	@Override
	public final void writePixels(Buffer pixels) {
		bitmap.copyPixelsFromBuffer(pixels);
	}

	@Override
	public final void setTitle(String title) {
		this.title = title;
	}

	@Override
	public final void setPath(String path) {
		this.path = path;
	}

	@Override
	public final String getPath() {
		return path;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	public enum MaskPlacement {

		BELOW,
		ABOVE

	}

}
