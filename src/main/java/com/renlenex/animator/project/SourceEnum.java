/*
 * Marks whether a draft came from the user or the app; each lowercase string is its Gson name and
 * toString text.
 */
package com.renlenex.animator.project;

import com.google.gson.annotations.SerializedName;

public enum SourceEnum {
    @SerializedName("user")
    USER("user"),
    @SerializedName("app")
    APP("app");

    public final String source;

    SourceEnum(String source) {
        this.source = source;
    }

    @Override
    public final String toString() {
        return source;
    }
}
