/*
 * Keeps the app-wide list of draft metadata in memory and persists it as drafts_meta.json in the
 * animator folder. On first use it rebuilds the list from that file, the drafts bundled in assets
 * and the "draft-meta" stored in each user project. Callers get the one shared instance through
 * getInstance and read or change the drafts list through it. Each add or remove rewrites the file
 * at once. Two AsyncTasks fill in a draft's project folder, by downloading a zip or by copying
 * bundled assets, then set its local path and notify a DraftListener.
 */
package com.renlenex.animator.project;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.renlenex.animator.util.AppUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.activities.EditorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class DraftProvider {
    /**
     * Created on the first getInstance call, without locking, and kept for the life of the
     * process.
     */
    private static DraftProvider instance;
    final String tempDirectory = EditorActivity.animatorDirPath + "/.tempdir";
    /**
     * Shared, mutable list of every known draft. addDraft puts new drafts at index 0, and saveMeta
     * writes the whole list in its current order.
     */
    public ArrayList<DraftMeta> drafts = new ArrayList<>();

    private DraftProvider() {
    }

    public static DraftProvider getInstance() {
        if (instance == null)
            instance = new DraftProvider();
        return instance;
    }

    public interface DraftListener {

        void onDraftUpdated(DraftMeta updatedDraft);
    }

    /**
     * Loads from disk only while the list is empty. If loading yields nothing, every later call
     * tries again.
     */
    public final ArrayList<DraftMeta> getDrafts() {
        if (drafts.size() == 0) {
            loadDrafts();
        }
        return drafts;
    }

    /**
     * Writes {"version": appVersion, "drafts_meta": text} over drafts_meta.json. The text value is
     * the Gson JSON of the list, stored as a string. Failures are only logged, so the file may be
     * left unchanged or partly written.
     */
    public final void saveMeta() {
        Context context = AnimatorApplication.getAppContext();
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Gson gson = new Gson();
        // The list is stored as a JSON string inside the outer object rather than as a nested
        // array, which is why loadDrafts reads it with getString and parses it a second time.
        String metaText = gson.toJson(drafts);

        // If the package info cannot be read, "1.0" is recorded as the version, and loadDrafts
        // compares against the same fallback.
        String version = pInfo != null ? pInfo.versionName : "1.0";
        JSONObject mainJson = new JSONObject();
        try {
            mainJson.put("version", version);
            mainJson.put("drafts_meta", metaText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        File file = new File(EditorActivity.animatorDirPath, "drafts_meta.json");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fileOutputStream);
            try {
                myOutWriter.write(mainJson.toString());
            } finally {
                myOutWriter.close();
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works through three cases. With no saved file, the list is built from user projects plus the
     * bundled asset list. With a versioned object, the stored list is used and the bundled drafts
     * are merged in when the app version changed. With a bare JSON array, the array is used and
     * always merged. The method ends by saving, so the file is left in the versioned format.
     */
    private void loadDrafts() {
        ArrayList<DraftMeta> appDrafts = null;
        String draftsJson;
        Context context = AnimatorApplication.getAppContext();

        Gson gson = new Gson();
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo != null ? pInfo.versionName : "1.0";
        draftsJson = AppUtils.readText(EditorActivity.animatorDirPath, "drafts_meta.json");

        // No saved meta yet, so the bundled asset list is read now but parsed only after the user
        // drafts are collected.
        if (draftsJson == null) {
            draftsJson = AppUtils.readAssetText(context, "drafts_meta.json");

            try {
                ArrayList<DraftMeta> userDrafts = new ArrayList<>();
                // read user drafts meta data
                File folder = new File(EditorActivity.projectsDirPath);
                String[] listOfFiles = folder.list();

                DraftMeta draft;
                Gson gsonUserBased = new Gson();
                // If the projects folder cannot be listed, the loop throws, the outer catch logs
                // it, and the bundled drafts below still load.
                for (String fileName : listOfFiles) {
                    // A project that cannot be read is skipped; the others are still listed.
                    try {
                        BaseProjectFile pFile = BaseProjectFile.create(EditorActivity.projectsDirPath + '/' + fileName);
                        HashMap<String, Object> pJson = pFile.getProjectData();
                        // Each project keeps its draft meta as a map. It is turned back into JSON
                        // text so Gson can build a DraftMeta from it.
                        HashMap<String, Object> metaJson = (HashMap<String, Object>) pJson.get("draft-meta");

                        if (metaJson != null) {
                            JSONObject jObject = new JSONObject(metaJson);
                            String metaJsonText = jObject.toString();

                            draft = gsonUserBased.fromJson(metaJsonText, new TypeToken<DraftMeta>() {
                            }.getType());
                            // Only USER drafts are taken from project files, since APP drafts come
                            // from the bundled asset list.
                            if (draft != null && draft.getSource().equals(SourceEnum.USER))
                                userDrafts.add(draft);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // This save runs before the bundled drafts are added, and the final saveMeta at
                // the end of loadDrafts rewrites the file with the full list.
                if (userDrafts.size() > 0) {
                    drafts.addAll(userDrafts);
                    saveMeta();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Bundled drafts are appended after the user drafts, so user drafts come first in the
            // list.
            appDrafts = gson.fromJson(draftsJson, new TypeToken<ArrayList<DraftMeta>>() {
            }.getType());

            if (appDrafts != null) {
                drafts.addAll(appDrafts);
            }
        } else {
            try {
                JSONObject mainJson = new JSONObject(draftsJson);
                // A JSON object without "version" adds nothing, and the final saveMeta then writes
                // whatever the list holds.
                if (mainJson.has("version")) {
                    String metaText;
                    String oldVersion = mainJson.getString("version");
                    if (mainJson.has("drafts_meta")) {
                        metaText = mainJson.getString("drafts_meta");
                    } else {
                        // Returns without the final save, so the file stays as it was.
                        return;
                    }
                    try {
                        appDrafts = gson.fromJson(metaText, new TypeToken<ArrayList<DraftMeta>>() {
                        }.getType());
                        if (appDrafts != null) {
                            drafts.addAll(appDrafts);
                        }

                        // Only after an app version change are new bundled drafts merged in.
                        // Drafts already known by name keep their stored meta.
                        if (!oldVersion.equals(version)) {
                            mergeAppDrafts();
                        }
                    } catch (JsonSyntaxException jex) {
                        jex.printStackTrace();
                        File file = new File(EditorActivity.animatorDirPath, "drafts_meta.json");
                        if (file.exists()) {
                            if (file.delete()) {
                                loadDrafts();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // The text is not a JSON object, so it is read as a plain array of drafts, and
                // bundled drafts are always merged in this case.
                e.printStackTrace();
                try {
                    appDrafts = gson.fromJson(draftsJson, new TypeToken<ArrayList<DraftMeta>>() {
                    }.getType());
                    if (appDrafts != null) {
                        drafts.addAll(appDrafts);
                    }
                    mergeAppDrafts();
                } catch (JsonSyntaxException jex) {
                    jex.printStackTrace();
                    File file = new File(EditorActivity.animatorDirPath, "drafts_meta.json");
                    if (file.exists()) {
                        if (file.delete()) {
                            loadDrafts();
                        }
                    }
                }
            }
        }

        // Writing back here also converts a plain-array file into the versioned object format.
        saveMeta();
    }

    /**
     * Appends each bundled draft whose name matches no draft already in the list, leaving existing
     * entries and their order untouched. For example, stored [a, b] and bundled [b, c] give [a, b,
     * c].
     */
    private void mergeAppDrafts() {
        Gson gson = new Gson();
        String assetDrafts = AppUtils.readAssetText(AnimatorApplication.getAppContext(),
                "drafts_meta.json");
        ArrayList<DraftMeta> newDrafts = gson.fromJson(assetDrafts, new TypeToken<ArrayList<DraftMeta>>() {
        }.getType());

        for (int i = 0; i < newDrafts.size(); i++) {
            DraftMeta newDraft = newDrafts.get(i);
            int j;
            for (j = 0; j < drafts.size(); j++) {
                if (newDraft.getName().equals(drafts.get(j).getName())) {
                    break;
                }
            }

            // j reaching drafts.size() means the inner loop found no draft with this name.
            if (j == drafts.size()) {
                drafts.add(newDraft);
            }
        }
    }

    /**
     * Fills in a missing or empty display name before inserting, so the name is unique among the
     * current drafts. The new draft goes to the front and the file is rewritten.
     */
    public final void addDraft(DraftMeta draftMeta) {
        String displayName = draftMeta.getDisplayName();

        if (displayName == null || displayName.isEmpty()) {
            displayName = generateUniqueName(null);
            draftMeta.setDisplayName(displayName);
        }

        drafts.add(0, draftMeta);

        saveMeta();
    }

    /**
     * Removal uses DraftMeta.equals. The file is rewritten only when something was actually
     * removed.
     */
    public final boolean removeDraft(DraftMeta draft) {
        boolean isRemoved = drafts.remove(draft);

        if (isRemoved)
            saveMeta();

        return isRemoved;
    }

    /**
     * Appends a counter with no separator, starting at 1. For example, with "Untitled1" and
     * "Untitled2" already taken, a null base yields "Untitled3".
     */
    public final String generateUniqueName(String base) {
        int i = 1;
        if (base == null) {
            base = "Untitled";
        }
        String name = base + i;

        while (findByDisplayName(name) != null) {
            i++;
            name = base + i;
        }

        return name;
    }

    /**
     * Calls equals on the searched name, so drafts with a null display name simply never match.
     */
    private DraftMeta findByDisplayName(String displayName) {
        if (drafts != null) {
            for (DraftMeta draft : drafts) {
                if (displayName.equals(draft.getDisplayName())) {
                    return draft;
                }
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on the draft's name, returning the first hit or null.
     */
    public final DraftMeta findByName(String draftName) {
        if (drafts != null) {
            for (DraftMeta draft : drafts) {
                if (draft.getName().equals(draftName)) {
                    return draft;
                }
            }
        }
        return null;
    }

    public enum DraftTitleAction {
        NONE, WILL_REPLACE, MUST_CHANGE,
    }

    /**
     * Downloads a remote draft (a zip of its project folder, from remotePath) into the projects folder,
     * then gives the draft that local path. The listener is told either way. A relative remotePath is
     * resolved against the system property "animator.drafts.url".
     */
    public static final class DownloadDraftTask extends AsyncTask<Void, Void, Boolean> {
        private static final int TIMEOUT_MS = 15000;

        final DraftProvider provider;
        final DraftMeta draftMeta;
        final DraftProvider.DraftListener listener;

        public DownloadDraftTask(DraftProvider provider, DraftMeta draftMeta, DraftProvider.DraftListener listener) {
            this.provider = provider;
            this.draftMeta = draftMeta;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String base = System.getProperty("animator.drafts.url");
                // When the property is set, remotePath is resolved against it as a base URL, so an
                // absolute remotePath still replaces the base. Otherwise remotePath must be a full
                // URL by itself.
                URL url = base != null ? new URL(new URL(base), this.draftMeta.getRemotePath()) : new URL(this.draftMeta.getRemotePath());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                try {
                    // Any status other than 200 counts as a failure, and nothing is written.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    // The zip is unpacked into a folder named after the draft inside the projects
                    // folder.
                    unzip(connection.getInputStream(), new File(EditorActivity.projectsDirPath, this.draftMeta.getName()));
                } finally {
                    // Runs on both success and failure, after the body has been fully read.
                    connection.disconnect();
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            if (downloaded) {
                // The local path is the draft's name, relative to the projects folder, matching
                // the folder the files went into.
                this.draftMeta.setLocalPath(this.draftMeta.getName());
            }
            this.listener.onDraftUpdated(this.draftMeta);
        }

        private static void unzip(InputStream stream, File dest) throws IOException {
            // The trailing separator stops a sibling folder that only shares the prefix from
            // passing the check. With dest "/p/a", "/p/ab/x" does not start with "/p/a/".
            String root = dest.getCanonicalPath() + File.separator;
            ZipInputStream in = new ZipInputStream(stream);
            try {
                ZipEntry entry;
                byte[] buffer = new byte[8192];
                while ((entry = in.getNextEntry()) != null) {
                    File file = new File(dest, entry.getName());
                    // An entry such as "../b/x" resolves outside dest and aborts the whole unzip.
                    // Files already written stay on disk, and the task reports failure.
                    if (!file.getCanonicalPath().startsWith(root)) {
                        throw new IOException("Entry outside the draft: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Zips may list a file before its folder, or leave the folder out, so the
                    // parent is created for every file.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * Copies a draft bundled with the app out of the assets (drafts/<name>/) into the projects folder,
     * then gives the draft that local path. The listener is told either way.
     */
    public static final class CopyBundledDraftTask extends AsyncTask<Void, Void, Boolean> {
        final DraftProvider provider;
        final DraftMeta draftMeta;
        final DraftProvider.DraftListener listener;

        public CopyBundledDraftTask(DraftProvider provider, DraftMeta draftMeta, DraftProvider.DraftListener listener) {
            this.provider = provider;
            this.draftMeta = draftMeta;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The asset folder and the target folder both use the draft name, mirroring the
                // layout under assets/drafts.
                copyAssets(AnimatorApplication.getAppContext().getAssets(), "drafts/" + this.draftMeta.getName(),
                        new File(EditorActivity.projectsDirPath, this.draftMeta.getName()));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean copied) {
            if (copied) {
                this.draftMeta.setLocalPath(this.draftMeta.getName());
            }
            this.listener.onDraftUpdated(this.draftMeta);
        }

        /**
         * An asset path that lists children is treated as a folder and copied recursively.
         * Anything else is opened as a file. An empty asset folder therefore reaches assets.open,
         * which throws, so the task reports failure.
         */
        private static void copyAssets(AssetManager assets, String path, File dest) throws IOException {
            String[] children = assets.list(path);
            if (children != null && children.length > 0) {
                dest.mkdirs();
                for (String child : children) {
                    copyAssets(assets, path + "/" + child, new File(dest, child));
                }
                return;
            }
            // Some asset managers list a folder's files with their relative paths, not one level.
            dest.getParentFile().mkdirs();
            InputStream in = assets.open(path);
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        }
    }
}
