/*
 * Holds the start time of an interval in milliseconds and an amount already elapsed before it, and
 * carries both in a Parcel. PAanalytics.logTimedEvent turns an instance into seconds as (now -
 * startTime + elapsedBefore) / 1000.
 */
package com.renlenex.analytics;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeInterval implements Parcelable {

    long startTime;
    long elapsedBefore = 0;

    public TimeInterval() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Reads the two longs in the order writeToParcel writes them; changing one order without the
     * other swaps the fields.
     */
    public TimeInterval(Parcel in) {
        startTime = in.readLong();
        elapsedBefore = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(elapsedBefore);
    }

    public static final Parcelable.Creator<TimeInterval> CREATOR = new Parcelable.Creator() {
        public TimeInterval createFromParcel(Parcel in) {
            return new TimeInterval(in);
        }

        public TimeInterval[] newArray(int size) {
            return new TimeInterval[size];
        }
    };
}
