/*
 * Names the two places a draft can be, local or remote; each constant's lowercase string is both
 * its Gson JSON name and its toString text.
 */
package com.renlenex.animator.project;

import com.google.gson.annotations.SerializedName;

public enum LocationEnum {
    @SerializedName("local")
    LOCAL("local"),
    @SerializedName("remote")
    REMOTE("remote");

    public final String location;

    LocationEnum(String location) {
        this.location = location;
    }

    @Override
    public final String toString() {
        return location;
    }
}
