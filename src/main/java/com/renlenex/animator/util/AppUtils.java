package com.renlenex.animator.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.Toast;

import com.renlenex.animator.utils.ClipArtCategory;
import com.renlenex.animator.utils.ClipArtCategoryLoader;
import com.renlenex.common.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's own static helpers for files, bitmaps, assets and dialogs (not the Bolts library).
 * A bitmap "buffer" file holds the width and height as two ints, then the ARGB_8888 pixels.
 */
public final class AppUtils {

    private AppUtils() {
    }

    // ---- text ----

    /** Text of dir/file, or null when it cannot be read. */
    public static String readText(String dir, String file) {
        try {
            return readText(new FileInputStream(new File(dir, file)));
        } catch (IOException e) {
            return null;
        }
    }

    /** Text of an asset, or null when it is absent. */
    public static String readAssetText(Context context, String asset) {
        InputStream in = openAsset(context.getResources(), asset);
        return in == null ? null : readText(in);
    }

    /** Reads the stream to its end as UTF-8 and closes it; null on failure. */
    public static String readText(InputStream in) {
        try {
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Opens an asset, or returns null when it is absent. */
    public static InputStream openAsset(Resources resources, String path) {
        try {
            return resources.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** Bytes of an asset, or null when it is absent. */
    public static byte[] readAssetBytes(Resources resources, String path) {
        InputStream in = openAsset(resources, path);
        try {
            return in == null ? null : readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /** The asset index "prefix/folder.json": an array of objects. */
    public static JSONArray readAssetIndex(Resources resources, String folder, String prefix) {
        byte[] data = readAssetBytes(resources, prefix + "/" + folder + ".json");
        try {
            return data == null ? new JSONArray() : new JSONArray(new String(data, "UTF-8"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static String optString(JSONArray array, int index, String key) {
        JSONObject object = array.optJSONObject(index);
        return object == null ? null : object.optString(key, null);
    }

    /** Pairs of (key, scaleKey) read from the array arrayKey of the asset "name.json". */
    public static ArrayList<Pair<String, Float>> readAssetPairs(Resources resources, String name, String key, String arrayKey, String scaleKey) {
        ArrayList<Pair<String, Float>> items = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(new String(readAssetBytes(resources, name + ".json"), "UTF-8")).getJSONArray(arrayKey);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new Pair<>(item.getString(key), (float) item.getDouble(scaleKey)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Clip art categories: each folder under the asset folder is a category, with its icon
     * "icon.png" and its SVG items, stored without the ".svg" extension.
     */
    public static ArrayList<ClipArtCategory> loadClipArtCategories(Resources resources, String folder) {
        ArrayList<ClipArtCategory> categories = new ArrayList<>();
        try {
            for (String entry : resources.getAssets().list(folder)) {
                // Some asset managers list a folder's files with their relative paths, not one level.
                String name = entry.split("/")[0];
                if (!categories.isEmpty() && categories.get(categories.size() - 1).name.equals(name)) {
                    continue;
                }
                ClipArtCategory category = new ClipArtCategory();
                category.name = name;
                category.iconPath = folder + "/" + name + "/icon.png";
                // items: where ClipArtCategoryLoader keeps the item previews once the category is loaded
                category.items = new ArrayList<>();
                for (String item : resources.getAssets().list(folder + "/" + name)) {
                    if (item.endsWith(".svg")) {
                        category.itemPaths.add(folder + "/" + name + "/" + item.substring(0, item.length() - 4));
                        category.items.add(ClipArtCategoryLoader.previewPath(category.itemPaths.get(category.itemPaths.size() - 1)));
                    }
                }
                categories.add(category);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return categories;
    }

    // ---- bitmaps ----

    /** Reads a buffer file or an image file as a mutable ARGB_8888 bitmap; null on failure. */
    public static Bitmap loadBitmap(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (file.length() >= 8) {
                int width = in.readInt();
                int height = in.readInt();
                if (width > 0 && height > 0 && file.length() == 8L + 4L * width * height) {
                    byte[] pixels = new byte[4 * width * height];
                    in.readFully(pixels);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
                    return bitmap;
                }
            }
        } catch (IOException e) {
            return null;
        }
        Bitmap decoded = BitmapFactory.decodeFile(path);
        if (decoded == null) {
            return null;
        }
        Bitmap bitmap = decoded.copy(Bitmap.Config.ARGB_8888, true);
        decoded.recycle();
        return bitmap;
    }

    /** Writes the bitmap as a buffer file. */
    public static void writeBuffer(Bitmap bitmap, String path) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(bitmap.getWidth());
            out.writeInt(bitmap.getHeight());
            out.write(pixels.array(), 0, pixels.position());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Decodes a file, then rotates it unless the angle is 0 or 360; null on failure. */
    public static Bitmap loadRotatedBitmap(String path, int degrees) {
        Bitmap bitmap = loadBitmap(path);
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        return rotate(bitmap, degrees);
    }

    /** A rotated copy. */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Stores the bitmap as a buffer under the cache folder dir; the map holds path, width, height. */
    public static HashMap<Object, Object> cacheBitmap(String dir, String name, Bitmap bitmap, Context context) {
        File folder = new File(context.getCacheDir(), dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        String path = new File(folder, name).getAbsolutePath();
        writeBuffer(bitmap, path);
        HashMap<Object, Object> data = new HashMap<>();
        data.put("path", path);
        data.put("width", bitmap.getWidth());
        data.put("height", bitmap.getHeight());
        return data;
    }

    /** Rebuilds a bitmap stored by cacheBitmap at the given size. */
    public static Bitmap restoreBitmap(HashMap data, int width, int height) {
        Bitmap bitmap = loadBitmap((String) data.get("path"));
        if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height) || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Rebuilds a stored bitmap with at most maxPixels pixels. */
    public static Bitmap restoreBitmap(HashMap<Object, Object> data, int maxPixels) {
        Bitmap bitmap = loadBitmap((String) data.get("path"));
        if (bitmap == null) {
            return null;
        }
        Dimension size = fitToPixels(new Dimension(bitmap.getWidth(), bitmap.getHeight()), maxPixels);
        return restoreBitmap(data, size.width, size.height);
    }

    /** The size scaled down, aspect kept, to at most maxPixels pixels. */
    public static Dimension fitToPixels(Dimension size, int maxPixels) {
        long pixels = (long) size.width * size.height;
        if (pixels <= maxPixels || maxPixels <= 0) {
            return new Dimension(size.width, size.height);
        }
        double scale = Math.sqrt((double) maxPixels / pixels);
        return new Dimension(Math.max(1, (int) (size.width * scale)), Math.max(1, (int) (size.height * scale)));
    }

    /** Compresses the bitmap to dir/name; returns that path, or null on failure. */
    public static String compressToFile(Bitmap bitmap, Bitmap.CompressFormat format, String name, String dir) {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, out) ? file.getPath() : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static void compressToFile(String dir, String name, Bitmap bitmap, Bitmap.CompressFormat format) {
        compressToFile(bitmap, format, name, dir);
    }

    // ---- files ----

    public static void copyFile(File source, File dest) throws IOException {
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Moves a file or folder. */
    public static void move(File source, File dest) throws IOException {
        if (!source.renameTo(dest)) {
            copy(source, dest);
            deleteTree(source);
        }
    }

    /** Empties a folder. */
    public static void clearFolder(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
    }

    /** Copies a file or a whole folder. */
    public static void copy(File source, File dest) throws IOException {
        if (source.isDirectory()) {
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("Cannot create " + dest);
            }
            String[] children = source.list();
            for (String child : children) {
                copy(new File(source, child), new File(dest, child));
            }
        } else if (source.isFile()) {
            copyFile(source, dest);
        } else {
            throw new IOException("Missing " + source);
        }
    }

    private static void deleteTree(File file) {
        clearFolder(file);
        file.delete();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // ---- ui and state ----

    /** Whether a network is available. */
    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    /** Shows the dialog while the activity is alive. */
    public static void showDialog(Activity activity, Dialog dialog) {
        if (dialog != null && activity != null && !activity.isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /** Dismisses the dialog while the activity is alive. */
    public static void dismissDialog(Activity activity, Dialog dialog) {
        if (dialog != null && activity != null && !activity.isFinishing() && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** An editor of the app's default preferences. */
    public static SharedPreferences.Editor editDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    public static Toast makeToast(String message, Activity activity, int duration) {
        return Toast.makeText(activity, message, duration);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Whether the package is installed. */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A time in milliseconds as a date. */
    public static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
