package com.renlenex.animator.drawing.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.renlenex.animator.drawing.DrawingCallback;

import java.nio.Buffer;
import java.util.UUID;

public final class BitmapLayer implements Layer, Cloneable {

	/* Anti-aliased paint used when drawing the layer onto another canvas. */
	private static final Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/* Visibility of the layer, and whether it was created fully transparent. */
	public boolean visible;
	public boolean blank;

	/* Naming for this layer, along with a path. */
	public String path;
	public String title;

	/* Random unique identifier of the layer. */
	public String id;

	public Canvas canvas;
	public final Paint paint = new Paint();
	public Bitmap bitmap;
	public final Matrix matrix = new Matrix();

	private DrawingCallback engine;

	/* Alpha value of the layer, used for rendering. */
	public int alpha;
	public BlendMode blendMode;

	/* Whether the layer is released or not. */
	public boolean released;


	@Override
	public final Object clone() throws CloneNotSupportedException {
		// Pixels go into a new mutable bitmap, and the copy gets a fresh random id. matrix, blank
		// and released are not copied.
		BitmapLayer copyLayer = new BitmapLayer(bitmap.copy(Bitmap.Config.ARGB_8888, true),
				visible, alpha, blendMode, engine);
		copyLayer.title = title;
		copyLayer.path = path;
		return copyLayer;
	}

	/* Basic constructor. Immutable bitmaps are copied into mutable ones, and the original is recycled. */
	private BitmapLayer(Bitmap bitmap, boolean visible, int alpha, BlendMode mode, DrawingCallback engine) {
		// Canvas needs a mutable bitmap. The immutable source is recycled, so the caller must not
		// use it afterwards.
		if (!bitmap.isMutable()) {
			Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			bitmap.recycle();

			bitmap = newBitmap;
		}
		this.bitmap = bitmap;

		canvas = new Canvas(bitmap);

		id = UUID.randomUUID().toString();

		paint.setAlpha(alpha);
		// mode must not be null. For NORMAL the xfermode is null, so plain drawing is used.
		paint.setXfermode(mode.getXfermode());
		paint.setFilterBitmap(true);

		// The factories pass true.
		this.visible = visible;
		this.alpha = alpha;
		this.blendMode = mode;
		released = false;

		this.engine = engine;
	}

	/**
	 * Creates a layer filled with the given color.
	 *
	 * @return The new layer, or null if the bitmap could not be allocated.
	 */
	public static BitmapLayer createFilledLayer(int width, int height, int color) {
		// An OutOfMemoryError during allocation yields null instead of propagating. These layers
		// have no engine.
		try {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			if (bitmap != null) {
				bitmap.eraseColor(color);

				BitmapLayer layer = new BitmapLayer(bitmap, true, 255, BlendMode.NORMAL, null);
				// blank is true only for a fully transparent fill.
				layer.blank = color == Color.TRANSPARENT;

				return layer;
			}
		} catch (OutOfMemoryError ignored) {

		}
		return null;
	}
	public static BitmapLayer createEmptyLayer(int width, int height) {
		return createFilledLayer(width, height, Color.TRANSPARENT);
	}



	/**
	 * The source is scaled to fill the target size: a 50x50 source into 100x100 is drawn at 2x on
	 * each axis. sourceFrame is recycled on success.
	 */
	public static BitmapLayer createScaledLayer(Bitmap sourceFrame, int originalWidth, int originalHeight, DrawingCallback engine) {
		BitmapLayer layer;

		try {
			Bitmap bitmap = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.ARGB_8888);
			if (bitmap != null) {
				Canvas canvas = new Canvas(bitmap);
				canvas.scale(bitmap.getWidth() / (float) sourceFrame.getWidth(),
						bitmap.getHeight() / (float) sourceFrame.getHeight());
				canvas.drawBitmap(sourceFrame, 0, 0, null);
				sourceFrame.recycle();

				layer = new BitmapLayer(bitmap, true, 255, BlendMode.NORMAL, engine);
				return layer;
			}
		} catch (OutOfMemoryError ignored) {

		}
		return null;
	}

	/* A layer that is not shown is locked: the tools do not draw on it. */
	public final boolean isLocked() {
		return !visible;
	}


	public final void setAlpha(int alpha) {
		this.alpha = alpha;

		paint.setAlpha(alpha);
	}

	public final void setBlendMode(BlendMode blendMode) {
		this.blendMode = blendMode;

		// NORMAL has a null xfermode, so this clears any previous one.
		paint.setXfermode(this.blendMode.getXfermode());
	}

	@Override
	public final int getByteCount() {
		// A released layer reports 0 without touching its bitmap.
		return released ? 0 : bitmap.getHeight() * bitmap.getRowBytes();
	}

	public final void drawOnto(android.graphics.Canvas target) {
		/* Drawn with the default paint; the layer's alpha and blend mode are not applied here. */
		if (!released) {
			target.drawBitmap(bitmap, 0, 0, defaultPaint);
		}
	}


	@Override
	public final Canvas getCanvas() {
		return canvas;
	}

	@Override
	public final void clear() {
		if (!released) {
			bitmap.eraseColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Only the paint changes; blendMode is kept so re-enabling restores it.
	 */
	public final void setBlendEnabled(boolean enabled) {
		if (enabled) {
			paint.setXfermode(blendMode.getXfermode());
		} else {
			paint.setXfermode(null);
		}
	}

	public final int getWidth() {
		return released ? 0 : bitmap.getWidth();
	}

	public final int getHeight() {
		return released ? 0 : bitmap.getHeight();
	}

	@Override
	public final void readPixels(Buffer pixels) {
		if (!released) {
			bitmap.copyPixelsToBuffer(pixels);
		}
	}

	@Override
	public final void writePixels(Buffer pixels) {
		if (!released) {
			bitmap.copyPixelsFromBuffer(pixels);
		}
	}

	public final void erase() {
		bitmap.eraseColor(Color.TRANSPARENT);
	}

	@Override
	public final void setTitle(String title) {
		this.title = title;
	}

	@Override
	public final String getTitle() {
		return title;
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
	public final String getId() {
		return id;
	}

	/**
	 * No copy is made, so the bitmap must be mutable for the new Canvas. The old bitmap is not
	 * recycled here.
	 */
	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.canvas = new Canvas(this.bitmap);
	}

}
