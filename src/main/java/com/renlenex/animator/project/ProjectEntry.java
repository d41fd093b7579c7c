/*
 * Describes one saved project file by its path and its thumbnail's path, with enabled and
 * temporary flags. It can make a thumbnail from a bitmap, stored through the current project, and
 * it deletes both files when asked.
 */
package com.renlenex.animator.project;

import android.graphics.Bitmap;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.renlenex.animator.AnimatorApplication;

import java.io.File;

public final class ProjectEntry {
    public String localPath;
    public String thumbPath;
    boolean enabled = true;
    boolean temporary = false;

    public ProjectEntry(String localPath) {
        this.localPath = localPath;
    }

    public ProjectEntry(ProjectEntry projectEntry, String path) {
        // Fields are copied only when AppUtils.loadRotatedBitmap(path, 0) is non-null. Otherwise
        // localPath and thumbPath stay null, enabled stays true and temporary stays false.
        if (AppUtils.loadRotatedBitmap(path, 0) != null) {
            this.localPath = projectEntry.localPath;
            this.thumbPath = projectEntry.thumbPath;
            this.temporary = projectEntry.temporary;
            this.enabled = projectEntry.enabled;
        }
    }

    public final void saveThumbnail(Bitmap bitmap) {
        if (bitmap != null) {
            float dimension = AnimatorApplication.getAppContext().getResources().getDimension(R.dimen.frames_list_wrapper_size);
            int size = (int) dimension;
            // An odd size is raised by one so the thumbnail's short side is even.
            if (size % 2 != 0) {
                ++size;
            }
            // The shorter side is scaled to size. For 600x300 with size 100, ratio is 3 and the
            // thumbnail is 200x100.
            float ratio = (float) Math.min(bitmap.getWidth(), bitmap.getHeight()) / size;
            int width = (int) (bitmap.getWidth() / ratio);
            int height = (int) (bitmap.getHeight() / ratio);
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            // The thumbnail is stored through ProjectManager's current project, so one must be
            // loaded.
            this.thumbPath = ProjectManager.getInstance().project.saveThumb(bitmap);
        }
    }

    /**
     * Tries up to three times. An exception from either delete counts as a failed attempt and
     * repeats both; new File(null) throws NullPointerException, so a null thumbPath uses all
     * three. A delete that merely returns false is not retried.
     */
    public final void deleteFiles() {
        int attempts = 0;
        while (attempts < 3) {
            try {
                new File(this.localPath).delete();
                new File(this.thumbPath).delete();
            }
            catch (Exception e) {
                ++attempts;
                continue;
            }
            break;
        }
    }
}
