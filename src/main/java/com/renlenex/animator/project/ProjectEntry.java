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

    public ProjectEntry(String string2) {
        this.localPath = string2;
    }

    public ProjectEntry(ProjectEntry projectEntry, String string2) {
        // Fields are copied only when AppUtils.loadRotatedBitmap(string2, 0) is non-null. Otherwise
        // localPath and thumbPath stay null, enabled stays true and temporary stays false.
        if (AppUtils.loadRotatedBitmap(string2, 0) != null) {
            this.localPath = projectEntry.localPath;
            this.thumbPath = projectEntry.thumbPath;
            this.temporary = projectEntry.temporary;
            this.enabled = projectEntry.enabled;
        }
    }

    public final void saveThumbnail(Bitmap object) {
        if (object != null) {
            float f2 = AnimatorApplication.getAppContext().getResources().getDimension(R.dimen.frames_list_wrapper_size);
            int n2 = (int) f2;
            // The target size is rounded up to even; 75 becomes 76.
            if (n2 % 2 != 0) {
                ++n2;
            }
            // The shorter side is scaled to n2. For 600x300 with n2 100, f3 is 3 and the thumbnail
            // is 200x100.
            float f3 = (float) Math.min(object.getWidth(), object.getHeight()) / (float) n2;
            f2 = object.getWidth();
            int n3 = (int) (f2 / f3);
            int n4 = (int) ((float) object.getHeight() / f3);
            object = Bitmap.createScaledBitmap(object, n3, n4, false);
            this.thumbPath = ProjectManager.getInstance().project.saveThumb(object);
        }
    }

    public final void deleteFiles() {
        int n2 = 0;
        // Up to three attempts, retried only when an exception is thrown. A delete that returns
        // false is not retried.
        while (n2 < 3) {
            try {
                new File(this.localPath).delete();
                new File(this.thumbPath).delete();
            }
            catch (Exception e) {
                ++n2;
                continue;
            }
            break;
        }
    }
}
