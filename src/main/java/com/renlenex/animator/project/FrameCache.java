/*
 * Turns a project's stacked layers into one composite image per frame, writes each composite to a
 * file under tempDir and remembers its path by requested top layer and frame. getFramePath returns
 * a remembered path or calls renderFrame to make one, and prerenderRange fills a run of frames
 * ahead of time. Both rendering paths share bitmapCache, which keeps the last decoded image of
 * each layer so frames that reuse an image skip decoding. clearFrom drops cached entries from a
 * layer upward and hands their path maps to thumbPool, which CleanupTask drains on a background
 * thread by deleting the files. Every method reads the project from ProjectManager, so a project
 * must be loaded first.
 */
package com.renlenex.animator.project;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Pair;

import com.renlenex.animator.util.AppUtils;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.drawing.util.BufferWriter;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FrameCache {
    /**
     * Created lazily by getInstance; the whole app shares one cache.
     */
    private static FrameCache instance;
    /**
     * Composite files land here, each named by the current time in milliseconds.
     */
    public static final String tempDir = EditorActivity.animatorDirPath + "/.tempBackgrounds";
    /**
     * Keyed by layer index; holds the image path last loaded for that layer with its decoded
     * bitmap. The cache owns these bitmaps and recycles one when it is replaced or cleared, so
     * callers must not keep them.
     */
    private Map<Integer, Pair<String, Bitmap>> bitmapCache;
    /**
     * Outer key is the requested top layer, inner key the frame number, value the composite file
     * path. A composite for top layer n contains layers 0..n.
     */
    private volatile Map<Integer, Map<Integer, String>> frameCache;
    private ProjectManager projectManager;
    /**
     * Path maps removed by clearFrom wait here until CleanupTask deletes their files; recycleMap
     * adds and removes at the end.
     */
    private ArrayList<Map<Integer, String>> thumbPool;
    /**
     * Set by clearFrom when it starts a CleanupTask and reset by the task once the pool is empty,
     * so only one task is started at a time.
     */
    boolean cleanupScheduled = false;

    private FrameCache() {
        this.projectManager = null;
        this.frameCache = new HashMap<Integer, Map<Integer, String>>();
        this.bitmapCache = new HashMap<Integer, Pair<String, Bitmap>>();
        this.thumbPool = new ArrayList();
        // The manager is kept, and its project field is read fresh on every call, so a project
        // swapped in later is seen.
        this.projectManager = ProjectManager.getInstance();
    }

    /**
     * Checks again under the class lock so two threads arriving together do not both construct an
     * instance.
     */
    public static FrameCache getInstance() {
        if (instance == null) {
            synchronized (FrameCache.class) {
                if (instance == null) {
                    instance = new FrameCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the composite path for frameNum, rendering it on a miss. Returns null when no layer
     * up to the top one has an image for the frame, or when tempDir cannot be created.
     * withWatermark matters only for a new render: a cached path is returned whatever the flag,
     * since entries are keyed by layer and frame alone.
     */
    public final String getFramePath(int layerNum, int frameNum, boolean withWatermark) {
        String frameStrValue = null;
        // With min(layerNum, layer count - 1) equal to 0, layer 0's own image is returned and
        // no composite is made. A negative layerNum instead goes to renderFrame, which stores
        // nothing, so the result is null.
        if (Math.min(layerNum, this.projectManager.project.getLayersCount() - 1) == 0) {
            ProjectLayer projectLayer = this.projectManager.project.getLayer(0);
            String imagePath = (projectLayer != null) ? projectLayer.getImagePath(frameNum) : null;
            frameStrValue = imagePath;
        } else {
            Map<Integer, String> map = this.frameCache.get(layerNum);
            if (map != null) {
                String imagePath = map.get(frameNum);
                // renderFrame stores into this same map object, so reading it again after a
                // successful render finds the new path.
                if (imagePath == null) {
                    boolean rendered;
                    rendered = this.renderFrame(layerNum, frameNum, withWatermark);
                    if (rendered) {
                        frameStrValue = map.get(frameNum);
                    }
                } else {
                    frameStrValue = imagePath;
                }
            } else {
                // renderFrame creates the per-layer map on first use, so it is looked up again
                // instead of reusing the null.
                boolean rendered = this.renderFrame(layerNum, frameNum, withWatermark);
                if (rendered) {
                    Map<Integer, String> map2 = this.frameCache.get(layerNum);
                    if (map2 != null) {
                        frameStrValue = map2.get(frameNum);
                    }
                }
            }
        }
        return frameStrValue;
    }

    /**
     * Draws layers 0..topLayer bottom to top at each layer's opacity, can add the watermark,
     * writes the result to a new file and records it under frameCache[layerNum][frameNum]. Returns
     * false when the directory cannot be made or no layer had a loadable image.
     */
    private boolean renderFrame(int layerNum, int frameNum, boolean withWatermark) {
        int written;
        boolean rendered;
        // Example: with 3 layers and layerNum 5, topLayer is 2 and layers 0..2 are composited.
        // topLayer <= 0 returns true but writes nothing.
        int topLayer = Math.min(layerNum, this.projectManager.project.getLayersCount() - 1);
        if (topLayer <= 0) {
            rendered = true;
        } else {
            File file = new File(tempDir);
            if (!file.exists()) {
                // mkdir makes only the last path component, so if the parent directory is absent
                // this returns false.
                if (!file.mkdir()) {
                    rendered = false;
                    return rendered;
                }
            }
            Bitmap bitmap = null;
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            int layerIndex = 0;
            // written stays 0 until a file is actually written; the result at the end is taken
            // from it.
            written = layerIndex;
            while (layerIndex <= topLayer) {
                Pair<String, Bitmap> pair;
                Bitmap layerBitmap;
                ProjectLayer projectLayer = this.projectManager.project.getLayer(layerIndex);
                if (projectLayer == null) {
                    layerIndex++;
                    continue;
                }
                String imagePath = projectLayer.getImagePath(frameNum);
                if (imagePath == null) {
                    layerIndex++;
                    continue;
                }
                // Same path as last time for this layer: reuse the decoded bitmap instead of
                // loading again.
                if ((pair = this.bitmapCache.get(layerIndex)) != null) {
                    if (imagePath.equals(pair.first)) {
                        layerBitmap = pair.second;
                    } else {
                        layerBitmap = AppUtils.loadBitmap(imagePath);
                        // The previous bitmap is recycled only after the replacement is loaded,
                        // and the new pair replaces it in the cache.
                        if (pair.second != null) {
                            pair.second.recycle();
                        }
                        this.bitmapCache.put(layerIndex, new Pair<String, Bitmap>(imagePath, layerBitmap));
                    }
                } else {
                    layerBitmap = AppUtils.loadBitmap(imagePath);
                    this.bitmapCache.put(layerIndex, new Pair<String, Bitmap>(imagePath, layerBitmap));
                }
                if (layerBitmap != null) {
                    // The output bitmap is made only once a layer image has loaded, so a frame
                    // with no images writes no file.
                    if (bitmap == null) {
                        bitmap = Bitmap.createBitmap(this.projectManager.project.frameWidth, this.projectManager.project.frameHeight, Bitmap.Config.ARGB_8888);
                        canvas.setBitmap(bitmap);
                    }
                    // Opacity is scaled to an alpha from 0 to 255; opacity 0.5 gives alpha 127
                    // after the cast.
                    paint.setAlpha((int) (255.0f * projectLayer.getOpacity()));
                    canvas.drawBitmap(layerBitmap, 0.0f, 0.0f, paint);
                }
                ++layerIndex;
            }
            if (withWatermark) {
                Bitmap watermark;
                String watermarkName = this.projectManager.project.getWatermark().watermarkName;
                float watermarkScale = this.projectManager.project.getWatermark().scale;
                // The watermark comes from the app's assets, resized to a share of the frame width
                // with its aspect ratio kept, tinted with the configured colour and drawn
                // anti-aliased.
                String watermarkPath = "images/watermark/" + watermarkName;
                Resources resources = AnimatorApplication.getAppContext().getResources();
                InputStream inputStream = AppUtils.openAsset(resources, watermarkPath);
                if (inputStream != null && (watermark = BitmapFactoryInstrumentation.decodeStream(inputStream)) != null) {
                    // Example: scale 0.18 and frameWidth 500 give watermarkWidth = 90. A 360x120
                    // watermark gives shrink = 4.0 and watermarkHeight = 30.
                    int watermarkWidth = (int) (watermarkScale * this.projectManager.project.frameWidth);
                    float shrink = (float) watermark.getWidth() / watermarkWidth;
                    int watermarkHeight = (int) (watermark.getHeight() / shrink);
                    Bitmap scaledWatermark = Bitmap.createScaledBitmap(watermark, watermarkWidth, watermarkHeight, true);
                    // x and y are fractions of the free space. With frameWidth 500, watermarkWidth 90
                    // and x 1, the left edge is at 500 - 90 - 8 + 4 = 406.
                    float left = this.projectManager.project.getWatermark().x * (this.projectManager.project.frameWidth - watermarkWidth - 8 + 4);
                    float top = this.projectManager.project.getWatermark().y * (this.projectManager.project.frameHeight - watermarkHeight - 8 + 4);
                    Rect rect = new Rect(0, 0, scaledWatermark.getWidth(), scaledWatermark.getHeight());
                    // The destination rectangle has the scaled size placed at left and top, so the
                    // whole source is drawn without further scaling.
                    RectF rectF = new RectF(left, top, watermarkWidth + left, watermarkHeight + top);
                    canvas.drawBitmap(BufferWriter.tint(scaledWatermark, this.projectManager.project.getWatermark().color), rect, rectF, new Paint(Paint.ANTI_ALIAS_FLAG));
                }
            }
            if (bitmap != null) {
                String framePath = tempDir + "/" + String.valueOf(System.currentTimeMillis());
                AppUtils.writeBuffer(bitmap, framePath);
                Map<Integer, String> map = this.frameCache.get(layerNum);
                if (map == null) {
                    HashMap<Integer, String> hashMap = new HashMap<>();
                    hashMap.put(frameNum, framePath);
                    this.frameCache.put(layerNum, hashMap);
                } else {
                    map.put(frameNum, framePath);
                }
                // Only the file path is kept after writing; the composite bitmap is freed here.
                bitmap.recycle();
                written = 1;
            }
            rendered = written != 0;
        }
        return rendered;
    }

    /**
     * Renders frames startFrame up to but not including endFrame for layerNum. If that layer
     * already has cached frames, only the missing ones go through renderFrame without a watermark,
     * stopping at the first failure. Otherwise a faster loop reuses one bitmap and canvas for
     * every frame. Returns false when the directory fails or a frame has nothing to draw; frames
     * done before that stay cached.
     */
    public final boolean prerenderRange(int layerNum, int startFrame, int endFrame) {
        Map<Integer, String> map = this.frameCache.get(layerNum);
        if (map != null && !map.isEmpty()) {
            // only render the frames that are not cached yet
            while (startFrame < endFrame) {
                if (map.get(startFrame) == null && !this.renderFrame(layerNum, startFrame, false)) {
                    return false;
                }
                ++startFrame;
            }
            return true;
        }
        // topLayer <= 0 returns true with nothing rendered.
        int topLayer = Math.min(layerNum, this.projectManager.project.getLayersCount() - 1);
        if (topLayer > 0) {
            File file = new File(tempDir);
            if (!file.exists() && !file.mkdir()) {
                return false;
            }
            Bitmap bitmap = null;
            Canvas canvas = new Canvas();
            while (startFrame < endFrame) {
                // Each frame is composited from layer 0 upward, skipping layers that are absent or
                // have no image for this frame.
                for (int layerIndex = 0; layerIndex <= topLayer; layerIndex++) {
                    Pair<String, Bitmap> pair;
                    Bitmap layerBitmap;
                    ProjectLayer projectLayer = this.projectManager.project.getLayer(layerIndex);
                    if (projectLayer == null) {
                        continue;
                    }
                    String imagePath = projectLayer.getImagePath(startFrame);
                    if (imagePath == null) {
                        continue;
                    }
                    if ((pair = this.bitmapCache.get(layerIndex)) != null) {
                        if (imagePath.equals(pair.first)) {
                            layerBitmap = pair.second;
                        } else {
                            layerBitmap = AppUtils.loadBitmap(imagePath);
                            if (pair.second != null) {
                                pair.second.recycle();
                            }
                            this.bitmapCache.put(layerIndex, new Pair<String, Bitmap>(imagePath, layerBitmap));
                        }
                    } else {
                        layerBitmap = AppUtils.loadBitmap(imagePath);
                        this.bitmapCache.put(layerIndex, new Pair<String, Bitmap>(imagePath, layerBitmap));
                    }
                    if (layerBitmap != null) {
                        if (bitmap == null) {
                            bitmap = Bitmap.createBitmap(this.projectManager.project.frameWidth, this.projectManager.project.frameHeight, Bitmap.Config.ARGB_8888);
                            canvas.setBitmap(bitmap);
                        }
                        // A null paint draws at full opacity, so layer opacity is not applied here
                        // as it is in renderFrame.
                        canvas.drawBitmap(layerBitmap, 0.0f, 0.0f, null);
                    }
                }
                // bitmap stays null until some layer image loads, so this fails only when the
                // range begins with a frame that has nothing to draw.
                if (bitmap == null) {
                    return false;
                }
                String framePath = tempDir + "/" + String.valueOf(System.currentTimeMillis());
                AppUtils.writeBuffer(bitmap, framePath);
                Map<Integer, String> layerMap = this.frameCache.get(layerNum);
                if (layerMap == null) {
                    HashMap<Integer, String> hashMap = new HashMap<>();
                    hashMap.put(startFrame, framePath);
                    this.frameCache.put(layerNum, hashMap);
                } else {
                    layerMap.put(startFrame, framePath);
                }
                // The shared bitmap is cleared to transparent so the next frame does not show this
                // frame's pixels.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                ++startFrame;
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return true;
    }

    /**
     * Changing layer k affects every composite whose top layer is k or higher, so entries from
     * layerNum through layerCount inclusive are dropped. With layerNum 2 and 4 layers, keys 2, 3
     * and 4 are removed. File deletion is deferred to CleanupTask.
     */
    public final synchronized void clearFrom(int layerNum) {
        int layerCount = this.projectManager.project.getLayersCount();
        int i = layerNum;
        while (i <= layerCount) {
            Map<Integer, String> map;
            Pair<String, Bitmap> pair = this.bitmapCache.remove(i);
            if (pair != null && pair.second != null) {
                pair.second.recycle();
            }
            if ((map = this.frameCache.remove(i)) != null) {
                this.recycleMap(map);
            }
            ++i;
        }
        // A CleanupTask already running keeps popping until the pool is empty, so maps pooled
        // meanwhile are handled by that task.
        if (!this.cleanupScheduled) {
            this.cleanupScheduled = true;
            new CleanupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Serves both sides of the pool. Given a map, it stores it if non-empty and returns null;
     * given null, it removes and returns the last pooled map, or null when none remain. It is
     * synchronized so pushes from clearFrom and pops from CleanupTask do not interleave on the
     * list.
     */
    private synchronized Map<Integer, String> recycleMap(Map<Integer, String> map) {
        Map<Integer, String> pooledMap = null;
        if (map != null) {
            if (!map.isEmpty()) {
                if (this.thumbPool == null) {
                    this.thumbPool = new ArrayList();
                }
                this.thumbPool.add(map);
            }
        } else if (this.thumbPool != null && !this.thumbPool.isEmpty()) {
            pooledMap = this.thumbPool.remove(this.thumbPool.size() - 1);
        }
        return pooledMap;
    }

    /**
     * Deletes the files of every pooled frame map, then lets clearFrom schedule the next cleanup.
     */
    static final class CleanupTask extends AsyncTask<Void, Void, Void> {
        private final FrameCache cache;

        CleanupTask(FrameCache cache) {
            this.cache = cache;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Map<Integer, String> map;
            // recycleMap(null) returns null once the pool is empty, which ends the loop; the
            // result of each delete is ignored.
            while ((map = this.cache.recycleMap(null)) != null) {
                for (String path : map.values()) {
                    new File(path).delete();
                }
            }
            // Reset only after the pool is drained, so the next clearFrom starts a new task.
            this.cache.cleanupScheduled = false;
            return null;
        }
    }
}
