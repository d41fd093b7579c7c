/*
 * The constructor sets up SvgLoader before the task runs. doInBackground, on a worker thread,
 * renders each item of category.itemPaths into a square bitmap through one reused Matrix, writes
 * it as a PNG under its flattened name and collects the paths. onPostExecute, on the UI thread,
 * publishes that list in items and category.items, appends the category name to the
 * "loadedCategoryName" preference and asks the updater to refresh the category.
 */
package com.renlenex.animator.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.animator.activities.SelectClipartActivity;
import com.renlenex.animator.drawing.svg.SvgLoader;

import java.util.ArrayList;

/**
 * Draws a preview PNG of each SVG item of a category into SelectClipartActivity.clipArtDirectory,
 * then marks the category as loaded and has its items shown.
 */
public class ClipArtCategoryLoader extends AsyncTask<Void, Void, ArrayList<String>> {
    private static final int PREVIEW_SIZE = 200;

    public ArrayList<String> items;
    private Activity activity;
    private ClipArtCategory category;
    private SelectClipartActivity.CategoryItemsUpdater updater;

    public ClipArtCategoryLoader(Activity activity, ClipArtCategory category, SelectClipartActivity.CategoryItemsUpdater updater) {
        this.activity = activity;
        this.category = category;
        this.updater = updater;
        // SvgLoader is set up here, on the constructing thread, before doInBackground reads sizes
        // and draws through it.
        SvgLoader.init(activity);
    }

    /**
     * The preview of an item (asset path without ".svg"), e.g. "cliparts/shapes/square" gives
     * "<clipArtDirectory>/cliparts_shapes_square.png".
     */
    public static String previewPath(String itemPath) {
        return SelectClipartActivity.clipArtDirectory + "/" + previewName(itemPath);
    }

    private static String previewName(String itemPath) {
        // Turning the slashes into underscores keeps every preview as a single file directly
        // inside clipArtDirectory.
        return itemPath.replace('/', '_') + ".png";
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        ArrayList<String> previews = new ArrayList<>();
        Matrix matrix = new Matrix();
        // One preview per item, in the order of itemPaths, which the item clicks read.
        for (String itemPath : category.itemPaths) {
            String svgPath = itemPath + ".svg";
            float width = SvgLoader.getWidth(svgPath);
            float height = SvgLoader.getHeight(svgPath);
            Bitmap bitmap = Bitmap.createBitmap(PREVIEW_SIZE, PREVIEW_SIZE, Bitmap.Config.ARGB_8888);
            // An item with no usable size still gets a blank, transparent preview, so the list
            // keeps one entry per item.
            if (width > 0 && height > 0) {
                // Fits the longer side and centres the other.
                float scale = PREVIEW_SIZE / Math.max(width, height);
                // setScale replaces the whole matrix, which clears the translation left from the
                // previous item.
                matrix.setScale(scale, scale);
                // For a 400x100 SVG the scale is 0.5, it is drawn at 200x50, and it is shifted by
                // (0, 75).
                matrix.postTranslate((PREVIEW_SIZE - width * scale) / 2, (PREVIEW_SIZE - height * scale) / 2);
                SvgLoader.draw(svgPath, new Canvas(bitmap), matrix, Color.BLACK, null);
            }
            AppUtils.compressToFile(bitmap, Bitmap.CompressFormat.PNG, previewName(itemPath), SelectClipartActivity.clipArtDirectory);
            // The bitmap is freed right after writing, since only the file is kept.
            bitmap.recycle();
            previews.add(previewPath(itemPath));
        }
        return previews;
    }

    @Override
    protected void onPostExecute(ArrayList<String> previews) {
        items = previews;
        category.items = previews;
        String loaded = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("loadedCategoryName", "");
        // The value collects names, each ended by ";". For example, "" becomes "shapes;" and then
        // "shapes;animals;".
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putString("loadedCategoryName", loaded + category.name + ";").apply();
        updater.refreshItems(category);
    }
}
