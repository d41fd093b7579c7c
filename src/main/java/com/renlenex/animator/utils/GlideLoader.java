/*
 * Groups Glide helpers: a two-value load source enum and GlideSignature, a cache key that can also
 * be sent in a Parcel or serialized. Each signature holds a version, set by the constructor or
 * genSignature, and a random integer; equals and hashCode compare only the version, while the disk
 * cache key uses only the random integer.
 */
package com.renlenex.animator.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.bumptech.glide.load.Key;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Random;

/**
 * Holder of the Glide helpers.
 */
public final class GlideLoader {

    public enum LoadSource {

        CARDVIEW,
        USUAL
    }

    public static class GlideSignature implements Parcelable, Key, Serializable {

        public static final Creator<GlideSignature> CREATOR = new Creator<GlideSignature>() {
            @Override
            public GlideSignature createFromParcel(Parcel in) {
                return new GlideSignature(in);
            }

            @Override
            public GlideSignature[] newArray(int size) {
                return new GlideSignature[size];
            }
        };
        /**
         * Drawn anew by the public constructor; the Parcel constructor replaces it with the sent
         * value, so a parceled copy keeps the same disk key.
         */
        Integer signature = new Random().nextInt();
        private int currentVersion;

        public GlideSignature(int currentVersion) {
            this.currentVersion = currentVersion;
        }

        protected GlideSignature(Parcel in) {
            // Reads in writeToParcel's order: the version, then the boxed signature.
            this.currentVersion = in.readInt();
            this.signature = (Integer) in.readValue(Integer.class.getClassLoader());
        }

        public GlideSignature genSignature(int currentVersion) {
            // Changes this object in place, so its equals and hashCode results change too.
            this.currentVersion = currentVersion;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof GlideSignature) {
                GlideSignature item = (GlideSignature) o;
                return currentVersion == item.currentVersion;
            } else
                return false;
        }

        @Override
        public int hashCode() {
            return currentVersion;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.currentVersion);
            dest.writeValue(this.signature);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(ByteBuffer.allocate(Integer.SIZE).putInt(signature).array());
        }
    }
}
