/*
 * Public completion state (finished flag, start and end times, a latch) kept by an AsyncCallback
 * whose onCallback does nothing; PathListener is the callback type for handing over a ready
 * ParcelablePath.
 */
package com.renlenex.animator.freecrop;

import com.renlenex.animator.utils.ParcelablePath;

import java.util.concurrent.CountDownLatch;

import garteto.async.callback.AsyncCallback;

public final class FreeCropAsyncTask implements AsyncCallback {
    public boolean finished;
    public long startTime;
    public long endTime;
    public CountDownLatch latch;

    public interface PathListener {
        void onPathReady(ParcelablePath parcelablePath);
    }

    @Override
    public final void onCallback() {
    }
}
