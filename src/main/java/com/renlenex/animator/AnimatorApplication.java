package com.renlenex.animator;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.privateapi.PABaseApplicationInstance;

import garteto.app.PAApplication;

/**
 * The application: creates the cloud settings holder and starts the analytics client.
 */
public class AnimatorApplication extends PAApplication {

    private static AnimatorApplication instance;
    /** Both singletons below refuse a second start, and a host may create several applications. */
    private static boolean started;
    private Tracker tracker;

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (!started) {
            started = true;
            PABaseApplicationInstance settings = new PABaseApplicationInstance(this);
            PAanalytics.INSTANCE.init(this, settings.getDeviceId(), PABaseApplicationInstance.market, 0, null);
        }
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
