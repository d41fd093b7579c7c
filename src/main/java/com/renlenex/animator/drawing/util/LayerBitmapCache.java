/*
 * Keeps one bitmap per layer, sized to the cache's width and height, and redraws layers into those
 * bitmaps on one background thread. Completion is reported on the main thread. On the first
 * request for a layer, renderLayer creates its bitmap and Canvas and then reuses both. Each queued
 * task paints a checkerboard background and then the layer, scaled to the cache size. Because the
 * executor has a single thread, tasks run one at a time in the order they were queued. The maps
 * are read and filled on the calling thread, while the bitmaps are drawn on the worker.
 */
package com.renlenex.animator.drawing.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.mobilelabs.animator.R;
import com.renlenex.animator.drawing.layer.BitmapLayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LayerBitmapCache {

    /**
     * Keyed by the layer object itself, so lookups rely on BitmapLayer's equals and hashCode.
     */
    public final Map<BitmapLayer, BitmapDrawable> drawables = new HashMap<>();
    /**
     * One Canvas per drawable, made once and reused for every later render of that layer.
     */
    private final Map<BitmapDrawable, Canvas> canvases = new HashMap<>();
    final int width, height;
    /**
     * With one worker thread, two renders of the same layer never draw into its canvas at the same
     * time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    final Resources resources;
    Bitmap background;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds the checkerboard bitmap lazily, and again only if it is missing or has been recycled.
     * In the shown code it runs only inside executor tasks.
     */
    private void ensureBackground(int width, int height) {
        if (background == null || background.isRecycled()) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            BitmapDrawable checkerboard = (BitmapDrawable) resources.getDrawable(R.drawable.checkerboard_pattern);
            checkerboard.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            checkerboard.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            checkerboard.draw(new Canvas(bitmap));
            background = bitmap;
        }
    }

    public LayerBitmapCache(Resources resources, int width, int height) {
        this.resources = resources;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns at once; drawing happens later on the worker. A released layer is skipped, and its
     * listener is never called.
     */
    public final void renderLayer(final BitmapLayer layer, final OnRenderedListener listener) {
        if(layer.released){
            return;
        }
        if(drawables.containsKey(layer)){
            final BitmapDrawable drawable = drawables.get(layer);
            final Canvas canvas;
            if(canvases.containsKey(drawable)){
                canvas = canvases.get(drawable);
            } else {
                canvas = new Canvas(drawable.getBitmap());
                canvases.put(drawable, canvas);
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ensureBackground(width, height);
                    canvas.save();
                    canvas.drawBitmap(background, 0, 0, null);
                    // Save and restore keep this scale from piling up on the reused canvas. For
                    // example, a 200x150 cache with an 800x600 layer scales by 0.25 on both axes,
                    // so the whole layer fits the bitmap.
                    canvas.scale((float) width / layer.getWidth(), (float) height / layer.getHeight());
                    layer.drawOnto(canvas);
                    canvas.restore();
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRendered(layer);
                            }
                        });
                    }
                }
            });
        } else {
            // The drawable and canvas are registered before the task is queued, so a second call
            // made before the task runs takes the reuse branch and draws into the same bitmap.
            BitmapDrawable drawable = new BitmapDrawable(createBlankBitmap());
            drawables.put(layer, drawable);
            final Canvas canvas = new Canvas(drawable.getBitmap());
            canvases.put(drawable, canvas);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ensureBackground(width, height);
                    canvas.save();
                    canvas.drawBitmap(background, 0, 0, null);
                    canvas.scale((float) width / layer.getWidth(), (float) height / layer.getHeight());
                    layer.drawOnto(canvas);
                    canvas.restore();
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRendered(layer);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Every pixel starts white. The background draw then covers it before the layer is drawn.
     */
    public final Bitmap createBlankBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    public interface OnRenderedListener {
        void onRendered(BitmapLayer layer);
    }

}
