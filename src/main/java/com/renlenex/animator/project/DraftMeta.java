/*
 * Holds the metadata of one draft project as an object Gson can map: display and plain names,
 * where the draft came from and lives, local, remote and preview paths, a modified date and a
 * temporary flag. Each setter compares the new value with the old one and asks the DraftProvider
 * singleton to save metadata only on a change, so setting an equal value writes nothing. serialize
 * turns the object into a plain string-keyed map through Gson, using the two type tokens beside
 * this class.
 */
package com.renlenex.animator.project;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.renlenex.animator.activities.EditorActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class DraftMeta implements Serializable {

    @SerializedName("displayName")
    private String displayName;

    @SerializedName("name")
    private String name;

    @SerializedName("source")
    private SourceEnum source;

    @SerializedName("location")
    private LocationEnum location;

    @SerializedName("remotePath")
    private String remotePath;

    @SerializedName("localPath")
    private String localPath;

    @SerializedName("previewPath")
    private String previewPath;

    @SerializedName("dateModified")
    private String dateModified;

    @SerializedName("temporary")
    private boolean temporary;

    /**
     * A new draft starts as user-made and local, with empty remote, display and preview paths, and
     * with today's date formatted as dd-MMM-yyyy in the default locale.
     */
    public DraftMeta(String name, String localPath, boolean temporary) {
        this.name = name;
        this.localPath = localPath;
        this.temporary = temporary;
        this.source = SourceEnum.USER;
        this.location = LocationEnum.LOCAL;
        this.remotePath = "";
        this.displayName = "";
        this.previewPath = "";
        final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        this.dateModified = sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Copies each field from other except location, which is always set to LOCAL.
     */
    public DraftMeta(DraftMeta other) {
        this.dateModified = other.dateModified;
        this.displayName = other.displayName;
        this.localPath = other.localPath;
        this.location = LocationEnum.LOCAL;
        this.temporary = other.temporary;
        this.name = other.name;
        this.previewPath = other.previewPath;
        this.remotePath = other.remotePath;
        this.source = other.source;
        this.temporary = other.temporary;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public SourceEnum getSource() {
        return source;
    }

    public LocationEnum getLocation() {
        return location;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public String getDateModified() {
        return dateModified;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setDisplayName(String displayName) {
        // The comparison handles null: null to null counts as no change, while null to a value or
        // a value to null counts as a change.
        boolean notify = displayName != null ? !displayName.equals(this.displayName) :
                this.displayName != null;
        this.displayName = displayName;
        if (notify) notifyChanged();
    }

    public void setName(String name) {
        boolean notify = name != null ? !name.equals(this.name) : this.name != null;
        this.name = name;
        if (notify) notifyChanged();
    }

    public void setSource(SourceEnum source) {
        boolean notify = source != null ? !source.equals(this.source) : this.source != null;
        this.source = source;
        if (notify) notifyChanged();
    }

    public void setLocation(LocationEnum location) {
        boolean notify = location != null ? !location.equals(this.location) : this.location != null;
        this.location = location;
        if (notify) notifyChanged();
    }

    public void setRemotePath(String remotePath) {
        boolean notify = remotePath != null ? !remotePath.equals(this.remotePath) :
                this.remotePath != null;
        this.remotePath = remotePath;
        if (notify) notifyChanged();
    }

    public void setLocalPath(String localPath) {
        boolean notify = localPath != null ? !localPath.equals(this.localPath) : this.localPath !=
                null;
        this.localPath = localPath;
        if (notify) notifyChanged();
    }

    public void setPreviewPath(String previewPath) {
        boolean notify = previewPath != null ? !previewPath.equals(this.previewPath) :
                this.previewPath != null;
        this.previewPath = previewPath;
        if (notify) notifyChanged();
    }

    public void setDateModified(String dateModified) {
        boolean notify = dateModified != null ? !dateModified.equals(this.dateModified) :
                this.dateModified != null;
        this.dateModified = dateModified;
        if (notify) notifyChanged();
    }

    public void setTemporary(boolean temporary) {
        // Primitive flag, so a plain inequality decides whether to save.
        boolean notify = this.temporary != temporary;
        this.temporary = temporary;
        if (notify) {
            notifyChanged();
        }
    }

    /**
     * Builds EditorActivity.projectsDirPath/name/previewPath, so name "walk" with previewPath
     * "p.png" gives <projectsDirPath>/walk/p.png; returns null if either part is null or empty.
     */
    public String getPreviewAbsolutePath() {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(previewPath) ? EditorActivity
                .projectsDirPath +
                "/" + name + "/" + previewPath : null;
    }

    public HashMap<String, Object> serialize() {
        Gson gson = new Gson();
        JsonElement jsonElement = gson.toJsonTree(this, new DraftMetaTypeToken().getType());
        HashMap<String, Object> metaMap = GsonInstrumentation.fromJson(gson, jsonElement, new
                MetaMapTypeToken().getType());
        return metaMap;
    }

    /**
     * Every real change triggers a save, so several setter calls in a row save several times.
     */
    private void notifyChanged() {
        DraftProvider.getInstance().saveMeta();
    }
}
