/*
 * Manages project folders on external storage: it creates the tracked and untracked drawing
 * directories when the class loads, checks whether a folder holds a loadable project, orders
 * projects by snapshot creation time, and prunes files no snapshot uses. A project folder is read
 * through its INDEX file, which must have exactly two lines, the first naming the snapshot file
 * that SnapshotIO reads. Pruning runs on one single-thread executor, so cleanup jobs from
 * successive calls run one at a time in the order they were submitted. ProjectSnapshots captures
 * the history items and current snapshot that decide which files survive.
 */
package com.renlenex.animator.drawing.project;

import android.os.Environment;

import com.renlenex.animator.common.RenlenexContext;
import com.renlenex.animator.drawing.state.LayerMetaInfo;
import com.renlenex.animator.drawing.state.Snapshot;
import com.renlenex.animator.util.FileUtils;
import com.renlenex.animator.videogenerator.ActionCollector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import garteto.history.BoundedStack;
import garteto.history.SnapshotIO;

public class ProjectFolders {

    /**
     * Every other directory path is built by appending to this string, so each one ends with a
     * slash.
     */
    private static String baseDir = Environment.getExternalStorageDirectory() + "/.AnimatorProject/";
    public static final String drawingDir = baseDir + "drawing/";
    private static String trackedDir = drawingDir + "tracked/";
    public static final String untrackedDir = drawingDir + "untracked/";

    private static ExecutorService executor;

    static {
        String videoDir = baseDir + "video/";
        String exportDir = baseDir + "exportDrawing/";
        // mkdirs also creates missing parents, so this call creates the base and drawing
        // directories as well.
        File track = new File(trackedDir);
        track.mkdirs();
        File untrackdir = new File(untrackedDir);
        untrackdir.mkdirs();
        String tag = ProjectFolders.class.getSimpleName();
        Comparator<Project> timeDescending = new CompareByTimeDescending();
        // A single worker thread means two cleanup tasks never run at the same time.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Sorts newest first: creation dates 200 and 100 give -1, so the project dated 200 comes
     * first. If either project's snapshot cannot be read, the pair compares as equal.
     */
    private static class CompareByTimeDescending implements Comparator<Project> {
        @Override
        public int compare(Project lhs, Project rhs) {
            Snapshot leftSnap = snapshotOf(lhs.getRootFolder());
            Snapshot rightSnap = snapshotOf(rhs.getRootFolder());
            return leftSnap == null || rightSnap == null ? 0 : (leftSnap.creationDate > rightSnap.creationDate ? -1 : (leftSnap.creationDate < rightSnap.creationDate ? 1 : 0));
        }

        /**
         * Returns null when INDEX does not have exactly two lines; otherwise returns whatever
         * readSnapshot returns for the file named on the first line.
         */
        private static Snapshot snapshotOf(File file) {
            List<String> indexLines = FileUtils.readLines(new File(file, "INDEX"));
            if (indexLines.size() != 2) {
                return null;
            }
            Snapshot snapshot = SnapshotIO.readSnapshot(new File(file, indexLines.get(0)));
            return snapshot;
        }
    }

    /**
     * A folder is valid only when its INDEX has two lines, its snapshot can be read, its layer
     * count is within the configured maximum, and its first layer's pixel count is within the
     * limit.
     */
    public static boolean isValidProject(File projectFolder) {
        List<String> indexLines = FileUtils.readLines(new File(projectFolder, "INDEX"));
        if (indexLines.size() != 2) {
            return false;
        }
        Snapshot snapshot = SnapshotIO.readSnapshot(new File(projectFolder, indexLines.get(0)));

        if(snapshot == null){
            return false;
        }

        if(snapshot.layerInfoList.size() > RenlenexContext.config.getMaxDrawingLayersCount()){
            return false;
        }

        // Only the first layer's size is checked. For example, 1920 by 1080 gives 2,073,600
        // pixels, which must not exceed getMaxPixelCount().
        int w = snapshot.layerInfoList.get(0).width;
        return  w * snapshot.layerInfoList.get(0).height <= RenlenexContext.getMaxPixelCount();
    }

    // Deletes files in the project folder that none of the kept snapshots reference.
    public static void removeUnusedFiles(final Project project, final ProjectSnapshots keep) {
        // The caller returns at once, and the deletion happens later on the executor thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File[] listFiles = project.getRootFolder().listFiles();
                if(listFiles != null) {
                    for (File file : listFiles) {
                        final String key = file.getName();
                        // When keep is null, foundMatch is never tested, so nothing in the folder
                        // is deleted.
                        if (keep != null) {
                            boolean foundMatch = false;
                            // The labeled block is left with break main at the first match, so the
                            // remaining checks for that file are skipped.
                            main:
                            {
                                // Only the current snapshot's thumbnail is protected, so the
                                // thumbnails of other snapshots are removed.
                                if (key.equals(keep.currentSnapshot.key + ".thumb")) {
                                    foundMatch = true;
                                    break main;
                                }
                                // These fixed file names are kept no matter what the snapshots
                                // contain.
                                if (key.equals("INDEX")) {
                                    foundMatch = true;
                                    break main;
                                }
                                if (key.equals("editingdat.aaf")) {
                                    foundMatch = true;
                                    break main;
                                }
                                if (key.equals("brush-data")) {
                                    foundMatch = true;
                                    break main;
                                }
                                if (key.equals("orig-buffers")) {
                                    foundMatch = true;
                                    break main;
                                }
                                // Each non-null snapshot protects its own key, its camera layer's
                                // keys, and every layer's key, current buffer key and original
                                // buffer key.
                                for (Snapshot snapshot : keep.snapshots) {
                                    if (snapshot == null) {
                                        continue;
                                    }
                                    if (key.equals(snapshot.key)) {
                                        foundMatch = true;
                                        break main;
                                    }
                                    if (snapshot.cameraLayerInfo != null) {
                                        if (key.equals(snapshot.cameraLayerInfo.currentBufferKey)) {
                                            foundMatch = true;
                                            break main;
                                        }
                                        if (key.equals(snapshot.cameraLayerInfo.origBufferKey)) {
                                            foundMatch = true;
                                            break main;
                                        }
                                        if (key.equals(snapshot.cameraLayerInfo.key)) {
                                            foundMatch = true;
                                            break main;
                                        }
                                    }
                                    for (LayerMetaInfo info : snapshot.layerInfoList) {
                                        if (key.equals(info.key)) {
                                            foundMatch = true;
                                            break main;
                                        }
                                        if (key.equals(info.currentBufferKey)) {
                                            foundMatch = true;
                                            break main;
                                        }
                                        if (key.equals(info.origBufferKey)) {
                                            foundMatch = true;
                                            break main;
                                        }
                                    }
                                }

                                // A file the ActionCollector still reports is kept even when no
                                // snapshot refers to it.
                                if (ActionCollector.getInstance().containsFile(key)) {
                                    foundMatch = true;
                                    break main;
                                }
                            }
                            if (!foundMatch) {
                                if (file.isFile()) {
                                    file.delete();
                                } else if(file.isDirectory()){
                                    FileUtils.deleteRecursively(file);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds the set of snapshots whose files removeUnusedFiles must keep.
     */
    public static final class ProjectSnapshots{
        final List<Snapshot> snapshots;
        final Snapshot currentSnapshot;

        public ProjectSnapshots(BoundedStack<Snapshot> history) {
            // This is a new list, so later changes to the history stack do not change what is
            // kept, although the Snapshot objects themselves are shared.
            this.snapshots = new ArrayList<>(Collections.unmodifiableList(history.items));
            // The snapshot returned by current() decides which thumbnail survives.
            this.currentSnapshot = history.current();
        }
    }
}
