package com.renlenex.animator.project;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renlenex.animator.util.AppUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.activities.EditorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the single in-memory draft list and mirrors it to drafts_meta.json in animatorDirPath. The
 * file holds a JSON object with "version" and "drafts_meta". The "drafts_meta" value is the Gson
 * array stored as a string, not as a nested array.
 */
public final class DraftProvider {
    private static DraftProvider instance;
    final String tempDirectory = EditorActivity.animatorDirPath + "/.tempdir";
    public ArrayList<DraftMeta> drafts = new ArrayList<>();

    private DraftProvider() {
    }

    /**
     * Created on the first call, and every caller shares that one instance and list.
     */
    public static DraftProvider getInstance() {
        if (instance == null)
            instance = new DraftProvider();
        return instance;
    }

    public interface DraftListener {

        void onDraftUpdated(DraftMeta updatedDraft);
    }

    /**
     * Loading happens only while the list is empty, so an empty list is reloaded on every call.
     */
    public final ArrayList<DraftMeta> getDrafts() {
        if (drafts.size() == 0) {
            loadDrafts();
        }
        return drafts;
    }

    /**
     * Failures are printed, not thrown, so a failed write leaves the old file in place without
     * telling the caller.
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
        String metaText = gson.toJson(drafts);

        // If package info cannot be read, "1.0" is written instead of the app's version name.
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
     * There are three paths. If the first lookup returns null, the list is rebuilt from the
     * project files plus the second lookup. A JSON object with "version" is read as the current
     * layout. Any other text is parsed as a bare draft array and merged.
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

        if (draftsJson == null) {
            draftsJson = AppUtils.readAssetText(context, "drafts_meta.json");

            try {
                ArrayList<DraftMeta> userDrafts = new ArrayList<>();
                // read user drafts meta data
                File folder = new File(EditorActivity.projectsDirPath);
                String[] listOfFiles = folder.list();

                DraftMeta draft;
                Gson gsonUserBased = new Gson();
                // If the projects folder cannot be listed, the array is null and the loop throws.
                // The catch below absorbs that, and loading goes on with the app drafts.
                for (String fileName : listOfFiles) {
                    // A project that cannot be read is skipped; the others are still listed.
                    try {
                        BaseProjectFile pFile = BaseProjectFile.create(EditorActivity.projectsDirPath + '/' + fileName);
                        HashMap<String, Object> pJson = pFile.getProjectData();
                        // Each project's "draft-meta" map is turned into JSON text so Gson can build a
                        // DraftMeta. Only drafts whose source is USER are kept.
                        HashMap<String, Object> metaJson = (HashMap<String, Object>) pJson.get("draft-meta");

                        if (metaJson != null) {
                            JSONObject jObject = new JSONObject(metaJson);
                            String metaJsonText = jObject.toString();

                            draft = gsonUserBased.fromJson(metaJsonText, new TypeToken<DraftMeta>() {
                            }.getType());
                            if (draft != null && draft.getSource().equals(SourceEnum.USER))
                                userDrafts.add(draft);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (userDrafts.size() > 0) {
                    drafts.addAll(userDrafts);
                    // This save runs before the app drafts are appended. The save at the end
                    // rewrites the file with both.
                    saveMeta();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            appDrafts = gson.fromJson(draftsJson, new TypeToken<ArrayList<DraftMeta>>() {
            }.getType());

            if (appDrafts != null) {
                drafts.addAll(appDrafts);
            }
        } else {
            try {
                JSONObject mainJson = new JSONObject(draftsJson);
                // With no "version" key nothing is loaded. With "version" but no "drafts_meta" the
                // method returns early and skips the final save.
                if (mainJson.has("version")) {
                    String metaText;
                    String oldVersion = mainJson.getString("version");
                    if (mainJson.has("drafts_meta")) {
                        metaText = mainJson.getString("drafts_meta");
                    } else {
                        return;
                    }
                    try {
                        appDrafts = gson.fromJson(metaText, new TypeToken<ArrayList<DraftMeta>>() {
                        }.getType());
                        if (appDrafts != null) {
                            drafts.addAll(appDrafts);
                        }

                        // After a version change, drafts from the second lookup whose name is not
                        // already listed are added.
                        if (!oldVersion.equals(version)) {
                            mergeAppDrafts();
                        }
                    } catch (JsonSyntaxException jex) {
                        // Unreadable draft data deletes the file and reloads, which then takes the
                        // rebuild path. This call still falls through to the final save.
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
                // Text that is not a JSON object is read as a plain draft array, and the merge
                // always runs.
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

        saveMeta();
    }

    /**
     * Matching uses getName, not the display name. Existing drafts are never replaced, and new
     * ones go to the end of the list.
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

            if (j == drafts.size()) {
                drafts.add(newDraft);
            }
        }
    }

    /**
     * A missing or empty display name becomes "UntitledN". New drafts go to the front of the list.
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

    public final boolean removeDraft(DraftMeta draft) {
        // Removal uses DraftMeta.equals. The file is rewritten only when something was removed.
        boolean isRemoved = drafts.remove(draft);

        if (isRemoved)
            saveMeta();

        return isRemoved;
    }

    /**
     * The counter starts at 1, so the result always ends in a number. With "Untitled1" and
     * "Untitled2" taken, the result is "Untitled3".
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
     * Exact, case-sensitive match on the display name.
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
}
