package com.renlenex.animator.project;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

/**
 * Caches composites of layers 0..n for each frame as files in tempDir. bitmapCache keeps the last
 * decoded bitmap per layer, so consecutive frames that show the same file skip decoding.
 */
public class FrameCache {
    private static FrameCache instance;
    public static final String tempDir = EditorActivity.animatorDirPath + "/.tempBackgrounds";
    private Map<Integer, Pair<String, Bitmap>> bitmapCache;
    /**
     * Keyed by the top layer of the composite, then by frame number, giving the path of the
     * written file.
     */
    private volatile Map<Integer, Map<Integer, String>> frameCache;
    private ProjectManager projectManager;
    private ArrayList<Map<Integer, String>> thumbPool;
    boolean cleanupScheduled = false;

    private FrameCache() {
        this.projectManager = null;
        this.frameCache = new HashMap<Integer, Map<Integer, String>>();
        this.bitmapCache = new HashMap<Integer, Pair<String, Bitmap>>();
        this.thumbPool = new ArrayList();
        this.projectManager = ProjectManager.getInstance();
    }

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

    public final String getFramePath(int frameNumber, int layerFrameNum, boolean multyThread) {
        String frameStrValue = null;
        // With min(frameNumber, layer count - 1) equal to 0, layer 0's own image is returned and
        // no composite is made. A negative frameNumber instead goes to renderFrame, which stores
        // nothing, so the result is null.
        if (Math.min(frameNumber, this.projectManager.project.getLayersCount() - 1) == 0) {
            ProjectLayer projectLayer = this.projectManager.project.getLayer(0);
            String imagePath = (projectLayer != null) ? projectLayer.getImagePath(layerFrameNum) : null;
            frameStrValue = imagePath;
        } else {
            Map<Integer, String> map = this.frameCache.get(frameNumber);
            if (map != null) {
                String imagePath = map.get(layerFrameNum);
                if (imagePath == null) {
                    boolean bl2;
                    // multyThread arrives as renderFrame's reIndex, which decides whether the
                    // watermark is drawn.
                    bl2 = this.renderFrame(frameNumber, layerFrameNum, multyThread);
                    if (bl2) {
                        frameStrValue = map.get(layerFrameNum);
                    }
                } else {
                    frameStrValue = imagePath;
                }
            } else {
                boolean bl3 = this.renderFrame(frameNumber, layerFrameNum, multyThread);
                if (bl3) {
                    Map<Integer, String> map2 = this.frameCache.get(frameNumber);
                    if (map2 != null) {
                        frameStrValue = map2.get(layerFrameNum);
                    }
                }
            }
        }
        return frameStrValue;
    }

    private boolean renderFrame(int layerNum, int frameNum, boolean reIndex) {
        int l2;
        boolean bl2;
        // Example: with 3 layers and layerNum 5, n2 is 2 and layers 0..2 are composited. n2 <= 0
        // returns true but writes nothing.
        int n2 = Math.min(layerNum, this.projectManager.project.getLayersCount() - 1);
        if (n2 <= 0) {
            bl2 = true;
        } else {
            File file = new File(tempDir);
            if (!file.exists()) {
                // mkdir creates only the last path segment, so animatorDirPath must already exist.
                if (!file.mkdir()) {
                    bl2 = false;
                    return bl2;
                }
            }
            Bitmap bitmap = null;
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            int n3 = 0;
            l2 = n3;
            while (n3 <= n2) {
                Pair<String, Bitmap> pair;
                Bitmap bitmap2;
                ProjectLayer projectLayer = this.projectManager.project.getLayer(n3);
                if (projectLayer == null) {
                    n3++;
                    continue;
                }
                String string2 = projectLayer.getImagePath(frameNum);
                if (string2 == null) {
                    n3++;
                    continue;
                }
                // Reuses the bitmap when the layer shows the same file as last time. Otherwise it
                // decodes the new file and recycles the old bitmap after decoding.
                if ((pair = this.bitmapCache.get(n3)) != null) {
                    if (string2.equals(pair.first)) {
                        bitmap2 = (Bitmap) pair.second;
                    } else {
                        bitmap2 = AppUtils.loadBitmap(string2);
                        Bitmap bitmap3 = (Bitmap) pair.second;
                        if (bitmap3 != null) {
                            ((Bitmap) pair.second).recycle();
                        }
                        this.bitmapCache.put(n3, new Pair<String, Bitmap>(string2, bitmap2));
                    }
                } else {
                    bitmap2 = AppUtils.loadBitmap(string2);
                    this.bitmapCache.put(n3, new Pair<String, Bitmap>(string2, bitmap2));
                }
                if (bitmap2 != null) {
                    if (bitmap == null) {
                        // Created at the first layer with a drawable image. If no layer has one,
                        // nothing is written and the method returns false.
                        bitmap = Bitmap.createBitmap((int) this.projectManager.project.frameWidth, (int) this.projectManager.project.frameHeight, Bitmap.Config.ARGB_8888);
                        canvas.setBitmap(bitmap);
                    }
                    // Opacity 0..1 maps to alpha 0..255; 0.5 gives 127.
                    paint.setAlpha((int) (255.0f * projectLayer.getOpacity()));
                    canvas.drawBitmap(bitmap2, 0.0f, 0.0f, paint);
                }
                ++n3;
            }
            if (reIndex) {
                Bitmap watermark;
                String string3 = this.projectManager.project.getWatermark().watermarkName;
                float f2 = this.projectManager.project.getWatermark().scale;
                String string4 = "images/watermark/" + string3;
                Resources resources = AnimatorApplication.getAppContext().getResources();
                InputStream inputStream = AppUtils.openAsset(resources, string4);
                if (inputStream != null && (watermark = BitmapFactoryInstrumentation.decodeStream(inputStream)) != null) {
                    // Example: scale 0.18 and frameWidth 500 give n4 = 90. A 360x120 watermark
                    // gives f3 = 4.0 and n5 = 30.
                    int n4 = (int) (f2 * (float) this.projectManager.project.frameWidth);
                    float f3 = (float) watermark.getWidth() / n4;
                    int n5 = (int) ((float) watermark.getHeight() / f3);
                    Bitmap bitmap4 = Bitmap.createScaledBitmap(watermark, n4, n5, true);
                    // x and y are fractions of the free space. With frameWidth 500, n4 90 and x 1,
                    // the left edge is at 500 - 90 - 8 + 4 = 406.
                    float f4 = Float.valueOf(this.projectManager.project.getWatermark().x).floatValue() * (float) (this.projectManager.project.frameWidth - n4 - 8 + 4);
                    float f5 = Float.valueOf(this.projectManager.project.getWatermark().y).floatValue() * (float) (this.projectManager.project.frameHeight - n5 - 8 + 4);
                    Rect rect = new Rect(0, 0, bitmap4.getWidth(), bitmap4.getHeight());
                    RectF rectF = new RectF(f4, f5, (float) n4 + f4, (float) n5 + f5);
                    canvas.drawBitmap(BufferWriter.tint(bitmap4, this.projectManager.project.getWatermark().color), rect, rectF, new Paint(1));
                }
            }
            if (bitmap != null) {
                // File named by the current time in milliseconds.
                String object = tempDir + "/" + String.valueOf(System.currentTimeMillis());
                AppUtils.writeBuffer(bitmap, object);
                Map<Integer, String> map = this.frameCache.get(layerNum);
                if (map == null) {
                    HashMap<Integer, String> hashMap = new HashMap<>();
                    hashMap.put(frameNum, object);
                    this.frameCache.put(layerNum, hashMap);
                } else {
                    map.put(frameNum, object);
                }
                // Only the path is kept; the composite bitmap is recycled once written.
                bitmap.recycle();
                l2 = 1;
            }
            bl2 = l2 != 0;
        }
        return bl2;
    }

    /**
     * Renders frames from startFrame inclusive to endFrame exclusive, without a watermark. If
     * layerNum already has cached frames, only the misses go through renderFrame. Otherwise one
     * bitmap is reused for all frames and layers are drawn without opacity.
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
        // n2 <= 0 returns true with nothing rendered.
        int n2 = Math.min(layerNum, this.projectManager.project.getLayersCount() - 1);
        if (n2 > 0) {
            File file = new File(tempDir);
            if (!file.exists() && !file.mkdir()) {
                return false;
            }
            Bitmap bitmap = null;
            Canvas canvas = new Canvas();
            while (startFrame < endFrame) {
                for (int n3 = 0; n3 <= n2; n3++) {
                    Pair<String, Bitmap> pair;
                    Bitmap bitmap2;
                    ProjectLayer projectLayer = this.projectManager.project.getLayer(n3);
                    if (projectLayer == null) {
                        continue;
                    }
                    String string2 = projectLayer.getImagePath(startFrame);
                    if (string2 == null) {
                        continue;
                    }
                    if ((pair = this.bitmapCache.get(n3)) != null) {
                        if (string2.equals(pair.first)) {
                            bitmap2 = (Bitmap) pair.second;
                        } else {
                            bitmap2 = AppUtils.loadBitmap(string2);
                            if (pair.second != null) {
                                ((Bitmap) pair.second).recycle();
                            }
                            this.bitmapCache.put(n3, new Pair<String, Bitmap>(string2, bitmap2));
                        }
                    } else {
                        bitmap2 = AppUtils.loadBitmap(string2);
                        this.bitmapCache.put(n3, new Pair<String, Bitmap>(string2, bitmap2));
                    }
                    if (bitmap2 != null) {
                        if (bitmap == null) {
                            bitmap = Bitmap.createBitmap((int) this.projectManager.project.frameWidth, (int) this.projectManager.project.frameHeight, Bitmap.Config.ARGB_8888);
                            canvas.setBitmap(bitmap);
                        }
                        canvas.drawBitmap(bitmap2, 0.0f, 0.0f, null);
                    }
                }
                // Stops at the first frame with no drawable layer; frames written before it stay
                // cached.
                if (bitmap == null) {
                    return false;
                }
                String object = tempDir + "/" + String.valueOf(System.currentTimeMillis());
                AppUtils.writeBuffer(bitmap, object);
                Map<Integer, String> layerMap = this.frameCache.get(layerNum);
                if (layerMap == null) {
                    HashMap<Integer, String> hashMap = new HashMap<>();
                    hashMap.put(startFrame, object);
                    this.frameCache.put(layerNum, hashMap);
                } else {
                    layerMap.put(startFrame, object);
                }
                // Cleared to transparent so the next frame starts empty in the shared bitmap.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                ++startFrame;
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return true;
    }

    /**
     * Drops cached bitmaps and composites for layer indexes layerNum through the layer count,
     * inclusive. Frame maps go to thumbPool rather than being discarded.
     */
    public final synchronized void clearFrom(int layerNum) {
        int layerCount = this.projectManager.project.getLayersCount();
        int i = layerNum;
        while (i <= layerCount) {
            Map<Integer, String> map;
            Pair<String, Bitmap> pair = this.bitmapCache.remove(i);
            if (pair != null && pair.second != null) {
                ((Bitmap) pair.second).recycle();
            }
            if ((map = this.frameCache.remove(i)) != null) {
                this.recycleMap(map);
            }
            ++i;
        }
        // A CleanupTask is started only while cleanupScheduled is false.
        if (!this.cleanupScheduled) {
            this.cleanupScheduled = true;
            new CleanupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Given a map, pools it if non-empty and returns null. Given null, returns the most recently
     * pooled map, or null if the pool is empty.
     */
    private synchronized Map<Integer, String> recycleMap(Map<Integer, String> map) {
        Map<Integer, String> map2 = null;
        if (map != null) {
            if (!map.isEmpty()) {
                if (this.thumbPool == null) {
                    this.thumbPool = new ArrayList();
                }
                this.thumbPool.add(map);
            }
        } else if (this.thumbPool != null && !this.thumbPool.isEmpty()) {
            map2 = this.thumbPool.remove(this.thumbPool.size() - 1);
        }
        return map2;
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
            while ((map = this.cache.recycleMap(null)) != null) {
                for (String path : map.values()) {
                    new File(path).delete();
                }
            }
            this.cache.cleanupScheduled = false;
            return null;
        }
    }
}
