/*
 * Runs one bitmap job per task, chosen by mode. doInBackground computes a result and onPostExecute
 * hands it to a Callback. The caller fills the package-visible fields (mode, listener,
 * drawController, sourceBitmap, path, params, maxPixels, maskSize, withPreview) before execution.
 * The crop modes also leave out-of-memory flags and bounds in private fields, which doInBackground
 * writes and onPostExecute reads. Mode 0 decodes a file or restores saved params into a bitmap
 * limited by maxPixels, modes 1 and 4 crop the source through the draw controller's history, modes
 * 2 and 6 rebuild the canvas bitmap, and mode 5 just runs a Runnable.
 */
package com.renlenex.animator.select;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.animator.common.Logger;
import com.renlenex.animator.freecrop.FreeCropHistory;
import com.renlenex.animator.freecrop.FreeCropHistory.CanvasBitmap;
import com.renlenex.animator.util.BitmapUtils;
import com.renlenex.animator.util.Dimension;
import com.renlenex.common.util.ModernAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class BitmapLoadTask<Params, Progress, Result> extends ModernAsyncTask<Params, Progress, Result> {

    private static final String TAG = BitmapLoadTask.class.getSimpleName();
    Callback listener;
	SelectionDrawController drawController;
	Bitmap sourceBitmap;
	HashMap<Object, Object> params;
	int maxPixels;
	String path;
	int targetSize;
	Point maskSize;
	boolean withPreview = true;
    /**
     * Picks the job in both doInBackground and onPostExecute, so the two switches must agree on
     * what Result holds for each value; any value doInBackground has no case for produces a null
     * result.
     */
    int mode;
    /**
     * Used only by mode 5: true runs the callback in doInBackground, false defers it to
     * onPostExecute.
     */
    private boolean runOnBegin = true;
    private Runnable callback;

    /**
     * Wraps a Runnable in an empty anonymous subclass set to mode 5 and starts it on the given
     * executor. listener stays null, so onPostExecute looks only at the runnable; the single null
     * element fills the varargs array.
     */
    public static void executeRunnable(Runnable callback, boolean runOnBegin, ThreadPoolExecutor exec) {
        BitmapLoadTask<Void, Void, Void> loadTask = new BitmapLoadTask<Void, Void, Void>() {
        };
        loadTask.callback = callback;
        loadTask.runOnBegin = runOnBegin;
        loadTask.mode = 5;
        loadTask.executeOnExecutor(exec, new Void[]{null});
    }

	@Override
	protected final Result doInBackground() {
        Object res = null;
        switch (mode) {
            case 0:
			    // Rotation is passed as 0, so a scaled decode here never goes through
			    // AppUtils.rotate.
			    res = decodeScaledBitmap(params, path, 0, maxPixels);
                break;
            case 1: {
                FreeCropHistory history = drawController.history;
                // With a mask the crop uses it, otherwise it follows the drawn paths; both
                // branches then read the same history fields.
                if (drawController.hasMask()) {
                    res = history.cropMasked(sourceBitmap, drawController.mask);
                    // cropOutOfMemory takes history.outOfMemory after the crop call, so it reports that
                    // call. The bounds are copied into new RectF objects, so the listener sees the
                    // values as they were at this point.
                    cropOutOfMemory = history.outOfMemory;
                    bounds = new RectF(history.normalizedBounds);
                    cropBounds = new RectF(history.cropBounds);
                } else {
                    res = history.cropToPaths(sourceBitmap);
                    cropOutOfMemory = history.outOfMemory;
                    bounds = new RectF(history.normalizedBounds);
                    cropBounds = new RectF(history.cropBounds);
                }
                break;
            }
            case 2: {
                SelectionDrawController drawController = this.drawController;
                // Without history nothing is removed and res stays null, so onResult receives
                // null.
                if (drawController.history.hasHistory()) {
                    FreeCropHistory history = drawController.history;
                    // Undo command
                    if (history.items != null && history.items.size() > 0
                            && history.items.remove(history.items.size() - 1).type == 3) {
                        // Reached only when the removed last item had type 3, which flips dirty.
                        // The size check above keeps remove off an empty list, and the rebuild
                        // below then reflects the remaining items.
                        history.dirty = !history.dirty;
                    }
                    res = drawController.buildCanvasBitmap();
                }
                break;
            }
            case 4: {
                Bitmap bitmap;
                ArrayList<Bitmap> dualResult = new ArrayList<>(2);
                FreeCropHistory history = drawController.history;
                // With a preview, the crop follows the paths and a mask is rendered at maskSize.
                // Without one, the crop uses the mask and the second slot stays null.
                if (withPreview) {
                    bitmap = history.cropToPaths(sourceBitmap);
                    cropOutOfMemory = history.outOfMemory;
                    bounds = new RectF(history.normalizedBounds);
                    cropBounds = new RectF(history.cropBounds);
                    dualResult.add(bitmap);
                    dualResult.add(null);
                    if (bitmap != null) {
                        // The mask is rendered only if the crop produced a bitmap. maskOutOfMemory then
                        // takes the out-of-memory flag from this render.
                        bitmap = history.renderMask(maskSize);
                        maskOutOfMemory = history.outOfMemory;
                        dualResult.set(1, bitmap);
                    }
                } else {
                    bitmap = history.cropMasked(sourceBitmap, drawController.mask);
                    cropOutOfMemory = history.outOfMemory;
                    bounds = new RectF(history.normalizedBounds);
                    cropBounds = new RectF(history.cropBounds);
                    dualResult.add(bitmap);
                    dualResult.add(null);
                }
                // The list always has two slots, index 0 the crop and index 1 the mask or null,
                // and onPostExecute reads them by index.
                res = dualResult;
                break;
            }
            case 5:
                // With runOnBegin false nothing runs here and the runnable waits for
                // onPostExecute.
                if (callback != null && runOnBegin) {
                    callback.run();
                }
                break;
            case 6: {
                SelectionDrawController drawController = this.drawController;
                if (drawController.history.hasHistory()) {
                    // Same rebuild as mode 2 but without removing an item; null when there is no
                    // history.
                    res = drawController.buildCanvasBitmap();
                }
                break;
            }
            default:
                break;
        }
        // Unchecked cast: Bitmap for modes 0 and 1, CanvasBitmap for 2 and 6, ArrayList for 4,
        // null otherwise, so the task's Result type must match its mode.
        return (Result) res;
	}

	/**
	 * Gets a bitmap either from saved params through AppUtils.restoreBitmap or from the file at
	 * path, shrinking files whose pixel count exceeds maxPixels. In the file branch every
	 * assignment to bitmap is followed only by calls that cannot throw on a non-null bitmap, so a
	 * caught exception means null is returned.
	 */
	private static Bitmap decodeScaledBitmap(HashMap<Object, Object> params, String path, int rotation, int maxPixels) {
		Bitmap bitmap = null;

		if (params != null) {
			final int width = (Integer) params.get("width");
			final int height = (Integer) params.get("height");
			bitmap = AppUtils.restoreBitmap(params, maxPixels);
		} else {

			try {
                BitmapFactory.Options option = new BitmapFactory.Options();
                // First pass reads only the dimensions into outWidth and outHeight, without
                // decoding pixels.
                option.inJustDecodeBounds = true;
                BitmapUtils.decodeFile(path, option);
                int imageWidth = option.outWidth;
                int imageHeight = option.outHeight;
                if (imageWidth * imageHeight > maxPixels) {
                    Dimension targetDimension = AppUtils.fitToPixels(new Dimension(imageWidth, imageHeight), maxPixels);

                    int targetWidth = targetDimension.width;
                    int targetHeight = targetDimension.height;

                    // The sample size the represents roughly the target size
                    float totalScaleFactor = Math.min((float)targetWidth / imageWidth, (float)targetHeight / imageHeight);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The sample is the whole part of the inverse scale, so the decode is never
                    // smaller than the target. Example: 4000x3000 fitted to 1500x1125 gives 0.375,
                    // 1 / 0.375 = 2.67, sample 2, a decode of about 2000x1500.
                    options.inSampleSize = (int) (1.0f / totalScaleFactor);
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap unscaledBitmap = BitmapUtils.decodeFile(path, options);
                    if (unscaledBitmap != null) {
                        Matrix scaler = new Matrix();
                        Paint paint = new Paint();
                        paint.setFilterBitmap(true);
                        paint.setDither(false);

                        // Compute the scale necessary to fit the unscaled bitmap

                        float scaleFactor = Math.min((float)targetWidth / unscaledBitmap.getWidth(),
                                (float)targetHeight / unscaledBitmap.getHeight());

                        // Create a bitmap that is the scaled size of the target

                        Bitmap scaledBitmap = BitmapUtils.createBitmap(Math.round(unscaledBitmap.getWidth() * scaleFactor),

                                Math.round(unscaledBitmap.getHeight() * scaleFactor), Bitmap.Config.ARGB_8888);
                        new StringBuilder("scaledBitmapWidth: ").append(scaledBitmap.getWidth())
                                .append(" scaledBitmapHeight: ").append(scaledBitmap.getHeight());
                        // The exact resize: for a 2000x1500 decode and a 1500x1125 target the
                        // factor is min(0.75, 0.75) = 0.75, so the new bitmap is 1500x1125 and the
                        // sampled one is drawn into it, filtered, through the scaling matrix.
                        Canvas canvas = new Canvas(scaledBitmap);
                        scaler.postScale(scaleFactor, scaleFactor);
                        canvas.drawBitmap(unscaledBitmap, scaler, paint);
                        // The sampled bitmap is recycled once drawn; only the scaled one is kept.
                        BitmapUtils.recycle(unscaledBitmap);
                        // 360 counts as no rotation, like 0.
                        if (rotation == 0 || rotation == 360)
                            bitmap = scaledBitmap;
                        else
                            bitmap = AppUtils.rotate(scaledBitmap, rotation);
                    }
                } else
                    //regular decoding
                    bitmap = AppUtils.loadRotatedBitmap(path, rotation);

                bitmap.getWidth();
                bitmap.getHeight();

            } catch (Exception e) {
                Logger.log(TAG, new Object[]{"Got unexpected exception: " + e.getMessage()});
            }
		}
        Bitmap rbitmap = bitmap;
        // An immutable result is swapped for an ARGB_8888 copy from BitmapUtils.copy and the
        // original is recycled.
        if (rbitmap != null && !rbitmap.isMutable()) {
            rbitmap = BitmapUtils.copy(bitmap, Bitmap.Config.ARGB_8888);
            BitmapUtils.recycle(bitmap);
		}
        return rbitmap;
	}
    /**
     * These four fields carry side results from doInBackground to onPostExecute; bounds and
     * cropBounds stay null in modes that do not crop.
     */
    private boolean cropOutOfMemory = false;
    private RectF bounds;
    private RectF cropBounds;
    private boolean maskOutOfMemory = false;

	@Override
	protected final void onPostExecute(Result result) {
		// Each mode goes to one Callback method; with no listener the result is dropped, except in
		// mode 5, which needs only the runnable.
		switch (mode) {
            case 0:
                if (listener != null)
                    listener.onBitmap((Bitmap)result);
                break;
            case 1:
                if (listener != null)
                    listener.shouldApplyCrop((Bitmap) result, cropOutOfMemory, bounds);
                break;
            case 2://undo
                if (listener != null) {
                    CanvasBitmap item = (CanvasBitmap) result;
                    listener.onResult(item);
                }
                break;
            case 5:
                if (callback != null && !runOnBegin) {
                    callback.run();
                }
                break;
            case 3:
                if (listener != null)
                    listener.shouldApplyBitmap((Bitmap) result, maskOutOfMemory);
                break;

            case 4:
                if (listener != null) {
                    ArrayList<Bitmap> twoResult = (ArrayList<Bitmap>) result;
                    listener.onDualBitmap(twoResult.get(0), cropOutOfMemory, twoResult.get(1), maskOutOfMemory, bounds, cropBounds);
                }
                break;
            case 6:
                if (listener != null) {
                    CanvasBitmap item = (CanvasBitmap) result;
                    listener.onPostResult(item);
                }
                break;
            default:
                break;
        }
	}

    /**
     * Receives results from onPostExecute, one method per mode: 0 onBitmap, 1 shouldApplyCrop, 2
     * onResult, 3 shouldApplyBitmap, 4 onDualBitmap, 6 onPostResult.
     */
    public interface Callback {
        boolean shouldApplyCrop(Bitmap result, boolean cropOutOfMemory, RectF bounds);
        boolean shouldApplyBitmap(Bitmap result, boolean outOfMemory);
        void onDualBitmap(Bitmap result1, boolean cropOutOfMemory, Bitmap result2, boolean maskOutOfMemory, RectF bounds, RectF cropRect);
        void onBitmap(Bitmap bitmap);
        void onResult(CanvasBitmap item);
        void onPostResult(CanvasBitmap item);
    }

}
